package org.pelviria.roastingintelligence.listener;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the classes that hand messages for the user to their message listeners.
 */
public abstract class AbstractMessagePublisher {

    private final Collection<MessageListener> _listeners = new CopyOnWriteArraySet<>();

    /**
     * The live collection of listeners; add or remove listeners on it.
     */
    public Collection<MessageListener> listeners() {
        return _listeners;
    }

    protected void publishMessage(MessageListener.MessageType messageType, String message) {
        for (MessageListener listener : _listeners) {
            listener.publishMessage(messageType, message);
        }
    }
}
