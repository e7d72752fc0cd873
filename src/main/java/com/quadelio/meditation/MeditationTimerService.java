package com.quadelio.meditation;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quadelio.meditation.model.Profile;

/**
 * Foreground service kept alive while a sitting runs; it stops itself only when the finished
 * broadcast arrives, and pausing leaves it running.
 */
public class MeditationTimerService extends Service {

	private BroadcastReceiver stoppingReceiver;

	@Override
	public void onCreate() {

		// Register to be notified when the meditation finishes.
		// Stop the service in response.
		stoppingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stopSelf();
			}
		};

		// We only stop when meditation is completely finished - pause is handled normally via onStartCommand()
		LocalBroadcastUtils.registerLocalBroadcastReceiver(stoppingReceiver, 
				MeditationController.MEDITATION_FINISHED_FILTER, 
				getApplicationContext());
	}

	@Override
	public void onDestroy() {
		Log.verbose("onDestroy() called for MeditationTimerService");
		// Unregisters the receiver created in onCreate(), so a destroyed service no longer reacts
		// to the finished broadcast.
		LocalBroadcastUtils.unregisterLocalBroadcastReceiver(stoppingReceiver, 
				getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only through start intents.
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		// Swiping the app away from recents ends the sitting through the controller, which in turn
		// broadcasts finished and stops this service.
		Log.verbose("onTaskRemoved() called for MeditaitonTimerService");
		super.onTaskRemoved(rootIntent);

		// Stop meditation controller...
		MeditationController controller = MeditationController.getInstance(this); 
		controller.stop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.verbose("MeditationTimerService onStartCommand running");

		super.onStartCommand(intent, flags, startId);		

		// Get the sitting profile and notify user that meditation is in 
		// progress, running this service in the foreground. 
		Profile sittingProfile = (Profile)intent.getExtras().getSerializable(
				MeditationController.PROFILE_EXTRA);

		Notification notification = StaticUtils.createNotification(
				"Meditation in Progress",
				"Meditating for " + sittingProfile.getSittingTime().toString(), 
				this);

		// The fixed id means each later start command replaces the same notification rather than
		// adding another.
		startForeground(6659852, notification);
		
		// The service is not restarted if it gets killed
		return START_NOT_STICKY;
	}
}
