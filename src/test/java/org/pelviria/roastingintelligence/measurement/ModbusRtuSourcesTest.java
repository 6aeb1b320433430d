/*
 * Runs three Modbus RTU source factories through DeviceRig, which joins each one to a
 * MeasurementHub and serves register values from a Modbus device on the far end of a socat pty
 * pair. Each test builds preferences JSON naming the factory's channels and the program's serial
 * port, then reads values through rig.latest. For writable sources it sends a WriteCommand and
 * compares what the device received. The unit ids passed to modbusRtu decide which slaves answer.
 */
package org.pelviria.roastingintelligence.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.measurement.ModbusTcpSourcesTest.channel;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.util.model.Unit;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.measurement.impl.CmsaleSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusRtuSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.WatlowEzZoneSourceFactory;

/**
 * Modbus RTU sources through MeasurementHub against the Modbus stand-in on the other end of a
 * socat pty pair.
 */
class ModbusRtuSourcesTest {

    @Test
    void watlowReadsFloatRegistersInFahrenheitAndWritesGas() throws Exception {
        Class<?> f = WatlowEzZoneSourceFactory.class;
        // comm unit 15: the controller reports Celsius; floats high word first: 100.0f, 42.5f
        try (DeviceRig rig = DeviceRig.modbusRtu(new int[] {1}, "ir.2970=15", "ir.450=0x42C8", "ir.451=0",
                "ir.2642=0x422A", "ir.2643=0")) {
            String json = "{\"channels\":[" + channel("beanTemperature", f) + "," + channel("gasControl", f) + "],"
                    + "\"sources\":{\"WatlowEzZoneSourceFactory\":{\"version\":\"WATLOW\",\"serialPort\":\""
                    + rig.programPort() + "\"}}}";
            MeasurementHub hub = rig.hub(json, WatlowEzZoneSourceFactory.class);
            // A value of 100.0 reported in Celsius comes out as 212.0 (100 × 9/5 + 32), because
            // the curve unit is Fahrenheit.
            assertEquals(212.0, rig.latest("beanTemperature"));
            // The gas float 42.5 has no temperature unit and passes through unchanged.
            assertEquals(42.5, rig.latest("gasControl"));
            assertEquals(Unit.FAHRENHEIT, hub.getCurveModel(rig.appModel.getChannel("beanTemperature")).getRootModel().getUnit());
            assertEquals(Unit.PERCENT, hub.getCurveModel(rig.appModel.getChannel("gasControl")).getRootModel().getUnit());

            MeasurementReaderWriter source = (MeasurementReaderWriter) hub.getMeasurementSources().iterator().next();
            // 55.55 is expected to arrive as 55.6f, so the value is rounded to one decimal before
            // being split into two registers.
            new WriteCommand(source, "gasControl", 55.55).run();
            int bits = Float.floatToIntBits(55.6f);
            // High word first at 2642 and low word at 2643, the same order used to read 42.5.
            assertEquals(List.of("1:hr.2642=" + (bits >>> 16), "1:hr.2643=" + (bits & 0xFFFF)), rig.writes());
        }
    }

    @Test
    void genericRtuReadsEachValueFromItsSlave() throws Exception {
        Class<?> f = GenericModbusRtuSourceFactory.class;
        // Slave 3 also holds 77 at register 5, so a gas reading of 77 would show that the gas
        // register setting was ignored; bean must come from slave 2, register 5.
        try (DeviceRig rig = DeviceRig.modbusRtu(new int[] {2, 3}, "2:hr.5=1987", "3:hr.5=77", "3:hr.6=33")) {
            String json = "{\"channels\":[" + channel("beanTemperature", f) + "," + channel("gas", f) + "],"
                    + "\"sources\":{\"GenericModbusRtuSourceFactory\":{\"serialPort\":\"" + rig.programPort() + "\","
                    + "\"baudRate\":\"9600\",\"beanTemperatureSlave\":\"2\",\"beanTemperatureRegister\":\"5\","
                    + "\"gasSlave\":\"3\",\"gasRegister\":\"6\"}}}";
            rig.hub(json, GenericModbusRtuSourceFactory.class);
            // The register value 1987 is read as tenths of a degree, while the gas register's 33
            // is taken as it is.
            assertEquals(198.7, rig.latest("beanTemperature"));
            assertEquals(33.0, rig.latest("gas"));
        }
    }

    /**
     * CMSALE: the first values of a roast are checked as the start checks them; only the control
     * channels have limits (the gas as its slider stops at 0..100 %).
     */
    @Test
    void cmsaleFirstValuesPassTheStartCheck() throws Exception {
        Class<?> f = CmsaleSourceFactory.class;
        try (DeviceRig rig = DeviceRig.modbusRtu(new int[] {1, 5}, "1:hr.52=1853", "5:ir.53=4000")) {
            String json = "{\"channels\":[" + channel("beanTemperature", f) + "," + channel("gas", f) + "," + channel("gasControl", f)
                    + "],\"sources\":{\"CmsaleSourceFactory\":{\"serialPort\":\"" + rig.programPort() + "\"}}}";
            MeasurementHub hub = rig.hub(json, CmsaleSourceFactory.class);
            MeasurementReaderWriter source = (MeasurementReaderWriter) hub.getMeasurementSources().iterator().next();
            // The values read must pass the same isValid check the roast start applies.
            assertTrue(source.isValid("beanTemperature", rig.latest("beanTemperature")));
            assertTrue(source.isValid("gasControl", rig.latest("gasControl")));
            // 120.0 lies above the 100.0 maximum asserted next, so the check rejects it.
            assertFalse(source.isValid("gasControl", 120.0));
            assertEquals(100.0, source.getMaxValue("gasControl"));
        }
    }
}
