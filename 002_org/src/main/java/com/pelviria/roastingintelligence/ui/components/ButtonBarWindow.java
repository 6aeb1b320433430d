/*
 * Builds a window whose scene has a BorderPane root, styled with the shared style sheet, and a
 * right-aligned button row at the bottom. Callers fill the root through getRoot() and chain
 * withButton calls to add buttons in order.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class ButtonBarWindow extends Stage {

    private final BorderPane root = new BorderPane();

    private final HBox _buttonBar = new HBox();

    public ButtonBarWindow() {
        setScene(new Scene(root));
        getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);
        _buttonBar.getStyleClass().addAll("button-bar", "button-bar--reversable");
        _buttonBar.setAlignment(Pos.CENTER_RIGHT);
        _buttonBar.setPadding(new Insets(10));
        root.setBottom(_buttonBar);
    }

    public BorderPane getRoot() {
        return root;
    }

    public ButtonBarWindow withButton(String label, EventHandler<ActionEvent> handler) {
        Button button = new Button(label);
        // Only the first button added gets button--primary, so the order of withButton calls
        // decides which action is primary.
        if (_buttonBar.getChildren().isEmpty()) {
            button.getStyleClass().add("button--primary");
        }
        button.setOnAction(handler);
        _buttonBar.getChildren().add(button);
        return this;
    }
}
