package org.pelviria.roastingintelligence.measurement.impl;

import com.phidgets.InterfaceKitPhidget;
import com.phidgets.Phidget;
import com.phidgets.PhidgetException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.PercentageValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.Phidget1132ValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.Phidget1136ValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.Phidget1138ValueConverter;

/**
 * Source built on the older phidgets library. Keeps one converter per channel index, filled in by
 * configure and used by getValues.
 */
public class InterfaceKitSource extends AbstractPhidgetSource {
	private static final Log _log = LogFactory.getLog(InterfaceKitSource.class);

	private final InterfaceKitPhidget _interfaceKit;

	private final Map<Integer, SensorValueConverter> _sensorValueConverters = new HashMap<Integer, SensorValueConverter>();
	private final Double _minValue;
	private final Double _maxValue;
	/**
	 * Set once, from the first active channel's converter. After each channel read, the board is
	 * switched back to this mode.
	 */
	private volatile Boolean _defaultRatiometric;

	public InterfaceKitSource(MeasurementSourceFactory factory, Double minValue, Double maxValue) throws PhidgetException {
		super(factory);
		// A null bound falls back to 0.0 and 50000.0.
		_minValue = minValue != null ? minValue : 0.0;
		_maxValue = maxValue != null ? maxValue : 50000.0;
		_interfaceKit = new InterfaceKitPhidget();
		_interfaceKit.addAttachListener(this);
		_interfaceKit.addDetachListener(this);
		_interfaceKit.addErrorListener(this);
	}

	@Override
	protected Phidget getPhidget() {
		return _interfaceKit;
	}

	@Override
	public void configure(Collection<Channel> channels) {
		super.configure(channels);
		// Converters and change triggers are only set up while the board is ready.
		if (isReady()) {
			try {
				for (Channel channel : channels) {
					if (!channel.isActive()) {
						continue;
					}
					SensorValueConverter sensorValueConverter;
					if (InterfaceKitSourceFactory.PHIDGET_1132.equals(channel.getProbeType())) {
						sensorValueConverter = new Phidget1132ValueConverter();
					} else if (InterfaceKitSourceFactory.PHIDGET_1136.equals(channel.getProbeType())) {
						sensorValueConverter = new Phidget1136ValueConverter();
					} else if (InterfaceKitSourceFactory.PHIDGET_1138.equals(channel.getProbeType())) {
						if (_minValue == null && _maxValue == null) {
							sensorValueConverter = new Phidget1138ValueConverter();
						} else {
							sensorValueConverter = new Phidget1138ValueConverter(_minValue, _maxValue);
						}
					} else if (InterfaceKitSourceFactory.PERCENTAGE.equals(channel.getProbeType())) {
						sensorValueConverter = new PercentageValueConverter();
					} else {
						// An unknown type ends the loop. Channels handled before it keep their
						// converters, and the exception reaches the caller.
						throw new IllegalArgumentException("Unkown type: " + channel.getProbeType());
					}
					if (_defaultRatiometric == null) {
						_defaultRatiometric = sensorValueConverter.isRatiometric();
					}
					_interfaceKit.setSensorChangeTrigger(channel.getIndex(), sensorValueConverter.getChangeTrigger());
					_sensorValueConverters.put(channel.getIndex(), sensorValueConverter);
				}
				// The board mode is applied once, after the loop. If no active channel was found,
				// it is left untouched.
				if (_defaultRatiometric != null) {
					_interfaceKit.setRatiometric(_defaultRatiometric);
				}
			} catch (PhidgetException ex) {
				throw new RuntimeException("Error configuring " + InterfaceKitPhidget.class.getSimpleName(), ex);
			}
		}
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			Map<String, Double> values = new LinkedHashMap<String, Double>();
			// Values are keyed by channel name, in channel order.
			for (Channel channel : getChannels().values()) {
				if (!channel.isActive()) {
					continue;
				}
				SensorValueConverter sensorValueConverter = _sensorValueConverters.get(channel.getIndex());
				// The board has one ratiometric setting for all inputs. Switch it to suit this
				// channel's converter and pause 50 ms before reading in the new mode.
				if (_interfaceKit.getRatiometric() != sensorValueConverter.isRatiometric()) {
					_interfaceKit.setRatiometric(sensorValueConverter.isRatiometric());
					Thread.sleep(50);
				}

				int sensorValue = _interfaceKit.getSensorValue(channel.getIndex());
				double convertedValue = sensorValueConverter.convertValue(sensorValue);
				if (_log.isTraceEnabled()) {
					_log.trace(String.format("Sensor value %d -> %f", sensorValue, convertedValue));
				}
				values.put(channel.getName(), convertedValue);
				// Restore the default mode so the next channel starts from a known state.
				_interfaceKit.setRatiometric(_defaultRatiometric);
			}
			return values;
		} catch (Exception ex) {
			_log.error("Error reading from Phidget " + getPhidgetName(), ex);
		}
		return Collections.emptyMap();
	}

}
