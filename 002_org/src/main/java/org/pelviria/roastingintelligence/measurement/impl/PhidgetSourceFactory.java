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
 * Super class for factories of sources which get data from the Phidget temperature sensor.
 */
public abstract class PhidgetSourceFactory implements MeasurementSourceFactory {

	private static final Log _log = LogFactory.getLog(PhidgetSourceFactory.class);
	
	private static final String OS_LINUX = "Ubuntu 20.04 LTS 64-bit";
    private static final String OS_LINUX_X86 = "Ubuntu 20.04 LTS 32-bit";
    private static final String OS_LINUX_ARM = "Raspbian Buster 32-bit (ARMv7)";
    private static final String OS_WINDOWS = "64-bit Windows";
    private static final String OS_WINDOWS_X86 = "32-bit Windows";
    private static final String OS_MAC_OS_X = "Mac OS X";
    private static final String URL_PHIDGET_LINUX = "https://www.phidgets.com/debian/pool/main/libp/libphidget22/libphidget22_1.9.20220112-1+deb11_amd64.deb" + '\n' +
                "https://www.phidgets.com/debian/pool/main/libp/libphidget22java/libphidget22java_1.9.20220112-1+deb11_amd64.deb";
    private static final String URL_PHIDGET_LINUX_X86 = "https://www.phidgets.com/debian/pool/main/libp/libphidget22/libphidget22_1.9.20220112-1+deb11_i386.deb" + '\n' +
                "https://www.phidgets.com/debian/pool/main/libp/libphidget22java/libphidget22java_1.9.20220112-1+deb11_i386.deb";
    private static final String URL_PHIDGET_LINUX_ARM = "https://www.phidgets.com/debian/pool/main/libp/libphidget22/libphidget22_1.9.20220112-1+deb11_armhf.deb" + '\n' +
                "https://www.phidgets.com/debian/pool/main/libp/libphidget22java/libphidget22java_1.9.20220112-1+deb11_armhf.deb";
    private static final String URL_PHIDGET_WINDOWS = "https://www.phidgets.com/downloads/phidget22/libraries/windows/Phidget22-x64.exe";
    private static final String URL_PHIDGET_WINDOWS_X86 = "https://www.phidgets.com/downloads/phidget22/libraries/windows/Phidget22-x86.exe";
    private static final String URL_PHIDGET_MAC = "https://www.phidgets.com/downloads/phidget22/libraries/macos/Phidget22.dmg";
    private static final String URL_PHIDGET_DRIVERS = "https://www.phidgets.com/docs/Operating_System_Support";
    public static final String LINUX_INSTRUCTIONS = "For other distributions check out the Linux installation instructions: https://www.phidgets.com/docs/OS_-_Linux";
	
