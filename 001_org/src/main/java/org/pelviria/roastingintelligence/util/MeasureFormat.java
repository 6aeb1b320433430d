package org.pelviria.roastingintelligence.util;

import java.text.NumberFormat;

import org.pelviria.roastingintelligence.model.Measure;

/**
 * Formats a measure as its amount followed by the translated unit, e.g. "12.5 kg". The amount
 * uses the default locale without grouping.
 */
public final class MeasureFormat {

    private static final int DEFAULT_FRACTION_DIGITS = 2;

    private final NumberFormat _numberFormat;

    private MeasureFormat(int maximumFractionDigits) {
        _numberFormat = NumberFormat.getNumberInstance();
        _numberFormat.setGroupingUsed(false);
        _numberFormat.setMaximumFractionDigits(maximumFractionDigits);
    }

    /** A format with at most two decimals. */
    public static MeasureFormat getInstance() {
        return new MeasureFormat(DEFAULT_FRACTION_DIGITS);
    }

    /** A format with at most the given number of decimals. */
    public static MeasureFormat getInstance(int maximumFractionDigits) {
        return new MeasureFormat(maximumFractionDigits);
    }

    /** The format of the amount, also used to parse entered amounts. */
    public NumberFormat getNumberFormat() {
        return _numberFormat;
    }

    /**
     * Amount and unit text separated by a space; a measure without unit gives the amount only.
     */
    public String format(Measure measure) {
        final String amount = _numberFormat.format(measure.getAmount());
        if (measure.getUnit() == null) {
            return amount;
        }
        return amount + " " + Messages.m_(measure.getUnit());
    }
}
