/*
 * Holds the current meditation session as a MeditationState inside an AtomicReference. Each call
 * to start, pause, resume, stop, finish or ring the bell updates that state and then synchronously
 * broadcasts a local intent that carries a serialized Snapshot. Receivers subscribe through the
 * public IntentFilter constants and read the snapshot back with stateFromIntent. One instance is
 * obtained through getInstance, and it keeps only the application context. Until start is called,
 * the reference holds the shared inactive state, whose no-argument snapshot reports a finished
 * session of zero length.
 */
package com.quadelio.meditation;

import static com.quadelio.meditation.LocalBroadcastUtils.sendLocalBroadcastSync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quadelio.meditation.model.Profile;

import java.util.concurrent.atomic.AtomicReference;

public final class MeditationController {

	/**
	 * The action strings are package-visible so that classes in the package can build or match
	 * them; FINISHED and RING_BELL are reached only through their filters.
	 */
	static final String MEDITATION_STARTED = "com.quadelio.meditation.MeditationController.MEDITATION_STARTED";
	static final String MEDITATION_PAUSED = "com.quadelio.meditation.MeditationController.MEDITATION_PAUSED";
	static final String MEDITATION_RESUMED = "com.quadelio.meditation.MeditationController.MEDITATION_RESUMED";
	static final String MEDITATION_STOPPED = "com.quadelio.meditation.MeditationController.MEDITATION_STOPPED";
	private static final String MEDITATION_FINISHED = "com.quadelio.meditation.MeditationController.MEDITATION_FINISHED";
	private static final String RING_BELL = "com.quadelio.meditation.MeditationController.RING_BELL";
	private static final String CURRENT_STATE_EXTRA = "com.quadelio.meditation.MeditationController.CURRENT_STATE_EXTRA";
	static final String PROFILE_EXTRA = "com.quadelio.meditation.MeditationController.PROFILE_EXTRA";

	public static final IntentFilter MEDITATION_STARTED_FILTER = new IntentFilter(
			MEDITATION_STARTED);
	public static final IntentFilter MEDITATION_PAUSED_FILTER = new IntentFilter(
			MEDITATION_PAUSED);
	public static final IntentFilter MEDITATION_RESUMED_FILTER = new IntentFilter(
			MEDITATION_RESUMED);
	public static final IntentFilter MEDITATION_STOPPED_FILTER = new IntentFilter(
			MEDITATION_STOPPED);
	public static final IntentFilter MEDITATION_FINISHED_FILTER = new IntentFilter(
			MEDITATION_FINISHED);
	public static final IntentFilter RING_BELL_FILTER = new IntentFilter(
			RING_BELL);

	private static final Singleton<MeditationController> SINGLETON = new Singleton<MeditationController>() {
		@Override
		protected final MeditationController createInstance(
				final Context applicationContext) {
			return new MeditationController(applicationContext);
		}
	};

	public static MeditationController getInstance(final Context context) {
		return SINGLETON.getInstance(context);
	}

	/**
	 * start replaces the reference; every other method changes the state object it currently
	 * holds.
	 */
	private AtomicReference<MeditationState> meditationStateRef = new AtomicReference<>(
			MeditationState.inactiveMeditationState());
	private final Context applicationContext;

	private MeditationController(final Context applicationContext) {
		this.applicationContext = applicationContext.getApplicationContext();
	}

	public final void start(final Profile profile) {
		// Starting replaces any earlier session without stopping it.
		meditationStateRef.set(MeditationState.startMeditation());
		// Uses the start time as "now", so the broadcast snapshot shows an elapsed time of 0.
		final MeditationState.Snapshot startingSnapshot = meditationStateRef
				.get().startingSnapshot();
		final Intent intent = createIntent(MEDITATION_STARTED, startingSnapshot);
		intent.putExtra(PROFILE_EXTRA, profile);
		Log.v("SITTING: controller start() called with: " + profile + ", snapshot: " 
				+ startingSnapshot);
		sendLocalBroadcastSync(intent, applicationContext);
	}

	public final void stop() {
		// The first stop moves a running or paused session to FINISHED and records the stop time.
		// The second stop only logs, because the state is already finished, so receivers of both
		// STOPPED and FINISHED see the same finished snapshot.
		meditationStateRef.get().stop();
		sendLocalBroadcastSync(createIntent(MEDITATION_STOPPED), applicationContext);
		meditationStateRef.get().stop();
		sendLocalBroadcastSync(createIntent(MEDITATION_FINISHED), applicationContext);
	}

	public final void pause() {
		meditationStateRef.get().pause();
		sendLocalBroadcastSync(createIntent(MEDITATION_PAUSED), applicationContext);
	}

	public final void resume(final Profile profile) {
		meditationStateRef.get().resume();
		final Intent intent = createIntent(MEDITATION_RESUMED);
		intent.putExtra(PROFILE_EXTRA, profile);
		sendLocalBroadcastSync(intent, applicationContext);
	}
	
	/**
	 * Although the snapshot is taken at the alarm time, a finished state measures elapsed time up
	 * to stoppedTimestamp, not up to that time.
	 */
	public final void finished(final long alarmTimestamp) {
		MeditationState meditationState = meditationStateRef.get();
		meditationState.stop();
		sendLocalBroadcastSync(createIntent(MEDITATION_FINISHED, meditationState
				.snapshot(alarmTimestamp)), applicationContext);
	}

	/**
	 * Leaves the session state unchanged; it only reports a snapshot at the alarm time and passes
	 * the alarm type as its enum name.
	 */
	public final void ringBell(final long alarmTimestamp,
			final AlarmType alarmType) {
		final Intent ringBellIntent = createIntent(
				RING_BELL,
				meditationStateRef.get().snapshot(alarmTimestamp));
		ringBellIntent.putExtra(AlarmReceiver.ALARM_TYPE, alarmType.name());
		sendLocalBroadcastSync(ringBellIntent, applicationContext);
	}

	/**
	 * Expects an intent built by createIntent, which always puts the snapshot under
	 * CURRENT_STATE_EXTRA.
	 */
	public static MeditationState.Snapshot stateFromIntent(
			final Intent broadcastIntent) {
		return (MeditationState.Snapshot) broadcastIntent.getExtras().getSerializable(
				CURRENT_STATE_EXTRA);
	}

	/**
	 * The snapshot is taken at the current wall-clock time.
	 */
	private Intent createIntent(final String action) {
		return createIntent(action, currentState());
	}

	private static Intent createIntent(final String action,
			final MeditationState.Snapshot currentState) {
		final Intent intent = new Intent(action);
		intent.putExtra(CURRENT_STATE_EXTRA, currentState);
		return intent;
	}

	final MeditationState.Snapshot currentState() {
		return meditationStateRef.get().snapshot();
	}
}
