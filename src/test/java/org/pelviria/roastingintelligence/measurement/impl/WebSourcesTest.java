package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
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
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.stub.device.SampleRoasterStandIn;
import org.pelviria.roastingintelligence.stub.device.WebServiceStandIn;

/**
 * The Probat web service and ColorTrack sources against the web service stand-in, and the Probat
 * sample roaster websocket source against its stand-in on 127.0.0.1:80 (the source's fixed port).
 */
class WebSourcesTest {
    private static final String TOKEN = "secret-7";

    @TempDir
    static Path _dir;
    /**
     * Chosen once in startStandIns and shared by every web service and ColorTrack test.
     */
    private static int _webPort;

    @BeforeAll
    static void startStandIns() throws Exception {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            _webPort = free.getLocalPort();
        }
        // Roaster 7 has values for the five channels read below, plus a null drum speed and an
        // under pressure that it flags as not measured. Roaster 3 has only an under pressure,
        // flagged as measured. The color value feeds ColorTrack.
        WebServiceStandIn.main(new String[] {"--port", String.valueOf(_webPort), "--token", TOKEN,
                "roaster.3.name=P12", "roaster.7.name=P25",
                "roaster.7.roastingProcess.productTemperature=182.5", "roaster.7.roastingProcess.exhaustTemperature=240.5",
                "roaster.7.roastingProcess.burnerCapacity=64", "roaster.7.roastingProcess.ambientTemperature=21.5", "roaster.7.roastingProcess.exhaustFanSpeed=35",
                "roaster.7.roastingProcess.drumSpeed=null", "roaster.7.roastingProcess.underPressure=-0.6",
                "roaster.7.configuration.underPressureMeasurementAvailable=false",
                "roaster.3.roastingProcess.underPressure=-0.4", "roaster.3.configuration.underPressureMeasurementAvailable=true",
                "color=87.5"});

