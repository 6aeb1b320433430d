package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first by modification time, then by name.
 */
public class FileComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        final int result = Long.compare(f1.lastModified(), f2.lastModified());
        return result != 0 ? result : f1.getName().compareTo(f2.getName());
    }
}
