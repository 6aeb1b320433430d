package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.stub.device.S7StandIn;

/**
 * The Siemens S7 sources (Kuban, Petroncini, generic) against the S7 stand-in on 127.0.0.1:102
 * (moka7 always connects to port 102).
 */
class S7SourcesTest {

    @TempDir
    static Path _dir;

    @BeforeAll
    static void startPlc() throws Exception {
        File values = _dir.resolve("plc.txt").toFile();
        // Each line is address:type=value. real entries are 32-bit floats and word entries are
        // 16-bit words, at the byte offsets given.
        Files.writeString(values.toPath(), String.join("\n",
                // Kuban DB 92: floats bean 0, exhaust 4, drum speed 10, airflow 16, gas 20
                "DB92.0:real=185.5", "DB92.4:real=210.25", "DB92.16:real=30", "DB92.20:real=55",
                // Petroncini (MAESTRO i06) DB 31: floats bean 0, burner 4, exhaust 8; words gas 32, airflow 34, drum 36
                "DB31.0:real=190.5", "DB31.4:real=400", "DB31.8:real=220.5", "DB31.32:word=65", "DB31.34:word=40", "DB31.36:word=72",
                // Petroncini TT 5/10 (i05): merker words from byte 32: bean, exhaust, burner
                "MK.32:word=181", "MK.34:word=205", "MK.36:word=390",
                // generic: DB 5 with the bean float at 12 and gas word at 20
                "DB5.12:real=177.75", "DB5.20:word=48"));
        Thread thread = new Thread(() -> {
            try {
                S7StandIn.main(new String[] {"--values", values.getAbsolutePath()});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, "s7-stand-in");
        // Daemon, so this thread does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        // Up to 50 tries 100 ms apart, about 5 s in all. The first accepted connection returns,
        // and if none is accepted the method ends without failing.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 102)) {
                return;
            } catch (Exception ex) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    void kubanReadsItsValuesAndWritesGasAndAirflow(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("beanTemperature", KubanSourceFactory.class, 0, null),
                StandInHubFixture.channel("exhaustTemperature", KubanSourceFactory.class, 0, null),
                StandInHubFixture.channel("gas", KubanSourceFactory.class, 0, null),
                StandInHubFixture.channel("airflowControl", KubanSourceFactory.class, 0, null));
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels,
                "{\"KubanSourceFactory\": {\"host\": \"127.0.0.1\"}}")) {
            // An empty error list means the Kuban factory set up without error against 127.0.0.1.
            assertEquals(Collections.emptyList(), fixture.setupErrors);
            assertEquals(185.5, fixture.await("beanTemperature", v -> true));
            assertEquals(210.25, fixture.await("exhaustTemperature", v -> true));
            // Gas reads 55 from the float at DB92.20.
            assertEquals(55.0, fixture.await("gas", v -> true));

            // The write goes through WriteCommand to the Kuban source, which is kept for the
            // read-back check.
            MeasurementReaderWriter kuban = fixture.write("gasControl", 42.5);
            fixture.write("airflowControl", 75.0);
            // The test waits for the written value, since the earlier reading of 55 may still be
            // the latest.
            assertEquals(42.5, fixture.await("gas", v -> v == 42.5));
            assertEquals(75.0, fixture.await("airflowControl", v -> v == 75.0));
            // the source checks what it wrote by reading it back
            assertEquals(42.5, kuban.getValues().get("gasControl"));
        }
    }

    @Test
    void petroncini() throws Exception {
        // MAESTRO i06: DB 31, temperatures as floats, actuators as words
        PetronciniSourceFactory factory = new PetronciniSourceFactory();
        // VERSION4 selects the DB 31 layout, and hostOverride points the source at loopback.
        factory.setup(parameters(factory, "VERSION4"));
        Map<String, Double> values = read(factory);
        // The words 65, 40 and 72 come through as doubles, next to the three floats.
        assertEquals(Map.of("beanTemperature", 190.5, "burnerTemperature", 400.0, "exhaustTemperature", 220.5,
                "gas", 65.0, "airflow", 40.0, "drumSpeed", 72.0), values);

        // MAESTRO i05 or lower: three merker words from byte 0x20, bean, exhaust, burner
        factory.setup(parameters(factory, "VERSION1"));
        // Setting up the same factory again with VERSION1 switches to the merker layout: the words
        // 181, 205 and 390 at bytes 32, 34 and 36.
        assertEquals(Map.of("beanTemperature", 181.0, "exhaustTemperature", 205.0, "burnerTemperature", 390.0), read(factory));
    }

    @Test
    void genericReadsTheConfiguredOffsetsThroughTheHub(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("beanTemperature", GenericSiemensS7SourceFactory.class, 0, null),
                StandInHubFixture.channel("gas", GenericSiemensS7SourceFactory.class, 0, null));
        // Database 5 with offsets 12 and 20 picks the float 177.75 and the word 48 out of DB5.
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels,
                "{\"GenericSiemensS7SourceFactory\": {\"host\": \"127.0.0.1\", \"slot\": \"1\", \"database\": \"5\","
                        + " \"beanTemperatureRegister\": \"12\", \"gasRegister\": \"20\"}}")) {
            assertEquals(Collections.emptyList(), fixture.setupErrors);
            assertEquals(177.75, fixture.await("beanTemperature", v -> true));
            assertEquals(48.0, fixture.await("gas", v -> true));
        }
    }

    @Test
    void aReadErrorDropsTheConnectionAndAMissingDatabaseFailsSetup() throws Exception {
        GenericSiemensS7SourceFactory factory = new GenericSiemensS7SourceFactory();
        Set<SourceParameter> parameters = factory.getParameters();
        set(parameters, "host", "127.0.0.1");
        set(parameters, "beanTemperatureRegister", "0");
        // With only host and one register set, setup must fail, and the exception must be an
        // IllegalArgumentException.
        assertInstanceOf(IllegalArgumentException.class, assertThrows(Exception.class, () -> factory.setup(parameters)));

        // DB 6 does not exist in the PLC
        set(parameters, "database", "6");
        // Setup accepts database 6 even though the PLC has no such block. The failure shows only
        // when reading.
        factory.setup(parameters);
        AbstractSiemensS7Source source = (AbstractSiemensS7Source) factory.getMeasurementSources()[0];
        source.open();
        // The source is ready after open. The failed read of DB 6 returns an empty map and leaves
        // the source not ready.
        assertTrue(source.isReady());
        assertEquals(Collections.emptyMap(), source.getValues());
        assertFalse(source.isReady());
        source.close();
    }

    /**
     * Takes the factory's parameters and sets version and hostOverride by name.
     */
    private static Set<SourceParameter> parameters(PetronciniSourceFactory factory, String version) {
        Set<SourceParameter> parameters = factory.getParameters();
        set(parameters, "version", version);
        set(parameters, "hostOverride", "127.0.0.1");
        return parameters;
    }

    /**
     * orElseThrow makes an unknown parameter name fail the test.
     */
    private static void set(Set<SourceParameter> parameters, String name, String value) {
        parameters.stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow().setValue(value);
    }

    /**
     * Takes the first source, configures it with no channels, opens it and reads once. close runs
     * in finally, so the connection is dropped even if the read throws.
     */
    private static Map<String, Double> read(PetronciniSourceFactory factory) throws Exception {
        AbstractSiemensS7Source source = (AbstractSiemensS7Source) factory.getMeasurementSources()[0];
        source.configure(Collections.emptyList());
        source.open();
        try {
            return source.getValues();
        } finally {
            source.close();
        }
    }
}
