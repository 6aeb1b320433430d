package org.pelviria.roastingintelligence.measurement.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Base factory: checks the Phidget 21 native driver and builds install hints for the running OS.
 */
public abstract class PhidgetSourceFactory implements MeasurementSourceFactory {
    private static final Log _log = LogFactory.getLog(PhidgetSourceFactory.class);

    private static final String OS_LINUX = "Ubuntu 20.04 LTS 64-bit";
    private static final String OS_LINUX_X86 = "Ubuntu 20.04 LTS 32-bit";
    private static final String OS_LINUX_ARM = "Raspbian Buster 32-bit (ARMv7)";
    private static final String OS_WINDOWS = "64-bit Windows";
    private static final String OS_WINDOWS_X86 = "32-bit Windows";
    private static final String OS_MAC_OS_X = "Mac OS X";

    private static final String DEB_REPO = "https://www.phidgets.com/debian/pool/main";
    private static final String URL_PHIDGET_LINUX = DEB_REPO + "/libp/libphidget22/libphidget22_1.9.20220112-1+deb11_amd64.deb" + "\n" + DEB_REPO
            + "/libp/libphidget22java/libphidget22java_1.9.20220112-1+deb11_amd64.deb";
    private static final String URL_PHIDGET_LINUX_X86 = DEB_REPO + "/libp/libphidget22/libphidget22_1.9.20220112-1+deb11_i386.deb" + "\n" + DEB_REPO
            + "/libp/libphidget22java/libphidget22java_1.9.20220112-1+deb11_i386.deb";
    private static final String URL_PHIDGET_LINUX_ARM = DEB_REPO + "/libp/libphidget22/libphidget22_1.9.20220112-1+deb11_armhf.deb" + "\n" + DEB_REPO
            + "/libp/libphidget22java/libphidget22java_1.9.20220112-1+deb11_armhf.deb";

    private static final String PHIDGETS_DOWNLOADS = "https://www.phidgets.com/downloads/phidget22";
    private static final String URL_PHIDGET_WINDOWS = PHIDGETS_DOWNLOADS + "/libraries/windows/Phidget22-x64.exe";
    private static final String URL_PHIDGET_WINDOWS_X86 = PHIDGETS_DOWNLOADS + "/libraries/windows/Phidget22-x86.exe";
    private static final String URL_PHIDGET_MAC = PHIDGETS_DOWNLOADS + "/libraries/macos/Phidget22.dmg";

    private static final String URL_PHIDGET_DRIVERS = "https://www.phidgets.com/docs/Operating_System_Support";
    public static final String LINUX_INSTRUCTIONS = "For other distributions check out the Linux installation instructions: https://www.phidgets.com/docs/OS_-_Linux";

    /**
     * Static, so a successful check happens once per JVM across all subclasses. A failed check is
     * repeated on the next setup.
     */
    private static boolean phidget21LibraryFound = false;

    @Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    /**
     * Same JNA loading as for phidget22. A missing library throws UnsatisfiedLinkError rather than
     * returning null.
     */
    String getLibraryVersion() {
        Phidget21Library cPhidget = Native.loadLibrary("phidget21", Phidget21Library.class);
        if (cPhidget != null) {
            PointerByReference pbr = new PointerByReference();
            cPhidget.CPhidget_getLibraryVersion(pbr);
            Pointer pointer = pbr.getValue();
            return pointer.getString(0);
        } else {
            return null;
        }
    }

