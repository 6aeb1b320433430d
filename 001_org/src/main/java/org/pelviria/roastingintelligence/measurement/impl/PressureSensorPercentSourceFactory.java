/*
 * Offers pressure-sensor types for the gas and airflow measures, with two bounds that mark the 0 %
 * and 100 % points of the percent scale. setup reads both bounds after the base parameters.
 * getMeasurementSources then wraps them in a converter and gives it to one VoltageRatioSource, so
 * bounds set later only affect sources built afterwards.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.sensor.impl.KiloPascalToPercentConverter;

/**
 * Differential air pressure sensors for gas and airflow in percent of the span between the
 * pressures (in Pa) at 0 % and 100 %.
 */
public class PressureSensorPercentSourceFactory extends HubSensorSourceFactory {
    private static final String PARAM_MIN_PRESSURE = "minPressure";
    private static final String PARAM_MAX_PRESSURE = "maxPressure";

    /**
     * These defaults show in getParameters until setup replaces them; String.valueOf renders
     * 50000d as "50000.0".
     */
    private Double _minPressure = 0d;
    private Double _maxPressure = 50000d;

    @Override
    public String[] getTypes(String measureName) {
        return new String[] { "Phidget 1136", "Phidget 1137", "Phidget 1138" };
    }

    @Override
    public Unit getUnit(String measureName) {
        // Only "gas" and "airflow" get PERCENT; measureName must not be null, since equals is
        // called on it.
        return measureName.equals("gas") || measureName.equals("airflow") ? Unit.PERCENT : null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        parameters.add(new SourceParameter(PARAM_MIN_PRESSURE, Double.class, _minPressure != null ? String.valueOf(_minPressure) : null));
        parameters.add(new SourceParameter(PARAM_MAX_PRESSURE, Double.class, _maxPressure != null ? String.valueOf(_maxPressure) : null));
        parameters.addAll(super.getParameters());
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        // Index 0 of the returned array is taken as the minimum and index 1 as the maximum.
        Double[] values = checkMinMaxValues(parameters, PARAM_MIN_PRESSURE, PARAM_MAX_PRESSURE);
        _minPressure = values[0];
        _maxPressure = values[1];
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Null bounds fall back to 0 and 50000 Pa.
        KiloPascalToPercentConverter converter = new KiloPascalToPercentConverter(_minPressure != null ? _minPressure : 0.0,
                _maxPressure != null ? _maxPressure : 50000.0);
        // The hub flag is true only when the configured hub equals VINT_HUB; a null hub gives
        // false.
        return new MeasurementSource[] { new VoltageRatioSource(this, converter, VINT_HUB.equals(_phidgetHub), _host, _port,
                getDeviceDetector()) };
    }
}
