/*
 * Tests the demo source, which replays the roast recording in demo-roast.json under the user home.
 * Also tests the device simulator, which reports back the control values written to it. @BeforeAll
 * writes the recording into a temporary directory and points user.home there, so every test in the
 * class sees that file. Each hub test builds a StandInHubFixture over the channels it names and
 * closes it when done.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;

/**
 * The demo source replaying ~/demo-roast.json, and the device simulator taking control writes.
 */
class DemoSourcesTest {

    @TempDir
    static File _home;

    @BeforeAll
    static void demoRoast() throws Exception {
        // bean rises 1 degree a second for 10 minutes; exhaust has points at 0 and 4 s only
        StringBuilder bean = new StringBuilder();
        // The loop writes 601 points from 0 to 600 s, keyed in milliseconds, with values from 100
        // to 700. Leaving out the comma before the first pair keeps the JSON valid.
        for (int s = 0; s <= 600; s++) {
            bean.append(s == 0 ? "" : ", ").append('"').append(s * 1000).append("\": ").append(100 + s);
        }
        Files.writeString(new File(_home, "demo-roast.json").toPath(), "{\"curves\": {"
                + "\"beanTemperature\": {\"unit\": \"CELSIUS\", \"values\": {" + bean + "}},"
                + "\"exhaustTemperature\": {\"unit\": \"CELSIUS\", \"values\": {\"0\": 150.0, \"4000\": 180.0}}}}");
        // user.home is changed for the whole JVM, not only for this class.
        System.setProperty("user.home", _home.getAbsolutePath());
    }

    @Test
    void demoSourceReplaysTheRoastFileFromTheRoastStart(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("beanTemperature", DemoSourceFactory.class, 0, "Demo"),
                StandInHubFixture.channel("exhaustTemperature", DemoSourceFactory.class, 0, "Demo"));
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels, "{}")) {
            // before the roast: the first values of the recording
            assertEquals(100.0, fixture.await("beanTemperature", v -> true));
            assertEquals(150.0, fixture.await("exhaustTemperature", v -> true));

            // The first source is taken as the demo source, since the demo factory is the only one
            // these channels name. It is cast so the roast callbacks can be called directly.
            DemoSourceImpl demo = (DemoSourceImpl) fixture.hub.getMeasurementSources().iterator().next();
            demo.roastingStarted(null);
            // Once started, playback moves along the recording. The test waits for at least 102
            // and allows a delta of 1.0, so timing slack does not fail it.
            assertEquals(102.0, fixture.await("beanTemperature", v -> v >= 102), 1.0);
            // between the exhaust points the last value is held (the gaps are filled per second)
            assertEquals(150.0, demo.getValues().get("exhaustTemperature"));

            demo.roastingAborted(null);
            // Aborting sends playback back to the start of the recording, so bean returns to 100.
            assertEquals(100.0, fixture.await("beanTemperature", v -> v == 100));
        }
    }

    @Test
    void withoutTheRoastFileTheDemoSourceCannotBeBuilt() {
        String home = System.getProperty("user.home");
        // Points user.home at a directory with no demo-roast.json. The finally block restores it
        // for the other tests.
        System.setProperty("user.home", new File(_home, "elsewhere").getAbsolutePath());
        try {
            DemoSourceFactory factory = new DemoSourceFactory();
            assertThrows(RuntimeException.class, factory::getMeasurementSources);
            // control channels have no unit and need no file
            assertNull(factory.getUnit("gasControl"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void simulatorTakesControlWrites(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("gasControl", DeviceSimulatorSourceFactory.class, 0, null),
                StandInHubFixture.channel("airflow", DeviceSimulatorSourceFactory.class, 0, null));
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels, "{}")) {
            // nothing is read before a write
            MeasurementSource source = fixture.hub.getMeasurementSources().iterator().next();
            // The empty map shows the simulator reports nothing until a control value is written.
            assertEquals(Collections.emptyMap(), source.getValues());

            MeasurementReaderWriter simulator = fixture.write("gasControl", 35.0);
            // Writing airflowControl shows up on the airflow channel.
            fixture.write("airflowControl", 60.0);
            assertEquals(35.0, fixture.await("gasControl", v -> true));
            assertEquals(60.0, fixture.await("airflow", v -> true));
            // A control the simulator does not take is rejected with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> simulator.setValue("drumSpeedControl", 1.0));
        }
    }
}
