package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The part of the source curve from a start time on (inclusive). The start time is asked for on
 * every change; while it is null the curve is empty.
 */
public class TailCurveModel extends AbstractDerivedCurveModel {

    private final Supplier<Long> _startTime;

    public TailCurveModel(CurveModel source, Supplier<Long> startTime) {
        super(source);
        _startTime = startTime;
        connect();
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        Long startTime = _startTime.get();
        if (startTime == null) {
            return new TreeMap<Long, Double>();
        }
        return new TreeMap<Long, Double>(_source.getValues().tailMap(startTime));
    }
}
