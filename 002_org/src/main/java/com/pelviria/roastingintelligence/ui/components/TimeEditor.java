/*
 * Edits a duration as text. The field's TextFormatter converts between text and a Long using
 * DurationFormat, and the editor's value property is bound both ways to the formatter's value.
 * Setting the value rewrites the text, and a committed edit to the text updates the value.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.text.Format;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;
import javafx.util.converter.FormatStringConverter;

public class TimeEditor extends HBox implements Initializable {
    @FXML
    private TextField input;

    /**
     * The formatter's converter uses this single instance for both parsing and formatting.
     */
    private final Format timeFormat = DurationFormat.getDurationInstance(true);

    private final ObjectProperty<Long> valueProperty = new SimpleObjectProperty<>();

    public TimeEditor() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // ugly cast to circumvent Java type inference
        input.setTextFormatter(new TextFormatter((StringConverter) new FormatStringConverter(timeFormat)));
        // Until the text is committed, typing leaves the value unchanged, because the formatter's
        // value updates only on commit.
        valueProperty.bindBidirectional((Property<Long>) input.getTextFormatter().valueProperty());
    }

    public Long getValue() {
        return valueProperty.get();
    }

    public void setValue(Long value) {
        valueProperty.set(value);
    }

    public ObjectProperty<Long> valueProperty() {
        return valueProperty;
    }
}
