package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.impl.MillCitySourceFactory.MillCityVersion;

/**
 * Serial Modbus source for the controls of Mill City roasters. It reads the register block of the
 * control panel like MillCityMcrSource. With VERSION4 (MCR series) all values come from here; the
 * other versions read their temperatures through the Phidget source, so this source then gives
 * only gas, drum speed and airflow.
 */
public class MillCitySource extends MillCityMcrSource {

	private static final String[] CONTROL_VALUES = { "gas", "drumSpeed", "airflow" };

	private final MillCityVersion _version;

	public MillCitySource(MillCitySourceFactory factory, SerialParameters parameters, MillCityVersion version) {
		super(factory, parameters);
		_version = version;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		Map<String, Double> values = super.getValues();
		if (MillCityVersion.VERSION4.equals(_version) || values.isEmpty()) {
			return values;
		}
		Map<String, Double> controlValues = new LinkedHashMap<String, Double>();
		for (String name : CONTROL_VALUES) {
			if (values.containsKey(name)) {
				controlValues.put(name, values.get(name));
			}
		}
		return controlValues;
	}
}
