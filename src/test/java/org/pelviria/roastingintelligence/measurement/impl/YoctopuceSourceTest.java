package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * The Yoctopuce source registers the "usb" hub of yoctolib; without its native library (as here)
 * the source reports not ready instead of stopping the measurements.
 */
class YoctopuceSourceTest {

    @Test
    void withoutTheUsbLibraryTheSourceIsNotReady(@TempDir File dataDir) throws Exception {
        String channels = StandInHubFixture.channels(
                StandInHubFixture.channel("beanTemperature", YoctopuceSourceFactory.class, 0, "K"));
        try (StandInHubFixture fixture = new StandInHubFixture(dataDir, channels, "{}")) {
            MeasurementSource source = fixture.hub.getMeasurementSources().iterator().next();
            Thread.sleep(1500);
            assertFalse(source.isReady());
            assertEquals(Collections.emptyMap(), source.getValues());
            assertNull(fixture.last("beanTemperature"));
        }
    }
}