        File values = _dir.resolve("roaster.txt").toFile();
        Files.writeString(values.toPath(), "beanTemp=175.5\nexhaustAirTemp=201\nintakeAirTemp=260\nburner=40\nexhaustFan=30\ndrum=55\nairPressure=0.25\n");
        Thread thread = new Thread(() -> {
            try {
                SampleRoasterStandIn.main(new String[] {"--values", values.getAbsolutePath()});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, "sample-roaster-stand-in");
        // Daemon, so this thread does not keep the JVM running once the tests end.
        thread.setDaemon(true);
        thread.start();
        // Tries up to 100 times, 100 ms apart (about 10 s), for port 80 to accept a connection. If
        // it never does, the loop ends without an error and only the sample roaster test is
        // affected.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 80)) {
                return;
            } catch (Exception ex) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * The settings select the roaster by its list label "[7] P25". Each await uses an
     * accept-anything predicate, so the first value received must already equal the seeded one,
     * e.g. productTemperature 182.5 arriving on beanTemperature.
     */
    @Test
    void probatWebserviceReadsTheSelectedRoaster(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("beanTemperature", ProbatWebserviceSourceFactory.class, 0, null),
                StandInHubFixture.channel("exhaustTemperature", ProbatWebserviceSourceFactory.class, 0, null),
                StandInHubFixture.channel("ambientTemperature", ProbatWebserviceSourceFactory.class, 0, null),
                StandInHubFixture.channel("gas", ProbatWebserviceSourceFactory.class, 0, null),
                StandInHubFixture.channel("airflow", ProbatWebserviceSourceFactory.class, 0, null));
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels, "{\"ProbatWebserviceSourceFactory\": "
                + "{\"webservice\": \"http://127.0.0.1:" + _webPort + "\", \"roaster\": \"[7] P25\"}}")) {
            assertEquals(Collections.emptyList(), fixture.setupErrors);
            assertEquals(182.5, fixture.await("beanTemperature", v -> true));
            assertEquals(240.5, fixture.await("exhaustTemperature", v -> true));
            assertEquals(21.5, fixture.await("ambientTemperature", v -> true));
            assertEquals(64.0, fixture.await("gas", v -> true));
            assertEquals(35.0, fixture.await("airflow", v -> true));
        }
    }

    /**
     * Drives the factory without a hub. refresh asks the service for its roasters and returns
     * labels of the form "[id] name". setup is called again after each change of roaster so that
     * the source reads the new one.
     */
    @Test
    void probatWebserviceRoasterListPressureAndUnknownRoaster() throws Exception {
        ProbatWebserviceSourceFactory factory = new ProbatWebserviceSourceFactory();
        Set<SourceParameter> parameters = factory.getParameters();
        set(parameters, "webservice", "http://127.0.0.1:" + _webPort + "/");
        // The cast is needed to reach refresh, which plain SourceParameter lacks.
        RefreshableSourceParameter roaster = (RefreshableSourceParameter) find(parameters, "roaster");
        assertArrayEquals(new String[] {"[3] P12", "[7] P25"}, roaster.refresh(parameters));

        // a null value is left out, the pressure only where the roaster says it measures it
        roaster.setValue("[7] P25");
        factory.setup(parameters);
        // Roaster 7 gives no drumSpeed because its value is null, and no drumPressure because it
        // flags the measurement unavailable. That leaves five values, e.g. burnerCapacity 64 as
        // gas and exhaustFanSpeed 35 as airflow.
        assertEquals(Map.of("beanTemperature", 182.5, "exhaustTemperature", 240.5, "ambientTemperature", 21.5, "gas", 64.0,
                "airflow", 35.0), read(factory));
        roaster.setValue("[3] P12");
        factory.setup(parameters);
        // Roaster 3 was seeded only with underPressure, flagged as measured, so -0.4 on
        // drumPressure is its whole result.
        assertEquals(Map.of("drumPressure", -0.4), read(factory));

        // a roaster the service does not know gives no values
        roaster.setValue("[9] gone");
        factory.setup(parameters);
        // Id 9 was never seeded. Reading then yields an empty map rather than an exception.
        assertEquals(Collections.emptyMap(), read(factory));
    }

    /**
     * ColorTrack is configured by host, port and token instead of a URL; the port is passed as a
     * JSON string.
     */
    @Test
    void colorTrackReadsTheRoastColor(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("roastColor", ColorTrackWebserviceSourceFactory.class, 0, null));
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels, "{\"ColorTrackWebserviceSourceFactory\": "
                + "{\"host\": \"127.0.0.1\", \"port\": \"" + _webPort + "\", \"secretToken\": \"" + TOKEN + "\"}}")) {
            assertEquals(Collections.emptyList(), fixture.setupErrors);
            assertEquals(87.5, fixture.await("roastColor", v -> true));
        }
    }

    /**
     * setup throws IllegalArgumentException while port, and then token, are still unset. With a
     * wrong token, setup and open succeed but the source stays not ready and returns no values.
     */
    @Test
    void colorTrackWithAWrongTokenStaysNotReadyAndNeedsPortAndToken() throws Exception {
        ColorTrackWebserviceSourceFactory factory = new ColorTrackWebserviceSourceFactory();
        Set<SourceParameter> parameters = factory.getParameters();
        set(parameters, "host", "127.0.0.1");
        assertThrows(IllegalArgumentException.class, () -> factory.setup(parameters));
        set(parameters, "port", String.valueOf(_webPort));
        assertThrows(IllegalArgumentException.class, () -> factory.setup(parameters));

        set(parameters, "secretToken", "wrong");
        factory.setup(parameters);
        // The source is opened directly, without a hub, so isReady reflects only this one
        // connection.
        MeasurementSource source = factory.getMeasurementSources()[0];
        source.open();
        assertFalse(source.isReady());
        assertEquals(Collections.emptyMap(), source.getValues());
    }

    @Test
    void sampleRoasterReadsAndWritesGasAirflowAndDrumSpeed(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("beanTemperature", ProbatSampleRoasterSourceFactory.class, 0, null),
                StandInHubFixture.channel("gas", ProbatSampleRoasterSourceFactory.class, 0, null),
                StandInHubFixture.channel("airflowControl", ProbatSampleRoasterSourceFactory.class, 0, null),
                StandInHubFixture.channel("drumSpeed", ProbatSampleRoasterSourceFactory.class, 0, null),
                StandInHubFixture.channel("drumPressure", ProbatSampleRoasterSourceFactory.class, 0, null));
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels,
                "{\"ProbatSampleRoasterSourceFactory\": {\"host\": \"127.0.0.1\"}}")) {
            assertEquals(Collections.emptyList(), fixture.setupErrors);
            assertEquals(175.5, fixture.await("beanTemperature", v -> true));
            assertEquals(40.0, fixture.await("gas", v -> true));
            // the roaster gives kPa, the channel Pa
            assertEquals(250.0, fixture.await("drumPressure", v -> true));

            // write returns the reader-writer that accepted the value. It is kept to check below
            // that a channel which is only measured cannot be written.
            MeasurementReaderWriter roaster = fixture.write("gasControl", 62.9);
            fixture.write("airflowControl", 45.0);
            fixture.write("drumSpeedControl", 70.0);
            // the roaster takes whole percents
            assertEquals(62.0, fixture.await("gas", v -> v == 62.0));
            // Each await waits for its predicate, because values read before the write took effect
            // may arrive first.
            assertEquals(45.0, fixture.await("airflowControl", v -> v == 45.0));
            assertEquals(70.0, fixture.await("drumSpeed", v -> v == 70.0));
            // beanTemperature cannot be set and throws, yet the source still reports ready
            // afterwards.
            assertThrows(IllegalArgumentException.class, () -> roaster.setValue("beanTemperature", 1.0));
            assertTrue(roaster.isReady());
        }
    }

    /**
     * Finds a parameter by name. orElseThrow fails the test with NoSuchElementException if the
     * factory does not offer that parameter.
     */
    private static SourceParameter find(Set<SourceParameter> parameters, String name) {
        return parameters.stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    private static void set(Set<SourceParameter> parameters, String name, String value) {
        find(parameters, name).setValue(value);
    }

    /**
     * Takes the factory's first source, opens it and reads one snapshot of values. The finally
     * block closes it even when getValues throws.
     */
    private static Map<String, Double> read(ProbatWebserviceSourceFactory factory) throws Exception {
        MeasurementSource source = factory.getMeasurementSources()[0];
        source.open();
        try {
            return source.getValues();
        } finally {
            source.close();
        }
    }
}
