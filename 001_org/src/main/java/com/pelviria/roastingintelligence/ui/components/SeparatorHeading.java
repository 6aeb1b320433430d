/*
 * Draws a section heading as a caption followed by a separator that grows to fill the row. The
 * heading's text property is the caption label's own, so binding or setting it changes the label
 * directly.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Section heading: a caption followed by a horizontal line that fills the rest of the row.
 */
public class SeparatorHeading extends HBox {

    private final Label label = new Label();

    public SeparatorHeading() {
        getStyleClass().add("separator-heading");
        setAlignment(Pos.CENTER_LEFT);
        label.getStyleClass().add("separator-heading__text");
        // The caption keeps its preferred width, so a narrow row shrinks the separator rather than
        // cutting off the text.
        label.setMinWidth(USE_PREF_SIZE);
        Separator separator = new Separator();
        HBox.setHgrow(separator, Priority.ALWAYS);
        getChildren().addAll(label, separator);
    }

    public SeparatorHeading(String text) {
        // Runs the no-argument setup so this constructor gets the same styles and layout before
        // the text is set.
        this();
        setText(text);
    }

    public StringProperty textProperty() {
        return label.textProperty();
    }

    public String getText() {
        return label.getText();
    }

    public void setText(String text) {
        label.setText(text);
    }
}
