package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The root of a model chain: holds the values as they are put in. Callers change the values
 * through getValues() and then call fireCurveChanged.
 */
public class StandardCurveModel extends AbstractCurveModel {

    private final String _name;
    private final Date _zeroPoint;
    private final Unit _unit;
    private volatile SortedMap<Long, Double> _values = new ConcurrentSkipListMap<Long, Double>();

    public StandardCurveModel(String name, Date zeroPoint, Unit unit) {
        _name = name;
        _zeroPoint = zeroPoint;
        _unit = unit;
    }

    /**
     * A model whose zero point is 1970-01-01, the convention for models without a date of their
     * own.
     */
    public StandardCurveModel(String name, Unit unit) {
        this(name, new Date(0), unit);
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public Unit getUnit() {
        return _unit;
    }

    @Override
    public Date getZeroPoint() {
        return _zeroPoint;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        return _values;
    }

    /**
     * Uses the given map itself as the values, so later changes of the map show in the model.
     */
    public void setValues(SortedMap<Long, Double> values) {
        _values = values;
    }
}
