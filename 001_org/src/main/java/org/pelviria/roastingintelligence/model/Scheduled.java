/*
 * Holds one scheduled roast as a mutable bean whose setters store values without checks. Its
 * weight is exposed through Weighable so generic weight renderers can show it.
 */
package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A roast scheduled on the server for the machine: profile, lots per blend component, weight,
 * roasting person and notes. Done once roasted.
 */
public class Scheduled implements Weighable {

    private Long _id;

    private String _timeLabel;

    /**
     * The profile is held by its id only, not as a Profile object.
     */
    private Long _profileId;

    /**
     * Starts empty rather than null, so callers can add one lot per blend component at once.
     */
    private List<ComponentLot> _componentLots = new ArrayList<>();

    private Measure _weight;

    private String _roastingPerson;

    private String _notes;

    /**
     * False for a new instance until setDone(true) is called.
     */
    private boolean _done;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getTimeLabel() {
        return _timeLabel;
    }

    public void setTimeLabel(String timeLabel) {
        _timeLabel = timeLabel;
    }

    public Long getProfileId() {
        return _profileId;
    }

    public void setProfileId(Long profileId) {
        _profileId = profileId;
    }

    public List<ComponentLot> getComponentLots() {
        return _componentLots;
    }

    public void setComponentLots(List<ComponentLot> componentLots) {
        _componentLots = componentLots;
    }

    /**
     * Part of Weighable; returns null until setWeight is called.
     */
    @Override
    public Measure getWeight() {
        return _weight;
    }

    public void setWeight(Measure weight) {
        _weight = weight;
    }

    public String getRoastingPerson() {
        return _roastingPerson;
    }

    public void setRoastingPerson(String roastingPerson) {
        _roastingPerson = roastingPerson;
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = notes;
    }

    public boolean isDone() {
        return _done;
    }

    public void setDone(boolean done) {
        _done = done;
    }
}
