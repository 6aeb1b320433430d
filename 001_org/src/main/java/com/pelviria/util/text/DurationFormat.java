package com.pelviria.util.text;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats a duration given in milliseconds as minutes and seconds, e.g. 90500 as "01:30", and
 * parses such text back into milliseconds (a Long). Seconds are truncated; a negative duration
 * gets a leading minus sign.
 */
public class DurationFormat extends NumberFormat {

    private static final long serialVersionUID = 1L;

    /**
     * When set, the minutes run on past 59 ("75:00"); otherwise an hour field is added from one
     * hour on ("1:15:00").
     */
    private final boolean _minutesOnly;

    protected DurationFormat(boolean minutesOnly) {
        _minutesOnly = minutesOnly;
    }

    /** Returns a format that shows hours from one hour on. */
    public static DurationFormat getDurationInstance() {
        return new DurationFormat(false);
    }

    /** Returns a format that with minutesOnly set never shows an hour field. */
    public static DurationFormat getDurationInstance(boolean minutesOnly) {
        return new DurationFormat(minutesOnly);
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((long) number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        if (number < 0) {
            toAppendTo.append('-');
        }
        final long seconds = Math.abs(number / 1000L);
        final long minutes = seconds / 60L;
        if (_minutesOnly || minutes < 60L) {
            toAppendTo.append(String.format("%02d:%02d", minutes, seconds % 60L));
        } else {
            toAppendTo.append(String.format("%d:%02d:%02d", minutes / 60L, minutes % 60L, seconds % 60L));
        }
        return toAppendTo;
    }

    /**
     * Reads "[-]m:ss" or "[-]h:mm:ss"; a single number counts as seconds. On failure the error
     * index is set and null is returned.
     */
    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        int index = parsePosition.getIndex();
        boolean negative = false;
        if (index < source.length() && source.charAt(index) == '-') {
            negative = true;
            index++;
        }
        long total = 0;
        int fields = 0;
        while (fields < 3) {
            final int start = index;
            while (index < source.length() && Character.isDigit(source.charAt(index))) {
                index++;
            }
            if (index == start) {
                parsePosition.setErrorIndex(index);
                return null;
            }
            total = total * 60L + Long.parseLong(source.substring(start, index));
            fields++;
            if (index < source.length() && source.charAt(index) == ':') {
                index++;
            } else {
                break;
            }
        }
        parsePosition.setIndex(index);
        final long millis = total * 1000L;
        return negative ? -millis : millis;
    }
}
