/*
 * Describes a roasting machine as the server reports it, as a plain bean with no behaviour beyond
 * its accessors. Its location reuses Lot.Reference, so only the location's id and name are
 * carried. Its group is a Group addressed by code. The channel and event lists hold names only,
 * not Channel objects.
 */
package org.pelviria.roastingintelligence.model;

import java.util.List;

/**
 * A roasting machine of the server with its group, location, capacity, the channel names it
 * offers and the events of its processing step ("coffee.roasting" or "cocoa.roasting").
 */
public class Machine {

    private Long _id;

    private String _type;

    private String _processingStep;

    private String _name;

    private Measure _capacity;

    private Group _group;

    private Lot.Reference _location;

    private boolean _forSamples;

    /**
     * Null until set; the getter and setter hand over the array itself, so a change to it changes
     * this machine.
     */
    private String[] _channels;

    private List<String> _events;

    public Machine() {
    }

    /**
     * Leaves group, location, channels and events null and forSamples false; set them separately.
     */
    public Machine(Long id, String type, String processingStep, String name, Measure capacity) {
        _id = id;
        _type = type;
        _processingStep = processingStep;
        _name = name;
        _capacity = capacity;
    }

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getProcessingStep() {
        return _processingStep;
    }

    public void setProcessingStep(String processingStep) {
        _processingStep = processingStep;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Measure getCapacity() {
        return _capacity;
    }

    public void setCapacity(Measure capacity) {
        _capacity = capacity;
    }

    public Group getGroup() {
        return _group;
    }

    public void setGroup(Group group) {
        _group = group;
    }

    public Lot.Reference getLocation() {
        return _location;
    }

    public void setLocation(Lot.Reference location) {
        _location = location;
    }

    /**
     * A sample roaster: only lots outside the inventory are loaded for it.
     */
    public boolean isForSamples() {
        return _forSamples;
    }

    public void setForSamples(boolean forSamples) {
        _forSamples = forSamples;
    }

    public String[] getChannels() {
        return _channels;
    }

    public void setChannels(String[] channels) {
        _channels = channels;
    }

    public List<String> getEvents() {
        return _events;
    }

    public void setEvents(List<String> events) {
        _events = events;
    }

    /**
     * The name alone is the text shown for a machine; with no name this returns null.
     */
    @Override
    public String toString() {
        return _name;
    }
}