	// Set to true once the Phidget 21 library was loaded successfully in setup
    private static boolean phidget21LibraryFound = false;
	
	
	/**
	 * Phidget sources take no user parameters. Subclasses add their own.
	 */
	@Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }
	
	
	/**
	 * Uses jna native bindings to load the Phidget driver & get version information
	 * @return the version of the currently installed Phidget driver 
	 */
	String getLibraryVersion() {
		
		// Throws rather than returning null when the phidget21 library is absent. setup catches
		// this.
		Phidget21Library phidget21Library = (Phidget21Library) Native.loadLibrary("phidget21", Phidget21Library.class);
		if (phidget21Library != null) {
			PointerByReference pointerByReference = new PointerByReference();
			phidget21Library.CPhidget_getLibraryVersion(pointerByReference);
			Pointer pointer = pointerByReference.getValue();
			return pointer.getString(0);
		}
		return null;
	}
	
	
	/**
	 * Interface to the Phidget 21 driver
	 */
	interface Phidget21Library extends Library {
		
		/**
		 * Java binding to direct method call for Phidget driver version
		 * @param pointerByReference Is used to return the version number of the driver
		 * @return Used to return errors like {@code PHIDGET_EINVAL}
		 */
		int CPhidget_getLibraryVersion(PointerByReference pointerByReference);
	}
	
	
	/**
	 * Creates a message for the user indicating they have an old version of phidget library/did not download it at all, with instructions
	 * @return string describing what to do
	 */
	protected String createOsErrorMessage() {
		
		// Defaults in case we can't figure out OS info but need to show an error message
		String os = Messages.m_("your operating system");
		// Used when the OS is none of Windows, macOS or Linux, which points the user to the
		// general driver page.
		String url = URL_PHIDGET_DRIVERS;
		String hints = "";
		
		// Get os architecture
		String arch = System.getProperty("os.arch");
		
		if (SystemUtils.IS_OS_WINDOWS) {
		    // A 32-bit JVM on 64-bit Windows reports an x86 arch, but ProgramW6432 is set only on
		    // 64-bit Windows, so the 64-bit installer is still chosen.
		    if (arch.contains("64") || System.getenv("ProgramW6432") != null) {
                os = OS_WINDOWS;
                url = URL_PHIDGET_WINDOWS;
            } else {
                os = OS_WINDOWS_X86;
                url = URL_PHIDGET_WINDOWS_X86;
            }
		} else if (SystemUtils.IS_OS_MAC_OSX) {
			os = OS_MAC_OS_X;
			url = URL_PHIDGET_MAC;
		} else if (SystemUtils.IS_OS_LINUX) {
			// ARM first
			if (arch.startsWith("arm")) {
				os = OS_LINUX_ARM;
				url = URL_PHIDGET_LINUX_ARM;
			} else if (arch.startsWith("aarch")) {
				// No 64-bit ARM package link is listed here, so point to the general driver page
				url = URL_PHIDGET_DRIVERS;
			} else if (arch.contains("64")) {
				os = OS_LINUX;
				url = URL_PHIDGET_LINUX;
			} else {
				os = OS_LINUX_X86;
				url = URL_PHIDGET_LINUX_X86;
			}
			// Each hint starts with its own newline, because the final message appends the hints
			// directly after the URL.
			hints = '\n' + LINUX_INSTRUCTIONS;
		}
		
		// Link to the installation help
		hints += '\n' + Messages.m_("Find help on how to install the driver here: {0}", "https://help.roasting.example/en/knowledge/how-to-install-the-phidget-driver");
		
		// Assemble final message
		return Messages.m_("Download and install the temperature sensor driver for {0}:\n{1}", os, url)
				+ hints;
	}
	
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// The flag is static, so a successful load skips setup for every later instance.
		if (phidget21LibraryFound) {
			return;
		}
		
		String libraryVersion = null;
		try {
			libraryVersion = getLibraryVersion();
			_log.info("Installed Phidget driver version: " + libraryVersion);
			
			//Windows version: Phidget21 2.1.8.20140717 (32-bit), Phidget21 21.2.8 (64-bit) 
			//Mac OS X:
			//libPhidget - Version 2.1.8.20161006 - Built Oct 06 2016 12:54:30
			//libPhidget - Version 2.1.9.20190409 - Built May 16 2019 14:24:13
			//Linux: Phidget21 - Version 2.1.8.20141010 - Built Oct 10 2014 13:29:23
			Version version = null;
			// If the string does not match, version stays null and the Mac OS checks below are
			// skipped entirely.
			Pattern versionPattern = Pattern.compile("Phidget.* - Version (\\d.\\d.\\d) - Built (\\w{3}\\s{1,2}\\d{1,2}) (\\d{4}) .*");
			Matcher matcher = versionPattern.matcher(libraryVersion);
			if (matcher.matches()) {
				DateFormat dateFormatUs = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US); // ensure that we don't choke on english months
				// US MEDIUM format expects "Mmm d, yyyy", hence the inserted comma.
				Date buildDate = dateFormatUs.parse(matcher.group(2) + ", " + matcher.group(3));
				DateFormat dateFormatVersion = new SimpleDateFormat("yyyyMMdd");
				String versionString = matcher.group(1) + "." + dateFormatVersion.format(buildDate);
				version = new Version(versionString);
			}
			
			// Special cases for Mac OS X 10.11 and 10.15
			if (version != null) {
				String osVersion = System.getProperty("os.version");
				// An outdated driver throws here. The catch below rethrows it as a LinkageError
				// that includes install instructions.
				if (SystemUtils.IS_OS_MAC_OSX && osVersion.startsWith("10.11")) {
					Version requiredVersion = new Version("2.1.8.20150805");
					if (version.compareTo(requiredVersion) < 0) {
						throw new IllegalStateException(Messages.m_("Mac OS X 10.11 El Capitan is not supported by your version of the Phidgets driver!") +
								"\n" + Messages.m_("Please install a newer version."));
					}
				} else if (SystemUtils.IS_OS_MAC_OSX && osVersion.startsWith("10.15")) {
					Version requiredVersion = new Version("2.1.9.20191008");
					if (version.compareTo(requiredVersion) < 0) {
						throw new IllegalStateException(Messages.m_("Mac OS X 10.15 Catalina is not supported by your version of the Phidgets driver!") +
								"\n" + Messages.m_("Please install a newer version."));
					}
				}
			}
			// Reached only if loading, parsing and the Mac OS checks all succeed.
			phidget21LibraryFound = true;
		} catch (Throwable t) {
			// A 32-bit Phidget lib with a 64-bit JVM raises this error, which is ignored here.
			// The error does not match a specific exception class, so the message has to be checked.
			if (t instanceof UnsatisfiedLinkError &&
					t.getMessage().contains("libphidget21.jnilib") &&
					t.getMessage().contains("wrong architecture")) {
				// Returns without setting the flag, so the next setup call tries loading again.
				_log.warn("Using 32-bit Phidget driver with 64-bit JVM", t);
				return;
			}
			
			// Wrap errors into a LinkageError
			LinkageError linkageError = new LinkageError(Messages.m_("Error loading Phidget driver!") + '\n' +
					StringUtils.abbreviate(t.getLocalizedMessage(), 150) + "\n\n" +
					createOsErrorMessage());
			linkageError.initCause(t);
			
			// LinkageError is an Error, so callers that catch only Exception will not intercept
			// it.
			throw linkageError;
		}
	}
	
	
	@Override
	public String toString() {
	    return getClass().getSimpleName();
	}
	
	
}
