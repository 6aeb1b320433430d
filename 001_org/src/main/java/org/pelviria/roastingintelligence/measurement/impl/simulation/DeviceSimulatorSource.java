/*
 * Simulates a machine without hardware: setValue stores a setting per control, and getValues
 * echoes each stored setting twice, under the control name and under that name without "Control".
 * open and close only flip a ready flag and fire status changes. Settings persist across them, so
 * a reopen reports the old values. configure only records which supported names were requested and
 * does not limit what getValues returns.
 */
package org.pelviria.roastingintelligence.measurement.impl.simulation;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AbstractMeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Keeps the last value written to each control and reports it both under the control name and
 * under the measured name (gasControl and gas, airflowControl and airflow). Nothing is read
 * until a value has been written.
 */
public class DeviceSimulatorSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
	private static final Log _log = LogFactory.getLog(DeviceSimulatorSource.class);

	private static final String CONTROL_SUFFIX = "Control";
	private static final String[] CONTROLS = { "gasControl", "airflowControl" };
	private static final double MIN_VALUE = 0.0;
	private static final double MAX_VALUE = 100.0;

	/**
	 * Concurrent because setValue and getValues run without the lock; the map rejects null values
	 * with NullPointerException.
	 */
	private final Map<String, Double> _settings = new ConcurrentHashMap<String, Double>();
	private final Set<String> _configuredChannels = new LinkedHashSet<String>();
	/**
	 * Volatile so a close on one thread is seen at once by unsynchronized readers.
	 */
	private volatile boolean _open = false;

	public DeviceSimulatorSource(MeasurementSourceFactory factory) {
		super(factory);
	}

	/**
	 * True for the controls and for the measured names that follow them.
	 */
	static boolean supports(String name) {
		for (String control : CONTROLS) {
			if (control.equals(name) || getMeasuredName(control).equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isControl(String name) {
		for (String control : CONTROLS) {
			if (control.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static String getMeasuredName(String control) {
		// Cuts off the seven-character suffix: "gasControl" (10 characters) gives "gas"; it is
		// called only with entries of CONTROLS.
		return control.substring(0, control.length() - CONTROL_SUFFIX.length());
	}

	@Override
	public void open() {
		_open = true;
		fireStatusChanged();
	}

	@Override
	public boolean isReady() {
		return _open;
	}

	@Override
	public synchronized void configure(Collection<Channel> channels) {
		_configuredChannels.clear();
		for (Channel channel : channels) {
			// Unsupported names are dropped without a warning.
			if (supports(channel.getName())) {
				_configuredChannels.add(channel.getName());
			}
		}
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		Map<String, Double> values = new LinkedHashMap<String, Double>();
		for (String control : CONTROLS) {
			Double value = _settings.get(control);
			if (value != null) {
				values.put(control, value);
				values.put(getMeasuredName(control), value);
			}
		}
		return values;
	}

	@Override
	public void setValue(String field, Double value) {
		// Only the two controls can be written; measured names such as "gas" throw. No range check
		// is made, so values beyond 0 to 100 are stored as given.
		if (!isControl(field)) {
			throw new IllegalArgumentException("Field not supported!");
		}
		_log.debug(String.format("Write %s value: %f", field, value));
		_settings.put(field, value);
	}

	@Override
	public Double getMinValue(String field) {
		return isControl(field) ? MIN_VALUE : null;
	}

	@Override
	public Double getMaxValue(String field) {
		return isControl(field) ? MAX_VALUE : null;
	}

	@Override
	public synchronized Set<String> getConfiguredChannels() {
		// The set itself is returned, not a copy, so it changes with the next configure.
		return _configuredChannels;
	}

	@Override
	public void close() throws IOException {
		_open = false;
		fireStatusChanged();
	}
}
