package nl.galvenex.apps;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * What the cache's worker services share: each handles its requests in turn on its own thread and
 * reports its outcome as the local broadcast "nl.galvenex.apps.[Class].broadcast.[OUTCOME]",
 * category DEFAULT, echoing the request's extras. A request still running when the service is
 * stopped ends as CANCELLED.
 */
abstract class CacheWorker extends IntentService {
	volatile boolean stopped;
	/** Set for the workers that AudioCacheService starts with startForegroundService. */
	private final boolean foreground;

	CacheWorker(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (foreground) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("audio_cache",
						getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}
	}

	/** Does what the request asks; gives the outcome to report, if any. */
	abstract String handle(Intent request) throws IOException;

	@Override
	protected final void onHandleIntent(Intent intent) {
		String outcome;
		try {
			outcome = handle(intent);
		} catch (IOException e) {
			outcome = "ERROR";
		}
		if (outcome != null) {
			broadcast(outcome, intent);
		}
	}

	final void broadcast(String outcome, Intent request) {
		Intent intent = new Intent(getClass().getName() + ".broadcast." + outcome);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
