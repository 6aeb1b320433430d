/*
 * Runs the roast workflow end to end: RoastingManager starts, stops and finalizes RoastingModels,
 * which are fed bean temperatures by hand or from the demo source through a MeasurementHub. The
 * JavaFX platform is started once before all tests. Analyzer stands in for the controller: it logs
 * each detected start, turning point and end, then applies it through the manager or the model.
 * Listener logs the manager's callbacks, and its latch lets tests wait for a forced start instead
 * of assuming it has already happened. Finished roasts and between batch logs are written to the
 * outbox and loaded back through the persister.
 */
package org.pelviria.roastingintelligence.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.impl.OffsetCurveModel;

/**
 * The jobs of a roast, driven through RoastingManager, RoastingModel, MeasurementHub and the
 * demo source as the controller joins them.
 */
class RoastingJobsTest {

    /**
     * Static so that setUp writes the demo roast once, where the demo source expects it.
     */
    @TempDir
    static Path _home;

    /**
     * Instance field, so every test writes its outbox into a fresh directory.
     */
    @TempDir
    Path _data;

    /**
     * Platform.startup may be called only once per JVM. The latch waits up to 10 s for the toolkit
     * to report it is up.
     */
    @BeforeAll
    static void setUp() throws Exception {
        ModelFixture.writeDemoHome(_home);
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    /**
     * Passed to the hub so that its auto start and stop requests do nothing and the test alone
     * decides when the roast starts and stops.
     */
    private static final AutoStartListener NO_AUTO_START = new AutoStartListener() {
        public void autoStart() {
        }

        public void autoStop() {
        }
    };

    /** Records the analyzer's findings and acts on them like the controller. */
    private static class Analyzer implements RoastingAnalyzerListener {
        final RoastingManager _manager;
        final List<String> _events = new ArrayList<>();

        Analyzer(RoastingManager manager) {
            _manager = manager;
        }

        /**
         * The start goes through forceStart, so the manager fires roastingForced and sets the
         * start date. The turning point and end below are only set on the model and announced to
         * its observers.
         */
        public void startDetected(RoastingModel model, Date startDate) {
            _events.add("start@" + startDate.getTime());
            _manager.forceStart(model, startDate);
        }

        public void truningPointDetected(RoastingModel model, Date date) {
            _events.add("turningPoint@" + date.getTime());
            model.setTurningPoint(date);
            model.notifyObservers();
        }

        public void endDetected(RoastingModel model, Date endDate) {
            _events.add("end@" + endDate.getTime());
            model.setEndDate(endDate);
            model.notifyObservers();
        }
    }

    /**
     * Records the manager's callbacks in call order, so tests can assert exactly which ones fired.
     */
    private static class Listener implements RoastingListener {
        final List<String> _calls = new ArrayList<>();
        /**
         * Counted down on the first forced start. Tests await it because the callback may come
         * later than the call that caused it.
         */
        final CountDownLatch _forced = new CountDownLatch(1);

        public void roastingStarted(RoastingModel m) {
            _calls.add("started");
        }

        public void roastingForced(RoastingModel m) {
            _calls.add("forced");
            _forced.countDown();
        }

        public void roastingAborted(RoastingModel m) {
            _calls.add("aborted");
        }

        public void roastingStopped(RoastingModel m) {
            _calls.add("stopped");
        }

        public void roastingFinalized(RoastingModel m) {
            _calls.add("finalized");
        }
    }

    private static Channel bean(AppModel appModel) {
        return appModel.getChannel("beanTemperature");
    }

    /** Job 1: the demo source feeds the hub and the roast; the finished roast lands in the outbox. */
    @Test
    void recordsDemoRoastIntoOutbox() throws Exception {
        // Uses °F with offset 2, demo mode and time lapse. The manager and services are the app's
        // own, so the hub is joined to the manager as in the program.
        AppModel appModel = ModelFixture.appModel(_data, Unit.FAHRENHEIT, 2.0);
        appModel.setDemoMode(true);
        appModel.getPreferences().setTimeLapseEnabled(true);
        RoastingManager manager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
        manager.setRoastPersister(appModel.getRoastPersister());
        MeasurementHub hub = new MeasurementHub(manager, appModel,
                RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class), source -> { }, NO_AUTO_START);
        appModel.addSettingsListener(hub);
        hub.start();
        appModel.fireSettingsChanged();

        RoastingModel model = manager.startRoasting(appModel, hub, 10, new Analyzer(manager));
        hub.addModel(model);
        // About 4.5 s of demo data. The assertion below asks for only three raw values.
        Thread.sleep(4500);
        hub.stop();
        hub.removeModel(model);

        // raw values of the demo (°C), shown in °F plus the offset
        CurveModel shown = model.getCurveModel(bean(appModel));
        Map<Long, Double> raw = shown.getRootModel().getValues();
        assertTrue(raw.size() >= 3, raw.toString());
        assertEquals(Unit.FAHRENHEIT, shown.getUnit());
        Map.Entry<Long, Double> last = shown.getRootModel().getValues().entrySet().stream().reduce((a, b) -> b).get();
        // Shown times count from the zero point, so the raw time minus the zero point time keys
        // the shown value. That value is the raw °C × 1.8 + 32 plus the offset of 2.
        assertEquals(last.getValue() * 1.8 + 32 + 2, shown.getValues().get(last.getKey() - (shown.getZeroPoint().getTime())), 1e-6);
        // the demo rises 1 °C a second: 108 °F a minute
        CurveModel ror = model.getRorModel(bean(appModel));
        // The tolerance of 25 leaves room for the coarse timing of the demo run.
        assertEquals(108, ror.getValues().get(ror.getValues().lastKey()), 25);
        assertEquals(108, hub.getRorModel(bean(appModel)).getValues().values().stream().reduce((a, b) -> b).get(), 25);
        // the constant gas keeps only its first and last value
        assertEquals(2, model.getCurveModel(appModel.getChannel("gas")).getValues().size());

        manager.stopRoasting(model);
        // Finalizing with 8.5 kg writes one roast file into the outbox, named by the pattern in
        // ModelFixture.outboxRoasts.
        manager.finalizeRoasting(model, 8.5, "notes");
        File[] files = ModelFixture.outboxRoasts(appModel);
        assertEquals(1, files.length);
        Roast saved = appModel.getRoastPersister().load(files[0]);
        Curve curve = saved.getCurves().get("beanTemperature");
        assertEquals(Unit.FAHRENHEIT, curve.getUnit());
        // times from the start of the roast
        assertEquals(raw.keySet().stream().map(k -> k - saved.getStartDate().getTime()).toList(),
                new ArrayList<>(curve.keySet()));
        // Stored in °F with the offset included: 1.8 × °C + 32 + 2 = 1.8 × °C + 34.
        assertEquals(last.getValue() * 1.8 + 34, curve.lastEntry().getValue(), 1e-6);
        assertEquals(new Measure(8.5, Unit.KG), saved.getEndWeight());
        assertEquals(7L, saved.getMachine());
    }

