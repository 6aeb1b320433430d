package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * A curve continued by a second one: all values of the first curve, followed by the values of the
 * second curve after the last time of the first (e.g. the measured curve followed by its
 * prediction). The name is the second curve's name, unit and zero point are the first's.
 * <p>
 * Only the first curve is listened to; to follow the second too, add this model as its listener.
 */
public class CombinedCurveModel extends AbstractDerivedCurveModel {

    private final CurveModel _continuation;

    public CombinedCurveModel(CurveModel source, CurveModel continuation) {
        super(source);
        _continuation = continuation;
        connect();
    }

    @Override
    public String getName() {
        return _continuation.getName();
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        SortedMap<Long, Double> values = new TreeMap<Long, Double>(_source.getValues());
        SortedMap<Long, Double> continuation = _continuation.getValues();
        if (!values.isEmpty()) {
            continuation = continuation.tailMap(values.lastKey() + 1);
        }
        values.putAll(continuation);
        return values;
    }
}
