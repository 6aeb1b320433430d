/*
 * Runs the Phidget source factories through a StandInHubFixture whose readings come from a file
 * named by the phidget.readings system property. @BeforeAll writes that file with one key per
 * device input. The hub test binds five channels to five factories and checks each converted
 * value. It then checks that setup recorded each factory's driver failure. A second test checks
 * the min/max parameter check of the voltage ratio factory.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * The Phidget sources through the stand-in libraries (readings from -Dphidget.readings). No
 * vendor driver is installed here, so the factories' driver check fails as on a machine without
 * one: setup reports it, and the 1048 and InterfaceKit factories take their Phidget21 sources.
 */
class PhidgetSourcesTest {

    @TempDir
    static Path _dir;

    @BeforeAll
    static void readings() throws Exception {
        Path readings = _dir.resolve("phidgets.txt");
        Files.writeString(readings, String.join("\n",
                "TemperatureSensorPhidget/0 = 201.5", "TemperatureSensorPhidget/ambient = 24.5",
                "InterfaceKitPhidget/2 = 600",
                "TMP1101/3/TemperatureSensor/0 = 190.25", "TMP1101/3/TemperatureSensor/4 = 26.5",
                "1132/1/VoltageInput/0/sensorValue = 12", "HUB0000/4/VoltageRatioInput/0 = 0.42"));
        System.setProperty("phidget.readings", readings.toString());
    }

    @Test
    void phidgetSourcesReadTheirInputsIntoTheChannels(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("beanTemperature", TemperaturePhidgetSourceFactory.class, 0, "K"),
                StandInHubFixture.channel("exhaustTemperature", PhidgetTmp1101SourceFactory.class, 0, "K"),
                StandInHubFixture.channel("gas", Phidget1132SourceFactory.class, 1, "Default"),
                StandInHubFixture.channel("airflow", VoltageRatioSourceFactory.class, 4, "Default"),
                StandInHubFixture.channel("drumPressure", InterfaceKitSourceFactory.class, 2, InterfaceKitSourceFactory.PHIDGET_1136));
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels, "{}")) {
            // 1048 on the Phidget21 library
            assertEquals(201.5, fixture.await("beanTemperature", v -> true));
            // TMP1101 on the hub port where the device is found
            assertEquals(190.25, fixture.await("exhaustTemperature", v -> true));
            // 12 mA over 4-20 mA
            assertEquals(50.0, fixture.await("gas", v -> true));
            // The ratio 0.42 on hub port 4 appears as 42 with the default sensor type, i.e. scaled
            // by 100.
            assertEquals(42.0, fixture.await("airflow", v -> true));
            // InterfaceKit 1136: 5 * 600 - 2500 Pa
            assertEquals(500.0, fixture.await("drumPressure", v -> true));
            // The readings file has an ambient entry, and the hub reports an ambient temperature.
            assertNotNull(fixture.hub.getAmbientTemperature());

            // setup tells about the missing driver: its error, and no word of an installed driver
            assertEquals(5, fixture.setupErrors.size());
            // Five errors match the five distinct factories that were set up, and each one is a
            // LinkageError. The message of the first one names Phidget.
            fixture.setupErrors.forEach(e -> assertInstanceOf(LinkageError.class, e));
            assertTrue(fixture.setupErrors.get(0).getMessage().contains("Phidget"));
            // The warnings list is passed as the failure message, so an unexpected driver warning
            // is printed.
            assertFalse(fixture.setupWarnings.stream().anyMatch(w -> w.contains("installed Phidget 21 driver")),
                    fixture.setupWarnings.toString());
        }
    }

    @Test
    void hubSensorLimitsAreChecked() {
        VoltageRatioSourceFactory factory = new VoltageRatioSourceFactory();
        // The factory's parameter set is changed in place by name, and orElseThrow fails the test
        // if a name is absent.
        Set<SourceParameter> parameters = factory.getParameters();
        // A minVoltageRatio of 0.8 above a maxVoltageRatio of 0.2 must make checkMinMaxValues
        // throw.
        parameters.stream().filter(p -> p.getName().equals("minVoltageRatio")).findFirst().orElseThrow().setValue("0.8");
        parameters.stream().filter(p -> p.getName().equals("maxVoltageRatio")).findFirst().orElseThrow().setValue("0.2");
        assertThrows(IllegalArgumentException.class, () -> factory.checkMinMaxValues(parameters, "minVoltageRatio", "maxVoltageRatio"));
        // A max that is not a number is rejected with IllegalArgumentException as well.
        parameters.stream().filter(p -> p.getName().equals("maxVoltageRatio")).findFirst().orElseThrow().setValue("x");
        assertThrows(IllegalArgumentException.class, () -> factory.checkMinMaxValues(parameters, "minVoltageRatio", "maxVoltageRatio"));
    }
}
