package org.pelviria.roastingintelligence.measurement.impl;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Base for Yoctopuce sources. It maps the probe types offered by the factory to Yoctopuce sensor
 * types.
 */
public abstract class AbstractYoctopuceSource extends AbstractMeasurementSource {

	public AbstractYoctopuceSource(MeasurementSourceFactory factory) {
		super(factory);
	}

	/**
	 * Throws IllegalArgumentException for a probe type the factory does not offer.
	 */
	static int getYoctoSensorType(String probeType) {
		return YoctopuceSourceFactory.getYoctoSensorType(probeType);
	}
}
