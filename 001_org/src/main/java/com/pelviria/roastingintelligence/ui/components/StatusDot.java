package com.pelviria.roastingintelligence.ui.components;

import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.Region;

/**
 * Small round status indicator. Its colour comes from the style class of the current status,
 * for example "status-dot--success"; the status starts as OFF and is never null.
 */
public class StatusDot extends Region {

    public enum Status {
        SUCCESS, WARNING, ERROR, ON, OFF
    }

    private final ObjectProperty<Status> status = new SimpleObjectProperty<>();

    public StatusDot() {
        getStyleClass().add("status-dot");
        status.addListener((observable, oldValue, newValue) -> {
            getStyleClass().removeIf(c -> c.startsWith("status-dot--"));
            getStyleClass().add("status-dot--" + newValue.name().toLowerCase(Locale.ROOT));
        });
        status.set(Status.OFF);
    }

    public ObjectProperty<Status> statusProperty() {
        return status;
    }

    public Status getStatus() {
        return status.get();
    }

    public void setStatus(Status status) {
        this.status.set(status);
    }
}
