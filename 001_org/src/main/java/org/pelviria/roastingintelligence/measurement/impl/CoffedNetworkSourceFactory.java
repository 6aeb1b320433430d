/*
 * Configures a Coffed machine that is read and written over Modbus TCP and has no default host.
 * Besides the inherited network parameters it offers six limits, a minimum and a maximum for each
 * of gas, airflow and drum speed, as percentage choices. setup checks each supplied limit against
 * 0 to 100 and requires each minimum to lie strictly below its maximum. getMeasurementSources then
 * builds one CoffedNetworkSource that carries the stored limits.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Coffed Auto machine: a PLC read and written over Modbus TCP. The control limits for gas, airflow
 * and drum speed are configurable and handed to the source.
 */
public class CoffedNetworkSourceFactory extends NetworkSourceFactory {

    private static final String PARAM_MIN_GAS = "minGas";
    private static final String PARAM_MAX_GAS = "maxGas";
    private static final String PARAM_MIN_AIRFLOW = "minAirflow";
    private static final String PARAM_MAX_AIRFLOW = "maxAirflow";
    private static final String PARAM_MIN_DRUM_SPEED = "minDrumSpeed";
    private static final String PARAM_MAX_DRUM_SPEED = "maxDrumSpeed";

    private static final int LIMIT_MIN = 0;
    private static final int LIMIT_MAX = 100;

    /**
     * 21 entries, filled below as 0, 5, 10 and so on up to 100, since 0 + 20 * 5 = 100.
     */
    private static final String[] LIMIT_OPTIONS = new String[21];

    static {
        Arrays.setAll(LIMIT_OPTIONS, i -> String.valueOf(LIMIT_MIN + i * 5));
    }

    /**
     * The defaults are those of CoffedNetworkSource.Limits.
     */
    private int _minGas = 0;
    private int _maxGas = 100;
    private int _minAirflow = 45;
    private int _maxAirflow = 100;
    private int _minDrumSpeed = 22;
    private int _maxDrumSpeed = 100;

    @Override
    protected String getDefaultIpAddress() {
        // Null means there is no default, so the address must be configured.
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        // Measured values and their Control counterparts share the percent unit; any other name
        // gets null.
        if ("gas".equals(measureName) || "gasControl".equals(measureName)
                || "airflow".equals(measureName) || "airflowControl".equals(measureName)
                || "drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Copied so that the limits can be appended; the LinkedHashSet keeps the inherited
        // parameters first, followed by the six limits in this order.
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        addLimitParameter(parameters, PARAM_MIN_GAS, _minGas);
        addLimitParameter(parameters, PARAM_MAX_GAS, _maxGas);
        addLimitParameter(parameters, PARAM_MIN_AIRFLOW, _minAirflow);
        addLimitParameter(parameters, PARAM_MAX_AIRFLOW, _maxAirflow);
        addLimitParameter(parameters, PARAM_MIN_DRUM_SPEED, _minDrumSpeed);
        addLimitParameter(parameters, PARAM_MAX_DRUM_SPEED, _maxDrumSpeed);
        return Collections.unmodifiableSet(parameters);
    }

    private void addLimitParameter(Set<SourceParameter> parameters, String name, int value) {
        // A String with options, so the dialog shows a choice; the int is stored as text, so 45
        // becomes "45".
        SourceParameter parameter = new SourceParameter(name, String.class, String.valueOf(value));
        parameter.setOptions(LIMIT_OPTIONS);
        parameters.add(parameter);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The inherited network parameters are applied first; if that throws, no limit is changed.
        super.setup(parameters);

        // Limits that are not supplied keep their current values; each is checked as the Cmsale factory checks its own.
        int minGas = _minGas, maxGas = _maxGas;
        int minAirflow = _minAirflow, maxAirflow = _maxAirflow;
        int minDrumSpeed = _minDrumSpeed, maxDrumSpeed = _maxDrumSpeed;
        // Names that are not limits are skipped; a limit that appears twice takes the value seen
        // last.
        for (SourceParameter parameter : parameters) {
            if (PARAM_MIN_GAS.equals(parameter.getName())) {
                minGas = CmsaleSourceFactory.validateParameter(parameter, LIMIT_MIN, LIMIT_MAX);
            } else if (PARAM_MAX_GAS.equals(parameter.getName())) {
                maxGas = CmsaleSourceFactory.validateParameter(parameter, LIMIT_MIN, LIMIT_MAX);
            } else if (PARAM_MIN_AIRFLOW.equals(parameter.getName())) {
                minAirflow = CmsaleSourceFactory.validateParameter(parameter, LIMIT_MIN, LIMIT_MAX);
            } else if (PARAM_MAX_AIRFLOW.equals(parameter.getName())) {
                maxAirflow = CmsaleSourceFactory.validateParameter(parameter, LIMIT_MIN, LIMIT_MAX);
            } else if (PARAM_MIN_DRUM_SPEED.equals(parameter.getName())) {
                minDrumSpeed = CmsaleSourceFactory.validateParameter(parameter, LIMIT_MIN, LIMIT_MAX);
            } else if (PARAM_MAX_DRUM_SPEED.equals(parameter.getName())) {
                maxDrumSpeed = CmsaleSourceFactory.validateParameter(parameter, LIMIT_MIN, LIMIT_MAX);
            }
        }
        // Min must be strictly below max, and each pair is stored once it passes.
        if (minGas >= maxGas) {
            // For example, minGas 50 with maxGas 50 fails here. Pairs are stored one at a time, so
            // an airflow or drum-speed failure leaves the gas limits already updated.
            throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_MIN_GAS), Messages.m_(PARAM_MAX_GAS)));
        }
        _minGas = minGas;
        _maxGas = maxGas;
        if (minAirflow >= maxAirflow) {
            throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_MIN_AIRFLOW), Messages.m_(PARAM_MAX_AIRFLOW)));
        }
        _minAirflow = minAirflow;
        _maxAirflow = maxAirflow;
        if (minDrumSpeed >= maxDrumSpeed) {
            throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_MIN_DRUM_SPEED), Messages.m_(PARAM_MAX_DRUM_SPEED)));
        }
        _minDrumSpeed = minDrumSpeed;
        _maxDrumSpeed = maxDrumSpeed;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // The limits are copied as ints when the source is created, so a later setup affects only
        // sources created afterwards.
        CoffedNetworkSource.Limits limits = new CoffedNetworkSource.Limits(_minGas, _maxGas, _minAirflow, _maxAirflow,
                _minDrumSpeed, _maxDrumSpeed);
        // Each call builds a new source using the _inetAddress set by the inherited setup.
        return new MeasurementSource[] {new CoffedNetworkSource(this, _inetAddress, limits)};
    }
}
