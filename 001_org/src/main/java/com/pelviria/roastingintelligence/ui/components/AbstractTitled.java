/*
 * A vertical box whose first child is a title label, styled through the titled and title CSS
 * classes, with the title text exposed as a property.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A title label above content that subclasses add as further children.
 */
public abstract class AbstractTitled extends VBox {

    private final Label titleLabel = new Label();

    protected AbstractTitled() {
        getStyleClass().add("titled");
        titleLabel.getStyleClass().add("title");
        // The label is added in the constructor, before any subclass code runs, so the title stays
        // the first and topmost child.
        getChildren().add(titleLabel);
    }

    public StringProperty titleProperty() {
        return titleLabel.textProperty();
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }
}
