/*
 * Tracks one timed session as a state machine. RUNNING, PAUSED and FINISHED each implement stop,
 * pause and resume, and each defines how paused and elapsed time are computed. MeditationState
 * keeps the timestamps and the total of closed pauses; the constants update those fields and move
 * the state on, while a call that does not apply in the current state only logs. A Snapshot copies
 * the fields together with a chosen "now" into an immutable Serializable value and asks its state
 * to derive the millisecond totals.
 */
package com.quadelio.meditation;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class MeditationState {

	private enum State {
		RUNNING {

			@Override
			final void stop(final MeditationState meditationState) {
				meditationState.stoppedTimestamp = System.currentTimeMillis();
				meditationState.state = FINISHED;
			}

			@Override
			final void resume(final MeditationState meditationState) {
				Log.v("resume() called but already running");
			}

			@Override
			final void pause(final MeditationState meditationState) {
				// Records only when the pause began; the total is updated when resume or stop
				// closes the pause.
				meditationState.pauseStartTimestamp = System.currentTimeMillis();
				meditationState.state = PAUSED;
			}


			@Override
			final long getTotalTimePaused(final Snapshot snapshot) {
				return snapshot.timePausedToDate;
			}

		},
		PAUSED {

			@Override
			final void stop(final MeditationState meditationState) {
				meditationState.stoppedTimestamp = System.currentTimeMillis();
				// Stopping during a pause adds the open pause to the total: a pause started at
				// 10000 and stopped at 13000 adds 3000.
				meditationState.totalTimePaused += meditationState.stoppedTimestamp
						- meditationState.pauseStartTimestamp;
				meditationState.state = FINISHED;
			}

			@Override
			final void resume(final MeditationState meditationState) {
				// Closes the open pause by adding its length to the total before returning to
				// RUNNING.
				meditationState.totalTimePaused += System
						.currentTimeMillis()
						- meditationState.pauseStartTimestamp;
				meditationState.state = RUNNING;
			}

			@Override
			final void pause(final MeditationState meditationState) {
				Log.v("pause() called but already paused");
			}


			@Override
			final long getTotalTimePaused(final Snapshot snapshot) {
				// Counts the open pause up to the snapshot's now: with now 20000, pause start
				// 15000 and 2000 already paused, the result is 7000.
				return snapshot.now - snapshot.pauseStartTime
						+ snapshot.timePausedToDate;
			}

		},
		FINISHED {

			@Override
			final void stop(final MeditationState meditationState) {
				Log.v("stop() called but already finished");
			}

			@Override
			final void resume(final MeditationState meditationState) {
				Log.v("resume() called but already finished");
			}

			@Override
			final void pause(final MeditationState meditationState) {
				Log.v("pause() called but already finished");
			}


			@Override
			final long getTotalTimePaused(final Snapshot snapshot) {
				return snapshot.timePausedToDate;
			}

			@Override
			final long getElapsedTime(Snapshot snapshot) {
				// A finished session measures up to its stop time, so the result does not depend
				// on now: with start 0, stop 60000 and 5000 paused, the result is 55000.
				return snapshot.stoppedTimestamp - snapshot.startTime
						- getTotalTimePaused(snapshot);
			}

		};

		/**
		 * Running and paused sessions measure up to the snapshot's now, minus all paused time.
		 */
		long getElapsedTime(final Snapshot snapshot) {
			return snapshot.now - snapshot.startTime
					- getTotalTimePaused(snapshot);
		}

		abstract void stop(final MeditationState meditationState);

		abstract void resume(final MeditationState meditationState);

		abstract void pause(final MeditationState meditationState);

		abstract long getTotalTimePaused(Snapshot snapshot);

	}

	/**
	 * Overrides only the no-argument snapshot, which reports a finished session that starts, stops
	 * and is read at the same instant, giving zero elapsed and zero paused time. snapshot(long)
	 * and startingSnapshot still read this instance's own fields.
	 */
	private static final MeditationState INACTIVE_STATE = new MeditationState() {
		@Override
		public final MeditationState.Snapshot snapshot() {
			final long now = System.currentTimeMillis();
			return new Snapshot(now, now, 0, 0, now,
					State.FINISHED);
		}
	};

	private State state;
	private long pauseStartTimestamp = 0;
	private long totalTimePaused = 0;
	private final long startTimestamp;
	/**
	 * Stays 0 until stop is called.
	 */
	private long stoppedTimestamp;

	private MeditationState() {
		startTimestamp = System.currentTimeMillis();
		state = State.RUNNING;
	}

	public static MeditationState startMeditation() {
		return new MeditationState();
	}

	public static MeditationState inactiveMeditationState() {
		return INACTIVE_STATE;
	}

	final void pause() {
		state.pause(this);
	}

	final void resume() {
		state.resume(this);
	}

	final void stop() {
		state.stop(this);
	}

	Snapshot snapshot() {
		return snapshot(System.currentTimeMillis());
	}

	/**
	 * Using the start time as "now" makes the elapsed time 0.
	 */
	final Snapshot startingSnapshot() {
		return snapshot(startTimestamp);
	}

	final Snapshot snapshot(final long time) {
		return new Snapshot(time, startTimestamp, pauseStartTimestamp,
				totalTimePaused, stoppedTimestamp, state);
	}

	/**
	 * The state travels inside the snapshot, so each derived value is computed by the state that
	 * was captured.
	 */
	public static final class Snapshot implements Serializable {

		private final long now;
		private final long startTime;
		private final long pauseStartTime;
		private final long timePausedToDate;
		private final long stoppedTimestamp;
		private final State state;

		private Snapshot(final long now, final long startTime,
				final long pauseStartTime, final long timePausedToDate,
				final long stoppedTimestamp, final State state) {
			this.now = now;
			this.startTime = startTime;
			this.pauseStartTime = pauseStartTime;
			this.timePausedToDate = timePausedToDate;
			this.stoppedTimestamp = stoppedTimestamp;
			this.state = state;
		}

		/**
		 * TimeUnit.convert truncates, so 90500 ms asked for in SECONDS gives 90.
		 */
		public final long getElapsedTime(final TimeUnit unit) {
			return unit.convert(state.getElapsedTime(this),
					TimeUnit.MILLISECONDS);
		}

		public final long getPausedTime(final TimeUnit unit) {
			return unit.convert(state.getTotalTimePaused(this),
					TimeUnit.MILLISECONDS);
		}

		public final long getNow() {
			return now;
		}

		public final long getStartTime() {
			return startTime;
		}

		public final long getStoppedTime() {
			return stoppedTimestamp;
		}

		public final boolean isRunning() {
			return state == State.RUNNING;
		}

		public final boolean isPaused() {
			return state == State.PAUSED;
		}

		public final boolean isFinished() {
			return state == State.FINISHED;
		}

		@Override
		public final String toString() {
			return "Snapshot [now=" + now + ", startTime=" + startTime
					+ ", pauseStartTime=" + pauseStartTime
					+ ", timePausedToDate=" + timePausedToDate
					+ ", stoppedTimestamp=" + stoppedTimestamp + ", state="
					+ state + "]";
		}
	}

}
