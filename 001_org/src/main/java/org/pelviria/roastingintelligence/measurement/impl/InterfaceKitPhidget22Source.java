/*
 * Builds one Phidget22 sensor per channel for the interface board, choosing the sensor class,
 * Phidget sensor type and value converter from the channel's probe type string. createSensor
 * overrides the AbstractPhidget22Source hook, and _host and _port are inherited from that class.
 * The minimum and maximum passed in by InterfaceKitSourceFactory affect only the converter built
 * for the 1138 probe.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioSensorType;
import com.phidget22.VoltageSensorType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.KiloPascalToPascalConverter;
import org.pelviria.roastingintelligence.sensor.impl.KiloPascalToPercentConverter;
import org.pelviria.roastingintelligence.sensor.impl.MilliAmpereToPercentConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageInputSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioToPercentConverter;

public class InterfaceKitPhidget22Source extends AbstractPhidget22Source {
	private static final Log _log = LogFactory.getLog(InterfaceKitPhidget22Source.class);

	private final Double _minValue;
	private final Double _maxValue;

	/**
	 * Full-scale voltage ratio, so the Percentage probe maps a ratio from 0.0 to 1.0 onto a
	 * percentage.
	 */
	private static final double MAX_VOLTAGE_RATIO = 1.0;

	public InterfaceKitPhidget22Source(MeasurementSourceFactory factory, Double minValue, Double maxValue) {
		super(factory);
		// A null minimum falls back to 0.0 and a null maximum falls back to 50000.0. A factory
		// with neither parameter set therefore gives the 1138 converter a range of 0.0 to 50000.0.
		_minValue = minValue != null ? minValue : 0.0;
		_maxValue = maxValue != null ? maxValue : 50000.0;
	}

	@Override
	protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
		String probeType = channel.getProbeType();
		// The constant is always the receiver of equals, so a channel with a null probe type goes
		// through every test without throwing.
		if (InterfaceKitSourceFactory.PHIDGET_1132.equals(probeType)) {
			// The 1132 probe is read as a plain voltage input, with its converter spanning the 4.0
			// to 20.0 bounds.
			return new VoltageInputSensorPhidget22(channel.getIndex(), false, VoltageSensorType.PN_1132,
					new MilliAmpereToPercentConverter(4.0, 20.0), _host, _port);
		} else if (InterfaceKitSourceFactory.PHIDGET_1136.equals(probeType)) {
			return new VoltageRatioInputSensorPhidget22(channel.getIndex(), false, VoltageRatioSensorType.PN_1136,
					new KiloPascalToPascalConverter(), _host, _port);
		} else if (InterfaceKitSourceFactory.PHIDGET_1138.equals(probeType)) {
			// Only this branch uses the configurable range.
			return new VoltageRatioInputSensorPhidget22(channel.getIndex(), false, VoltageRatioSensorType.PN_1138,
					new KiloPascalToPercentConverter(_minValue, _maxValue), _host, _port);
		} else if (InterfaceKitSourceFactory.PERCENTAGE.equals(probeType)) {
			return new VoltageRatioInputSensorPhidget22(channel.getIndex(), false, VoltageRatioSensorType.VOLTAGE_RATIO,
					new VoltageRatioToPercentConverter(0.0, MAX_VOLTAGE_RATIO), _host, _port);
		}
		// Any probe type that matches none of the four constants produces no sensor.
		return null;
	}

}
