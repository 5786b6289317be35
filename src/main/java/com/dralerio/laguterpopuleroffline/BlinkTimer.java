package com.dralerio.laguterpopuleroffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), e.g. to blink the
 * elapsed time while playback is paused.
 */
public class BlinkTimer
{
	/**
	 * Half a second between runs; start() posts the first run at once.
	 */
	private static final long INTERVAL = 500L;

	/**
	 * Main looper, so the task may touch views whichever thread calls start().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		// A second start restarts the cycle instead of running two of them.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
