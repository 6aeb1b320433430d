/*
 * Derives a curve whose values are the source values times a fixed factor. computeValues rebuilds
 * the whole map from the source, while update rescales just the value at the one time the source
 * reports as changed; both go through scale.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The source values multiplied by a factor, e.g. a rate of rise per second times 60 gives the
 * rise per minute.
 */
public class ScalingCurveModel extends AbstractDerivedCurveModel {

    private final double _factor;

    public ScalingCurveModel(CurveModel source, double factor) {
        super(source);
        _factor = factor;
        // connect() comes after _factor is assigned, so whatever it sets off already sees the
        // factor.
        connect();
    }

    /**
     * A null source value marks a missing point and stays null; otherwise, e.g. 0.25 with factor
     * 60 gives 15.0.
     */
    private Double scale(Double value) {
        return value != null ? value * _factor : null;
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        SortedMap<Long, Double> values = new TreeMap<Long, Double>();
        for (Map.Entry<Long, Double> e : _source.getValues().entrySet()) {
            values.put(e.getKey(), scale(e.getValue()));
        }
        return values;
    }

    @Override
    protected List<Long> update(CurveModel source, long time) {
        List<Long> changed = new ArrayList<Long>();
        setValue(time, scale(_source.getValue(time)), changed);
        return changed;
    }
}
