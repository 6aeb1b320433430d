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
 * Super class for factories of sources which get data from the Phidget 22 temperature sensor driver.
 */
public abstract class Phidget22SourceFactory extends PhidgetSourceFactory {

	private static final Log _log = LogFactory.getLog(Phidget22SourceFactory.class);
    /**
     * Static tri-state shared by every instance in the JVM. Null means not tried yet, true means
     * Phidget 22 loaded, and false means the factory fell back to Phidget 21. Once set, it is
     * never retried.
     */
    private static Boolean phidget22LibraryFound = null;

	
	/**
	 * Uses jna native bindings to load the Phidget driver & get version information
	 * @return the version of the currently installed Phidget driver 
	 */
	String getPhidget22LibraryVersion() {
		
		// JNA throws (typically UnsatisfiedLinkError) when the library cannot be loaded. setup
		// relies on this and catches Throwable.
		Phidget22Library phidget22Library = (Phidget22Library) Native.loadLibrary("phidget22", Phidget22Library.class);
		if (phidget22Library != null) {
			PointerByReference pointerByReference = new PointerByReference();
			phidget22Library.Phidget_getLibraryVersion(pointerByReference);
			Pointer pointer = pointerByReference.getValue();
			// Reads the NUL-terminated C string at offset 0 of the pointer the driver filled in.
			return pointer.getString(0);
		}
		return null;
	}
	
	
	/**
	 * Interface to the Phidget 22 driver
	 */
	interface Phidget22Library extends Library {
		
		/**
		 * Java binding to direct method call for Phidget driver version
		 * @param pointerByReference Is used to return the version number of the driver
		 * @return Used to return errors like {@code PHIDGET_EINVAL}
		 */
		int Phidget_getLibraryVersion(PointerByReference pointerByReference);
	}
	
	
	/**
	 * Returns null until setup has run once.
	 */
	public Boolean isPhidget22LibraryFound() {
        return phidget22LibraryFound;
    }
    
    
    /** 
     * Tries to load the Phidget 22 driver and falls back to the Phidget 21 driver if that fails.
     */
    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // Already worked before, no need to redo it all
    	if (phidget22LibraryFound != null && phidget22LibraryFound) {
    		return;
    	}
    	
    	// Phidget 22 was not found before, use Phidget 21
        if (phidget22LibraryFound != null && !phidget22LibraryFound) {
            super.setup(parameters);
            return;
        }

    	// First version: Phidget 22
    	String libraryVersion = null;
		try {
		    libraryVersion = getPhidget22LibraryVersion();
		    // Set only after the version call returned, so a load failure always ends in the
		    // fallback branch.
		    phidget22LibraryFound = true;
		    _log.info("Installed Phidget 22 driver version: " + libraryVersion);
		} catch (Throwable t) {
		    if(_log.isDebugEnabled()){
            	_log.info("Error loading Phidget 22 driver, falling back to Phidget 21!", t);
            } else {
            	_log.info("Error loading Phidget 22 driver, falling back to Phidget 21!");
            }
            phidget22LibraryFound = false;
            // A failure here propagates to the caller and leaves the flag false, so later calls go
            // straight to the Phidget 21 path.
            super.setup(parameters);
		}
    }
    
    
    @Override
    public List<String> getSetupWarnings() {
        List<String> warnings = new ArrayList<>();

        try {
            // Phidget 21 is no longer supported
            if (phidget22LibraryFound != null && !phidget22LibraryFound) {
                warnings.add(Messages.m_("The installed Phidget 21 driver is no longer supported! Please upgrade to the latest Phidget 22 driver."));
                warnings.add(createOsErrorMessage());
            }
            // Phidget 22
            else if (phidget22LibraryFound != null && phidget22LibraryFound) {
                Version version = null;
                // An optional third version part is left out. For a version "1.7" built "Mmm d yyyy", the
                // result is "1.7.yyyyMMdd", which has the same shape as the recommended version
                // below, so the two compare part by part.
                Pattern versionPattern = Pattern.compile("Phidget.* - Version (\\d.\\d)(?:.\\d)? - Built (\\w{3}\\s{1,2}\\d{1,2}) (\\d{4}) .*");
                Matcher matcher = versionPattern.matcher(getPhidget22LibraryVersion());
                // If the string does not match, version stays null and no age warning is added.
                if (matcher.matches()) {
                    DateFormat dateFormatUs = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US); // ensure that we don't choke on English months
                    Date buildDate = dateFormatUs.parse(matcher.group(2) + ", " + matcher.group(3));
                    DateFormat dateFormatVersion = new SimpleDateFormat("yyyyMMdd");
                    String versionString = matcher.group(1) + "." + dateFormatVersion.format(buildDate);
                    version = new Version(versionString);
                }

                Version recommendedVersion = new Version("1.7.20210706");
                if (version != null && version.compareTo(recommendedVersion) < 0) {
                    warnings.add(Messages.m_(
                            "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!",
                            version, recommendedVersion));
                    warnings.add(createOsErrorMessage());
                }
            }
        } catch (Exception ex) {
            _log.warn("Error checking Phidget version", ex);
        }

        return warnings;
    }

    @Override
	public String toString() {
	    return getClass().getSimpleName();
	}
	
	
}
