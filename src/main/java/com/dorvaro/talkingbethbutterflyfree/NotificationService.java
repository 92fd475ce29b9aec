package com.dorvaro.talkingbethbutterflyfree;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationService extends Service {
	private PowerManager.WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A new wake lock is taken on every start, and the previous start's lock is released. The last
	 * one is kept until onDestroy() releases it.
	 */
	private void handleIntent(Intent intent) {
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		// obtain the wake lock
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talkingfamily");
		mWakeLock.acquire();
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// When background data is off, no notification is shown. Stopping here still reaches
		// onDestroy(), which releases the lock.
		if (!cm.getBackgroundDataSetting()) {
			stopSelf();
			return;
		}
		// start the notification task
		new PollTask().execute();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		handleIntent(intent);
		// The alarm restarts this service each day, so it is not recreated after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()  {
		super.onDestroy();
		mWakeLock.release();
	}

	/**
	 * The task that shows the reminder notification
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Display the reminder notification
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Send push notification
			pushNotification();
			return null;
		}

		private void pushNotification() {
			// A fixed id means each reminder replaces the previous one instead of adding another.
			int notificationId = 1;
			// Build intent for notification content
			Intent viewIntent = new Intent(NotificationService.this, MainActivity.class);
			viewIntent.putExtra("push_notification", "ok");
			// Opening the reminder clears any existing task, so MainActivity starts fresh.
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent viewPendingIntent = PendingIntent.getActivity(NotificationService.this, 0, viewIntent, 0);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(NotificationService.this)
					.setSmallIcon(R.drawable.ic_push)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(getResources().getString(R.string.notification_description))
					.setAutoCancel(true)
					.setContentIntent(viewPendingIntent);
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(NotificationService.this);
			notificationManager.notify(notificationId, notificationBuilder.build());
		}

		/**
		 * Runs on the main thread after the notification is posted. Stopping here leads to
		 * onDestroy(), which releases the wake lock.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// stop the service, which releases the wakelock
			stopSelf();
		}
	}
}
