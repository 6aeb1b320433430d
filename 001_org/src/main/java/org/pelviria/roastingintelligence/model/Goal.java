package org.pelviria.roastingintelligence.model;

import java.util.List;

/**
 * A goal of the group for a roast measure: lower and upper bound, either absolute or relative to
 * the reference, optionally limited to a time window (start and end in ms). A global goal applies
 * to all profiles except those listed, any other goal only to the listed profiles.
 */
public class Goal {

    private String _name;

    private String _localizedMessage;

    private Measure _lowerBound;

    private Measure _upperBound;

    private boolean _absolute;

    private Long _startTime;

    private Long _endTime;

    private boolean _global;

    private List<Long> _profiles;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getLocalizedMessage() {
        return _localizedMessage;
    }

    public void setLocalizedMessage(String localizedMessage) {
        _localizedMessage = localizedMessage;
    }

    public Measure getLowerBound() {
        return _lowerBound;
    }

    public void setLowerBound(Measure lowerBound) {
        _lowerBound = lowerBound;
    }

    public Measure getUpperBound() {
        return _upperBound;
    }

    public void setUpperBound(Measure upperBound) {
        _upperBound = upperBound;
    }

    public boolean isAbsolute() {
        return _absolute;
    }

    public void setAbsolute(boolean absolute) {
        _absolute = absolute;
    }

    public Long getStartTime() {
        return _startTime;
    }

    public void setStartTime(Long startTime) {
        _startTime = startTime;
    }

    public Long getEndTime() {
        return _endTime;
    }

    public void setEndTime(Long endTime) {
        _endTime = endTime;
    }

    public boolean isGlobal() {
        return _global;
    }

    public void setGlobal(boolean global) {
        _global = global;
    }

    public List<Long> getProfiles() {
        return _profiles;
    }

    public void setProfiles(List<Long> profiles) {
        _profiles = profiles;
    }
}
