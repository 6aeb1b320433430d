package org.pelviria.roastingintelligence.model;

/**
 * Physical (green grading) results of an analysis: moisture in percent and water activity.
 */
public class Physical {

    private Double _moisture;

    private Double _waterActivity;

    public Double getMoisture() {
        return _moisture;
    }

    public void setMoisture(Double moisture) {
        _moisture = moisture;
    }

    public Double getWaterActivity() {
        return _waterActivity;
    }

    public void setWaterActivity(Double waterActivity) {
        _waterActivity = waterActivity;
    }
}
