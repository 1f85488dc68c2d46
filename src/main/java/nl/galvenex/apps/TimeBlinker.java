package nl.galvenex.apps;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second between start and stop. */
final class TimeBlinker {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	TimeBlinker(final Runnable onTick) {
		tick = new Runnable() {
			@Override
			public void run() {
				onTick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
