/*
 * Supplies a demo source that replays a recorded roast from demo-roast.json in the user's home
 * directory. The roast is loaded once, when first needed, and every curve is padded to hold a
 * point each second up to the bean temperature curve's last key. Each call to
 * getMeasurementSources creates a new DemoSourceImpl over that shared roast and registers it as a
 * roasting listener with the application's RoastingManager. The factory takes no parameters and
 * reports no channels.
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

public class DemoSourceFactory implements MeasurementSourceFactory {

    private static final String[] TYPES = new String[]{"Demo"};
    public static final String DEMO_FILE = "demo-roast.json";
    /**
     * Cached after the first successful load. If reading fails, it stays null and the next call
     * tries again.
     */
    protected Roast _demoRoast;

    private Roast getDemoRoast() {
        if (_demoRoast == null) {
            File demoFile = new File(FileUtils.getUserDirectory(), DEMO_FILE);
            try {
                JsonReader jsonReader = new JsonReader();
                _demoRoast = jsonReader.read(new FileReader(demoFile));
            } catch (Exception ex) {
                throw new RuntimeException("Error loading " + demoFile.getAbsolutePath(), ex);
            }

            Map<String, Double> lastValues = new HashMap<>();

            // Fill gaps in every curve with the last known value, one point per second
            Curve beanCurve = _demoRoast.getCurves().get("beanTemperature");
            // Requires a beanTemperature curve. For example, a last key of 3500 visits 0, 1000,
            // 2000 and 3000.
            for (long duration = 0; duration <= beanCurve.lastKey(); duration += 1000) {
                for (Map.Entry<String, Curve> entry : _demoRoast.getCurves().entrySet()) {
                    String curveName = entry.getKey();
                    SortedMap<Long, Double> curve = entry.getValue();
                    // When proximate returns null for a second, a point is inserted there with the
                    // curve's last seen value; otherwise the value at the returned key becomes the
                    // last seen value.
                    Long key = Collect.proximate(curve, duration, 500L);
                    if (key == null) {
                        // 0.0 fills any seconds before a curve's first known value.
                        Double lastValue = lastValues.containsKey(curveName) ? lastValues.get(curveName) : 0.0;
                        // Modifies the loaded roast's curves in place, so every source built from
                        // it sees the padded data.
                        curve.put(duration, lastValue);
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
    public String[] getTypes(String measureName) {
        // The same single type is returned for every measure.
        return TYPES;
    }

    @Override
    public Unit getUnit(String measureName) {
        // Names ending in "control" or "Control", with at least one character before it, such as
        // gasControl, get no unit, and the demo file is not loaded for them.
        if (measureName.matches(".+[cC]ontrol")) {
            return null;
        }
        // Any other name loads the demo roast if needed, so a missing file surfaces here as a
        // RuntimeException.
        if (getDemoRoast().getCurves().containsKey(measureName)) {
            return getDemoRoast().getCurves().get(measureName).getUnit();
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        RoastingManager roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
        DemoSourceImpl demoSource = new DemoSourceImpl(this, getDemoRoast());
        // Every call registers another listener.
        roastingManager.addRoastingListener(demoSource);
        return new MeasurementSource[]{demoSource};
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
