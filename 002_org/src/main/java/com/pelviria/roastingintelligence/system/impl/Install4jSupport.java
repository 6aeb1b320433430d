/*
 * Relaunches the application through the install4j ApplicationLauncher, using the launcher id held
 * in the restartId system property. Every system property whose name starts with one of the two
 * application prefixes is forwarded as a -D argument, so the new process starts with the same
 * settings. A missing id only logs a warning, and launch failures are logged rather than thrown.
 */
package com.pelviria.roastingintelligence.system.impl;

import com.pelviria.roastingintelligence.system.SystemSupport;
import com.install4j.api.launcher.ApplicationLauncher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Install4jSupport implements SystemSupport {

    private final Log log = LogFactory.getLog(Install4jSupport.class);

    @Override
    public void restart()
    {
        String restartId = System.getProperty("com.pelviria.roastingintelligence.restartId");

        if (restartId != null)
        {
            log.info("Restarting application");

            try
            {
                List<String> arguments = new ArrayList<>();

                // For example, com.pelviria.roastingintelligence.restartId=abc becomes
                // "-Dcom.pelviria.roastingintelligence.restartId=abc", so the restart id itself is
                // passed on too.
                for (Object propertyName : System.getProperties().keySet())
                {
                    if (propertyName.toString().startsWith("com.pelviria.roastingintelligence") || propertyName.toString().startsWith("org.pelviria.roastingintelligence")) {
                        arguments.add(String.format("-D%s=%s", propertyName, System.getProperty(propertyName.toString())));
                    }
                }

                ApplicationLauncher.launchApplication(restartId, arguments.toArray(new String[0]), false, null);
            }

            catch (Exception ex)
            {
                log.error("Error restarting appplication", ex);
            }
        }

        else
        {
            log.warn("Restart application id not set");
        }
    }
}
