/*
 * Runs three Modbus TCP source factories through DeviceRig and a MeasurementHub. The tests check
 * decoded values, curve units, auto start and stop, written registers, and reconnection after a
 * decoding failure. The device is started first with register entries in the form
 * "unit:table.address=value". Then rig.hub reads the JSON preferences, sets the factory up and
 * starts the monitors, and rig.set changes the served values while the hub runs.
 */
package org.pelviria.roastingintelligence.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.util.model.Unit;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.measurement.impl.BescaAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LoringPlcSourceFactory;

/**
 * Modbus TCP sources through MeasurementHub against the Modbus stand-in. The machine sources
 * have the standard port 502 built in, so their stand-in listens on 127.0.0.1:502.
 */
class ModbusTcpSourcesTest {

    /**
     * Builds one channel entry of the preferences JSON, binding the channel to the factory by its
     * fully qualified class name, e.g.
     * {"name":"gas","sourceFactory":"org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory"}.
     */
    static String channel(String name, Class<?> factory) {
        return String.format("{\"name\":\"%s\",\"sourceFactory\":\"%s\"}", name, factory.getName());
    }

    @Test
    void loringReadsBcdValuesAndReportsStartAndStop() throws Exception {
        Class<?> f = LoringPlcSourceFactory.class;
        // 0x300 = 768: bean 215.3 (BCD double word, low word first), inlet 401.2, gas 45 (BCD word)
        try (DeviceRig rig = DeviceRig.modbusTcp(502, "hr.768=0x2153", "hr.770=0x4012", "hr.778=0x45")) {
            String json = "{\"autoStartEnabled\":true,\"channels\":[" + channel("beanTemperature", f) + ","
                    + channel("inletTemperature", f) + "," + channel("gas", f) + "],"
                    + "\"sources\":{\"LoringPlcSourceFactory\":{\"host\":\"127.0.0.1\",\"version\":\"V2\"}}}";
            MeasurementHub hub = rig.hub(json, LoringPlcSourceFactory.class);
            assertEquals(215.3, rig.latest("beanTemperature"));
            assertEquals(401.2, rig.latest("inletTemperature"));
            assertEquals(45.0, rig.latest("gas"));
            assertEquals(Unit.FAHRENHEIT, hub.getCurveModel(rig.appModel.getChannel("beanTemperature")).getRootModel().getUnit());
            // The measurement listener records each status change as "status " followed by
            // isReady, so this shows that the source became ready.
            assertTrue(rig.events.contains("status true"));

            // V2: the roasting bit is discrete input 284
            rig.set("di.284=1");
            // The device picks up a rig.set change only on its next re-read, so the test must wait
            // for the hub to see the bit change.
            DeviceRig.waitFor(() -> rig.events.contains("start"), "auto start");
            rig.set("di.284=0");
            DeviceRig.waitFor(() -> rig.events.contains("stop"), "auto stop");
            // There must be exactly one start event, even though the bit stays set over several
            // polls.
            assertEquals(1, rig.events.stream().filter("start"::equals).count());
        }
    }

    @Test
    void bescaAutoWritesGasAirflowAndDrumSpeed() throws Exception {
        Class<?> f = BescaAutoSourceFactory.class;
        try (DeviceRig rig = DeviceRig.modbusTcp(502, "hr.6=2053", "hr.1001=300")) {
            String json = "{\"channels\":[" + channel("beanTemperature", f) + "," + channel("gasControl", f) + ","
                    + channel("airflowControl", f) + "," + channel("drumSpeedControl", f) + "],"
                    + "\"sources\":{\"BescaAutoSourceFactory\":{\"host\":\"127.0.0.1\",\"lowerGasLimit\":\"1000\","
                    + "\"upperGasLimit\":\"3000\"}}}";
            MeasurementHub hub = rig.hub(json, BescaAutoSourceFactory.class);
            // Register 6 holds 2053, read in tenths of a degree: 205.3.
            assertEquals(205.3, rig.latest("beanTemperature"));
            // drum speed 300 within the default 100..500
            assertEquals(50.0, rig.latest("drumSpeedControl"));

            MeasurementReaderWriter source = (MeasurementReaderWriter) hub.getMeasurementSources().iterator().next();
            // With the limits 1000..3000, gas at 40 % becomes 1000 + 0.40 × 2000 = 1800 at
            // register 3904; drum speed at 75 % of 100..500 becomes 100 + 0.75 × 400 = 400 at
            // register 1001.
            new WriteCommand(source, "gasControl", 40.0).run();
            new WriteCommand(source, "airflowControl", 20.0).run();
            new WriteCommand(source, "drumSpeedControl", 75.0).run();
            // The writes are checked in the order they were sent, all on unit 0.
            assertEquals(java.util.List.of("0:hr.3904=1800", "0:hr.1003=175", "0:hr.1001=400"), rig.writes());
            // After the writes, the hub must come to hold 40.0 as the latest gasControl value.
            rig.awaitValue("gasControl", 40.0);
        }
    }

