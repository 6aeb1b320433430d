package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The goal checks the server ran on a roasted lot: how many, and an alert for each one missed.
 */
public class LotConsistencyCheck {

    private Long _lot;

    private int _checkCount;

    private List<ProcessingAlert> _alerts = new ArrayList<>();

    public Long getLot() {
        return _lot;
    }

    public void setLot(Long lot) {
        _lot = lot;
    }

    public int getCheckCount() {
        return _checkCount;
    }

    public void setCheckCount(int checkCount) {
        _checkCount = checkCount;
    }

    public List<ProcessingAlert> getAlerts() {
        return _alerts;
    }

    public void setAlerts(List<ProcessingAlert> alerts) {
        _alerts = alerts;
    }
}
