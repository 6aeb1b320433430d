/*
 * Builds the measurement source for the machine from user parameters. getParameters lists the
 * version choice first, then the parent's serial settings, then gas and airflow limits offered in
 * percent steps. setup validates those values and stores them in the factory.
 * getMeasurementSources then creates one source: the temperature-only source for SR3 and
 * SR3_DELTA, or the gas/airflow source for every other version, to which it passes the limits.
 * setup must have set the version before getSerialParameters or getMeasurementSources runs, since
 * both read it without a null check.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Coffed Manual Machine Modbus RTU interface over a serial line.
 */
public class CoffedSerialSourceFactory extends SerialSourceFactory
{

    private static final String PARAM_VERSION = "version";

    private static final String PARAM_MIN_GAS = "minGas";

    private static final String PARAM_MAX_GAS = "maxGas";

    private static final String PARAM_MIN_AIRFLOW = "minAirflow";

    private static final String PARAM_MAX_AIRFLOW = "maxAirflow";

    /**
     * Bounds in percent that validateParameter enforces; they also seed the factory's limit
     * fields.
     */
    private static final int GAS_MIN = 0;

    private static final int GAS_MAX = 100;

    private static final int AIRFLOW_MIN = 0;

    private static final int AIRFLOW_MAX = 100;

    /**
     * Machine versions offered by the version parameter. Names containing DELTA select 9600 baud
     * with one stop bit here, and register 0x1000 in the temperature source.
     */
    public enum CoffedManualVersion
    {
        SR3,
        SR3_DELTA,
        SR3_DELTA_PLUS_HONEYWELL_V1,
        SR3_DELTA_PLUS_EBM_V1,
        SR3_DELTA_PLUS_HONEYWELL_V2,
        SR3_DELTA_PLUS_EBM_V2,
        SR5,
        SR5_DELTA,
        SR15_DELTA,
    }


    /**
     * Choices offered for the four limit parameters, filled in the static block below.
     */
    private static final String[] GAS_OPTIONS = new String[21]; 
    private static final String[] AIRFLOW_OPTIONS = new String[21];
    
    static {
    	// 21 entries from 0 to 100 in steps of 5: index 0 gives "0", index 1 gives "5" and index
    	// 20 gives "100".
    	Arrays.setAll(GAS_OPTIONS, i -> String.valueOf(GAS_MIN + i * 5));
    	Arrays.setAll(AIRFLOW_OPTIONS, i -> String.valueOf(GAS_MIN + i * 5));
    }

    /**
     * Null until setup receives a version parameter.
     */
    private CoffedManualVersion _coffedManualVersion;

    /**
     * Current limits, starting at the full 0 to 100 range and changed only in setup.
     */
    private int _minGas = GAS_MIN, _maxGas = GAS_MAX;

    private int _minAirflow = AIRFLOW_MIN, _maxAirflow = AIRFLOW_MAX;;



