/*
 * Builds a VBox popup whose label, text flow and close button are injected from FXML during
 * construction, then adds the close icon. Callers fill the TextFlow and wire the close button
 * through the getters. Subclasses set iconLabel directly because it is protected.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.ICON_CLOSE_GREY;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.SystemUtils;

public class MessagePopup extends VBox {
    @FXML
    protected Label iconLabel;
    @FXML
    private TextFlow contents;
    @FXML
    private Button closeButton;

    public MessagePopup() {
        // This must run first, because the @FXML fields stay null until this load injects them.
        loadComponent(this);

        closeButton.setGraphic(new ImageView(ICON_CLOSE_GREY));
        if (SystemUtils.IS_OS_MAC) {
            JavaFxUtil.setBold(iconLabel);
        }
    }

    public TextFlow getContents() {
        return contents;
    }

    public void setHeaderText(String title) {
        iconLabel.setText(title);
    }

    public Label getIconLabel() {
        return iconLabel;
    }

    public Button getCloseButton() {
        return closeButton;
    }
}
