package org.pelviria.roastingintelligence;

import java.util.List;

import org.pelviria.roastingintelligence.listener.MessageListener;

/**
 * The main window's controller as the launcher and the OS support see it.
 */
public interface ApplicationController extends MessageListener {

    /**
     * Shows the login; setupWarnings are the messages the source factories gave during setup.
     */
    void start(List<String> setupWarnings) throws Throwable;

    void proceedLogin();

    boolean startRoasting();

    void stopRoasting();

    void finishRoasting();

    void close();

    void setShutdownHook(Runnable shutdownHook);
}
