/*
 * An on/off switch that also holds a text property. initialize makes each mouse click flip the on
 * property and keeps the "toggle-switch--off" style class in step with it. Setting on from code
 * restyles the switch the same way a click does.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.Initializable;
import javafx.scene.layout.HBox;

public class ToggleSwitch extends HBox implements Initializable {
    private final StringProperty text = new SimpleStringProperty();
    private final BooleanProperty on = new SimpleBooleanProperty();

    public ToggleSwitch() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Click events from child nodes bubble up to this handler, so a click anywhere on the
        // switch toggles it.
        setOnMouseClicked(e -> on.set(!on.get()));
        on.addListener((observable, oldValue, newValue) -> {
            // The listener adds the off class only on a change from true to false and removes it
            // on a change from false to true, so it never adds the class twice.
            if (oldValue == newValue) {
                return;
            }
            if (newValue) {
                getStyleClass().remove("toggle-switch--off");
            } else {
                getStyleClass().add("toggle-switch--off");
            }
        });
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public BooleanProperty onProperty() {
        return on;
    }

    public boolean isOn() {
        return on.get();
    }

    public void setOn(boolean on) {
        this.on.set(on);
    }
}
