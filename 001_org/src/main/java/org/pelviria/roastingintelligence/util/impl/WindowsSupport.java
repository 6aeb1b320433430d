/*
 * Finds the Windows tablet-mode keyboard program at a fixed install path and starts it through cmd
 * when asked. It reports the keyboard as available only when that file exists.
 */
package org.pelviria.roastingintelligence.util.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.OSSupport;

public class WindowsSupport extends OSSupport {

	private final Log log = LogFactory.getLog(WindowsSupport.class);

	// Windows on-screen (tablet mode) keyboard
	private final Path tabTipPath = Path.of("C:", "Program Files", "Common Files", "microsoft shared", "ink");
	private final File tabTipExe = tabTipPath.resolve("TabTip.exe").toFile();
	/**
	 * Built once and reused; each start() launches a new process with the same command line.
	 */
	private final ProcessBuilder tabTip = new ProcessBuilder("cmd", "/c", tabTipExe.getAbsolutePath());

	@Override
	public boolean isTouchKeyboardAvailable() {
		// This checks only that the file exists at construction-time path, not that it can run.
		return tabTipExe.exists();
	}

	@Override
	public void showTouchKeyboard() {
		try {
			// start() does not wait for the keyboard to appear. A failure is logged rather than
			// thrown, so callers get no sign that it did not open.
			tabTip.start();
		} catch (IOException ex) {
			log.error("Error bringing up Windows tablet mode keyboard", ex);
		}
	}

}
