package timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the ticker on the main looper at each interval boundary of the wall clock, so a one second
 * interval ticks once per displayed second. Pausing drops the pending tick and resuming posts it
 * again.
 */
public class ClockTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable ticker;
	private final long intervalMs;
	private boolean ticking = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			ticker.run();
			scheduleNext();
		}
	};

	public ClockTimer(Runnable ticker, long intervalMs) {
		this.ticker = ticker;
		this.intervalMs = intervalMs;
	}

	private void scheduleNext() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, intervalMs - System.currentTimeMillis() % intervalMs);
	}

	public void start() {
		ticking = true;
		scheduleNext();
	}

	public void pauseTicking() {
		ticking = false;
		handler.removeCallbacks(tick);
	}

	public void resumeTicking() {
		if (!ticking) {
			start();
		}
	}

	public void stopTicking() {
		pauseTicking();
	}
}
