package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * Production list entry shown in place of a roast that could not be loaded.
 */
public class ProductionErrorLabel extends Label {

    public ProductionErrorLabel(String message) {
        super(message);
        setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_RED));
        setWrapText(true);
        setMaxWidth(Double.POSITIVE_INFINITY);
        getStyleClass().add("production-error-label");
    }
}
