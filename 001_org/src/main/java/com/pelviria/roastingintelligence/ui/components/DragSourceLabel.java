package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * A label component that can be dragged onto a DragTargetLabel; it shows the translated
 * component id.
 */
public class DragSourceLabel extends Label {

    public DragSourceLabel(RoastLabel.RoastLabelComponent component) {
        super(Messages.m_(component.getId()));
        setMaxWidth(Double.POSITIVE_INFINITY);
        getStyleClass().add("dragsource");
        getStyleClass().add("dragsource-label");
    }
}
