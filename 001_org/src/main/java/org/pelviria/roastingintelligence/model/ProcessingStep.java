package org.pelviria.roastingintelligence.model;

import java.util.List;

/**
 * A processing step of the server, such as coffee roasting; its events go to the machines of
 * that step.
 */
public class ProcessingStep {

    private List<String> _events;

    public List<String> getEvents() {
        return _events;
    }

    public void setEvents(List<String> events) {
        _events = events;
    }
}
