/*
 * Shows the between-batch chart icon inside a VBox whose layout JavaFxUtil.loadComponent loads.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class BetweenBatchPlaceholder extends VBox {

    @FXML
    private ImageView imageView;

    public BetweenBatchPlaceholder() {
        // imageView is assigned only by @FXML injection, so loading must come before the image is
        // set.
        JavaFxUtil.loadComponent(this);
        imageView.setImage(JavaFxUtil.ICON_BETWEEN_BATCH_CHART);
    }
}
