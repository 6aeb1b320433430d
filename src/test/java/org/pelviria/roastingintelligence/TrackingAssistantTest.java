/*
 * Checks that one ReferenceTracker run against a StandIn connection reports the ACTIVE phase once
 * and writes a single gas setting above the current 50 %, after a roast has fallen behind its
 * reference. The AppModel gets machine 1, that machine's first profile with its reference record,
 * and three channels bound to CurveFactory. RoastingManager then starts a roast, and the test puts
 * its values in directly. A Proxy in place of the writable source records each setValue value. An
 * executor that runs each command at once keeps the whole run on the test thread, so the lists can
 * be checked as soon as run() returns.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.pelviria.roastingintelligence.task.ReferenceTracker;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.TrackingPhase;
import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.StandIn;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * The tracking assistant: ReferenceTracker asks RoastingManager.predictControl (the stand-in's
 * tracking model) for the next gas setting of a live roast against the profile's reference and
 * writes it to the writable source.
 */
class TrackingAssistantTest {

    /** Units of the test channels: temperatures in Celsius, controls in percent. */
    public static class CurveFactory implements MeasurementSourceFactory {
        /**
         * Three, one each for the bean, exhaust and gas channels built in the test.
         */
        public int getChannelCount() {
            return 3;
        }

        public String[] getTypes(String name) {
            return new String[] { "Test" };
        }

        /**
         * Chosen by the ending of the name: "gasControl" gives PERCENT, while "beanTemperature"
         * and "exhaustTemperature" give CELSIUS.
         */
        public Unit getUnit(String name) {
            return name.endsWith("Control") ? Unit.PERCENT : Unit.CELSIUS;
        }

        public Set<SourceParameter> getParameters() {
            return Collections.emptySet();
        }

        public void setup(Set<SourceParameter> parameters) {
        }

        /**
         * No sources are made, so the channels get values only from the roastingModel.put calls in
         * the test, never from a monitor.
         */
        public MeasurementSource[] getMeasurementSources() {
            return new MeasurementSource[0];
        }
    }

    @Test
    void writesThePredictedGasSetting() throws Exception {
        try (StandIn standIn = StandIn.start()) {
            CsarConnectionImpl connection = standIn.connect();
            AppModel appModel = new AppModel(new Version("1.0.0"));
            appModel.setMachines(Map.of(1L, connection.getMachine(1L)));
            appModel.getPreferences().setSelectedMachineId(1L);
            List<Channel> channels = new ArrayList<>();
            for (String name : new String[] { "beanTemperature", "exhaustTemperature", "gasControl" }) {
                Channel channel = new Channel(name);
                channel.setSourceFactory(CurveFactory.class);
                channels.add(channel);
            }
            appModel.getPreferences().setChannels(channels);
            Profile profile = connection.getProfiles(1L).iterator().next();
            appModel.setSelectedProfileId(profile.getId());
            // The reference record is requested in Celsius, the same unit CurveFactory gives the
            // temperature channels.
            appModel.addReference(profile, connection.getProcessingRecord(profile.getReferenceId(), Unit.CELSIUS));

            RoastingManager roastingManager = new RoastingManager();
            roastingManager.setConnection(connection);
            RoastingModel roastingModel = roastingManager.startRoasting(appModel, null, 12.0, null);
            // The start lies 20 s back so that all 20 samples, one per second, fall between the
            // start and now.
            long start = System.currentTimeMillis() - 20_000L;
            roastingModel.setStartDate(new Date(start));
            // 20 s of a roast that falls behind the reference
            for (int i = 0; i < 20; i++) {
                Date time = new Date(start + i * 1000L);
                // Bean temperature drops 3 degrees a second, from 195.0 at i = 0 to 138.0 at i =
                // 19, while the exhaust falls 1 degree a second and the gas stays at 50.0.
                roastingModel.put(channels.get(0), time, 195.0 - 3.0 * i);
                roastingModel.put(channels.get(1), time, 230.0 - i);
                roastingModel.put(channels.get(2), time, 50.0);
            }

            List<Double> written = new ArrayList<>();
            // Any call other than setValue returns null; for setValue the second argument is kept
            // as the written value.
            MeasurementReaderWriter source = (MeasurementReaderWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { MeasurementReaderWriter.class }, (proxy, method, args) -> {
                        if (method.getName().equals("setValue")) {
                            written.add((Double) args[1]);
                        }
                        return null;
                    });
            List<TrackingPhase> phases = new ArrayList<>();
            // Running each command at once on the calling thread makes tracker.run() finish its
            // write and phase update before the asserts.
            ReferenceTracker tracker = new ReferenceTracker("gasControl", source, roastingModel, roastingManager, command -> command.run(),
                    new TrackingListener() {
                        public void updateTrackingPhase(TrackingPhase phase) {
                            phases.add(phase);
                        }

                        public void fireGasControlChanged() {
                        }
                    });
            tracker.run();

            assertEquals(List.of(TrackingPhase.ACTIVE), phases);
            // A single run must lead to exactly one write.
            assertEquals(1, written.size());
            Double gas = written.get(0);
            assertNotNull(gas);
            // behind the reference: more gas than now
            assertTrue(gas > 50.0 && gas <= 100.0, "" + gas);
        }
    }
}
