/*
 * Checks the curve arithmetic and settings handling that recorded curves rely on, mostly by
 * building small model chains by hand and comparing exact numbers. The put helper stores a value
 * and fires the change, so derived models (rate of rise, scaling, moving average, conversion) can
 * recompute from that time. Other tests cover a MeasurementHub reacting to fireSettingsChanged,
 * threshold conversion in AppModel and values derived on a Roast. The demo home is written once
 * before all tests, and each test gets its own data directory.
 */
package org.pelviria.roastingintelligence.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * The rules the recorded curves rest on: rate of rise, scaling, smoothing, unit conversion,
 * offsets, the hub's settings changes and the detection thresholds.
 */
class CurveRulesTest {

    /**
     * Static so that setUp writes the demo roast once for the class. ModelFixture also points
     * user.home at it.
     */
    @TempDir
    static Path _home;

    /**
     * Instance field, so each test gets a fresh data directory.
     */
    @TempDir
    Path _data;

    @BeforeAll
    static void setUp() throws Exception {
        ModelFixture.writeDemoHome(_home);
    }

    /**
     * Storing alone changes only the map. Firing the change for the same time is what lets chained
     * models pick it up, which is why the test fires it again by hand after removing a value
     * below.
     */
    private static void put(StandardCurveModel model, long time, double value) {
        model.getValues().put(time, value);
        model.fireCurveChanged(time);
    }

    @Test
    void rateOfRiseWindowScalingAndSmoothing() {
        StandardCurveModel bean = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        CurveModel low = new RorCurveModel(bean, Smoothing.LOW);
        // The rate of rise is per second, and scaling by 60 turns it into per minute: 2 °C a
        // second becomes 120.
        CurveModel standard = new ScalingCurveModel(new RorCurveModel(bean, Smoothing.STANDARD), 60);
        CurveModel smoothed = new MovingAverageCurveModel(standard, 4);
        assertEquals("beanTemperatureRoR", low.getName());
        // 2 °C a second, sampled every 15 s, one sample 3 °C off
        for (long t = 0; t <= 90000; t += 15000) {
            // Yields 100, 130, 160, 190, then 223 at 60 s (220 plus the 3 °C offset), 250 and 280.
            put(bean, t, 100 + 2 * t / 1000.0 + (t == 60000 ? 3 : 0));
        }
        // LOW looks back 10 s: no second value in the window
        assertTrue(low.getValues().isEmpty());
        // STANDARD looks back 20 s: the slope of two values, per minute
        assertEquals(120, standard.getValue(15000L), 1e-9);
        // At 60 s the slope uses 190 and 223: 33 / 15 × 60 = 132. At 75 s it uses 223 and 250: 27
        // / 15 × 60 = 108.
        assertEquals((3 + 30) / 15.0 * 60, standard.getValue(60000L), 1e-9);
        assertEquals((30 - 3) / 15.0 * 60, standard.getValue(75000L), 1e-9);
        // At time 0 there is no earlier value in the window, so there is no rate.
        assertNull(standard.getValue(0L));
        // the mean of up to four values
        assertEquals((132 + 108 + 120 + 120) / 4.0, smoothed.getValue(75000L), 1e-9);
        assertEquals(120, smoothed.getValue(15000L), 1e-9);
        // kept up to date value by value as a new chain computes it
        put(bean, 100000L, 310.0);
        bean.getValues().remove(60000L);
        bean.fireCurveChanged(60000L);
        CurveModel fresh = new MovingAverageCurveModel(new ScalingCurveModel(new RorCurveModel(bean, Smoothing.STANDARD), 60), 4);
        assertEquals(fresh.getValues(), smoothed.getValues());
    }

    @Test
    void unitConversionAndOffset() {
        // 212 °F is 100 °C. fromRelative converts a difference, so 10 °C as a difference is 18 °F,
        // with no 32-degree shift.
        assertEquals(0, new BigDecimal("100").compareTo(Unit.CELSIUS.from(new BigDecimal("212"), Unit.FAHRENHEIT)));
        assertEquals(0, new BigDecimal("18").compareTo(Unit.FAHRENHEIT.fromRelative(BigDecimal.TEN, Unit.CELSIUS)));
        assertEquals(4.5359237, new Measure(10, Unit.LB).toUnit(Unit.KG).getAmount(), 1e-9);
        assertEquals(15, new Measure(1.5, Unit.KILOPASCAL).toUnit(Unit.MILLIBAR).getAmount(), 1e-9);
        // Converting mass to temperature has no meaning and throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Measure(1, Unit.KG).toUnit(Unit.CELSIUS));

        StandardCurveModel bean = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        put(bean, 0L, 100.0);
        // Built after the first value, yet it covers it too. It converts and then adds the offset
        // in the target unit: 100 °C → 212 + 2 = 214, and 200 °C → 392 + 2 = 394.
        ConverterCurveModel shown = new ConverterCurveModel(bean, Unit.FAHRENHEIT, 2.0);
        put(bean, 1000L, 200.0);
        assertEquals(Map.of(0L, 214.0, 1000L, 394.0), shown.getValues());
        shown.setUnit(Unit.CELSIUS);
        shown.setOffset(-1.5);
        // The new unit and offset apply only after the change notice. Each raw value then gets
        // −1.5 °C, e.g. 100 → 98.5.
        shown.notifyCurveChanged(bean);
        assertEquals(Map.of(0L, 98.5, 1000L, 198.5), shown.getValues());
        assertSame(bean, shown.getRootModel());
    }

