/*
 * Holds the settings of a generic Modbus TCP device, offers them as editable parameters, parses
 * the user's values back into fields and builds one TCP source from them. getParameters shows the
 * current field values and setup overwrites them. getMeasurementSources then turns the fields into
 * targets, so setup must run first for the user's settings to apply. All three temperatures share
 * one storage format and unit, while gas and airflow share a second storage format and report
 * percent. The UDP factory reuses the protected fields and getTargets.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusSource.ModbusConfig;
import org.pelviria.roastingintelligence.util.Storage;

/**
 * Generic Modbus over the network (TCP). The user enters the register of each value: bean
 * temperature, two selectable temperatures, gas and airflow. Values without a register are not
 * read. All registers are read from unit 1 with the chosen Modbus function.
 */
public class GenericModbusTcpSourceFactory extends NetworkSourceFactory {

    /**
     * setup matches incoming parameters by these exact names, so getParameters and setup must keep
     * using the same constant for each value.
     */
    protected static final String PARAM_PORT = "port";
    protected static final String PARAM_BIG_ENDIAN = "bigEndian";
    protected static final String PARAM_MODBUS_FUNCTION = "modbusFunction";
    protected static final String PARAM_STORAGE_FORMAT_TEMPERATURE = "storageFormatTemperature";
    protected static final String PARAM_STORAGE_FORMAT_PERCENTAGE = "storageFormatPercentage";
    protected static final String PARAM_TEMP_UNIT = "temperatureUnit";
    protected static final String PARAM_BEAN_TEMPERATURE_REGISTER = "beanTemperatureRegister";
    protected static final String PARAM_CUSTOM_TEMPERATURE_NAME = "customTemperatureName";
    protected static final String PARAM_CUSTOM_TEMPERATURE_REGISTER = "customTemperatureRegister";
    protected static final String PARAM_CUSTOM2_TEMPERATURE_NAME = "custom2TemperatureName";
    protected static final String PARAM_CUSTOM2_TEMPERATURE_REGISTER = "custom2TemperatureRegister";
    protected static final String PARAM_GAS_REGISTER = "gasRegister";
    protected static final String PARAM_AIRFLOW_REGISTER = "airflowRegister";

    /**
     * The measures a selectable temperature can be recorded as.
     */
    public static final String[] CUSTOM_TEMPERATURE_NAMES = {"exhaustTemperature", "environmentalTemperature",
            "burnerTemperature", "inletTemperature", "stackTemperature", "returnTemperature", "drumTemperature",
            "afterburnerTemperature", "ambientTemperature", "otherTemperature"};

    /**
     * Enum names offered for the unit; setup turns FAHRENHEIT, in any case, into Fahrenheit and
     * anything else into Celsius.
     */
    public static final String[] TEMP_OPTIONS = {Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};

    /**
     * Offered as text; setup parses the chosen one into _modbusFunction, which every target then
     * gets.
     */
    public static final String[] MODBUS_FUNCTIONS = {"3", "4"};

    /**
     * Both the initial port and the port used when setup gets a blank value.
     */
    private static final int DEFAULT_PORT = 502;
    /**
     * Timeout in milliseconds and retries of each Modbus TCP transaction.
     */
    private static final int TIMEOUT = 300;
    /**
     * Passed to the source, which sets it on each transaction it creates.
     */
    private static final int RETRIES = 1;

    /**
     * Current settings: they start at these defaults, getParameters shows them and setup replaces
     * them.
     */
    protected int _port = DEFAULT_PORT;
    protected boolean _bigEndian = false;
    protected int _modbusFunction = 3;
    /**
     * Shared by the bean temperature and both selectable temperatures.
     */
    protected Storage _storageFormatTemperature = Storage.DECIMAL1_16;
    /**
     * Shared by gas and airflow.
     */
    protected Storage _storageFormatPercentage = Storage.INTEGER_16;
    protected Unit _temperatureUnit = Unit.CELSIUS;
    /**
     * A null register means the value is not read; getTargets skips it.
     */
    protected Integer _beanTemperatureRegister;
    /**
     * The defaults are the first and third names, so the two selectable temperatures start with
     * different names and don't replace each other in getTargets.
     */
    protected String _customTemperatureName = CUSTOM_TEMPERATURE_NAMES[0];
    protected Integer _customTemperatureRegister;
    protected String _custom2TemperatureName = CUSTOM_TEMPERATURE_NAMES[2];
    protected Integer _custom2TemperatureRegister;
    protected Integer _gasRegister;
    protected Integer _airflowRegister;

