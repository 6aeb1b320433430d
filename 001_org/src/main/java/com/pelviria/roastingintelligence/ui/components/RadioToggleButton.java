package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.ToggleButton;

/**
 * Toggle button that behaves like a radio button inside a toggle group: clicking the selected
 * button keeps it selected, so the group always has a selection.
 */
public class RadioToggleButton extends ToggleButton {

    public RadioToggleButton() {
        super();
    }

    public RadioToggleButton(String text) {
        super(text);
    }

    @Override
    public void fire() {
        if (getToggleGroup() == null || !isSelected()) {
            super.fire();
        }
    }
}
