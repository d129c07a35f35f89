/*
 * Calls the given task every 500 ms on the main looper while started. Each tick runs the task and
 * then posts itself again, so stop() has to clear the flag and also remove the post that is
 * waiting.
 */
package com.lorlevel.nbagain.kompakdev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// A tick that was already dequeued when stop() ran sees running as false and neither
			// runs the task nor reposts.
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** A second start() while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
