package org.pelviria.roastingintelligence.util;

import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Filters for stored between-batch logs.
 */
public final class BetweenBatchLogFilters {

    /**
     * A between-batch log file is named like a roast file with a "bbl_" prefix,
     * bbl_yyyyMMdd_HHmmss_SSS.json.
     */
    private static final Pattern FILE_NAME = Pattern.compile("bbl_\\d{8}_\\d{6}_\\d{3}\\.json");

    /** Accepts the between-batch log files of a directory. */
    public static final FileFilter FILE_FILTER =
            file -> file.isFile() && FILE_NAME.matcher(file.getName()).matches();

    private BetweenBatchLogFilters() {
    }
}
