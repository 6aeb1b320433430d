/*
 * Builds the Modbus RTU serial source for a roaster that reports two temperatures and three
 * settings, each on its own unit ID. getParameters offers the current limits and scaling factors
 * as string parameters. setup parses and checks the values users return and stores them in the
 * instance fields. getMeasurementSources then reads those fields, together with the inherited
 * _serialPort, to build serial settings, linear converters and target maps for a single
 * CmsaleSource. Non-default limits only take effect if setup runs before getMeasurementSources,
 * because the converters and min/max bounds are computed there.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.LinearValueConverter;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.Storage;

public class CmsaleSourceFactory extends SerialSourceFactory {

    /**
     * Parameter names, used both as keys in getParameters and setup and as message keys passed to
     * Messages.m_ in error texts.
     */
    private static final String PARAM_MIN_GAS = "minGas";
    private static final String PARAM_MAX_GAS = "maxGas";
    private static final String PARAM_MIN_AIRFLOW = "minAirflow";
    private static final String PARAM_MAX_AIRFLOW = "maxAirflow";
    private static final String PARAM_MIN_DRUM_SPEED = "minDrumSpeed";
    private static final String PARAM_MAX_DRUM_SPEED = "maxDrumSpeed";
    private static final String PARAM_GAS_FACTOR = "gasFactor";
    private static final String PARAM_AIRFLOW_FACTOR = "airflowFactor";
    private static final String PARAM_DRUM_SPEED_FACTOR = "drumSpeedFactor";

    /**
     * Absolute bounds that validateParameter enforces on each configured min or max, inclusive at
     * both ends.
     */
    private static final int GAS_MIN = 0;
    private static final int GAS_MAX = 100;
    private static final int AIRFLOW_MIN = 0;
    private static final int AIRFLOW_MAX = 100;
    private static final int DRUM_SPEED_MIN = 0;
    private static final int DRUM_SPEED_MAX = 100;

    /**
     * Choice lists for the min/max parameters, filled in the static block below. Each array holds
     * 21 entries so that steps of 5 cover 0 to 100.
     */
    private static final String[] GAS_OPTIONS = new String[21];
    private static final String[] AIRFLOW_OPTIONS = new String[21];
    private static final String[] DRUM_SPEED_OPTIONS = new String[21];

    static {
        // Entry i holds min + i * 5, so index 0 gives "0" and index 20 gives "100". Changing the
        // *_MIN or *_MAX constants does not resize the arrays.
        Arrays.setAll(GAS_OPTIONS, i -> String.valueOf(GAS_MIN + i * 5));
        Arrays.setAll(AIRFLOW_OPTIONS, i -> String.valueOf(AIRFLOW_MIN + i * 5));
        Arrays.setAll(DRUM_SPEED_OPTIONS, i -> String.valueOf(DRUM_SPEED_MIN + i * 5));
    }

    /* Bean temperature: Unit ID 1, exhaust temperature: Unit ID 2 */
    private static final int BEAN_TEMPERATURE_UNIT_ID = 1;
    /**
     * Both temperatures use the same register and are told apart only by the unit ID the request
     * is sent to.
     */
    private static final int EXHAUST_TEMPERATURE_UNIT_ID = 2;
    /* Register 0x0034 */
    private static final int TEMPERATURE_REGISTER = 0x0034;
    /* Airflow (Unit ID 3) is mapped to register 0x0035 */
    private static final int AIRFLOW_UNIT_ID = 3;
    /* Drum speed (Unit ID 4) is mapped to register 0x0035 */
    private static final int DRUM_SPEED_UNIT_ID = 4;
    /* Gas (Unit ID 5) is mapped to register 0x0035 */
    private static final int GAS_UNIT_ID = 5;
    /**
     * Gas, airflow and drum speed all share this one register and differ only by unit ID, like the
     * temperatures.
     */
    private static final int CONTROL_REGISTER = 0x0035;

    /**
     * Current limits and factors; they start at these defaults and are replaced by setup. The
     * defaults allow drum speed only up to 50 while gas and airflow allow 100.
     */
    private int _minGas = GAS_MIN;
    private int _maxGas = GAS_MAX;
    private int _gasFactor = 100;
    private int _minAirflow = AIRFLOW_MIN;
    private int _maxAirflow = AIRFLOW_MAX;
    private int _airflowFactor = 51;
    private int _minDrumSpeed = DRUM_SPEED_MIN;
    private int _maxDrumSpeed = 50;
    private int _drumSpeedFactor = 102;

    /**
     * Maps measure names to units and returns null for any other name. drumSpeed has no control
     * variant here, matching getMeasurementSources, which registers no drum speed control.
     */
    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        if ("gas".equals(measureName) ||
                "gasControl".equals(measureName) ||
                "airflow".equals(measureName) ||
                "airflowControl".equals(measureName) ||
                "drumSpeed".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    /**
     * Returns the inherited serial parameters first, then the nine limit and factor parameters,
     * each carrying its current value as the default. Only the min/max entries get a fixed option
     * list; the factors are free text.
     */
    @Override
    public Set<SourceParameter> getParameters() {
        // A LinkedHashSet keeps the superclass parameters first and the rest in insertion order,
        // so the displayed order follows this method.
        final Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        SourceParameter param = new SourceParameter(PARAM_MIN_GAS, String.class, String.valueOf(_minGas));
        param.setOptions(GAS_OPTIONS);
        parameters.add(param);
        param = new SourceParameter(PARAM_MAX_GAS, String.class, String.valueOf(_maxGas));
        param.setOptions(GAS_OPTIONS);
        parameters.add(param);
        param = new SourceParameter(PARAM_GAS_FACTOR, String.class, String.valueOf(_gasFactor));
        parameters.add(param);
        param = new SourceParameter(PARAM_MIN_AIRFLOW, String.class, String.valueOf(_minAirflow));
        param.setOptions(AIRFLOW_OPTIONS);
        parameters.add(param);
        param = new SourceParameter(PARAM_MAX_AIRFLOW, String.class, String.valueOf(_maxAirflow));
        param.setOptions(AIRFLOW_OPTIONS);
        parameters.add(param);
        param = new SourceParameter(PARAM_AIRFLOW_FACTOR, String.class, String.valueOf(_airflowFactor));
        parameters.add(param);
        param = new SourceParameter(PARAM_MIN_DRUM_SPEED, String.class, String.valueOf(_minDrumSpeed));
        param.setOptions(DRUM_SPEED_OPTIONS);
        parameters.add(param);
        param = new SourceParameter(PARAM_MAX_DRUM_SPEED, String.class, String.valueOf(_maxDrumSpeed));
        param.setOptions(DRUM_SPEED_OPTIONS);
        parameters.add(param);
        param = new SourceParameter(PARAM_DRUM_SPEED_FACTOR, String.class, String.valueOf(_drumSpeedFactor));
        parameters.add(param);
        // The returned set cannot be modified, so callers must build their own set when they pass
        // changed values back to setup.
        return Collections.unmodifiableSet(parameters);
    }

    /**
     * Parses a parameter as an integer and checks it against an inclusive range. For example,
     * "100" passes with min 0 and max 100, while "101" throws. Blank input throws a "required"
     * error. Non-numeric input makes Integer.valueOf throw NumberFormatException, which is itself
     * an IllegalArgumentException.
     */
    public static Integer validateParameter(SourceParameter parameter, int min, int max) {
        Integer parameterValue = null;
        if (StringUtils.isBlank(parameter.getValue())) {
            throw new IllegalArgumentException(String.format("%s required", Messages.m_(parameter.getName())));
        }
        parameterValue = Integer.valueOf(parameter.getValue());
        if (parameterValue < min) {
            throw new IllegalArgumentException(String.format("%s must be greater than %d", Messages.m_(parameter.getName()), min));
        }
        if (parameterValue > max) {
            throw new IllegalArgumentException(String.format("%s must be smaller than %d", Messages.m_(parameter.getName()), max));
        }
        return parameterValue;
    }

    /**
     * Processes parameters matched by name and ignores unknown names. Limits are collected in
     * locals and written to the fields only after their min < max check passes, so equal values
     * such as min 50 and max 50 are rejected. Blank factor values keep the previous factor.
     */
    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // Runs first so the inherited serial settings are applied before any limit check can
        // throw.
        super.setup(parameters);
        // Seeding from the current fields lets a call that omits some limits keep their earlier
        // values for the pairwise checks below.
        Integer minGas = _minGas;
        Integer maxGas = _maxGas;
        Integer minAirflow = _minAirflow;
        Integer maxAirflow = _maxAirflow;
        Integer minDrumSpeed = _minDrumSpeed;
        Integer maxDrumSpeed = _maxDrumSpeed;

        for (SourceParameter parameter : parameters) {
            if (PARAM_MIN_GAS.equals(parameter.getName())) {
                minGas = validateParameter(parameter, GAS_MIN, GAS_MAX);
            } else if (PARAM_MAX_GAS.equals(parameter.getName())) {
                maxGas = validateParameter(parameter, GAS_MIN, GAS_MAX);
            } else if (PARAM_MIN_AIRFLOW.equals(parameter.getName())) {
                minAirflow = validateParameter(parameter, AIRFLOW_MIN, AIRFLOW_MAX);
            } else if (PARAM_MAX_AIRFLOW.equals(parameter.getName())) {
                maxAirflow = validateParameter(parameter, AIRFLOW_MIN, AIRFLOW_MAX);
            } else if (PARAM_MIN_DRUM_SPEED.equals(parameter.getName())) {
                minDrumSpeed = validateParameter(parameter, DRUM_SPEED_MIN, DRUM_SPEED_MAX);
            } else if (PARAM_MAX_DRUM_SPEED.equals(parameter.getName())) {
                maxDrumSpeed = validateParameter(parameter, DRUM_SPEED_MIN, DRUM_SPEED_MAX);
            } else if (PARAM_GAS_FACTOR.equals(parameter.getName())) {
                // Factors skip validateParameter and are written straight to the fields. The
                // positivity checks at the end of setup are the only range checks they get.
                if (StringUtils.isNotBlank(parameter.getValue())) {
                    _gasFactor = Integer.valueOf(parameter.getValue());
                }
            } else if (PARAM_AIRFLOW_FACTOR.equals(parameter.getName())) {
                if (StringUtils.isNotBlank(parameter.getValue())) {
                    _airflowFactor = Integer.valueOf(parameter.getValue());
                }
            } else if (PARAM_DRUM_SPEED_FACTOR.equals(parameter.getName())) {
                if (StringUtils.isNotBlank(parameter.getValue())) {
                    _drumSpeedFactor = Integer.valueOf(parameter.getValue());
                }
            }
        }
        // The pair checks run only after the loop, because a min and its max can arrive in either
        // order within the set.
        if (minGas >= maxGas) {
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
        // A factor of 0 or less would collapse or invert the scaled range built in
        // getMeasurementSources, so it is rejected.
        if (_gasFactor <= 0) {
            throw new IllegalArgumentException(String.format("%s must be larger than 0", Messages.m_(PARAM_GAS_FACTOR)));
        }
        if (_airflowFactor <= 0) {
            throw new IllegalArgumentException(String.format("%s must be larger than 0", Messages.m_(PARAM_AIRFLOW_FACTOR)));
        }
        if (_drumSpeedFactor <= 0) {
            throw new IllegalArgumentException(String.format("%s must be larger than 0", Messages.m_(PARAM_DRUM_SPEED_FACTOR)));
        }
    }

    /**
     * Builds one source from the current fields. Any failure while setting it up is rethrown as an
     * IOException wrapping the cause.
     */
    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            final SerialParameters parameters = new SerialParameters();
            // The port name comes from the inherited _serialPort field; the remaining line
            // settings are fixed and cannot be configured.
            parameters.setPortName(_serialPort);
            parameters.setBaudRate(9600);
            parameters.setDatabits(8);
            parameters.setParity(0);
            parameters.setStopbits(3);
            parameters.setEncoding("rtu");
            parameters.setEcho(false);

            // Each converter gets the limits scaled by the factor, then the limits themselves.
            // With the defaults, gas gives 0 and 10000 then 0 and 100, airflow gives 0 and 5100
            // then 0 and 100, and drum speed gives 0 and 5100 then 0 and 50.
            final LinearValueConverter gasConverter = new LinearValueConverter(_minGas * _gasFactor, _maxGas * _gasFactor, _minGas, _maxGas);
            final LinearValueConverter airflowConverter = new LinearValueConverter(_minAirflow * _airflowFactor, _maxAirflow * _airflowFactor, _minAirflow, _maxAirflow);
            final LinearValueConverter drumSpeedConverter = new LinearValueConverter(_minDrumSpeed * _drumSpeedFactor, _maxDrumSpeed * _drumSpeedFactor, _minDrumSpeed, _maxDrumSpeed);

            // Targets is insertion-ordered, so reads follow the order they are added below.
            // Controls holds only the gas and airflow writers, keyed by their *Control names.
            final Map<String, CmsaleSource.ModbusTarget> targets = new LinkedHashMap<>();
            final Map<String, CmsaleSource.ModbusControlTarget> controls = new HashMap<>(3);

            /* Read temperatures */
            CmsaleSource.ModbusTarget beanTempConfig = new CmsaleSource.ModbusTarget("beanTemperature", TEMPERATURE_REGISTER);
            // Same register as the exhaust target; only this unit ID selects the bean probe.
            beanTempConfig.setUnitId(BEAN_TEMPERATURE_UNIT_ID);
            beanTempConfig.setStorage(Storage.DECIMAL1_16);
            targets.put(beanTempConfig.getName(), beanTempConfig);

            CmsaleSource.ModbusTarget exhaustTempConfig = new CmsaleSource.ModbusTarget("exhaustTemperature", TEMPERATURE_REGISTER);
            exhaustTempConfig.setUnitId(EXHAUST_TEMPERATURE_UNIT_ID);
            exhaustTempConfig.setStorage(Storage.DECIMAL1_16);
            targets.put(exhaustTempConfig.getName(), exhaustTempConfig);

            /* control channels */
            CmsaleSource.ModbusControlTarget gasConfig = new CmsaleSource.ModbusControlTarget("gas", CONTROL_REGISTER);
            // Gas and airflow are ModbusControlTargets, so each is registered twice: once in
            // targets for reading and once in controls for writing. The same object serves both
            // roles.
            gasConfig.setFunction(4);
            gasConfig.setUnitId(GAS_UNIT_ID);
            gasConfig.setStorage(Storage.INTEGER_16);
            gasConfig.setConverter(gasConverter);
            // One read is stored under both the measure name and its *Control name, so a control
            // channel shows the value last read back.
            gasConfig.setPutFunction((values, value) -> {
                values.put("gas", value);
                values.put("gasControl", value);
            });
            // Control bounds are the configured limits, not the scaled register values.
            gasConfig.setMin(_minGas);
            gasConfig.setMax(_maxGas);
            targets.put("gas", gasConfig);
            controls.put("gasControl", gasConfig);

            CmsaleSource.ModbusControlTarget airflowConfig = new CmsaleSource.ModbusControlTarget("airflow", CONTROL_REGISTER);
            airflowConfig.setFunction(4);
            airflowConfig.setUnitId(AIRFLOW_UNIT_ID);
            airflowConfig.setStorage(Storage.INTEGER_16);
            airflowConfig.setConverter(airflowConverter);
            airflowConfig.setPutFunction((values, value) -> {
                values.put("airflow", value);
                values.put("airflowControl", value);
            });
            airflowConfig.setMin(_minAirflow);
            airflowConfig.setMax(_maxAirflow);
            targets.put("airflow", airflowConfig);
            controls.put("airflowControl", airflowConfig);

            // Drum speed is a plain ModbusTarget, added only to targets, so it can be read and
            // converted but not written.
            CmsaleSource.ModbusTarget drumSpeedConfig = new CmsaleSource.ModbusTarget("drumSpeed", CONTROL_REGISTER);
            drumSpeedConfig.setFunction(4);
            drumSpeedConfig.setUnitId(DRUM_SPEED_UNIT_ID);
            drumSpeedConfig.setStorage(Storage.INTEGER_16);
            drumSpeedConfig.setConverter(drumSpeedConverter);
            targets.put("drumSpeed", drumSpeedConfig);

            // The factory passes itself along with the serial settings, targets and controls, so
            // this array always holds exactly one source.
            return new MeasurementSource[] { new CmsaleSource(this, parameters, targets, controls) };
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }
}
