package org.pelviria.roastingintelligence.util;

import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Filters for stored roasts.
 */
public final class RoastFilters {

    /**
     * A roast file is named after the roast's start date, yyyyMMdd_HHmmss_SSS.json, e.g.
     * 20240131_094512_250.json.
     */
    private static final Pattern FILE_NAME = Pattern.compile("\\d{8}_\\d{6}_\\d{3}\\.json");

    /** Accepts the roast files of a directory; other files there, like preferences.json, not. */
    public static final FileFilter FILE_FILTER =
            file -> file.isFile() && FILE_NAME.matcher(file.getName()).matches();

    private RoastFilters() {
    }
}
