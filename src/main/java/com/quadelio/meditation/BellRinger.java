/*
 * Plays the bell, vibrates and posts notifications whenever MeditationController's ring-bell
 * broadcast arrives. The single instance is wired by init() through the singleton factory. It
 * reads the user's preferences for each bell to choose sound, vibration or both, and whether to
 * notify. playBell starts a new MediaPlayer per bell and keeps the latest in activeMediaPlayer;
 * the completion and error callbacks release players and clear that field only when it still
 * points to them.
 */
package com.quadelio.meditation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class BellRinger implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final Singleton<BellRinger> SINGLETON = new Singleton<BellRinger>() {
        @Override
        protected final BellRinger createInstance(final Context applicationContext) {
            final BellRinger result = new BellRinger(applicationContext);
            result.init();
            return result;
        }
    };

    public static final BellRinger getInstance(final Context applicationContext) {
        return SINGLETON.getInstance(applicationContext);
    }


    /**
     * Random ids keep each bell notification separate instead of replacing the previous one.
     */
    private static Random NOTIFICATION_ID_SEED = new Random(System.currentTimeMillis());
	/**
	 * Patterns alternate off and on durations from a zero delay: one 1 s buzz for start and end,
	 * three 250 ms buzzes 50 ms apart for interval bells.
	 */
	private static final Map<AlarmType, long[]> VIBRATE_PATTERNS = new HashMap<AlarmType, long[]>() {{
		put(AlarmType.START, new long[] {0, 1000});
		put(AlarmType.INTERVAL, new long[] {0, 250, 50, 250, 50, 250});
		put(AlarmType.FINISHED, new long[]{0, 1000});
	}};

    private static final Map<AlarmType, String> READABLE_BELL_NAMES = new HashMap<AlarmType, String>() {{
        put(AlarmType.START, "Start Bell");
        put(AlarmType.INTERVAL, "Interval Bell");
        put(AlarmType.FINISHED, "End Bell");
    }};

    private MediaPlayer activeMediaPlayer;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that first built the
     * singleton.
     */
    private Handler handler;

    private Context applicationContext;

    private BellRinger(Context applicationContext) {
        this.applicationContext = applicationContext;
        handler = new Handler();
    }

    public BellRinger init() {
        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                Log.v(this + " ringing bell");
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                final Resources resources = applicationContext.getResources();
                final boolean vibrate = prefs.getBoolean(resources.getString(R.string.KEY_ENABLE_BELL_NOTIFICATION_VIBRATE), false);
                final boolean vibrateOnly = prefs.getBoolean(resources.getString(R.string.KEY_ENABLE_BELL_VIBRATE_ONLY), false);
                // Acquire wakelock for up to 20 seconds
                final PowerManager pm = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
                final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BellRinger");
                // The timeout releases the lock by itself after 20 s, keeping the CPU awake while
                // sound and vibration start.
                wl.acquire(20*1000);
                Log.v("Acquired wake lock before bell = " + wl.isHeld());
                // Sound is skipped only when both vibration and vibrate-only are on; vibrate-only
                // alone still plays the bell.
                if (!vibrate || !vibrateOnly) {
                    playBell();
                }
                final AlarmType type = AlarmType.valueOf((String) intent.getExtras().getSerializable(AlarmReceiver.ALARM_TYPE));
                if (vibrate) {
                    Log.verbose("Vibrating!!");
                    final Vibrator vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // Repeat index -1 plays the pattern once.
                    vibrator.vibrate(VIBRATE_PATTERNS.get(type), -1);
                }
                if (prefs.getBoolean(applicationContext.getResources().getString(R.string.KEY_ENABLE_BELL_NOTIFICATIONS), false)) {
                    final Notification notifyDetails = StaticUtils.createNotification("Meditation Helper: " + READABLE_BELL_NAMES.get(type),
                            "Rung bell at " + StaticUtils.formatVerboseReadableTime(StaticUtils.getDateTimeNowForCurrentTimezone()),
                            applicationContext);
                    NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID_SEED.nextInt(), notifyDetails);
                }
            }
        }, MeditationController.RING_BELL_FILTER, applicationContext);
        return this;
    }

    private synchronized void playBell() {
        final MediaPlayer mediaPlayer = initializeMediaPlayer();
        mediaPlayer.start();
        // A bell still playing is released a second later rather than at once, so the new bell
        // starts over it instead of cutting it off.
        if (activeMediaPlayer != null) {
            final MediaPlayer oldMediaPlayer = activeMediaPlayer;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    oldMediaPlayer.release();
                }
            }, 1000);
        }
        activeMediaPlayer = mediaPlayer;
        Log.v("MediaPlayer.isPlaying = " + activeMediaPlayer.isPlaying());
    }

    @Override
    public final synchronized void onCompletion(MediaPlayer mp) {
        mp.release();
        // A player already replaced by a newer bell must not clear the field, which then refers to
        // the newer player.
        if (this.activeMediaPlayer == mp) {
            this.activeMediaPlayer = null;
        }
    }

    @Override
    public final synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v("onError in MediaPlayer");
        mp.release();
        if (this.activeMediaPlayer == mp) {
            this.activeMediaPlayer = null;
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // for it.
        return true;
    }

    private synchronized MediaPlayer initializeMediaPlayer() {
        Log.v("initializing MediaPlayer");
        MediaPlayer mediaPlayer = null;
        int count = 0;

        // MediaPlayer.create returns null on failure, so loading the bundled bell is tried up to
        // 100 times.
        do {
            mediaPlayer = MediaPlayer.create(applicationContext, R.raw.longer_bell_ogg);
            count++;
        } while (mediaPlayer == null && count < 100);

        // When every attempt fails, the default notification sound is used and a fixed-id
        // notification reports it, so repeated failures replace one notice.
        if (mediaPlayer == null) {
            final Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mediaPlayer = MediaPlayer.create(applicationContext, defaultUri);
            final NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(853229, StaticUtils.createNotification("Error ringing meditation bell", "Used default notification sound instead.", applicationContext));
        }

        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setVolume(1.0f, 1.0f);
        // Keeps the CPU awake for as long as the player plays, beyond the receiver's 20 s lock.
        mediaPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK);
        return mediaPlayer;
    }

}