    /** The hub keeps its curves across a change of unit and offset and drops data older than 30 minutes. */
    @Test
    void hubFollowsSettingsAndKeepsThirtyMinutes() throws Exception {
        // The hub gets no source factories, a no-op callback and null as its last argument, so its
        // values come only from the puts below. The first fireSettingsChanged builds its curves
        // for the channels.
        AppModel appModel = ModelFixture.appModel(_data, Unit.CELSIUS, 0);
        MeasurementHub hub = new MeasurementHub(new RoastingManager(), appModel, Set.of(), s -> { }, null);
        appModel.addSettingsListener(hub);
        appModel.fireSettingsChanged();
        Channel bean = appModel.getChannel("beanTemperature");
        Channel gas = appModel.getChannel("gas");
        long now = NanoTime.currentTimeMillis();
        // This value is 31 minutes old and is dropped, so only 100 and 101 remain.
        hub.put(bean, new Date(now - 31 * 60000), 90.0);
        hub.put(bean, new Date(now - 1000), 100.0);
        hub.put(bean, new Date(now), 101.0);
        assertEquals(List.of(100.0, 101.0), List.copyOf(hub.getCurveModel(bean).getValues().values()));
        // Four equal gas values a second apart collapse to their first and last times, now and now
        // + 3000.
        for (int i = 0; i < 4; i++) {
            hub.put(gas, new Date(now + i * 1000), 50.0);
        }
        assertEquals(Set.of(now, now + 3000), hub.getCurveModel(gas).getValues().keySet());

        // In °F with offset 2, the values become 100 → 212 + 2 = 214 and 101 → 213.8 + 2 = 215.8.
        appModel.getPreferences().setPreferredUnit(Unit.FAHRENHEIT);
        bean.setOffset(2);
        appModel.fireSettingsChanged();
        CurveModel shown = hub.getCurveModel(bean);
        assertEquals(Unit.FAHRENHEIT, shown.getUnit());
        assertEquals(List.of(214.0, 215.8), List.copyOf(shown.getValues().values()));
        bean.setOffset(0);
        appModel.fireSettingsChanged();
        // The same model object is kept across the settings change, so listeners holding it keep
        // working. With offset 0 it shows 212 and 213.8.
        assertSame(shown, hub.getCurveModel(bean));
        assertEquals(List.of(212.0, 213.8), List.copyOf(shown.getValues().values()));
        // A 1 °C rise per second is 1.8 °F per second, which is 108 per minute at the latest time.
        assertEquals(1.8 * 60, hub.getRorModel(bean).getValues().get(now), 1e-6);
    }

    /** Thresholds are kept as drops in the preferred unit and read in the unit of the bean curve. */
    @Test
    void detectionThresholdsFollowTheUnit() throws Exception {
        // The defaults are read in two units: a start drop of −18 °F equals −10 °C, and a turning
        // point of 3.6 °F equals 2 °C.
        AppModel appModel = new AppModel(ModelFixture.VERSION);
        assertEquals(-18, appModel.getStartThreshold(Unit.FAHRENHEIT), 1e-9);
        assertEquals(-10, appModel.getEndThreshold(Unit.CELSIUS), 1e-9);
        assertEquals(3.6, appModel.getTurningPointThreshold(Unit.FAHRENHEIT), 1e-9);
        // With °F preferred, −27 is stored as °F, and read in °C it gives −15 (a difference, so no
        // 32 shift).
        appModel.getPreferences().setPreferredUnit(Unit.FAHRENHEIT);
        appModel.getPreferences().setStartThreshold(-27);
        assertEquals(-15, appModel.getStartThreshold(Unit.CELSIUS), 1e-9);
    }

    @Test
    void roastDerivedValues() {
        Roast roast = new Roast();
        roast.setStartDate(new Date(0));
        roast.setEndDate(new Date(600000));
        roast.setStartWeight(new Measure(6, Unit.KG));
        // 5100 kg × 0.001 gives 5.1 kg. The weight change is (6 − 5.1) / 6 = 0.15.
        roast.setEndWeight(new Measure(5100, Unit.KG).multiply(0.001));
        assertEquals(0.15, roast.getWeightChange(), 1e-9);
        roast.addComment(new RoastingComment(300000L, "colorChange", null));
        roast.addComment(new RoastingComment(480000L, "firstCrack", null));
        // Drying runs from 0 to colorChange at 300 s. Maillard runs from there to firstCrack at
        // 480 s, 180 s. Development runs from firstCrack to the end at 600 s, 120 s.
        assertEquals(Map.of("drying", 300000L, "maillard", 180000L, "development", 120000L), roast.getModulationPhases());
        Curve gas = new Curve(Unit.PERCENT);
        gas.put(0L, 40.0);
        gas.put(1000L, 40.0);
        gas.put(60000L, 55.5);
        roast.getCurves().put("gasControl", gas);
        // The gas control curve shows up as comments only where its value changes, at 0 and 60 s.
        // The repeat at 1 s adds none, and all comments are ordered by time.
        List<String> comments = roast.getCommentsWithControl().stream()
                .map(c -> c.getTime() + ":" + c.getEvent()).toList();
        assertEquals(List.of("0:gasControl", "60000:gasControl", "300000:colorChange", "480000:firstCrack"), comments);
    }
}
