package org.pelviria.roastingintelligence.measurement;

/**
 * Clock that stamps the measured values, in milliseconds since the epoch.
 */
public interface TimeEmitter {

	public long getTime();
}
