package wan.util.barclock;

import android.content.Context;

/**
 * ClockTimer's tick: refreshes the service's foreground notification, which moves the clock.
 */
public class ClockTicker implements Runnable {
	final BarClockService service;

	ClockTicker(Context service) {
		this.service = (BarClockService) service;
	}

	@Override
	public void run() {
		service.refreshForeground();
	}
}