    /**
     * Every device has its own address, so there is no default.
     */
    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        // Any of the ten listed names counts as a temperature, not only the two currently
        // selected, so "drumTemperature" always gets _temperatureUnit; any other name, null
        // included, gets null.
        if ("beanTemperature".equals(measureName) || ArrayUtils.contains(CUSTOM_TEMPERATURE_NAMES, measureName)) {
            return _temperatureUnit;
        } else if ("gas".equals(measureName) || "airflow".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    /**
     * Storage formats taking a single 16-bit register, offered for the 0-100% values.
     */
    public static String[] getPercentageStorageOptions() {
        // Keeps enum order and only formats whose getRegisterCount() is 1.
        return Arrays.stream(Storage.values()).filter(storage -> storage.getRegisterCount() == 1)
                .map(Storage::name).toArray(String[]::new);
    }

    public static String[] getStorageOptions() {
        // All formats in enum order, offered for temperatures.
        return Arrays.stream(Storage.values()).map(Storage::name).toArray(String[]::new);
    }

    static String asString(Object value) {
        // An unset register stays null instead of becoming the text "null".
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Blank means the value is not read. Anything else must be a register number.
     */
    static Integer parseOptionalInt(SourceParameter parameter) {
        // Null and whitespace count as blank. Otherwise the trimmed text must parse, so " 40 "
        // gives 40 while "abc" throws NumberFormatException out of setup.
        if (StringUtils.isBlank(parameter.getValue())) {
            return null;
        }
        return Integer.valueOf(parameter.getValue().trim());
    }

    static String parseCustomTemperatureName(SourceParameter parameter, String current) {
        // A blank choice keeps the current name instead of clearing it, so the name stays
        // non-null; any other non-blank text is taken as the name as is.
        return StringUtils.isBlank(parameter.getValue()) ? current : parameter.getValue();
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Base network parameters come first, then the port, then the Modbus ones; the
        // LinkedHashSet keeps that insertion order.
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        parameters.add(new SourceParameter(PARAM_PORT, Integer.class, String.valueOf(_port)));
        // getModbusParameters builds a fresh set from the current fields on each call.
        parameters.addAll(getModbusParameters());
        // Callers get a read-only view; values change only through setup.
        return Collections.unmodifiableSet(parameters);
    }

    /**
     * The word order, function, storage formats, temperature unit and the register of each value.
     */
    protected Set<SourceParameter> getModbusParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        parameters.add(new SourceParameter(PARAM_BIG_ENDIAN, Boolean.class, String.valueOf(_bigEndian)));

        // The value is "3" or "4" as text, matching MODBUS_FUNCTIONS, and each option gets its own
        // display label.
        SourceParameter function = new SourceParameter(PARAM_MODBUS_FUNCTION, String.class, String.valueOf(_modbusFunction));
        function.setOptions(MODBUS_FUNCTIONS);
        function.setOptionDisplayName("3", "3 - Read holding registers");
        function.setOptionDisplayName("4", "4 - Read input registers");
        parameters.add(function);

        SourceParameter storageTemperature = new SourceParameter(PARAM_STORAGE_FORMAT_TEMPERATURE, String.class,
                _storageFormatTemperature.name());
        storageTemperature.setOptions(getStorageOptions());
        parameters.add(storageTemperature);

        SourceParameter storagePercentage = new SourceParameter(PARAM_STORAGE_FORMAT_PERCENTAGE, String.class,
                _storageFormatPercentage.name());
        // Only one-register formats are offered here, though setup accepts any Storage name.
        storagePercentage.setOptions(getPercentageStorageOptions());
        parameters.add(storagePercentage);

        SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(TEMP_OPTIONS);
        parameters.add(temperatureUnit);

        // asString leaves an unset register as null.
        parameters.add(new SourceParameter(PARAM_BEAN_TEMPERATURE_REGISTER, Integer.class, asString(_beanTemperatureRegister)));

        SourceParameter customName = new SourceParameter(PARAM_CUSTOM_TEMPERATURE_NAME, String.class, _customTemperatureName);
        customName.setOptions(CUSTOM_TEMPERATURE_NAMES);
        parameters.add(customName);
        parameters.add(new SourceParameter(PARAM_CUSTOM_TEMPERATURE_REGISTER, Integer.class, asString(_customTemperatureRegister)));

        SourceParameter custom2Name = new SourceParameter(PARAM_CUSTOM2_TEMPERATURE_NAME, String.class, _custom2TemperatureName);
        custom2Name.setOptions(CUSTOM_TEMPERATURE_NAMES);
        parameters.add(custom2Name);
        parameters.add(new SourceParameter(PARAM_CUSTOM2_TEMPERATURE_REGISTER, Integer.class, asString(_custom2TemperatureRegister)));

        parameters.add(new SourceParameter(PARAM_GAS_REGISTER, Integer.class, asString(_gasRegister)));
        parameters.add(new SourceParameter(PARAM_AIRFLOW_REGISTER, Integer.class, asString(_airflowRegister)));
        return parameters;
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The base class reads its own parameters from the same set first; the loop below ignores
        // names it does not know.
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            String name = parameter.getName();
            String value = parameter.getValue();
            // A field whose parameter is missing from the set keeps its current value.
            if (PARAM_PORT.equals(name)) {
                // A blank port means the Modbus TCP standard port.
                _port = StringUtils.isBlank(value) ? DEFAULT_PORT : Integer.parseInt(value.trim());
            } else if (PARAM_BIG_ENDIAN.equals(name)) {
                // Boolean.valueOf gives true only for "true" in any case; null or any other text
                // gives false.
                _bigEndian = Boolean.valueOf(value);
            } else if (PARAM_MODBUS_FUNCTION.equals(name)) {
                // A blank value keeps the current function. Non-numeric text throws
                // NumberFormatException, and any integer is taken, not just 3 or 4.
                if (StringUtils.isNotBlank(value)) {
                    _modbusFunction = Integer.parseInt(value.trim());
                }
            } else if (PARAM_STORAGE_FORMAT_TEMPERATURE.equals(name)) {
                if (StringUtils.isNotBlank(value)) {
                    // Storage.valueOf needs the exact enum name, untrimmed and case-sensitive, and
                    // throws IllegalArgumentException for any other text; a blank value keeps the
                    // current format.
                    _storageFormatTemperature = Storage.valueOf(value);
                }
            } else if (PARAM_STORAGE_FORMAT_PERCENTAGE.equals(name)) {
                if (StringUtils.isNotBlank(value)) {
                    _storageFormatPercentage = Storage.valueOf(value);
                }
            } else if (PARAM_TEMP_UNIT.equals(name)) {
                // Unlike the function, a blank or unknown unit does not keep the current value: it
                // falls back to CELSIUS.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(value) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            } else if (PARAM_BEAN_TEMPERATURE_REGISTER.equals(name)) {
                // Unlike the port, a blank register clears the field to null, so the value stops
                // being read.
                _beanTemperatureRegister = parseOptionalInt(parameter);
            } else if (PARAM_CUSTOM_TEMPERATURE_NAME.equals(name)) {
                _customTemperatureName = parseCustomTemperatureName(parameter, _customTemperatureName);
            } else if (PARAM_CUSTOM_TEMPERATURE_REGISTER.equals(name)) {
                _customTemperatureRegister = parseOptionalInt(parameter);
            } else if (PARAM_CUSTOM2_TEMPERATURE_NAME.equals(name)) {
                _custom2TemperatureName = parseCustomTemperatureName(parameter, _custom2TemperatureName);
            } else if (PARAM_CUSTOM2_TEMPERATURE_REGISTER.equals(name)) {
                _custom2TemperatureRegister = parseOptionalInt(parameter);
            } else if (PARAM_GAS_REGISTER.equals(name)) {
                _gasRegister = parseOptionalInt(parameter);
            } else if (PARAM_AIRFLOW_REGISTER.equals(name)) {
                _airflowRegister = parseOptionalInt(parameter);
            }
        }
    }

