/*
 * Sends log messages to android.util.Log when that class can be loaded, and to standard output or
 * error otherwise, all under one fixed tag. Verbose messages are dropped unless logging has been
 * switched on; error messages are always written.
 */
package com.quadelio.meditation;

public final class Log {

	/**
	 * Off until setLoggingEnabled is called, so verbose output stays silent by default.
	 */
	private static boolean LOGGING_ENABLED = false;
	private static boolean HAS_ANDROID;

	static {
		// Checking by class name lets the same code run outside Android without failing.
		try {
			Class.forName("android.util.Log");
			HAS_ANDROID = true;
		} catch (ClassNotFoundException e) {
			HAS_ANDROID = false;
		}
	}

	public static void setLoggingEnabled(final boolean enabled) {
		// Logging both before and after the switch writes the message exactly once: enabling
		// prints only the second line, and disabling prints only the first.
		v("Logging enabled: " + enabled);
		LOGGING_ENABLED = enabled;
		v("Logging enabled: " + enabled);
	}

	public static void verbose(String message) {
		v(message);
	}

	public static void error(String message) {
		e(message);
	}

	public static void e(String message) {
		if (HAS_ANDROID) {
			android.util.Log.e("com.quadelio.MeditationHelper", message);
		} else {
			System.err.println("com.quadelio.MeditationHelper: " + message);
		}
	}

	public static void e(String message, Throwable e) {
		if (HAS_ANDROID) {
			android.util.Log.e("com.quadelio.MeditationHelper", message, e);
		} else {
			System.err.println("com.quadelio.MeditationHelper: " + message);
			e.printStackTrace(System.err);
		}
	}

	public static void v(String message) {
		if (LOGGING_ENABLED) {
			if (HAS_ANDROID) {
				android.util.Log.v("com.quadelio.MeditationHelper", message);
			} else {
				System.out.println("com.quadelio.MeditationHelper: " + message);
			}
		}
	}

}
