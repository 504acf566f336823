/*
 * Repeats a caller-supplied tick on the main thread every 500 ms by having the runnable repost
 * itself after each run; the first tick comes one interval after start.
 */
package net.ValreDex.djremixterbaru2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start until stop.
 */
public class BlinkHandler {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkHandler(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Removing first keeps a second start from running two chains of ticks at once.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}