    @Override
    public Unit getUnit(String measureName)
    {
        // Maps a measure name to its unit; names not listed here return null.
        if ("beanTemperature".equals(measureName)
                || "exhaustTemperature".equals(measureName))
        {
            return Unit.CELSIUS;
        }
        if ("gas".equals(measureName)
                || "gasControl".equals(measureName)
                || "airflow".equals(measureName)
                || "airflowControl".equals(measureName) 
                || "drumSpeed".equals(measureName)
                || "drumSpeedControl".equals(measureName))
        {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters()
    {
        // The insertion order of this set is the order in which parameters are listed: version,
        // the parent's serial parameters, then the four limits.
        Set<SourceParameter> ret = new LinkedHashSet<SourceParameter>();

        // Special parameter version
        SourceParameter version =
                new SourceParameter(PARAM_VERSION, String.class,
                        _coffedManualVersion != null ? _coffedManualVersion.name() : null);

        // The version's default is the current version name, or null before setup. Its options are
        // the enum constant names, so setup can map the chosen value back with valueOf; the
        // display names below only change how the options are shown.
        version.setOptions(Arrays.stream(CoffedManualVersion.values()).map(Enum::name)
                .toArray(String[]::new));
        version.setOptionDisplayName(CoffedManualVersion.SR3.name(), "SR3");
        version.setOptionDisplayName(CoffedManualVersion.SR3_DELTA.name(), "SR3 Delta");
        version.setOptionDisplayName(CoffedManualVersion.SR3_DELTA_PLUS_HONEYWELL_V1.name(), "SR3 Delta+ (Honeywell/black)");
        version.setOptionDisplayName(CoffedManualVersion.SR3_DELTA_PLUS_HONEYWELL_V2.name(), "SR3 Delta+ (Honeywell/grey)");
        version.setOptionDisplayName(CoffedManualVersion.SR3_DELTA_PLUS_EBM_V1.name(), "SR3 Delta+ (EBM-Papst/black)");
        version.setOptionDisplayName(CoffedManualVersion.SR3_DELTA_PLUS_EBM_V2.name(), "SR3 Delta+ (EBM-Papst/grey)");
        version.setOptionDisplayName(CoffedManualVersion.SR5.name(), "SR5");
        version.setOptionDisplayName(CoffedManualVersion.SR5_DELTA.name(), "SR5 Delta");
        version.setOptionDisplayName(CoffedManualVersion.SR15_DELTA.name(), "SR15 Delta");
        ret.add(version);

        // Standard parameters
        ret.addAll(super.getParameters());

        // Special parameters minGas, maxGas, minAirflow and maxAirflow

        SourceParameter minGasParameter = new SourceParameter(PARAM_MIN_GAS, String.class, String.valueOf(_minGas));
        minGasParameter.setOptions(GAS_OPTIONS);
        ret.add(minGasParameter);

        SourceParameter maxGasParameter = new SourceParameter(PARAM_MAX_GAS, String.class, String.valueOf(_maxGas));
        maxGasParameter.setOptions(GAS_OPTIONS);
        ret.add(maxGasParameter);

        SourceParameter minAirflowParameter = new SourceParameter(PARAM_MIN_AIRFLOW, String.class, String.valueOf(_minAirflow));
        minAirflowParameter.setOptions(AIRFLOW_OPTIONS);
        ret.add(minAirflowParameter);

        SourceParameter maxAirflowParameter = new SourceParameter(PARAM_MAX_AIRFLOW, String.class, String.valueOf(_maxAirflow));
        maxAirflowParameter.setOptions(AIRFLOW_OPTIONS);
        ret.add(maxAirflowParameter);

        // Unmodifiable, so callers cannot add or remove parameters.
        return Collections.unmodifiableSet(ret);
    }

    /**
     * Parses a limit parameter as an integer within min and max, both inclusive: with 0 and 100,
     * "0" and "100" pass while "101" throws. A blank value throws, and a non-numeric value throws
     * NumberFormatException from Integer.valueOf.
     */
    public Integer validateParameter(SourceParameter parameter, int min, int max)
    {
        Integer parameterValue = null;
        if (StringUtils.isBlank(parameter.getValue()))
        {
            throw new IllegalArgumentException(String.format("%s required",
                    Messages.m_(parameter.getName())));
        }
        parameterValue = Integer.valueOf(parameter.getValue());
        if (parameterValue < min)
        {
            throw new IllegalArgumentException(String.format("%s must be greater than %d", Messages
                    .m_(parameter.getName()), min));
        }
        if (parameterValue > max)
        {
            throw new IllegalArgumentException(String.format("%s must be smaller than %d", Messages
                    .m_(parameter.getName()), max));
        }
        return parameterValue;
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception
    {
        super.setup(parameters);

        // Starts from the stored limits, so a limit missing from the parameter set keeps its
        // previous value.
        Integer minGas = _minGas, maxGas = _maxGas, minAirflow = _minAirflow, maxAirflow = _maxAirflow;


        for (SourceParameter parameter : parameters)
        {
            if (PARAM_VERSION.equals(parameter.getName()))
            {
                String value = parameter.getValue();
                if (value == null || value.trim().length() == 0)
                {
                    throw new IllegalArgumentException(
                            "Version of the Coffed Manual machine required!");
                }
                // valueOf throws IllegalArgumentException for a name that is not one of the
                // constants.
                _coffedManualVersion = CoffedManualVersion.valueOf(value);
            }
            else if (PARAM_MIN_GAS.equals(parameter.getName()))
            {
                minGas = validateParameter(parameter, GAS_MIN, GAS_MAX);
            }
            else if (PARAM_MAX_GAS.equals(parameter.getName()))
            {
                maxGas = validateParameter(parameter, GAS_MIN, GAS_MAX);
            }
            else if (PARAM_MIN_AIRFLOW.equals(parameter.getName()))
            {
                minAirflow = validateParameter(parameter, AIRFLOW_MIN, AIRFLOW_MAX);
            }
            else if (PARAM_MAX_AIRFLOW.equals(parameter.getName()))
            {
                maxAirflow = validateParameter(parameter, AIRFLOW_MIN, AIRFLOW_MAX);
            }
        }
        // The minimum must be strictly below the maximum, e.g. minGas 50 with maxGas 50 is
        // rejected.
        if (minGas >= maxGas)
        {
            throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages
                    .m_(PARAM_MIN_GAS), Messages.m_(PARAM_MAX_GAS)));
        }
        // The gas limits are stored before the airflow pair is checked, so an airflow error still
        // leaves the new gas limits in place.
        _minGas = minGas;
        _maxGas = maxGas;
        if (minAirflow >= maxAirflow)
        {
            throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages
                    .m_(PARAM_MIN_AIRFLOW), Messages.m_(PARAM_MAX_AIRFLOW)));
        }
        _minAirflow = minAirflow;
        _maxAirflow = maxAirflow;
    }

    /**
     * Uses fixed settings of 8 data bits, no parity, RTU encoding and no echo; baud rate and stop
     * bits depend on the version.
     */
    protected SerialParameters getSerialParameters()
    {
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName(_serialPort);
        parameters.setDatabits(8);
        parameters.setParity(0 /* none */);
        parameters.setEncoding("rtu");
        parameters.setEcho(false);
        // Versions named with DELTA use 9600 baud and one stop bit, while SR3 and SR5 use 115200
        // baud and a stop bits value of 3.
        if(_coffedManualVersion.name().contains("DELTA")) 
        {
            parameters.setBaudRate(9600);
            parameters.setStopbits(1);
        }
        else 
        {
            parameters.setBaudRate(115200);
            parameters.setStopbits(3);
        }
        return parameters;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException
    {
        try
        {
            // SR3 and SR3_DELTA get the temperature-only source; every other version gets the
            // gas/airflow source.
            if (CoffedManualVersion.SR3.equals(_coffedManualVersion) || CoffedManualVersion.SR3_DELTA.equals(_coffedManualVersion))
            {
            return new MeasurementSource[] { new CoffedSerialSource(this,
                        getSerialParameters(), _coffedManualVersion) }; 
            }
            else
            {
                CoffedSerialGasAirflowSource source =
                    new CoffedSerialGasAirflowSource(this, getSerialParameters(), 
                        _coffedManualVersion);
                // Pushes the factory's validated limits into the source, replacing the source's
                // built-in defaults.
                source.setMinGas(_minGas);
                source.setMaxGas(_maxGas);
                source.setMinAirflow(_minAirflow);
                source.setMaxAirflow(_maxAirflow);
                return new MeasurementSource[] { source };
            }

        }
        catch (Exception ex)
        {
            // Any failure while building the source is rethrown as an IOException, with the
            // original exception as its cause.
            throw new IOException("Error initializing " + CoffedSerialSource.class.getSimpleName(),
                    ex);
        }
    }
}
