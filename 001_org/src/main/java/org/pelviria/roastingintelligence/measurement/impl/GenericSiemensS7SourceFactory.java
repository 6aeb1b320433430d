/*
 * Holds the settings of a generic Siemens S7 device, offers them as parameters, parses them in
 * setup and builds one S7 source from them. It borrows the temperature names, unit options and
 * parsing helpers of GenericModbusTcpSourceFactory, so blank offsets and names behave as there.
 * setup must succeed before getMeasurementSources is called, because the source takes _database as
 * an int. Temperatures go into a float offset map and gas and airflow into a word offset map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Generic Siemens S7 over the network. The user enters the PLC slot, the data block and the byte
 * offset ("register") of each value: bean temperature and two selectable temperatures as floats,
 * gas and airflow as 16-bit words. Values without an offset are not read.
 */
public class GenericSiemensS7SourceFactory extends NetworkSourceFactory {

    /**
     * The unit and register names are the same strings the Modbus TCP factory uses; setup matches
     * them exactly.
     */
    private static final String PARAM_SLOT = "slot";
    private static final String PARAM_DATABASE = "database";
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";
    private static final String PARAM_BEAN_TEMPERATURE_REGISTER = "beanTemperatureRegister";
    private static final String PARAM_CUSTOM_TEMPERATURE_NAME = "customTemperatureName";
    private static final String PARAM_CUSTOM_TEMPERATURE_REGISTER = "customTemperatureRegister";
    private static final String PARAM_CUSTOM2_TEMPERATURE_NAME = "custom2TemperatureName";
    private static final String PARAM_CUSTOM2_TEMPERATURE_REGISTER = "custom2TemperatureRegister";
    private static final String PARAM_GAS_REGISTER = "gasRegister";
    private static final String PARAM_AIRFLOW_REGISTER = "airflowRegister";

    /**
     * Both the initial slot and the slot used when setup gets a blank value.
     */
    private static final int DEFAULT_SLOT = 1;

    private int _slot = DEFAULT_SLOT;
    /**
     * No default; setup throws if it is still null after parsing.
     */
    private Integer _database;
    private Unit _temperatureUnit = Unit.CELSIUS;
    /**
     * Byte offsets in the data block despite the Register names; null means the value is not read.
     */
    private Integer _beanTemperatureRegister;
    /**
     * The first and third names, so the two selectable temperatures start distinct and don't
     * replace each other.
     */
    private String _customTemperatureName = GenericModbusTcpSourceFactory.CUSTOM_TEMPERATURE_NAMES[0];
    private Integer _customTemperatureRegister;
    private String _custom2TemperatureName = GenericModbusTcpSourceFactory.CUSTOM_TEMPERATURE_NAMES[2];
    private Integer _custom2TemperatureRegister;
    private Integer _gasRegister;
    private Integer _airflowRegister;

