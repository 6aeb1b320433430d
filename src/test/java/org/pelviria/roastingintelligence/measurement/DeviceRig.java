package org.pelviria.roastingintelligence.measurement;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.stub.device.DeviceValues;
import org.pelviria.roastingintelligence.stub.device.ModbusDevice;
import org.pelviria.roastingintelligence.stub.device.SerialThermometer;

/**
 * Test support: a device stand-in started in-process (Modbus TCP/UDP on 127.0.0.1, Modbus RTU
 * and the thermometers on one end of a socat pty pair), and the program's measurement chain
 * joined as the program joins it (preferences.json → factory.setup → MeasurementHub → monitors).
 */
final class DeviceRig implements AutoCloseable {
    private final File _dir;
    private final File _values;
    private final File _writes;
    private final List<Process> _processes = new ArrayList<>();
    private Thread _thread;
    private ModbusSlave _slave;
    private MeasurementHub _hub;
    final List<String> events = new CopyOnWriteArrayList<>();
    final AppModel appModel;

    private DeviceRig(String... entries) throws Exception {
        _dir = Files.createTempDirectory("device-rig").toFile();
        _values = new File(_dir, "values.txt");
        _writes = new File(_dir, "writes.txt");
        set(entries);
        appModel = new AppModel(new Version("1.0"));
    }

    static DeviceRig modbusTcp(int port, String... entries) throws Exception {
        DeviceRig rig = new DeviceRig(entries);
        rig.startModbus(ModbusDevice.createTcpSlave(port), 0, 1);
        waitFor(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        }, "Modbus TCP stand-in on port " + port);
        return rig;
    }

    static DeviceRig modbusUdp(int port, String... entries) throws Exception {
        DeviceRig rig = new DeviceRig(entries);
        rig.startModbus(ModbusDevice.createUdpSlave(port), 0, 1);
        Thread.sleep(300);
        return rig;
    }

    /** Modbus RTU stand-in serving the given unit ids on one end of a pty pair. */
    static DeviceRig modbusRtu(int[] units, String... entries) throws Exception {
        DeviceRig rig = new DeviceRig(entries);
        rig.socat();
        rig.startModbus(ModbusDevice.createSerialSlave(rig.devicePort(), 9600, 1, 0, "rtu"), units);
        Thread.sleep(300);
        return rig;
    }

    /** amprobe, center301, santoker or colortrack on one end of a pty pair. */
    static DeviceRig thermometer(String mode, String... entries) throws Exception {
        DeviceRig rig = new DeviceRig(entries);
        rig.socat();
        SerialThermometer thermometer = new SerialThermometer(mode, rig.devicePort(),
                new DeviceValues(rig._values, List.of()), 100);
        rig.run(thermometer::run);
        Thread.sleep(300);
        return rig;
    }

    /** The serial port the program opens (its parameter value). */
    String programPort() {
        return new File(_dir, "ttyV0").getPath();
    }

    private String devicePort() {
        return new File(_dir, "ttyV1").getPath();
    }

    private void socat() throws Exception {
        _processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + programPort(),
                "pty,raw,echo=0,link=" + devicePort()).redirectErrorStream(true)
                .redirectOutput(new File(_dir, "socat.log")).start());
        waitFor(() -> new File(programPort()).exists() && new File(devicePort()).exists(), "socat pty pair");
    }

    private void startModbus(ModbusSlave slave, int... units) throws Exception {
        _slave = slave;
        Set<Integer> unitSet = new java.util.LinkedHashSet<>();
        Arrays.stream(units).forEach(unitSet::add);
        ModbusDevice device = new ModbusDevice(slave, new DeviceValues(_values, List.of()), unitSet, _writes);
        run(device::run);
    }

    private interface Body {
        void run() throws Exception;
    }

    private void run(Body body) {
        _thread = new Thread(() -> {
            try {
                body.run();
            } catch (InterruptedException ex) {
                // stopped by close()
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, "device-stand-in");
        _thread.setDaemon(true);
        _thread.start();
    }

    /** Replaces the values the stand-in serves (re-read by the stand-in within 250 ms). */
    void set(String... entries) throws IOException {
        // a distinct length each time, so that the stand-in sees the change even within one
        // time stamp
        String text = String.join("\n", entries) + "\n#" + "x".repeat((int) (_values.length() % 7 + 1)) + "\n";
        Files.writeString(_values.toPath(), text, StandardCharsets.UTF_8);
    }

    /** The writes the stand-in received, as unit:table.address=value. */
    List<String> writes() throws IOException {
        return _writes.exists() ? Files.readAllLines(_writes.toPath()) : List.of();
    }

    /**
     * Reads preferences.json as the program does, sets the factory up from its source
     * configuration and joins the hub: sources configured with the factory's channels, monitors
     * started, curve models made by the settings change.
     */
    MeasurementHub hub(String preferencesJson, Class<? extends MeasurementSourceFactory> factoryClass) throws Exception {
        appModel.setPreferences(new JsonReader().readPreferences(new StringReader(preferencesJson)));
        MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(factoryClass);
        // The serial factories warn through a JavaFX alert where the user lacks the dialout group
        // (root here): with the toolkit up, off its thread, the alert fails and is only logged.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException ex) {
            // already started
        }
        factory.setup(appModel.getPreferences().getSourceConfigurations().get(factoryClass.getSimpleName()));
        MeasurementListener measurementListener = source -> events.add("status " + source.isReady());
        AutoStartListener autoStartListener = new AutoStartListener() {
            @Override
            public void autoStart() {
                events.add("start");
            }

            @Override
            public void autoStop() {
                events.add("stop");
            }
        };
        _hub = new MeasurementHub(new RoastingManager(), appModel, Set.of(factory), measurementListener,
                autoStartListener);
        appModel.addSettingsListener(_hub);
        appModel.fireSettingsChanged();
        _hub.start();
        return _hub;
    }

    /** The latest value the hub holds for the channel, waiting up to 10 s for one. */
    Double latest(String channelName) throws InterruptedException {
        Channel channel = appModel.getChannel(channelName);
        waitFor(() -> !_hub.getCurveModel(channel).getRootModel().getValues().isEmpty(), "a value of " + channelName);
        SortedMap<Long, Double> values = _hub.getCurveModel(channel).getRootModel().getValues();
        return values.get(values.lastKey());
    }

    SortedMap<Long, Double> hubValues(String channelName) {
        return _hub.getCurveModel(appModel.getChannel(channelName)).getRootModel().getValues();
    }

    /** Waits until the hub holds the expected value as the latest of the channel. */
    void awaitValue(String channelName, double expected) throws InterruptedException {
        Channel channel = appModel.getChannel(channelName);
        waitFor(() -> {
            SortedMap<Long, Double> values = _hub.getCurveModel(channel).getRootModel().getValues();
            return !values.isEmpty() && Math.abs(values.get(values.lastKey()) - expected) < 1e-6;
        }, channelName + " = " + expected + " (latest " + latestOrNull(channel) + ")");
    }

    private Double latestOrNull(Channel channel) {
        SortedMap<Long, Double> values = _hub.getCurveModel(channel).getRootModel().getValues();
        return values.isEmpty() ? null : values.get(values.lastKey());
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws Exception {
        if (_hub != null) {
            _hub.stop();
        }
        if (_thread != null) {
            _thread.interrupt();
        }
        if (_slave != null) {
            ModbusSlaveFactory.close(_slave);
        }
        for (Process process : _processes) {
            process.destroy();
            process.waitFor();
        }
        FileUtils.deleteQuietly(_dir);
    }
}