    private void addTarget(Map<String, ModbusConfig> targets, String name, Integer register, Storage storage) {
        // A value without a register gets no target at all.
        if (register == null) {
            return;
        }
        // Every target takes the single _modbusFunction; the storage format comes from the caller.
        ModbusConfig config = new ModbusConfig(name, register);
        config.setFunction(_modbusFunction);
        config.setStorage(storage);
        // Targets are keyed by name, so a later target with the same name replaces the earlier
        // config but keeps the earlier place in LinkedHashMap order.
        targets.put(name, config);
    }

    /**
     * One target per value with a register, in parameter order. A selectable temperature with the
     * same name as an earlier one replaces it.
     */
    protected Set<ModbusConfig> getTargets() {
        Map<String, ModbusConfig> targets = new LinkedHashMap<>();
        addTarget(targets, "beanTemperature", _beanTemperatureRegister, _storageFormatTemperature);
        // Example: with a bean register set and both selectable names "exhaustTemperature" on
        // registers 10 and 12, one exhaustTemperature target on register 12 results, second after
        // the bean temperature.
        addTarget(targets, _customTemperatureName, _customTemperatureRegister, _storageFormatTemperature);
        addTarget(targets, _custom2TemperatureName, _custom2TemperatureRegister, _storageFormatTemperature);
        addTarget(targets, "gas", _gasRegister, _storageFormatPercentage);
        addTarget(targets, "airflow", _airflowRegister, _storageFormatPercentage);
        // A new set on each call, ordered bean, selectable temperatures, gas, airflow, without the
        // skipped values.
        return new LinkedHashSet<>(targets.values());
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Builds one source from the fields as they stand, with the fixed TIMEOUT and RETRIES;
        // _inetAddress is inherited from NetworkSourceFactory, and later setup calls do not change
        // the targets of a source already built.
        return new MeasurementSource[] {
                new GenericModbusTcpSource(this, _inetAddress, _port, TIMEOUT, RETRIES, getTargets(), _bigEndian)
        };
    }
}