    /**
     * Every PLC has its own address, so there is no default.
     */
    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        // Any of the ten listed names gets _temperatureUnit, gas and airflow get PERCENT, and
        // anything else, null included, gets null.
        if ("beanTemperature".equals(measureName)
                || ArrayUtils.contains(GenericModbusTcpSourceFactory.CUSTOM_TEMPERATURE_NAMES, measureName)) {
            return _temperatureUnit;
        } else if ("gas".equals(measureName) || "airflow".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    private static SourceParameter number(String name, Integer value) {
        // An Integer parameter whose value stays null while unset.
        return new SourceParameter(name, Integer.class, GenericModbusTcpSourceFactory.asString(value));
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Base parameters first, then slot and data block, then unit and offsets, in LinkedHashSet
        // insertion order.
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        parameters.add(number(PARAM_SLOT, _slot));
        // Shown as null until a data block has been set.
        parameters.add(number(PARAM_DATABASE, _database));

        SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(GenericModbusTcpSourceFactory.TEMP_OPTIONS);
        parameters.add(temperatureUnit);

        parameters.add(number(PARAM_BEAN_TEMPERATURE_REGISTER, _beanTemperatureRegister));
        SourceParameter customName = new SourceParameter(PARAM_CUSTOM_TEMPERATURE_NAME, String.class, _customTemperatureName);
        customName.setOptions(GenericModbusTcpSourceFactory.CUSTOM_TEMPERATURE_NAMES);
        parameters.add(customName);
        parameters.add(number(PARAM_CUSTOM_TEMPERATURE_REGISTER, _customTemperatureRegister));
        SourceParameter custom2Name = new SourceParameter(PARAM_CUSTOM2_TEMPERATURE_NAME, String.class, _custom2TemperatureName);
        custom2Name.setOptions(GenericModbusTcpSourceFactory.CUSTOM_TEMPERATURE_NAMES);
        parameters.add(custom2Name);
        parameters.add(number(PARAM_CUSTOM2_TEMPERATURE_REGISTER, _custom2TemperatureRegister));
        parameters.add(number(PARAM_GAS_REGISTER, _gasRegister));
        parameters.add(number(PARAM_AIRFLOW_REGISTER, _airflowRegister));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The base class handles its own parameters from the same set first.
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            String name = parameter.getName();
            // Unknown names are skipped, and fields without a matching parameter keep their
            // values.
            if (PARAM_SLOT.equals(name)) {
                // A blank slot means the default slot.
                _slot = StringUtils.isBlank(parameter.getValue()) ? DEFAULT_SLOT : Integer.parseInt(parameter.getValue().trim());
            } else if (PARAM_DATABASE.equals(name)) {
                // A blank value clears the data block to null, which the check after the loop
                // rejects; non-numeric text throws NumberFormatException.
                _database = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_TEMP_UNIT.equals(name)) {
                // Anything but FAHRENHEIT in any case, blank included, gives CELSIUS.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            } else if (PARAM_BEAN_TEMPERATURE_REGISTER.equals(name)) {
                // A blank value clears the offset so the value is not read; any other text must be
                // an integer.
                _beanTemperatureRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_CUSTOM_TEMPERATURE_NAME.equals(name)) {
                // A blank value keeps the current name.
                _customTemperatureName = GenericModbusTcpSourceFactory.parseCustomTemperatureName(parameter, _customTemperatureName);
            } else if (PARAM_CUSTOM_TEMPERATURE_REGISTER.equals(name)) {
                _customTemperatureRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_CUSTOM2_TEMPERATURE_NAME.equals(name)) {
                _custom2TemperatureName = GenericModbusTcpSourceFactory.parseCustomTemperatureName(parameter, _custom2TemperatureName);
            } else if (PARAM_CUSTOM2_TEMPERATURE_REGISTER.equals(name)) {
                _custom2TemperatureRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_GAS_REGISTER.equals(name)) {
                _gasRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_AIRFLOW_REGISTER.equals(name)) {
                _airflowRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            }
        }
        // Checked after the loop, so the order of the set does not matter. A set with no data
        // block parameter still passes if an earlier setup stored one.
        if (_database == null) {
            throw new IllegalArgumentException("Database required!");
        }
    }

    private static void addOffset(Map<String, Integer> offsets, String name, Integer offset) {
        // A null offset means the value is not read, so it gets no entry.
        if (offset != null) {
            // Keyed by name: a repeat replaces the earlier offset but keeps its place in the map.
            offsets.put(name, offset);
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // A selectable temperature with the same name as an earlier one replaces it.
        Map<String, Integer> floatOffsets = new LinkedHashMap<>();
        // Example: bean temperature at 0, exhaustTemperature at 4 and no second selectable offset
        // give the floats {beanTemperature=0, exhaustTemperature=4}.
        addOffset(floatOffsets, "beanTemperature", _beanTemperatureRegister);
        addOffset(floatOffsets, _customTemperatureName, _customTemperatureRegister);
        addOffset(floatOffsets, _custom2TemperatureName, _custom2TemperatureRegister);
        // Gas and airflow go into a separate map because the source reads them as 2-byte words
        // rather than floats.
        Map<String, Integer> wordOffsets = new LinkedHashMap<>();
        addOffset(wordOffsets, "gas", _gasRegister);
        addOffset(wordOffsets, "airflow", _airflowRegister);
        // Both maps are new on each call; _database is unboxed into the source's int, which
        // setup's null check guards once setup has succeeded.
        return new MeasurementSource[] {
                new GenericSiemensS7Source(this, _inetAddress, _slot, _database, floatOffsets, wordOffsets)
        };
    }
}
