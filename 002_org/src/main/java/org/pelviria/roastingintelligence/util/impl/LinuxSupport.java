package org.pelviria.roastingintelligence.util.impl;

/**
 * Linux needs no setup; the startup script and handler hooks come from the base class.
 */
public class LinuxSupport extends UnkownOSSupport {

    @Override
    public void setup() {
        // does not need to do anything known yet
    }
}
