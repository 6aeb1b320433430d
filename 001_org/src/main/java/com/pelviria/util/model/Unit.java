package com.pelviria.util.model;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Units of the measured and entered values. Units of the same kind (temperature, weight,
 * pressure, time, length) convert into each other; every other unit only converts to itself.
 * The display text of a unit comes from the bundle named after this class (see
 * Messages.m_(Enum)), keyed by the constant's name.
 */
public enum Unit {
    // temperature, base Celsius
    CELSIUS(Kind.TEMPERATURE, "1", "0"),
    FAHRENHEIT(Kind.TEMPERATURE, "5/9", "32"),

    // weight, base kilogram
    KG(Kind.WEIGHT, "1", "0"),
    LB(Kind.WEIGHT, "0.45359237", "0"),

    // pressure, base Pascal
    PASCAL(Kind.PRESSURE, "1", "0"),
    KILOPASCAL(Kind.PRESSURE, "1000", "0"),
    MILLIBAR(Kind.PRESSURE, "100", "0"),

    // time, base millisecond; a DURATION amount is given in seconds
    MILLISECOND(Kind.TIME, "1", "0"),
    SECOND(Kind.TIME, "1000", "0"),
    DURATION(Kind.TIME, "1000", "0"),

    // length, base millimetre
    MM(Kind.LENGTH, "1", "0"),
    IN(Kind.LENGTH, "25.4", "0"),

    PERCENT(Kind.PERCENT, "1", "0"),

    // speeds
    HZ(Kind.FREQUENCY, "1", "0"),
    RPM(Kind.ROTATION, "1", "0"),

    // roast colour scales; none converts into another
    AGTRON_GOURMET(Kind.AGTRON_GOURMET, "1", "0"),
    AGTRON_COMMERCIAL(Kind.AGTRON_COMMERCIAL, "1", "0"),
    COLORTRACK(Kind.COLORTRACK, "1", "0");

    private enum Kind {
        TEMPERATURE, WEIGHT, PRESSURE, TIME, LENGTH, PERCENT, FREQUENCY, ROTATION,
        AGTRON_GOURMET, AGTRON_COMMERCIAL, COLORTRACK
    }

    private final Kind _kind;

    /**
     * One unit of this is _numerator / _denominator base units, counted from _zero: base =
     * (value - _zero) * _numerator / _denominator. Kept as a fraction so that 5/9 stays exact.
     */
    private final BigDecimal _numerator;
    private final BigDecimal _denominator;
    private final BigDecimal _zero;

    Unit(Kind kind, String factor, String zero) {
        _kind = kind;
        final int slash = factor.indexOf('/');
        if (slash < 0) {
            _numerator = new BigDecimal(factor);
            _denominator = BigDecimal.ONE;
        } else {
            _numerator = new BigDecimal(factor.substring(0, slash));
            _denominator = new BigDecimal(factor.substring(slash + 1));
        }
        _zero = new BigDecimal(zero);
    }

    /**
     * Whether values of the other unit can be converted into this one. A null unit is not
     * compatible.
     */
    public boolean isCompatible(Unit unit) {
        return unit != null && _kind == unit._kind;
    }

    /**
     * Converts an absolute value given in the other unit into this unit, e.g. 212 °F gives
     * 100 °C.
     */
    public BigDecimal from(BigDecimal value, Unit unit) {
        return from(value, unit, null, false);
    }

    /**
     * Converts a difference given in the other unit into this unit. The zero points are left out,
     * e.g. a rise of 10 °C is a rise of 18 °F.
     */
    public BigDecimal fromRelative(BigDecimal value, Unit unit) {
        return from(value, unit, null, true);
    }

    /**
     * Converts a value given in the other unit into this unit. The division uses the given math
     * context, or DECIMAL64 when it is null. With relative set, the value is a difference and the
     * zero points of both units are ignored.
     *
     * @throws IllegalArgumentException if the units are not compatible
     */
    public BigDecimal from(BigDecimal value, Unit unit, MathContext mathContext, boolean relative) {
        if (!isCompatible(unit)) {
            throw new IllegalArgumentException(String.format("Cannot convert %s to %s", unit, this));
        }
        if (unit == this) {
            return value;
        }
        final MathContext mc = mathContext != null ? mathContext : MathContext.DECIMAL64;
        BigDecimal result = relative ? value : value.subtract(unit._zero);
        // to base and from base in one division: value * n1 * d2 / (d1 * n2)
        result = result.multiply(unit._numerator).multiply(_denominator)
                .divide(unit._denominator.multiply(_numerator), mc);
        if (!relative) {
            result = result.add(_zero);
        }
        return result;
    }
}
