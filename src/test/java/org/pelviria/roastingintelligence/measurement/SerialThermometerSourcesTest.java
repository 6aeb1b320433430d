/*
 * Checks the serial thermometer and colour laser sources. Each test starts a DeviceRig that speaks
 * one device protocol with the given readings, and json() points the factory at the rig's
 * program-side port. The hub then reads the channels back. Channels are bound to device inputs
 * with indexed(), except the laser channel, which uses the shared channel helper from the Modbus
 * TCP test.
 */
package org.pelviria.roastingintelligence.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.pelviria.roastingintelligence.measurement.ModbusTcpSourcesTest.channel;

import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.measurement.impl.AmprobeSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CenterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ColorTrackLaserSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SantokerSourceFactory;

/**
 * The serial thermometers and the colour laser through MeasurementHub against their stand-in on
 * the other end of a socat pty pair.
 */
class SerialThermometerSourcesTest {

    /**
     * Builds one channel entry whose index picks the device input. The factory goes in by its full
     * class name.
     */
    static String indexed(String name, Class<?> factory, int index) {
        return String.format("{\"name\":\"%s\",\"sourceFactory\":\"%s\",\"index\":%d}", name, factory.getName(), index);
    }

    /**
     * Source settings are keyed by the factory's simple name and carry only serialPort. Channel
     * entries are joined into the array in the order given.
     */
    static String json(Class<?> factory, String port, String... channels) {
        return "{\"channels\":[" + String.join(",", channels) + "],\"sources\":{\"" + factory.getSimpleName()
                + "\":{\"serialPort\":\"" + port + "\"}}}";
    }

    @Test
    void center301ReadsBothInputsByIndex() throws Exception {
        Class<?> f = CenterSourceFactory.class;
        // t1 and t2 land on indexes 0 and 1, so exhaust gets 215.3 and bean gets -12.5, which
        // shows that negative readings pass through.
        try (DeviceRig rig = DeviceRig.thermometer("center301", "t1=215.3", "t2=-12.5")) {
            MeasurementHub hub = rig.hub(json(f, rig.programPort(), indexed("exhaustTemperature", f, 0),
                    indexed("beanTemperature", f, 1)), CenterSourceFactory.class);
            assertEquals(215.3, rig.latest("exhaustTemperature"));
            assertEquals(-12.5, rig.latest("beanTemperature"));
            assertEquals(Unit.CELSIUS, hub.getCurveModel(rig.appModel.getChannel("beanTemperature")).getRootModel().getUnit());
        }
    }

    @Test
    void center301WholeDegreesAndFahrenheitFrame() throws Exception {
        Class<?> f = CenterSourceFactory.class;
        // 1234.5 does not fit four digits in tenths: sent as whole degrees (1235 F = 668.3 C)
        try (DeviceRig rig = DeviceRig.thermometer("center301", "t1=1234.5", "t2=212", "unit=F")) {
            rig.hub(json(f, rig.programPort(), indexed("beanTemperature", f, 0), indexed("exhaustTemperature", f, 1)),
                    CenterSourceFactory.class);
            // 1235 F converts as (1235 - 32) * 5 / 9 = 668.33 C, and 212 F gives 100 C, so
            // Fahrenheit frames arrive in Celsius.
            assertEquals(668.3, rig.latest("beanTemperature"));
            assertEquals(100.0, rig.latest("exhaustTemperature"));
        }
    }

    @Test
    void amprobeReadsBothInputsAndConvertsFahrenheit() throws Exception {
        Class<?> f = AmprobeSourceFactory.class;
        try (DeviceRig rig = DeviceRig.thermometer("amprobe", "t1=392.0", "t2=6553.5", "unit=F")) {
            rig.hub(json(f, rig.programPort(), indexed("beanTemperature", f, 0), indexed("exhaustTemperature", f, 1)),
                    AmprobeSourceFactory.class);
            // 392 F gives (392 - 32) * 5 / 9 = 200 C. 6553.5 F, sent as 65535 tenths, gives about
            // 3623.06 C, which is checked within 0.05.
            assertEquals(200.0, rig.latest("beanTemperature"));
            // 65535 tenths: the readings are unsigned
            assertEquals(3623.1, rig.latest("exhaustTemperature"), 0.05);
        }
    }

    @Test
    void santokerMapsExhaustAndBeanWhateverTheIndexes() throws Exception {
        Class<?> f = SantokerSourceFactory.class;
        try (DeviceRig rig = DeviceRig.thermometer("santoker", "t1=250.1", "t2=198.7")) {
            rig.hub(json(f, rig.programPort(), indexed("beanTemperature", f, 0), indexed("exhaustTemperature", f, 1)),
                    SantokerSourceFactory.class);
            // Bean is bound to index 0 yet gets t2, and exhaust gets t1, so this source assigns
            // readings by measurement rather than by channel index.
            assertEquals(198.7, rig.latest("beanTemperature"));
            assertEquals(250.1, rig.latest("exhaustTemperature"));
        }
    }

    @Test
    void colorTrackLaserReadsRoastColor() throws Exception {
        Class<?> f = ColorTrackLaserSourceFactory.class;
        try (DeviceRig rig = DeviceRig.thermometer("colortrack", "color=82.4")) {
            MeasurementHub hub = rig.hub(json(f, rig.programPort(), channel("roastColor", f)),
                    ColorTrackLaserSourceFactory.class);
            // The colour is compared within 1e-9 rather than exactly.
            assertEquals(82.4, rig.latest("roastColor"), 1e-9);
            // The root curve carries the COLORTRACK unit, not a temperature unit.
            assertEquals(Unit.COLORTRACK, hub.getCurveModel(rig.appModel.getChannel("roastColor")).getRootModel().getUnit());
        }
    }
}
