/*
 * Supplies the application's time in milliseconds from NanoTime, whose speed DemoTimeEmitter can
 * change during demo roasts.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * The clock of the application.
 */
public class DefaultTimeEmitter implements TimeEmitter {

	@Override
	public long getTime() {
		return NanoTime.currentTimeMillis();
	}
}
