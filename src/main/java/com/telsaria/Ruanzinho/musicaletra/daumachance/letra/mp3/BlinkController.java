/*
 * Runs a caller's Runnable on the main thread every 500 ms. start() posts a tick that runs the
 * blink and then reposts itself; stop() removes that tick. Since tick always reposts,
 * removeCallbacks is the only thing that ends the cycle.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the blink step every half second from start() until stop().
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable blink) {
		this.blink = blink;
	}

	/**
	 * A second start does not add a second ticker.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
