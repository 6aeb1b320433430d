/*
 * Builds the single Modbus RTU measurement source for the Berto roaster from the configured serial
 * port. getMeasurementSources describes each reading as a ModbusTarget (unit ID, register, read
 * function, storage), and each writable setting as a ModbusControlTarget with a put function and a
 * min/max range. It then hands both maps to one BertoSource. getUnit tells callers which physical
 * unit each value name carries.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.util.Storage;

public class BertoSourceFactory extends SerialSourceFactory {
    // unit ID of bean temp unit
    private static final int BEAN_TEMPERATURE_UNIT_ID = 1;
    /**
     * Bean and exhaust temperatures are on separate Modbus units but share TEMPERATURE_REGISTER,
     * so only the unit ID tells the two readings apart.
     */
    private static final int EXHAUST_TEMPERATURE_UNIT_ID = 2;
    private static final int TEMPERATURE_REGISTER = 1000;

    private static final int GAS_UNIT_ID = 11;
    private static final int GAS_REGISTER = 0;
    private static final int GAS_CONTROL_REGISTER = 1;

    private static final int DRUM_PRESSURE_UNIT_ID = 12;
    private static final int DRUM_PRESSURE_REGISTER = 1000;
    private static final int DRUM_PRESSURE_CONTROL_REGISTER = 0;

    /**
     * Returns null for any name not listed here, for example "airflow", so callers must handle a
     * missing unit.
     */
    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) ||
            "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        if ("gas".equals(measureName) ||
            "gasControl".equals(measureName)) {
            return Unit.PERCENT;
        }
        if ("drumPressure".equals(measureName) ||
            "drumPressureControl".equals(measureName)) {
            return Unit.PASCAL;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // Serial settings are fixed in code; only the port name comes from the inherited
            // _serialPort field.
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(_serialPort);
            parameters.setBaudRate(9600);
            parameters.setDatabits(8);
            parameters.setParity(0);
            parameters.setStopbits(3);
            parameters.setEncoding("rtu");
            parameters.setEcho(false);

            // A LinkedHashMap keeps targets in the order they are added, starting with bean
            // temperature; controls use a plain HashMap, so their order is unspecified.
            Map<String, BertoSource.ModbusTarget> targets = new LinkedHashMap<String, BertoSource.ModbusTarget>();
            Map<String, BertoSource.ModbusControlTarget> controls = new HashMap<String, BertoSource.ModbusControlTarget>(3);

            // Unit ID 1 temperature
            BertoSource.ModbusTarget beanTempConfig = new BertoSource.ModbusTarget("beanTemperature", TEMPERATURE_REGISTER);
            beanTempConfig.setUnitId(BEAN_TEMPERATURE_UNIT_ID);
            // Function 4 is the Modbus read-input-registers code; the control targets below use 3,
            // read holding registers.
            beanTempConfig.setFunction(4);
            beanTempConfig.setStorage(Storage.DECIMAL1_16);
            targets.put(beanTempConfig.getName(), beanTempConfig);

            // Unit ID 2 temperature
            BertoSource.ModbusTarget exhaustTempConfig = new BertoSource.ModbusTarget("exhaustTemperature", TEMPERATURE_REGISTER);
            exhaustTempConfig.setUnitId(EXHAUST_TEMPERATURE_UNIT_ID);
            exhaustTempConfig.setFunction(4);
            exhaustTempConfig.setStorage(Storage.DECIMAL1_16);
            targets.put(exhaustTempConfig.getName(), exhaustTempConfig);

            // Unit ID 11 Gas
            BertoSource.ModbusTarget gasConfig = new BertoSource.ModbusTarget("gas", GAS_REGISTER);
            gasConfig.setFunction(4);
            gasConfig.setUnitId(GAS_UNIT_ID);
            gasConfig.setStorage(Storage.INTEGER_16);
            targets.put("gas", gasConfig);

            // The control target is named "gas" like the reading, but it is keyed under
            // "gasControl" in both maps, and its put function stores any value passed to it under
            // "gasControl", so it does not overwrite the measured "gas" entry.
            BertoSource.ModbusControlTarget gasControlConfig = new BertoSource.ModbusControlTarget("gas", GAS_CONTROL_REGISTER);
            gasControlConfig.setFunction(3);
            gasControlConfig.setUnitId(GAS_UNIT_ID);
            gasControlConfig.setStorage(Storage.INTEGER_16);
            gasControlConfig.setPutFunction((values, value) -> values.put("gasControl", value));
            // The gas set point is limited to 0..100, matching the PERCENT unit that getUnit
            // reports for gasControl.
            gasControlConfig.setMin(0);
            gasControlConfig.setMax(100);
            targets.put("gasControl", gasControlConfig);
            controls.put("gasControl", gasControlConfig);

            // Unit ID 12 Drum Pressure
            BertoSource.ModbusTarget drumPressureConfig = new BertoSource.ModbusTarget("drumPressure", DRUM_PRESSURE_REGISTER);
            drumPressureConfig.setFunction(4);
            drumPressureConfig.setUnitId(DRUM_PRESSURE_UNIT_ID);
            drumPressureConfig.setStorage(Storage.INTEGER_16);
            targets.put("drumPressure", drumPressureConfig);

            // The drum pressure control uses register 0 on unit 12, while the measured pressure is
            // read from register 1000 on the same unit.
            BertoSource.ModbusControlTarget drumPressureControlConfig = new BertoSource.ModbusControlTarget("drumPressure", DRUM_PRESSURE_CONTROL_REGISTER);
            drumPressureControlConfig.setFunction(3);
            drumPressureControlConfig.setUnitId(DRUM_PRESSURE_UNIT_ID);
            drumPressureControlConfig.setStorage(Storage.INTEGER_16);
            drumPressureControlConfig.setPutFunction((values, value) -> values.put("drumPressureControl", value));
            // The range is 20..200, in pascal per getUnit; unlike gas, zero lies outside it.
            drumPressureControlConfig.setMin(20);
            drumPressureControlConfig.setMax(200);
            // Each control is also put into targets, so BertoSource receives it in both maps.
            targets.put("drumPressureControl", drumPressureControlConfig);
            controls.put("drumPressureControl", drumPressureControlConfig);

            return new MeasurementSource[] { new BertoSource(this, parameters, targets, controls) };
        }
        catch (Exception ex) {
            // Any failure while building, including one from a SerialParameters setter or the
            // BertoSource constructor, surfaces as an IOException wrapping the cause.
            throw new IOException(ex);
        }
    }
}
