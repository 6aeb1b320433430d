package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The source curve filled to one value per second: a value at every whole second between the
 * first and the last source time, taken from the source where it has that time and linearly
 * interpolated between the neighbouring source values elsewhere. Gaps in the source are filled
 * the same way, so the curve can be read as one value per second.
 */
public class LinearInterpolationCurveModel extends AbstractDerivedCurveModel {

    private static final long INTERVAL = 1000L;

    public LinearInterpolationCurveModel(CurveModel source) {
        super(source);
        connect();
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        SortedMap<Long, Double> values = new TreeMap<Long, Double>();
        Long previousKey = null;
        Double previousValue = null;
        for (Map.Entry<Long, Double> e : _source.getValues().entrySet()) {
            long key = e.getKey();
            double value = e.getValue();
            if (previousKey == null) {
                if (key % INTERVAL == 0) {
                    values.put(key, value);
                }
            } else {
                // the whole seconds after the previous time up to this one
                long t = Math.floorDiv(previousKey, INTERVAL) * INTERVAL + INTERVAL;
                for (; t <= key; t += INTERVAL) {
                    double ratio = (double) (t - previousKey) / (key - previousKey);
                    values.put(t, previousValue + ratio * (value - previousValue));
                }
            }
            previousKey = key;
            previousValue = value;
        }
        return values;
    }
}
