package org.pelviria.roastingintelligence.model;

/**
 * A failed check of a lot consistency check: what was checked, why it failed, the checked value
 * and its deviation.
 */
public class ProcessingAlert {

    private String _localizedMessage;

    private String _localizedReason;

    private Measure _checkedValue;

    private Measure _deviation;

    public String getLocalizedMessage() {
        return _localizedMessage;
    }

    public void setLocalizedMessage(String localizedMessage) {
        _localizedMessage = localizedMessage;
    }

    public String getLocalizedReason() {
        return _localizedReason;
    }

    public void setLocalizedReason(String localizedReason) {
        _localizedReason = localizedReason;
    }

    public Measure getCheckedValue() {
        return _checkedValue;
    }

    public void setCheckedValue(Measure checkedValue) {
        _checkedValue = checkedValue;
    }

    public Measure getDeviation() {
        return _deviation;
    }

    public void setDeviation(Measure deviation) {
        _deviation = deviation;
    }
}