    /** Job 2: start, turning point and end are found in the bean temperature and told. */
    @Test
    void detectsStartTurningPointAndEnd() throws Exception {
        AppModel appModel = ModelFixture.appModel(_data, Unit.CELSIUS, 0);
        RoastingManager manager = new RoastingManager();
        Listener listener = new Listener();
        manager.addRoastingListener(listener);
        Analyzer analyzer = new Analyzer(manager);
        // No hub here. Values are put into the model directly and analyzed as they arrive.
        RoastingModel model = manager.startRoasting(appModel, null, 10, analyzer);
        long base = model.getInitialDate().getTime();
        Channel bean = bean(appModel);

        // preheated probe rising to 200 °C, then the charge drops it 10 °C a second
        for (int t = 0; t <= 21; t++) {
            // From 0 to 20 s the probe climbs from 190 to 200 °C by 0.5 a second, then 190 at 21
            // s. That 10 °C drop reports the start at the peak, 20 s.
            model.put(bean, new Date(base + t * 1000L), t <= 20 ? 190 + t * 0.5 : 190.0);
        }
        assertEquals(List.of("start@" + (base + 20000)), analyzer._events);
        assertTrue(listener._forced.await(5, TimeUnit.SECONDS));
        assertEquals(new Date(base + 20000), model.getStartDate());
        // down to 95 °C at 35 s, then up 1 °C a second to 210 °C, then the drop
        for (int t = 22; t <= 151; t++) {
            // From 22 to 30 s the value falls to 100, then by 1 °C a second to 95 at 35 s. It then
            // rises to 210 at 150 s, and 195 at 151 s is the drop that ends the roast.
            double value = t <= 30 ? 200 - (t - 20) * 10 : t <= 35 ? 100 - (t - 30) : t <= 150 ? 95 + (t - 35) : 195;
            model.put(bean, new Date(base + t * 1000L), value);
        }
        assertEquals(List.of("start@" + (base + 20000), "turningPoint@" + (base + 35000), "end@" + (base + 150000)),
                analyzer._events);
        // Detecting the end only sets the end date through Analyzer, so the manager reports no
        // stopped call.
        assertEquals(List.of("started", "forced"), listener._calls);
        assertEquals(new Date(base + 35000), model.getTurningPoint());
        // Duration runs from the start at 20 s to the end at 150 s: 130 000 ms.
        assertEquals(130000L, model.getDuration());
    }

