/*
 * Collects the settings of a generic serial Modbus source from user parameters and builds the
 * matching GenericModbusRtuSource. getParameters exposes the current line settings, data formats
 * and per-value slave and register numbers, and setup reads the same names back.
 * getMeasurementSources turns the stored settings into serial parameters and one target per value,
 * skipping any value whose slave or register is unset. All targets share one Modbus function, and
 * each value group shares one storage format. Option lists, helpers and custom temperature parsing
 * are shared with the TCP factory.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.util.SerialParameters;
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
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusSource.ModbusConfig;
import org.pelviria.roastingintelligence.util.Storage;

/**
 * Generic Modbus over a serial port. Line settings are configurable, and each value (bean
 * temperature, one selectable temperature, gas and airflow) is read from its own slave id and
 * register. Values without a slave id or register are not read.
 */
public class GenericModbusRtuSourceFactory extends SerialSourceFactory {

    /**
     * Parameter names shared by getParameters and setup; a name must match in both for a setting
     * to round-trip.
     */
    private static final String PARAM_BAUD_RATE = "baudRate";
    private static final String PARAM_DATA_BITS = "dataBits";
    private static final String PARAM_PARITY = "parity";
    private static final String PARAM_STOP_BITS = "stopBits";
    private static final String PARAM_ENCODING = "encoding";
    private static final String PARAM_TIMEOUT = "timeout";
    private static final String PARAM_RETRIES = "retries";
    private static final String PARAM_BIG_ENDIAN = "bigEndian";
    private static final String PARAM_MODBUS_FUNCTION = "modbusFunction";
    private static final String PARAM_STORAGE_FORMAT_TEMPERATURE = "storageFormatTemperature";
    private static final String PARAM_STORAGE_FORMAT_PERCENTAGE = "storageFormatPercentage";
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";
    private static final String PARAM_BEAN_TEMPERATURE_SLAVE = "beanTemperatureSlave";
    private static final String PARAM_BEAN_TEMPERATURE_REGISTER = "beanTemperatureRegister";
    private static final String PARAM_CUSTOM_TEMPERATURE_NAME = "customTemperatureName";
    private static final String PARAM_CUSTOM_TEMPERATURE_SLAVE = "customTemperatureSlave";
    private static final String PARAM_CUSTOM_TEMPERATURE_REGISTER = "customTemperatureRegister";
    private static final String PARAM_GAS_SLAVE = "gasSlave";
    private static final String PARAM_GAS_REGISTER = "gasRegister";
    private static final String PARAM_AIRFLOW_SLAVE = "airflowSlave";
    private static final String PARAM_AIRFLOW_REGISTER = "airflowRegister";

