/*
 * Supplies one current-input measurement source whose scaling range is a minimum and maximum
 * current, 4 and 20 by default. getParameters publishes that range ahead of the inherited
 * parameters. setup lets the superclass read the parameter set first, then stores the pair
 * returned by checkMinMaxValues. getMeasurementSources passes the range, the hub flag, host, port
 * and device detector to a new Phidget1132Source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.phidget22.PhidgetException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class Phidget1132SourceFactory extends HubSensorSourceFactory {

    private static final String PARAM_MIN_CURRENT = "minCurrent";
    private static final String PARAM_MAX_CURRENT = "maxCurrent";
    protected Double _minCurrent = 4.0;
    protected Double _maxCurrent = 20.0;

    @Override
    public String[] getTypes(String measureName) {
        return new String[] { "Default" };
    }

    @Override
    public Unit getUnit(String type) {
        // Only the exact names "gas" and "airflow" map to percent, and any other type has no unit.
        // The type must not be null, since equals is called on it.
        if (type.equals("gas") || type.equals("airflow"))
            return Unit.PERCENT;
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> params = new LinkedHashSet<>();
        // Insertion order keeps min before max and both before the superclass parameters. A null
        // field is advertised with no default value.
        params.add(new SourceParameter(PARAM_MIN_CURRENT, Double.class, _minCurrent != null ? String.valueOf(_minCurrent) : null));
        params.add(new SourceParameter(PARAM_MAX_CURRENT, Double.class, _maxCurrent != null ? String.valueOf(_maxCurrent) : null));
        params.addAll(super.getParameters());
        return Collections.unmodifiableSet(params);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        Double[] minMax = checkMinMaxValues(parameters, PARAM_MIN_CURRENT, PARAM_MAX_CURRENT);
        _minCurrent = minMax[0];
        _maxCurrent = minMax[1];
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // The hub flag is true only for the exact text "VINT Hub". A PhidgetException from
            // construction is rewrapped, so callers deal only with IOException.
            return new MeasurementSource[] { new Phidget1132Source(this, _minCurrent, _maxCurrent, _phidgetHub.equals("VINT Hub"),
                    _host, _port, getDeviceDetector()) };
        } catch (PhidgetException ex) {
            throw new IOException("Error instantiating " + Phidget1132Source.class.getName(), ex);
        }
    }
}
