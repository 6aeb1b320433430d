package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Rate of rise: each value is the slope of the source per second at that time, fitted by least
 * squares to the source values of the window before it (the time itself included). The smoothing
 * sets the window: LOW 10 s, STANDARD 20 s, HIGH 30 s. A time with fewer than two values in its
 * window gets no value. Scale the result (e.g. ScalingCurveModel by 60) for the rise per minute.
 * The name is the source's name with "RoR" appended.
 */
public class RorCurveModel extends AbstractDerivedCurveModel {

    private final long _window;

    public RorCurveModel(CurveModel source, Smoothing smoothing) {
        super(source);
        _window = getWindow(smoothing);
        connect();
    }

    private static long getWindow(Smoothing smoothing) {
        if (smoothing == null) {
            return 20000L;
        }
        switch (smoothing) {
        case LOW:
            return 10000L;
        case HIGH:
            return 30000L;
        default:
            return 20000L;
        }
    }

    @Override
    public String getName() {
        return _source.getName() + "RoR";
    }

    /**
     * The slope per second at key, or null.
     */
    private Double slope(long key) {
        SortedMap<Long, Double> values = _source.getValues();
        if (values.get(key) == null) {
            return null;
        }
        SortedMap<Long, Double> window = values.subMap(key - _window, key + 1);
        int n = 0;
        double sumT = 0, sumV = 0, sumTT = 0, sumTV = 0;
        for (Map.Entry<Long, Double> e : window.entrySet()) {
            // seconds relative to key keep the sums small
            double t = (e.getKey() - key) / 1000.0;
            double v = e.getValue();
            n++;
            sumT += t;
            sumV += v;
            sumTT += t * t;
            sumTV += t * v;
        }
        double denominator = n * sumTT - sumT * sumT;
        if (n < 2 || denominator == 0) {
            return null;
        }
        return (n * sumTV - sumT * sumV) / denominator;
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        SortedMap<Long, Double> values = new TreeMap<Long, Double>();
        for (Long key : _source.getValues().keySet()) {
            Double slope = slope(key);
            if (slope != null) {
                values.put(key, slope);
            }
        }
        return values;
    }

    @Override
    protected List<Long> update(CurveModel source, long time) {
        List<Long> changed = new ArrayList<Long>();
        setValue(time, slope(time), changed);
        // the values whose window holds time
        for (Long key : new ArrayList<Long>(_source.getValues().subMap(time + 1, time + _window + 1).keySet())) {
            setValue(key, slope(key), changed);
        }
        return changed;
    }
}
