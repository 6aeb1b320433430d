package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.task.control.WriteCommand;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonReader;

/**
 * Joins the sources as the program does: preferences.json (channels and "sources") read with
 * JsonReader, setup of each channel's factory with its stored parameters (errors only logged, as
 * at start), MeasurementHub over the service-loaded factories, start, fireSettingsChanged; then
 * reads the values the monitors put into the hub's curve models, and writes through WriteCommand
 * to the first writable source, as the control sliders do.
 */
final class StandInHubFixture implements AutoCloseable {

    final AppModel appModel;
    final MeasurementHub hub;
    final List<Throwable> setupErrors = new ArrayList<>();
    final List<String> setupWarnings = new ArrayList<>();

    /**
     * @param channels JSON array of the channels, e.g. [{"name":"beanTemperature","sourceFactory":"...","index":0}]
     * @param sources  JSON object of the source configurations keyed by factory simple name
     */
    StandInHubFixture(File dataDir, String channels, String sources) throws Exception {
        File preferencesFile = new File(dataDir, "preferences.json");
        Files.writeString(preferencesFile.toPath(), "{\"channels\": " + channels + ", \"sources\": " + sources + "}",
                StandardCharsets.UTF_8);
        appModel = new AppModel(new Version("1.0"));
        appModel.setDataDirectory(dataDir.getAbsolutePath());
        try (FileReader reader = new FileReader(preferencesFile, StandardCharsets.UTF_8)) {
            appModel.setPreferences(new JsonReader().readPreferences(reader));
        }
        Preferences preferences = appModel.getPreferences();
        Set<MeasurementSourceFactory> factories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
        Set<Class<?>> used = new LinkedHashSet<>();
        for (Channel channel : appModel.getActiveChannels()) {
            used.add(channel.getSourceFactory());
        }
        for (MeasurementSourceFactory factory : factories) {
            if (!used.contains(factory.getClass())) {
                continue;
            }
            try {
                factory.setup(preferences.getSourceConfigurations().get(factory.getClass().getSimpleName()));
            } catch (Exception | LinkageError ex) {
                setupErrors.add(ex);
            }
            setupWarnings.addAll(factory.getSetupWarnings());
        }
        RoastingManager roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
        AutoStartListener autoStart = new AutoStartListener() {
            @Override
            public void autoStart() {
            }

            @Override
            public void autoStop() {
            }
        };
        hub = new MeasurementHub(roastingManager, appModel, factories, source -> { }, autoStart);
        appModel.addSettingsListener(hub);
        hub.start();
        appModel.fireSettingsChanged();
    }

    /** The last value the hub holds for the channel, waiting up to 10 s until the check passes. */
    Double await(String channelName, java.util.function.DoublePredicate check) throws InterruptedException {
        Double last = null;
        for (int i = 0; i < 100; i++) {
            last = last(channelName);
            if (last != null && check.test(last)) {
                return last;
            }
            Thread.sleep(100);
        }
        return last;
    }

    Double last(String channelName) {
        Channel channel = appModel.getChannel(channelName);
        if (hub.getCurveModel(channel) == null) {
            return null;
        }
        SortedMap<Long, Double> values = hub.getCurveModel(channel).getRootModel().getValues();
        synchronized (values) {
            return values.isEmpty() ? null : values.get(values.lastKey());
        }
    }

    /** Writes as the sliders do, through the first writable source that serves the control. */
    MeasurementReaderWriter write(String controlMeasurement, double value) {
        for (MeasurementSource source : hub.getMeasurementSources()) {
            if (source instanceof MeasurementReaderWriter && source.getFactory().getUnit(controlMeasurement) != null) {
                new WriteCommand((MeasurementReaderWriter) source, controlMeasurement, value).run();
                return (MeasurementReaderWriter) source;
            }
        }
        throw new AssertionError("No writable source for " + controlMeasurement);
    }

    static String channel(String name, Class<?> factory, int index, String type) {
        return String.format("{\"name\": \"%s\", \"sourceFactory\": \"%s\", \"index\": %d%s}", name, factory.getName(), index,
                type != null ? ", \"type\": \"" + type + "\"" : "");
    }

    static String channels(String... channels) {
        return "[" + String.join(", ", channels) + "]";
    }

    @Override
    public void close() {
        hub.stop();
    }
}
