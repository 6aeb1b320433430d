package org.pelviria.roastingintelligence.measurement;

public interface MeasurementListener {

	/**
	 * Called when a source connects, disconnects or loses its device.
	 */
	public void statusChanged(MeasurementSource source);
}
