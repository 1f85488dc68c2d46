package nl.galvenex.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Does, under Robolectric, what Android's system does for the app: runs each service that the app
 * starts, hands bindService the bound services' own binders, gives the media player's data sources
 * a duration, and lets background work and local broadcasts arrive. Nothing of the app lives here.
 */
final class AndroidSystem {
	/** What the device's decoder would report for each track. */
	static final int TRACK_DURATION_MILLIS = 4000;

	private static AudioHost host;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/** Call before the screen starts, so its bindService calls find the binders. */
	AndroidSystem() {
		// A fresh process: no receiver that an earlier test's screen registered hears this test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MILLIS, 0));
		bindable(AudioService.class, "nl.galvenex.apps.audio.action.START", "nl.galvenex.apps.audio.action.PLAY");
		bindable(AudioCacheService.class, "nl.galvenex.apps.AudioCache.action.START");
	}

	/** Robolectric tells bind requests apart by their intents: the actions the app binds with. */
	private void bindable(Class<? extends Service> cls, String... actions) {
		Service service = service(cls);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
		}
	}

	/** What record takes from each local broadcast of the actions, when it is heard. */
	<T> List<T> heard(Function<Intent, T> record, String... actions) {
		List<T> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(record.apply(intent));
			}
		}, filter);
		return heard;
	}

	/** The audio host stand-in, serving stubs/audiohost on this machine; waits while another run holds its port. */
	static void hostUp() throws IOException, InterruptedException {
		for (int tries = 0; host == null; tries++) {
			try {
				host = AudioHost.start(new File("stubs/audiohost"));
			} catch (java.net.BindException e) {
				if (tries == 3000) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	static void hostDown() {
		if (host != null) {
			host.stop();
			host = null;
		}
	}

	/** The running instance of a long-lived service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = running.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			running.put(cls, controller);
		}
		return (T) controller.get();
	}

	/** Runs started services, background tasks and the main looper until nothing is left to do. */
	void run() throws Exception {
		runUntil(intent -> false);
	}

	/** Runs as run() does up to the first service start that matches: that intent comes back undelivered. */
	Intent runUntil(Predicate<Intent> stop) throws Exception {
		for (int round = 0; round < 200; round++) {
			ShadowLooper.idleMainLooper();
			awaitAsyncTasks();
			idleBackgroundLoopers();
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				if (ShadowLooper.shadowMainLooper().isIdle()) {
					return null;
				}
				continue;
			}
			if (stop.test(intent)) {
				return intent;
			}
			deliver(intent);
		}
		throw new AssertionError("the app kept starting services");
	}

	private void deliver(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		if (IntentService.class.isAssignableFrom(cls)) {
			// One instance a request, ended once its worker is done, as the system ends it.
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
			controller.startCommand(0, ++startId);
			idleBackgroundLoopers();
			controller.destroy();
		} else {
			service(cls).onStartCommand(intent, 0, ++startId);
		}
	}

	private static void idleBackgroundLoopers() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
	}

	/** Waits for the AsyncTasks queued so far; their results then wait on the main looper. */
	static void awaitAsyncTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!done.await(30, TimeUnit.SECONDS)) {
			throw new AssertionError("background tasks did not end");
		}
	}

	/**
	 * Managed dialogs as Android keeps them (Robolectric's own ShadowActivity prepares a dialog only
	 * once, removes it without dismissing it and saves none); robolectric.properties names it.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject private Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return Reflector.reflector(AndroidDialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			Reflector.reflector(AndroidDialogs.class, activity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			Reflector.reflector(AndroidDialogs.class, activity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface AndroidDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
