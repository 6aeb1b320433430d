package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Svgs;

import javafx.scene.layout.Region;

/**
 * Message popup whose header shows a warning triangle. The path gives the shape; size and color
 * come from the two style classes.
 */
public class WarningMessagePopup extends MessagePopup {
    public WarningMessagePopup() {
        final Region icon = new Region();
        icon.setShape(Svgs.createSvgPath("M12 3L2 20.5H22L12 3ZM12.9 17.6H11.1V15.8H12.9V17.6ZM12.9 14.2H11.1V9H12.9V14.2Z"));
        icon.getStyleClass().add("info-popup-icon");
        icon.getStyleClass().add("info-popup-icon--warning");
        // iconLabel is already injected, because the superclass constructor loads the component.
        iconLabel.setGraphic(icon);
    }
}
