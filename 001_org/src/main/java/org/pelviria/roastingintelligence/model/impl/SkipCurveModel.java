package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The source curve without its first value. A prediction starts at the last measured time, so
 * its first value lies on the measured curve; leaving it out draws only the part ahead.
 */
public class SkipCurveModel extends AbstractDerivedCurveModel {

    public SkipCurveModel(CurveModel source) {
        super(source);
        connect();
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        SortedMap<Long, Double> values = new TreeMap<Long, Double>(_source.getValues());
        if (!values.isEmpty()) {
            values.remove(values.firstKey());
        }
        return values;
    }
}
