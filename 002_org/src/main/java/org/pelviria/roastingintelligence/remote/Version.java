/*
 * Parses version strings such as "2.0.1-beta-3" into numeric parts, an optional alphabetic
 * classifier and an optional build number, and orders them. The constructor does all parsing with
 * PATTERN and stores final fields. compareTo compares the numeric parts first, then the
 * classifier, then the build.
 */
package org.pelviria.roastingintelligence.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {

    /**
     * At least two dot-separated numbers are required, so "2" is rejected; a build suffix is
     * accepted only after a classifier, as in "1.0-rc-2".
     */
    public static final Pattern PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)+)(?:\\-(\\p{Alpha}+)(?:\\-(\\d+))?)?");

    private final String _version;

    private final Integer[] _versionArray;

    private final String _classifier;

    private final Integer _build;

    public Version(String versionString) {
        // Leading and trailing whitespace is trimmed before matching; a null string throws
        // NullPointerException here.
        Matcher matcher = PATTERN.matcher(versionString.trim());

        if (matcher.matches()) {
            List<Integer> versionPartList = new ArrayList<Integer>();
            // Example: "2.0.1-beta-3" gives _version "2.0.1", _versionArray {2, 0, 1}, classifier
            // "beta" and build 3.
            String[] versionParts = matcher.group(1).split("\\.");
            for (String versionPart: versionParts) {
                versionPartList.add(Integer.valueOf(versionPart));
            }

            _version = matcher.group(1);
            _versionArray = versionPartList.toArray(new Integer[versionPartList.size()]);

            if (matcher.group(2) != null) {
                _classifier = matcher.group(2);

                if (matcher.group(3) != null) {
                    _build = Integer.valueOf(matcher.group(3));
                }
                else {
                    _build = null;
                }
            }
            else {
                _classifier = null;
                _build = null;
            }
        }
        else {
            throw new IllegalArgumentException("Version string \"" + versionString + "\" not supported!");
        }
    }

    public String getVersion() {
        return _version;
    }

    public String getClassifier() {
        return _classifier;
    }

    public Integer getBuild() {
        return _build;
    }

    @Override
    public String toString() {
        String s = _version;

        if (_classifier != null) {
            s += "-" + _classifier;

            if (_build != null) {
                s += "-" + _build;
            }
        }

        return s;
    }

    @Override
    public int compareTo(Version o) {
        int result = 0;

        // Numeric parts are compared pairwise up to the shorter length, and the first difference
        // decides.
        for (int i = 0; i < _versionArray.length && i < o._versionArray.length; i++) {
            result = _versionArray[i] - o._versionArray[i];
            if (result != 0) {
                return result;
            }
        }

        // When one version is a prefix of the other, the longer one ranks higher, so "1.2" sorts
        // before "1.2.0".
        result = _versionArray.length - o._versionArray.length;

        if (result == 0) {
            // A missing classifier ranks above any classifier, SNAPSHOT ranks below any other
            // classifier, and other classifiers compare as strings. For example, "1.2-SNAPSHOT" <
            // "1.2-beta" < "1.2-rc" < "1.2".
            if (_classifier == null) {
                if (o._classifier != null) {
                    // This is a final release, the other is a pre-final release
                    result = 1;
                }
            }
            else if (("SNAPSHOT".equals(_classifier) && !"SNAPSHOT".equals(o._classifier)) || o._classifier == null) {
                result = -1;
            }
            else if ("SNAPSHOT".equals(o._classifier) && !"SNAPSHOT".equals(_classifier)) {
                result = 1;
            }
            else {
                result = _classifier.compareTo(o._classifier);
            }

            if (result == 0) {
                // A missing build ranks above any build, so "1.2-beta" > "1.2-beta-3"; two builds
                // compare numerically.
                if (_build == null) {
                    if (o._build != null) {
                        result = 1;
                    }
                }
                else if (o._build == null) {
                    result = -1;
                }
                else {
                    result = _build.compareTo(o._build);
                }
            }
        }

        return result;
    }

}