    /**
     * Picks the download for the running OS and architecture. An unrecognised OS keeps the generic
     * driver page.
     */
    protected String createOsErrorMessage() {
        String osName = Messages.m_("your operating system");
        String downloadURL = URL_PHIDGET_DRIVERS;
        String extraHint = "";
        String arch = System.getProperty("os.arch");
        if (SystemUtils.IS_OS_WINDOWS) {
            // ProgramW6432 is set on 64-bit Windows even for a 32-bit JVM, so the 32-bit installer
            // is offered only when both tests say 32-bit.
            if (!arch.contains("64") && System.getenv("ProgramW6432") == null) {
                osName = OS_WINDOWS_X86;
                downloadURL = URL_PHIDGET_WINDOWS_X86;
            } else {
                osName = OS_WINDOWS;
                downloadURL = URL_PHIDGET_WINDOWS;
            }
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            osName = OS_MAC_OS_X;
            downloadURL = URL_PHIDGET_MAC;
        } else if (SystemUtils.IS_OS_LINUX) {
            // This runs before the "64" test, so "arm64" gets the ARM packages.
            if (arch.startsWith("arm")) {
                osName = OS_LINUX_ARM;
                downloadURL = URL_PHIDGET_LINUX_ARM;
            } else if (arch.startsWith("aarch")) {
                // No 64-bit ARM package link is listed here, so point to the general driver page
                downloadURL = URL_PHIDGET_DRIVERS;
            } else if (arch.contains("64")) {
                osName = OS_LINUX;
                downloadURL = URL_PHIDGET_LINUX;
            } else {
                osName = OS_LINUX_X86;
                downloadURL = URL_PHIDGET_LINUX_X86;
            }
            // Only Linux gets the distribution hint; the help link is appended for every OS.
            extraHint = "\n" + LINUX_INSTRUCTIONS;
        }
        extraHint += "\n" + Messages.m_("Find help on how to install the driver here: {0}",
                "https://help.vendor.example/en/knowledge/how-to-install-the-phidget-driver");
        return Messages.m_("Download and install the temperature sensor driver for {0}:\n{1}", osName, downloadURL) + extraHint;
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        if (phidget21LibraryFound) {
            return;
        }
        String libraryVersion = null;
        try {
            libraryVersion = getLibraryVersion();
            _log.info("Installed Phidget driver version: " + libraryVersion);
            Version libVersion = null;
            // Example: "Phidget21 - Version 2.1.8 - Built Aug 5 2015 ..." becomes 2.1.8.20150805,
            // which is comparable with the builds below.
            Pattern libVersionPattern = Pattern.compile("Phidget.* - Version (\\d.\\d.\\d) - Built (\\w{3}\\s{1,2}\\d{1,2}) (\\d{4}) .*");
            Matcher libVersionMatcher = libVersionPattern.matcher(libraryVersion);
            if (libVersionMatcher.matches()) {
                DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                Date date = sdf.parse(libVersionMatcher.group(2) + ", " + libVersionMatcher.group(3));
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
                String versionText = libVersionMatcher.group(1) + "." + sdf2.format(date);
                libVersion = new Version(versionText);
            }

            // An unparseable version string skips the OS checks and still counts as found.
            if (libVersion != null) {
                String version = System.getProperty("os.version");
                // check mac os x version compatibility
                if (SystemUtils.IS_OS_MAC_OSX && version.startsWith("10.11")) {
                    Version maxVersion = new Version("2.1.8.20150805");
                    if (libVersion.compareTo(maxVersion) < 0) {
                        throw new IllegalStateException(Messages.m_("Mac OS X 10.11 El Capitan is not supported by your version of the Phidgets driver!")
                                + "\n" + Messages.m_("Please install a newer version."));
                    }
                } else if (SystemUtils.IS_OS_MAC_OSX && version.startsWith("10.15")) {
                    Version maxVersion = new Version("2.1.9.20191008");
                    if (libVersion.compareTo(maxVersion) < 0) {
                        throw new IllegalStateException(Messages.m_("Mac OS X 10.15 Catalina is not supported by your version of the Phidgets driver!")
                                + "\n" + Messages.m_("Please install a newer version."));
                    }
                }
            }

            // Set only after every check passes, so a rejected driver is checked again on the next
            // setup.
            phidget21LibraryFound = true;
        } catch (Throwable t) {
            // A wrong-architecture error for the macOS library is only logged, and the driver is
            // not marked found. Any other failure becomes a LinkageError with the message cut to
            // 150 characters, plus the install hint and the original cause.
            if (t instanceof UnsatisfiedLinkError && t.getMessage().contains("libphidget21.jnilib") && t.getMessage().contains("wrong architecture")) {
                _log.warn("Using 32-bit Phidget driver with 64-bit JVM", t);
            } else {
                LinkageError lerror = new LinkageError(Messages.m_("Error loading Phidget driver!") + "\n"
                        + StringUtils.abbreviate(t.getLocalizedMessage(), 150) + "\n\n" + createOsErrorMessage());
                lerror.initCause(t);
                throw lerror;
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    interface Phidget21Library extends Library {
        int CPhidget_getLibraryVersion(PointerByReference ptr);
    }
}
