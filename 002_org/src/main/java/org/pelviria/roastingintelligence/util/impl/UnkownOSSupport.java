/*
 * Fallback OS support whose setup and handler hooks do nothing. It also has a helper that writes a
 * two-line shell script launching javaws and marks that file executable. The Linux and Windows
 * classes inherit all of this.
 */
package org.pelviria.roastingintelligence.util.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.util.OSSupport;

public class UnkownOSSupport extends OSSupport {

    @Override
    public void setup() {
        // Just a dummy
    }

    @Override
    public void setupHandlers(ApplicationController controller) {
        // Just a dummy
    }

    public void createStartupScript(File scriptFile) throws IOException {
        FileWriter writer = null;
        try {
            writer = new FileWriter(scriptFile);
            writer.write("#!/bin/sh");
            writer.write(System.getProperty("line.separator"));
            writer.write("javaws ... ri.jnlp");
            writer.write(System.getProperty("line.separator"));
        } finally {
            if (writer != null) {
                writer.close();
            }
            // This runs in finally after the writer is closed, so the file is marked executable
            // even when a write fails.
            scriptFile.setExecutable(true);
        }
    }
}
