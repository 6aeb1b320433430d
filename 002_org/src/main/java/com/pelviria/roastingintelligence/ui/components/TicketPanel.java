/*
 * Collects a ticket subject and description in two text inputs with a submit button. initialize
 * runs when the constructor loads the layout. It makes the subject and description properties
 * aliases of the fields' own text properties, so the getters, setters and property accessors read
 * and write the fields directly. Those properties are null until initialize has run.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class TicketPanel extends GridPane implements Initializable {

    @FXML
    private TextField subjectField;
    @FXML
    private TextArea descriptionField;
    @FXML
    private Button submitButton;

    private StringProperty subject;
    private StringProperty description;

    public TicketPanel() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        subject = subjectField.textProperty();
        description = descriptionField.textProperty();
        // Submit stays disabled while either field is empty; text with only whitespace counts as
        // non-empty here.
        submitButton.disableProperty().bind(Bindings.or(subject.isEmpty(), description.isEmpty()));
    }

    public Button getSubmitButton() {
        return submitButton;
    }

    public StringProperty subjectProperty() {
        return subject;
    }

    public String getSubject() {
        return subject.get();
    }

    public void setSubject(String subject) {
        this.subject.set(subject);
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String description) {
        this.description.set(description);
    }
}
