package org.pelviria.roastingintelligence.util.impl;

import java.awt.Desktop;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.util.OSSupport;

/**
 * macOS: the application menu's Quit item closes the application through the controller
 * instead of ending the JVM at once.
 */
public class MacSupport extends OSSupport {

    private final Log _log = LogFactory.getLog(MacSupport.class);

    @Override
    public void setupHandlers(ApplicationController controller) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            Desktop.getDesktop().setQuitHandler((e, response) -> {
                // The controller shuts down and exits on its own, so the system quit is cancelled.
                response.cancelQuit();
                controller.close();
            });
        } else {
            _log.warn("Quit handler not supported");
        }
    }
}
