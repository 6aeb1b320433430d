/*
 * Runs two Modbus UDP source factories end to end on loopback. Each test opens a DeviceRig that
 * serves the given register values and builds a preferences JSON with the channels and the
 * factory's source settings. It then lets rig.hub build a MeasurementHub over that one factory and
 * checks readings through rig.latest. The first test also changes a register while the rig runs,
 * to check that the auto start and stop events follow.
 */
package org.pelviria.roastingintelligence.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.pelviria.roastingintelligence.measurement.ModbusTcpSourcesTest.channel;

import com.pelviria.util.model.Unit;

import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusUdpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.NeuhausNeotecSourceFactory;

/**
 * Modbus UDP sources through MeasurementHub against the Modbus stand-in on 127.0.0.1.
 */
class ModbusUdpSourcesTest {

    @Test
    void neuhausNeotecReadsTenthsAndReportsChargeAndDischarge() throws Exception {
        Class<?> f = NeuhausNeotecSourceFactory.class;
        try (DeviceRig rig = DeviceRig.modbusUdp(502, "1:ir.1=1804", "1:ir.2=2104", "1:ir.3=455")) {
            String json = "{\"autoStartEnabled\":true,\"channels\":[" + channel("beanTemperature", f) + ","
                    + channel("environmentalTemperature", f) + "," + channel("fanSpeed", f) + "],"
                    + "\"sources\":{\"NeuhausNeotecSourceFactory\":{\"host\":\"127.0.0.1\",\"version\":\"RFB_JUNIOR\"}}}";
            MeasurementHub hub = rig.hub(json, NeuhausNeotecSourceFactory.class);
            // The registers hold tenths, so 2104 gives 210.4. As the assertions show, register 2
            // feeds bean temperature and register 1 environmental temperature.
            assertEquals(210.4, rig.latest("beanTemperature"));
            assertEquals(180.4, rig.latest("environmentalTemperature"));
            assertEquals(45.5, rig.latest("fanSpeed"));
            assertEquals(Unit.HZ, hub.getCurveModel(rig.appModel.getChannel("fanSpeed")).getRootModel().getUnit());

            // status word: charge is bit 0, discharge bit 2; only rising edges count
            rig.set("1:ir.30=1");
            DeviceRig.waitFor(() -> rig.events.contains("start"), "auto start");
            // 5 sets bits 0 and 2. Bit 0 was already set, so only the discharge bit rises and only
            // a stop follows.
            rig.set("1:ir.30=5");
            DeviceRig.waitFor(() -> rig.events.contains("stop"), "auto stop");
            // Status events are filtered out, so the list must hold exactly one start and then one
            // stop. A second start from the held charge bit would make it fail.
            assertEquals(java.util.List.of("start", "stop"), rig.events.stream().filter(e -> !e.startsWith("status")).toList());
        }
    }

    @Test
    void genericUdpReadsConfiguredRegisters() throws Exception {
        Class<?> f = GenericModbusUdpSourceFactory.class;
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed at once so the rig can
        // bind that port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        // DECIMAL1 over two holding registers, low word first: 0x0001_0000 = 65536 -> 6553.6
        try (DeviceRig rig = DeviceRig.modbusUdp(port, "1:hr.100=0", "1:hr.101=1", "1:hr.7=63")) {
            String json = "{\"channels\":[" + channel("beanTemperature", f) + "," + channel("airflow", f) + "],"
                    + "\"sources\":{\"GenericModbusUdpSourceFactory\":{\"host\":\"127.0.0.1\",\"port\":\"" + port + "\","
                    + "\"storageFormatTemperature\":\"DECIMAL1\",\"beanTemperatureRegister\":\"100\","
                    + "\"airflowRegister\":\"7\"}}}";
            rig.hub(json, GenericModbusUdpSourceFactory.class);
            assertEquals(6553.6, rig.latest("beanTemperature"));
            // Register 7 holds 63 and airflow comes through unscaled, unlike the DECIMAL1
            // temperature.
            assertEquals(63.0, rig.latest("airflow"));
        }
    }
}
