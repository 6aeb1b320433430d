package org.pelviria.roastingintelligence.measurement.impl;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Time lapse for demonstrations: while a roast runs, time passes TIME_LAPSE_FACTOR times faster,
 * counted from the start of the roast. Outside a roast it is the normal clock.
 */
public class DemoTimeEmitter implements TimeEmitter, RoastingListener {

	public static final int TIME_LAPSE_FACTOR = 5;

	/**
	 * Clock time at the start of the running roast, null while no roast runs.
	 */
	private Long _lapseStart;

	@Override
	public synchronized long getTime() {
		long now = NanoTime.currentTimeMillis();
		if (_lapseStart == null) {
			return now;
		}
		return _lapseStart + (now - _lapseStart) * TIME_LAPSE_FACTOR;
	}

	@Override
	public synchronized void roastingStarted(RoastingModel roastingModel) {
		_lapseStart = NanoTime.currentTimeMillis();
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
	}

	@Override
	public synchronized void roastingAborted(RoastingModel roastingModel) {
		_lapseStart = null;
	}

	@Override
	public synchronized void roastingStopped(RoastingModel roastingModel) {
		_lapseStart = null;
	}

	@Override
	public void roastingFinalized(RoastingModel roastingModel) {
	}
}
