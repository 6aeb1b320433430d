package org.pelviria.roastingintelligence.util;

import java.util.LinkedHashMap;

/**
 * A map of flags with the usual aggregates over its values.
 */
public class BoolMap<K> extends LinkedHashMap<K, Boolean> {

    private static final long serialVersionUID = 1L;

    /** True if every value is true; an empty map gives true. */
    public boolean getAnd() {
        for (Boolean value : values()) {
            if (!Boolean.TRUE.equals(value)) {
                return false;
            }
        }
        return true;
    }

    /** True if at least one value is true; an empty map gives false. */
    public boolean getOr() {
        return getTrueCount() > 0;
    }

    /** The number of true values. */
    public int getTrueCount() {
        int count = 0;
        for (Boolean value : values()) {
            if (Boolean.TRUE.equals(value)) {
                count++;
            }
        }
        return count;
    }
}
