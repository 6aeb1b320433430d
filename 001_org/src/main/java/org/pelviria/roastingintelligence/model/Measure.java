package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * An amount in a unit, for example 6 kg. Immutable.
 */
public class Measure {

    private final double _amount;
    private final Unit _unit;

    @JsonCreator
    public Measure(@JsonProperty("amount") double amount, @JsonProperty("unit") Unit unit) {
        _amount = amount;
        _unit = unit;
    }

    public double getAmount() {
        return _amount;
    }

    public Unit getUnit() {
        return _unit;
    }

    /**
     * The same quantity in the given unit; this measure itself if the unit is the same.
     */
    public Measure toUnit(Unit unit) {
        if (unit == null || unit.equals(_unit)) {
            return this;
        }
        return new Measure(unit.from(BigDecimal.valueOf(_amount), _unit).doubleValue(), unit);
    }

    /**
     * This measure minus the other, in the unit of this one.
     */
    public Measure subtract(Measure other) {
        return new Measure(_amount - other.toUnit(_unit).getAmount(), _unit);
    }

    public Measure multiply(double factor) {
        return new Measure(_amount * factor, _unit);
    }

    public Measure abs() {
        return new Measure(Math.abs(_amount), _unit);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Measure)) {
            return false;
        }
        Measure other = (Measure) obj;
        return Double.compare(_amount, other._amount) == 0 && Objects.equals(_unit, other._unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_amount, _unit);
    }

    @Override
    public String toString() {
        return _amount + " " + _unit;
    }
}
