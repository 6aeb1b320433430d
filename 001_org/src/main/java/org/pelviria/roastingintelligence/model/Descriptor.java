package org.pelviria.roastingintelligence.model;

import java.util.Objects;

/**
 * A cupping descriptor, positive (such as "Sweet") or negative (a defect). Equal by name and
 * sign, so the same descriptor of several cuppings counts as one.
 */
public class Descriptor {

    private String _name;

    private boolean _positive;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public boolean isPositive() {
        return _positive;
    }

    public void setPositive(boolean positive) {
        _positive = positive;
    }

    @Override
    public int hashCode() {
        return Objects.hash(_name, _positive);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Descriptor)) {
            return false;
        }
        Descriptor other = (Descriptor) obj;
        return Objects.equals(_name, other._name) && _positive == other._positive;
    }
}
