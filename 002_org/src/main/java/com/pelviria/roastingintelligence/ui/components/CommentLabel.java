/*
 * Read-only row for one roasting comment: its time, an optional temperature, a text built from the
 * event and the comment's text, and up to two icon buttons. Each constructor loads the FXML
 * layout, then wires the buttons for one use: none, a single caller-supplied action, or edit and
 * delete forwarded to a comments list cell. init fills the labels and picks one comment-label-*
 * style class from the kind of event.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.layout.CommentsPanel;

import java.util.Arrays;

import javafx.beans.property.ObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentLabel extends HBox  {
    @FXML private TimeLabel timeLabel;
    @FXML private MeasureLabel tempLabel;
    @FXML private Label textLabel;
    @FXML private Button editButton;
    @FXML private Button deleteButton;

    /**
     * Creates a CommentLabel from fxml
     */
    public CommentLabel() {
        JavaFxUtil.loadComponent(this);
        // Binding managed to visible lets hidden parts leave no gap. In this form both buttons are
        // hidden.
        tempLabel.managedProperty().bind(tempLabel.visibleProperty());
        editButton.managedProperty().bind(editButton.visibleProperty());
        deleteButton.managedProperty().bind(deleteButton.visibleProperty());
        editButton.setVisible(false);
        deleteButton.setVisible(false);
    }

    /**
     * Shows only the edit button, which runs the given handler with the given icon.
     */
    public CommentLabel(EventHandler<ActionEvent> action, Image actionIcon) {
        JavaFxUtil.loadComponent(this);
        tempLabel.managedProperty().bind(tempLabel.visibleProperty());
        editButton.managedProperty().bind(editButton.visibleProperty());
        deleteButton.managedProperty().bind(deleteButton.visibleProperty());
        editButton.setOnAction(action);
        editButton.setGraphic(new ImageView(actionIcon));
        editButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        deleteButton.setVisible(false);
    }

    /**
     * The edit and delete buttons forward to the list cell, which does the editing and removal.
     */
    public CommentLabel(CommentsPanel.CommentListCell listCell) {
        JavaFxUtil.loadComponent(this);
        tempLabel.managedProperty().bind(tempLabel.visibleProperty());
        editButton.managedProperty().bind(editButton.visibleProperty());
        deleteButton.managedProperty().bind(deleteButton.visibleProperty());
        editButton.setOnAction(e -> listCell.startEdit());
        editButton.setGraphic(new ImageView(JavaFxUtil.ICON_EDIT));
        editButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        deleteButton.setOnAction(e -> listCell.delete());
        deleteButton.setGraphic(new ImageView(JavaFxUtil.ICON_DELETE));
        deleteButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    public void init(RoastingComment comment) {
        timeLabel.setTime(comment.getTime());
        // The temperature is cleared and hidden here. The two-argument init shows it again.
        tempLabel.setValue(null);
        tempLabel.setVisible(false);
        String text = "";
        // Events whose name ends in control or Control, after at least one character, are left out
        // of the text. They still get a style class below.
        if (comment.getEvent() != null && !comment.getEvent().matches(".+[cC]ontrol")) {
            text = Messages.m_(comment.getEvent());
        }
        // Parts join with " - ". A translated event A and text B give "A - B", blank text gives
        // "A", and no shown event gives "B".
        if (StringUtils.isNotBlank(comment.getText())) {
            if (text.length() > 0) {
                text += " - ";
            }
            text += comment.getText();
        }
        textLabel.setText(text);
        // Earlier comment-label-* classes are removed first, so repeated init calls leave exactly
        // one.
        getStyleClass().removeIf(s -> s.startsWith("comment-label-"));
        if (comment.getEvent() != null) {
            // binarySearch needs Defaults.EVENTS to be sorted. Events found there are styled as
            // indicators, other events as actions, and comments without an event get the default
            // class.
            if (Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) >= 0) {
                getStyleClass().add("comment-label-indicator");
            } else {
                getStyleClass().add("comment-label-action");
            }
        } else {
            getStyleClass().add("comment-label-default");
        }
    }

    public void init(RoastingComment comment, Measure temperature) {
        // init must run first, because it hides the temperature that is shown next.
        init(comment);
        tempLabel.setValue(temperature);
        tempLabel.setVisible(true);
    }

    public Button getEditButton() {
        return editButton;
    }

    public Button getDeleteButton() {
        return deleteButton;
    }

    /**
     * The graphic accessors delegate to the text label, so a node set here is shown inside the
     * text label.
     */
    public ObjectProperty<Node> graphicProperty() {
        return textLabel.graphicProperty();
    }

    public Node getGraphic() {
        return textLabel.getGraphic();
    }

    public void setGraphic(Node node) {
        textLabel.setGraphic(node);
    }
}
