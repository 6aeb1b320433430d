package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The recorded values of one measure, by time in milliseconds from the start, in one unit. In
 * JSON a curve is an object with its "unit" and its "values" (time to value).
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE,
        creatorVisibility = Visibility.NONE)
public class Curve extends TreeMap<Long, Double> {

    private static final long serialVersionUID = 1L;

    private Unit _unit;

    public Curve() {
    }

    public Curve(Unit unit) {
        _unit = unit;
    }

    @JsonProperty("unit")
    public Unit getUnit() {
        return _unit;
    }

    @JsonProperty("unit")
    public void setUnit(Unit unit) {
        _unit = unit;
    }

    @JsonProperty("values")
    private SortedMap<Long, Double> getValues() {
        return Collections.unmodifiableSortedMap(this);
    }

    @JsonProperty("values")
    private void setValues(Map<Long, Double> values) {
        clear();
        putAll(values);
    }

    /**
     * A copy with the same unit and values.
     */
    @Override
    public Curve clone() {
        return (Curve) super.clone();
    }
}
