/*
 * Decides once per JVM whether the native phidget22 library can be loaded, and falls back to the
 * inherited Phidget 21 setup when it cannot. The outcome is kept in static fields shared by every
 * instance: setup fills them, and getSetupWarnings reads them. getSetupWarnings then warns either
 * about the unsupported Phidget 21 driver or about a Phidget 22 build older than the recommended
 * one, which it finds by parsing the library's version text.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Abstract Phidget22 factory to check for Phidget 22 driver backwards compatibility to Phidget 21
 */
public abstract class Phidget22SourceFactory extends PhidgetSourceFactory {
    private static final Log _log = LogFactory.getLog(Phidget22SourceFactory.class);
    /**
     * Null until the first setup probes the library, then true or false for the rest of the JVM's
     * life.
     */
    private static Boolean phidget22LibraryFound = null;
    /**
     * Set once the fall back to Phidget 21 passed its check, so a Phidget 21 driver is installed.
     */
    private static boolean phidget21Installed = false;
    private static PhidgetDeviceDetector _detector;

    String getPhidget22LibraryVersion() {
        // Loads the library again on every call. A library that cannot be loaded surfaces as a
        // thrown error, which setup catches.
        Phidget22Library phidget22Library = Native.loadLibrary("phidget22", Phidget22Library.class);
        if (phidget22Library != null) {
            PointerByReference pbr = new PointerByReference();
            // The native call writes a pointer to a C string into pbr, which is then read from
            // offset 0.
            phidget22Library.Phidget_getLibraryVersion(pbr);
            Pointer pointer = pbr.getValue();
            return pointer.getString(0);
        } else
            return null;
    }

    public Boolean isPhidget22LibraryFound() {
        return phidget22LibraryFound;
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // After a successful probe, every later setup returns at once and the inherited Phidget 21
        // setup never runs.
        if (phidget22LibraryFound != null && phidget22LibraryFound) {
            return;
        } else if (phidget22LibraryFound != null && !phidget22LibraryFound) {
            // fall back to Phidget 21
            super.setup(parameters);
            // phidget21Installed is set only after super.setup returns normally. If super.setup
            // throws, the flag stays false and no Phidget 21 warning is produced.
            phidget21Installed = true;
            return;
        }
        String libraryVersion = null;
        try {
            // Throwable rather than Exception is caught because a failed native load raises an
            // Error.
            libraryVersion = getPhidget22LibraryVersion();
            phidget22LibraryFound = true;
            _log.info("Installed Phidget 22 driver version: " + libraryVersion);
        } catch (Throwable t) {
            if (_log.isDebugEnabled()) {
                _log.info("Error loading Phidget 22 driver, falling back to Phidget 21!", t);
            } else {
                _log.info("Error loading Phidget 22 driver, falling back to Phidget 21!");
            }
            phidget22LibraryFound = false;
            // fall back to Phidget 21
            super.setup(parameters);
            phidget21Installed = true;
        }
    }

    @Override
    public List<String> getSetupWarnings() {
        List<String> warnings = new ArrayList<>();
        try {
            if (phidget22LibraryFound != null && !phidget22LibraryFound && phidget21Installed) {
                // phidget 21 installed (without any driver, setup throws the install hint instead)
                warnings.add(Messages.m_("The installed Phidget 21 driver is no longer supported! "
                        + "Please upgrade to the latest Phidget 22 driver."));

                warnings.add(createOsErrorMessage());
            } else if (phidget22LibraryFound != null && phidget22LibraryFound) {
                Version libVersion = null;
                // Example: "... - Version 1.7 - Built Jul 16 2021 ..." becomes 1.7.20210716, which
                // is not below the recommended build. An optional third version part is left out.
                Pattern libVersionPattern = Pattern.compile("Phidget.* - Version (\\d.\\d)(?:.\\d)? - Built (\\w{3}\\s{1,2}\\d{1,2}) (\\d{4}) .*");
                // The version text is fetched from the library again. If it does not match the
                // pattern, libVersion stays null and no version warning is given.
                Matcher libVersionMatcher = libVersionPattern.matcher(getPhidget22LibraryVersion());
                if (libVersionMatcher.matches()) {
                    DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                    // A comma is inserted so the US medium date format can parse the date. For
                    // example, "Jul 6" and "2021" become "Jul 6, 2021", which formats as 20210706.
                    // With version 1.7 that yields 1.7.20210706, equal to the recommended build,
                    // so no warning.
                    Date date = sdf.parse(libVersionMatcher.group(2) + ", " + libVersionMatcher.group(3));
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
                    String versionText = libVersionMatcher.group(1) + "." + sdf2.format(date);
                    libVersion = new Version(versionText);
                }
                Version recommendedVersion = new Version("1.7.20210706");
                if (libVersion != null && libVersion.compareTo(recommendedVersion) < 0) {
                    warnings.add(Messages.m_("The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!",
                            libVersion, recommendedVersion));
                    warnings.add(createOsErrorMessage());
                }
            }

        } catch (Exception ex) {
            // A failed date parse or any other exception is only logged, and warnings added before
            // it are still returned.
            _log.warn("Error checking Phidget version", ex);
        }
        return warnings;
    }


    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public synchronized PhidgetDeviceDetector getDeviceDetector() {
        // The detector is static, so the first call creates it and later calls on any instance
        // return the same object.
        if (_detector == null) {
            _detector = new PhidgetDeviceDetector();
        }
        return _detector;
    }

    interface Phidget22Library extends Library {
        int Phidget_getLibraryVersion(PointerByReference ptr);
    }
}