    /**
     * Options are strings because option parameters carry string values; setup parses the chosen
     * one back with parseInt.
     */
    private static final String[] BAUD_RATES = {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"};
    private static final String[] DATA_BITS = {"7", "8"};
    /**
     * Option values are the serial parity constants: 0 none, 1 odd, 2 even.
     */
    private static final String[] PARITIES = {"0", "1", "2"};
    private static final String[] STOP_BITS = {"1", "2"};
    private static final String[] ENCODINGS = {"rtu", "ascii"};

    /**
     * Defaults describe a 9600 baud RTU line with 8 data bits, no parity and one stop bit.
     */
    private int _baudRate = 9600;
    private int _dataBits = 8;
    private int _parity = 0;
    private int _stopBits = 1;
    private String _encoding = "rtu";
    /**
     * Receive timeout in milliseconds.
     */
    private int _timeout = 500;
    /**
     * Number of retries each transaction gets in the source.
     */
    private int _retries = 3;
    /**
     * Word order handed to the source for every target.
     */
    private boolean _bigEndian = false;
    /**
     * Default function 3 reads holding registers; 4 would read input registers.
     */
    private int _modbusFunction = 3;
    /**
     * The temperature targets share one storage format, and gas and airflow share the other.
     */
    private Storage _storageFormatTemperature = Storage.DECIMAL1_16;
    private Storage _storageFormatPercentage = Storage.INTEGER_16;
    private Unit _temperatureUnit = Unit.CELSIUS;
    /**
     * Slave and register fields stay null until set; a value whose slave or register is null gets
     * no target.
     */
    private Integer _beanTemperatureSlave;
    private Integer _beanTemperatureRegister;
    /**
     * Name under which the second temperature is reported, taken from the TCP factory's list. It
     * is also the target name and the key in the source's results.
     */
    private String _customTemperatureName = GenericModbusTcpSourceFactory.CUSTOM_TEMPERATURE_NAMES[0];
    private Integer _customTemperatureSlave;
    private Integer _customTemperatureRegister;
    private Integer _gasSlave;
    private Integer _gasRegister;
    private Integer _airflowSlave;
    private Integer _airflowRegister;

    @Override
    public Unit getUnit(String measureName) {
        // Units follow the names the targets are reported under. Bean temperature and any custom
        // temperature name use the chosen temperature unit, gas and airflow use percent, and
        // anything else gives null.
        if ("beanTemperature".equals(measureName)
                || ArrayUtils.contains(GenericModbusTcpSourceFactory.CUSTOM_TEMPERATURE_NAMES, measureName)) {
            return _temperatureUnit;
        } else if ("gas".equals(measureName) || "airflow".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    private static SourceParameter option(String name, Object value, String[] options) {
        // The current value becomes text through String.valueOf, so 9600 becomes "9600", which
        // matches an entry of the options.
        SourceParameter parameter = new SourceParameter(name, String.class, String.valueOf(value));
        parameter.setOptions(options);
        return parameter;
    }

    private static SourceParameter number(String name, Integer value) {
        // Integer fields, including the unset slave and register ones, are turned into text by the
        // TCP factory's helper.
        return new SourceParameter(name, Integer.class, GenericModbusTcpSourceFactory.asString(value));
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Starts from the superclass parameters and keeps insertion order, so the extra settings
        // follow them in the order added here. The caller gets a read-only view.
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        parameters.add(option(PARAM_BAUD_RATE, _baudRate, BAUD_RATES));
        parameters.add(option(PARAM_DATA_BITS, _dataBits, DATA_BITS));
        SourceParameter parity = option(PARAM_PARITY, _parity, PARITIES);
        // Display names map the stored parity numbers to readable labels.
        parity.setOptionDisplayName("0", "None");
        parity.setOptionDisplayName("1", "Odd");
        parity.setOptionDisplayName("2", "Even");
        parameters.add(parity);
        parameters.add(option(PARAM_STOP_BITS, _stopBits, STOP_BITS));
        SourceParameter encoding = option(PARAM_ENCODING, _encoding, ENCODINGS);
        encoding.setOptionDisplayName("rtu", "RTU");
        encoding.setOptionDisplayName("ascii", "ASCII");
        parameters.add(encoding);
        parameters.add(number(PARAM_TIMEOUT, _timeout));
        parameters.add(number(PARAM_RETRIES, _retries));
        parameters.add(new SourceParameter(PARAM_BIG_ENDIAN, Boolean.class, String.valueOf(_bigEndian)));

        // The function list comes from the TCP factory; only 3 and 4 get display names here.
        SourceParameter function = option(PARAM_MODBUS_FUNCTION, _modbusFunction, GenericModbusTcpSourceFactory.MODBUS_FUNCTIONS);
        function.setOptionDisplayName("3", "3 - Read holding registers");
        function.setOptionDisplayName("4", "4 - Read input registers");
        parameters.add(function);
        // Storage formats travel as enum names and are read back with Storage.valueOf.
        parameters.add(option(PARAM_STORAGE_FORMAT_TEMPERATURE, _storageFormatTemperature.name(),
                GenericModbusTcpSourceFactory.getStorageOptions()));
        parameters.add(option(PARAM_STORAGE_FORMAT_PERCENTAGE, _storageFormatPercentage.name(),
                GenericModbusTcpSourceFactory.getPercentageStorageOptions()));
        parameters.add(option(PARAM_TEMP_UNIT, _temperatureUnit.name(), GenericModbusTcpSourceFactory.TEMP_OPTIONS));

        parameters.add(number(PARAM_BEAN_TEMPERATURE_SLAVE, _beanTemperatureSlave));
        parameters.add(number(PARAM_BEAN_TEMPERATURE_REGISTER, _beanTemperatureRegister));
        parameters.add(option(PARAM_CUSTOM_TEMPERATURE_NAME, _customTemperatureName,
                GenericModbusTcpSourceFactory.CUSTOM_TEMPERATURE_NAMES));
        parameters.add(number(PARAM_CUSTOM_TEMPERATURE_SLAVE, _customTemperatureSlave));
        parameters.add(number(PARAM_CUSTOM_TEMPERATURE_REGISTER, _customTemperatureRegister));
        parameters.add(number(PARAM_GAS_SLAVE, _gasSlave));
        parameters.add(number(PARAM_GAS_REGISTER, _gasRegister));
        parameters.add(number(PARAM_AIRFLOW_SLAVE, _airflowSlave));
        parameters.add(number(PARAM_AIRFLOW_REGISTER, _airflowRegister));
        return Collections.unmodifiableSet(parameters);
    }

    /**
     * A blank value keeps the current setting.
     */
    private static int parseInt(SourceParameter parameter, int current) {
        // Example: " 19200 " is trimmed to 19200. Text that is not a number throws
        // NumberFormatException out of setup.
        return StringUtils.isBlank(parameter.getValue()) ? current : Integer.parseInt(parameter.getValue().trim());
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The superclass settings are applied first.
        super.setup(parameters);
        // Names not handled here are ignored. If a name appears twice, the later entry in the
        // set's iteration order wins.
        for (SourceParameter parameter : parameters) {
            String name = parameter.getName();
            String value = parameter.getValue();
            if (PARAM_BAUD_RATE.equals(name)) {
                _baudRate = parseInt(parameter, _baudRate);
            } else if (PARAM_DATA_BITS.equals(name)) {
                _dataBits = parseInt(parameter, _dataBits);
            } else if (PARAM_PARITY.equals(name)) {
                _parity = parseInt(parameter, _parity);
            } else if (PARAM_STOP_BITS.equals(name)) {
                _stopBits = parseInt(parameter, _stopBits);
            } else if (PARAM_ENCODING.equals(name)) {
                if (StringUtils.isNotBlank(value)) {
                    _encoding = value;
                }
            } else if (PARAM_TIMEOUT.equals(name)) {
                _timeout = parseInt(parameter, _timeout);
            } else if (PARAM_RETRIES.equals(name)) {
                _retries = parseInt(parameter, _retries);
            } else if (PARAM_BIG_ENDIAN.equals(name)) {
                // Boolean.valueOf gives true only for "true" in any case, so a blank or missing
                // value resets the word order to false.
                _bigEndian = Boolean.valueOf(value);
            } else if (PARAM_MODBUS_FUNCTION.equals(name)) {
                _modbusFunction = parseInt(parameter, _modbusFunction);
            } else if (PARAM_STORAGE_FORMAT_TEMPERATURE.equals(name)) {
                if (StringUtils.isNotBlank(value)) {
                    // An unknown format name makes Storage.valueOf throw IllegalArgumentException,
                    // which ends setup with the earlier settings already applied.
                    _storageFormatTemperature = Storage.valueOf(value);
                }
            } else if (PARAM_STORAGE_FORMAT_PERCENTAGE.equals(name)) {
                if (StringUtils.isNotBlank(value)) {
                    _storageFormatPercentage = Storage.valueOf(value);
                }
            } else if (PARAM_TEMP_UNIT.equals(name)) {
                // Any value other than FAHRENHEIT, ignoring case, selects Celsius; a blank value
                // does too.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(value) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            } else if (PARAM_BEAN_TEMPERATURE_SLAVE.equals(name)) {
                // Slave and register values are replaced by whatever the TCP factory's parser
                // returns, and a null there later drops the target.
                _beanTemperatureSlave = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_BEAN_TEMPERATURE_REGISTER.equals(name)) {
                _beanTemperatureRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_CUSTOM_TEMPERATURE_NAME.equals(name)) {
                _customTemperatureName = GenericModbusTcpSourceFactory.parseCustomTemperatureName(parameter, _customTemperatureName);
            } else if (PARAM_CUSTOM_TEMPERATURE_SLAVE.equals(name)) {
                _customTemperatureSlave = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_CUSTOM_TEMPERATURE_REGISTER.equals(name)) {
                _customTemperatureRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_GAS_SLAVE.equals(name)) {
                _gasSlave = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_GAS_REGISTER.equals(name)) {
                _gasRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_AIRFLOW_SLAVE.equals(name)) {
                _airflowSlave = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            } else if (PARAM_AIRFLOW_REGISTER.equals(name)) {
                _airflowRegister = GenericModbusTcpSourceFactory.parseOptionalInt(parameter);
            }
        }
    }

    private void addTarget(Map<String, ModbusConfig> targets, String name, Integer slave, Integer register, Storage storage) {
        // Both numbers are needed; with either missing the value is simply not read.
        if (slave == null || register == null) {
            return;
        }
        ModbusConfig config = new ModbusConfig(name, register);
        config.setUnitId(slave);
        // Every target uses the same Modbus function, chosen once for the whole source.
        config.setFunction(_modbusFunction);
        config.setStorage(storage);
        // Keyed by name, so a later target with the same name replaces the earlier one.
        targets.put(name, config);
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // A fresh parameter set is built on each call from the current settings.
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName(_serialPort);
        parameters.setBaudRate(_baudRate);
        parameters.setDatabits(_dataBits);
        // Parity is passed as the stored number, 0, 1 or 2, as offered in PARITIES.
        parameters.setParity(_parity);
        // the line's constants: 1 one, 3 two stop bits
        parameters.setStopbits(_stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT);
        parameters.setEncoding(_encoding);
        // With echo off, the source does not expect its own sent frames back on the line.
        parameters.setEcho(false);

        Map<String, ModbusConfig> targets = new LinkedHashMap<>();
        // Insertion order fixes the read order: bean temperature, custom temperature, gas, then
        // airflow.
        addTarget(targets, "beanTemperature", _beanTemperatureSlave, _beanTemperatureRegister, _storageFormatTemperature);
        addTarget(targets, _customTemperatureName, _customTemperatureSlave, _customTemperatureRegister, _storageFormatTemperature);
        addTarget(targets, "gas", _gasSlave, _gasRegister, _storageFormatPercentage);
        addTarget(targets, "airflow", _airflowSlave, _airflowRegister, _storageFormatPercentage);

        // One source is returned per call, holding a copy of the targets as a set in the same
        // order.
        return new MeasurementSource[] {
                new GenericModbusRtuSource(this, parameters, _timeout, _retries, new LinkedHashSet<>(targets.values()), _bigEndian)
        };
    }
}