    @Test
    void genericTcpReadsConfiguredRegistersWithPortFunctionAndWordOrder() throws Exception {
        Class<?> f = GenericModbusTcpSourceFactory.class;
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so that the device
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // 215.5f = 0x43578000, high word first; gas -5 as a signed 16-bit input register
        try (DeviceRig rig = DeviceRig.modbusTcp(port, "1:ir.10=0x4357", "1:ir.11=0x8000", "1:ir.20=0xFFFB",
                "1:hr.10=0x1234")) {
            // Holding register 10 also holds a value (0x1234), so modbusFunction 4 must select the
            // input registers, and bigEndian with FLOAT storage joins input registers 10 and 11
            // into one float.
            String json = "{\"channels\":[" + channel("beanTemperature", f) + "," + channel("gas", f) + "],"
                    + "\"sources\":{\"GenericModbusTcpSourceFactory\":{\"host\":\"127.0.0.1\",\"port\":\"" + port + "\","
                    + "\"bigEndian\":\"true\",\"modbusFunction\":\"4\",\"storageFormatTemperature\":\"FLOAT\","
                    + "\"temperatureUnit\":\"FAHRENHEIT\",\"beanTemperatureRegister\":\"10\",\"gasRegister\":\"20\"}}}";
            MeasurementHub hub = rig.hub(json, GenericModbusTcpSourceFactory.class);
            assertEquals(215.5, rig.latest("beanTemperature"));
            // 0xFFFB read as a signed 16-bit value is 65531 − 65536 = −5.
            assertEquals(-5.0, rig.latest("gas"));
            assertEquals(Unit.FAHRENHEIT, hub.getCurveModel(rig.appModel.getChannel("beanTemperature")).getRootModel().getUnit());
            assertEquals(Unit.PERCENT, hub.getCurveModel(rig.appModel.getChannel("gas")).getRootModel().getUnit());
        }
    }

    @Test
    void loringClosesOnAnInvalidBcdDigitAndTheMonitorReconnects() throws Exception {
        Class<?> f = LoringPlcSourceFactory.class;
        // A is not a decimal digit, so BCD decoding of 0x00A1 for the bean value fails.
        try (DeviceRig rig = DeviceRig.modbusTcp(502, "hr.768=0x00A1")) {
            String json = "{\"channels\":[" + channel("beanTemperature", f) + "],"
                    + "\"sources\":{\"LoringPlcSourceFactory\":{\"host\":\"127.0.0.1\",\"version\":\"V1\"}}}";
            rig.hub(json, LoringPlcSourceFactory.class);
            // The failure closes the connection, and the listener records "status false".
            DeviceRig.waitFor(() -> rig.events.contains("status false"), "the connection closed");
            // No bean value is stored from the bad register.
            assertTrue(rig.hubValues("beanTemperature").isEmpty());
            // 0x1999 is valid BCD and reads as 1999 tenths, or 199.9; this value arrives only
            // after the monitor has reconnected.
            rig.set("hr.768=0x1999");
            rig.awaitValue("beanTemperature", 199.9);
        }
    }
}