    /** Without auto detection the start is forced at once and only the turning point is looked for. */
    @Test
    void withoutAutoDetectionOnlyTheTurningPoint() throws Exception {
        AppModel appModel = ModelFixture.appModel(_data, Unit.CELSIUS, 0);
        appModel.getPreferences().setAutoDetectionEnabled(false);
        RoastingManager manager = new RoastingManager();
        Listener listener = new Listener();
        manager.addRoastingListener(listener);
        Analyzer analyzer = new Analyzer(manager);
        RoastingModel model = manager.startRoasting(appModel, null, 10, analyzer);
        assertTrue(listener._forced.await(5, TimeUnit.SECONDS));
        long base = model.getInitialDate().getTime();
        // With detection off, the start is the initial date itself.
        assertEquals(new Date(base), model.getStartDate());
        // a drop of 100 °C is no start here; the lowest value at 10 s is the turning point
        for (int t = 0; t <= 200; t++) {
            // The value falls from 200 to 100 over 10 s, climbs to 190 by 100 s, then reads 0. No
            // start or end is reported, only the minimum at 10 s.
            double value = t <= 10 ? 200 - t * 10 : t <= 100 ? 100 + (t - 10) : 0;
            model.put(bean(appModel), new Date(base + t * 1000L), value);
        }
        assertEquals(List.of("turningPoint@" + (base + 10000)), analyzer._events);
    }

    /** Job 3: events and comments added, edited, moved and removed reach the listeners and the roast. */
    @Test
    void commentsAndEvents() throws Exception {
        AppModel appModel = ModelFixture.appModel(_data, Unit.CELSIUS, 0);
        RoastingManager manager = new RoastingManager();
        manager.setRoastPersister(appModel.getRoastPersister());
        RoastingModel model = manager.startRoasting(appModel, null, 10, new Analyzer(manager));
        List<String> told = new ArrayList<>();
        model.addCommentListener(new CommentListener() {
            public void commentAdded(RoastingComment c) {
                told.add("+" + c.getEvent() + "@" + c.getTime());
            }

            public void commentUpdated(RoastingComment c) {
                told.add("~" + c.getText());
            }

            public void commentRemoved(RoastingComment c) {
                told.add("-" + c.getEvent() + "@" + c.getTime());
            }
        });
        long base = model.getInitialDate().getTime();
        for (int t = 0; t <= 600; t += 10) {
            model.put(bean(appModel), new Date(base + t * 1000L), 100.0 + t / 3.0);
            if (t == 300) {
                // getDuration at this point is the comment time; at t = 300 it gives 300000, as
                // the expected list shows.
                model.addComment(new RoastingComment(model.getDuration(), "colorChange", null));
            } else if (t == 480) {
                model.addComment(new RoastingComment(model.getDuration(), "firstCrack", null));
            } else if (t == 560) {
                model.addComment(new RoastingComment(model.getDuration(), "secondCrack", null));
            }
        }
        model.addComment(new RoastingComment(200000L, "gas", "40%"));
        RoastingComment text = new RoastingComment(100000L, null, "smell");
        model.addComment(text);
        text.setText("roasty");
        model.fireCommentUpdated(text);
        // moved as the comments panel does: removed, then added at the new time
        RoastingComment firstCrack = model.getComment(480000L);
        model.removeComment(firstCrack);
        model.addComment(new RoastingComment(470000L, "firstCrack", null));
        model.removeComment(model.getComment(560000L));
        assertEquals(List.of("+colorChange@300000", "+firstCrack@480000", "+secondCrack@560000", "+gas@200000",
                "+null@100000", "~roasty", "-firstCrack@480000", "+firstCrack@470000", "-secondCrack@560000"), told);
        // The event time follows the moved firstCrack. secondCrack was removed, so its time is
        // null.
        assertEquals(470000L, model.getEventTime("firstCrack"));
        assertNull(model.getEventTime("secondCrack"));
        assertEquals(Unit.CELSIUS, model.getTempAtTime(475000L).getUnit());
        // 475 s falls between samples, and the value from the sample at 470 s is taken: 100 + 470
        // / 3.
        assertEquals(100 + 470 / 3.0, model.getTempAtTime(475000L).getAmount(), 1e-9);

        manager.stopRoasting(model);
        manager.finalizeRoasting(model, 8.5, null);
        Roast roast = appModel.getRoastPersister().load(ModelFixture.outboxRoasts(appModel)[0]);
        List<String> saved = new ArrayList<>();
        roast.getComments().forEach(c -> saved.add(c.getEvent() + "@" + c.getTime() + ":" + c.getText()));
        // The saved comments are ordered by time, and the edited text is the one stored.
        assertEquals(List.of("null@100000:roasty", "gas@200000:40%", "colorChange@300000:null", "firstCrack@470000:null"), saved);
        // Development time runs from firstCrack at 470 s to the last value at 600 s: 130 s. The
        // ratio is 130 / 600, about 21.7 %.
        assertEquals(new Measure(130.0, Unit.SECOND), roast.getMeasures().get("developmentTime"));
        assertEquals(new Measure(21.7, Unit.PERCENT), roast.getMeasures().get("developmentTimeRatio"));
    }

