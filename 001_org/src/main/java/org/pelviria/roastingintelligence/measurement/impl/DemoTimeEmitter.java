package org.pelviria.roastingintelligence.measurement.impl;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Time lapse for demonstrations: while a roast runs, the program's clock (NanoTime) passes
 * TIME_LAPSE_FACTOR times faster, counted from the start of the roast. Outside a roast it runs at
 * normal speed, keeping the time the lapse gained.
 */
public class DemoTimeEmitter extends DefaultTimeEmitter implements RoastingListener {

	public static final int TIME_LAPSE_FACTOR = 5;

	@Override
	public void roastingStarted(RoastingModel roastingModel) {
		NanoTime.setTimeLapse(TIME_LAPSE_FACTOR);
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
		NanoTime.setTimeLapse(1);
	}

	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		NanoTime.setTimeLapse(1);
	}

	@Override
	public void roastingFinalized(RoastingModel roastingModel) {
	}
}
