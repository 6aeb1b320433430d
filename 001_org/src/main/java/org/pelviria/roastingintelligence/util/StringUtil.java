package org.pelviria.roastingintelligence.util;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Cuts a text longer than maxLength to maxLength characters, ending in "...". Null stays null.
     */
    public static String abbreviateString(String text, int maxLength) {
        return StringUtils.abbreviate(text, maxLength);
    }

    /**
     * True for null, empty and whitespace-only texts.
     */
    public static boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }
}