    /** Job 5: the log between two roasts is closed by the next roast and waits in the outbox. */
    @Test
    void betweenBatchLogBetweenTwoRoasts() throws Exception {
        AppModel appModel = ModelFixture.appModel(_data, Unit.CELSIUS, 0);
        RoastingManager manager = new RoastingManager();
        manager.setRoastPersister(appModel.getRoastPersister());
        Channel bean = bean(appModel);
        // Rounded down to a whole second, so that the times compared below are exact.
        long now = System.currentTimeMillis() / 1000 * 1000;

        RoastingModel first = manager.startRoasting(appModel, null, 10, new Analyzer(manager));
        first.setStartDate(new Date(now - 400000));
        // Stopping takes the last value's time, now − 280 s, as the end date. The between batch
        // log then starts one second later.
        for (long t = now - 400000; t <= now - 280000; t += 10000) {
            first.put(bean, new Date(t), 150.0);
        }
        manager.stopRoasting(first);
        assertEquals(new Date(now - 280000), first.getEndDate());
        manager.finalizeRoasting(first, 8.5, null);
        assertEquals(new Date(now - 279000), appModel.getBetweenBatchLog().getStartDate());

        // prepareFinishing: the between batch model starts a second after the roast
        BetweenBatchModel between = new BetweenBatchModel(appModel, new Date(first.getEndDate().getTime() + 1000));
        appModel.setBetweenBatchModel(between);
        // Puts begin before the model's start at now − 279 s. The first value kept is at now − 275
        // s, key 4000, and the last at now − 160 s, key 119000, value 180 − 16.
        for (long t = now - 285000; t <= now - 160000; t += 5000) {
            between.put(bean, new Date(t), 180.0 + (t - now) / 10000.0);
        }
        between.addComment(new RoastingComment(between.getDuration(), null, "cleaned"));

        RoastingModel second = manager.startRoasting(appModel, null, 10, new Analyzer(manager));
        second.setStartDate(new Date(now - 150000));
        // roastingForced: the between batch model is finished into the log
        manager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), between);
        appModel.setBetweenBatchModel(null);
        for (long t = now - 150000; t <= now - 30000; t += 10000) {
            second.put(bean, new Date(t), 150.0);
        }
        manager.stopRoasting(second);
        manager.finalizeRoasting(second, 8.5, null);

        File[] logs = appModel.getOutboxDirectory().listFiles((dir, name) -> name.startsWith("bbl_"));
        assertEquals(1, logs.length);
        UnsavedBetweenBatchLog log = appModel.getRoastPersister().loadBetweenBatchLog(logs[0]);
        assertEquals(now - 400000, log.getPreviousBatch());
        assertEquals(now - 150000, log.getNextBatch());
        Curve curve = log.getCurves().get("beanTemperature");
        assertEquals(4000L, curve.firstKey());
        assertEquals(119000L, curve.lastKey());
        assertEquals(180.0 - 16.0, curve.lastEntry().getValue(), 1e-9);
        assertEquals(1, log.getComments().size());
        assertEquals("cleaned", log.getComments().iterator().next().getText());
        assertEquals(new Date(now - 279000), log.getStartDate());
        // A between batch log is present again after the second roast is finalized.
        assertNotNull(appModel.getBetweenBatchLog());
    }

    /** The live between batch chart follows the roast end that the finish panel moves, earlier points too. */
    @Test
    void betweenBatchChartFollowsTheMovedRoastEnd() throws Exception {
        AppModel appModel = ModelFixture.appModel(_data, Unit.CELSIUS, 0);
        Channel bean = bean(appModel);
        BetweenBatchModel between = new BetweenBatchModel(appModel, new Date(1000000));
        // The chart keys each point by its time minus the current start date, which is read on
        // every computation.
        CurveModel chart = new OffsetCurveModel(between.getCurveModel(bean), t -> t - between.getStartDate().getTime());
        between.put(bean, new Date(1005000), 180.0);
        // the end time is set 60 s earlier
        between.setOffset(-60000);
        between.put(bean, new Date(1010000), 181.0);
        assertEquals(List.of(65000L, 70000L), new ArrayList<>(chart.getValues().keySet()));
    }
}
