/*
 * Builds a demo source that replays a roast read from a JSON file in the user's home directory.
 * The roast is loaded once, lazily, and its curves are padded so each has a value at every whole
 * second up to the last bean temperature sample. getUnit() takes units from those curves.
 * getMeasurementSources() registers the replay source as a roasting listener with the
 * application's RoastingManager.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.io.FileUtils;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.service.impl.JsonReader;

/**
 * Provides a demo measurement source that replays a roast loaded from the demo file in the user directory.
 */
public class DemoSourceFactory implements MeasurementSourceFactory {

    private static final String[] TYPES = new String[]{"Demo"};
    public static final String DEMO_FILE = "demo-roast.json";

    /**
     * Cached on first use by getDemoRoast(); every source made by this factory gets this same
     * instance.
     */
    protected Roast _demoRoast;

    private Roast getDemoRoast() {
        if (_demoRoast == null) {
            File demoFile = new File(FileUtils.getUserDirectory(), DEMO_FILE);
            // A read or parse failure is rethrown unchecked with the file path; the field stays
            // null, so the next call tries loading again.
            try (FileReader reader = new FileReader(demoFile)) {
                JsonReader jsonReader = new JsonReader();
                _demoRoast = jsonReader.read(reader);
            } catch (Exception ex) {
                throw new RuntimeException("Error loading " + demoFile.getAbsolutePath(), ex);
            }

            Map<String, Double> lastValues = new HashMap<String, Double>();

            // The bean temperature curve sets the padding range: a last key of 5300 ms pads the
            // times 0, 1000, ..., 5000.
            Curve beanCurve = _demoRoast.getCurves().get("beanTemperature");

            // fill gaps with one value per second, repeating the last known value
            for (long time = 0; time <= beanCurve.lastKey(); time += 1000) {

                for (Map.Entry<String, Curve> entry : _demoRoast.getCurves().entrySet()) {
                    String curveName = entry.getKey();
                    SortedMap<Long, Double> curve = entry.getValue();

                    // Collect.proximate is called with a 500 ms tolerance; a null result means no
                    // sample was found for this second.
                    Long key = Collect.proximate(curve, time, 500);

                    if (key == null) {
                        // A missing second takes the last value seen for that curve, or 0 if none
                        // has been seen yet; the curves are changed in place inside the cached
                        // roast.
                        Double lastValue = (lastValues.containsKey(curveName)) ? lastValues.get(curveName) : 0;
                        curve.put(time, lastValue);
                    } else {
                        lastValues.put(curveName, curve.get(key));
                    }

                }

            }


        }
        return _demoRoast;
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return TYPES;
    }

    @Override
    public Unit getUnit(String measureName) {

        // Names ending in "control" or "Control" never report a unit; the first call here loads
        // the demo file.
        if (!measureName.matches(".+[cC]ontrol") && getDemoRoast().getCurves().containsKey(measureName)) {
            return getDemoRoast().getCurves().get(measureName).getUnit();
        } else {
            return null;
        }
    }

    @Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // The source is registered with the singleton RoastingManager before it is returned.
        RoastingManager roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
        DemoSourceImpl demoSource = new DemoSourceImpl(this, getDemoRoast());
        roastingManager.addRoastingListener(demoSource);
        return new MeasurementSource[]{demoSource};
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
