/*
 * Shows a duration in a large label with an optional caption above it. A static initializer picks
 * the timer font once for all instances, and the constructor applies it after loading the layout.
 * initialize binds the timer text to the time property, so each change to the time is formatted
 * again at once. The caption's text property is an alias of the caption label's text and is null
 * until initialize has run.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.text.DurationFormat;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;

/**
 * Shows a time label with a large digital font. Optionally displays a label above.
 */
public class TimerLabel extends VBox implements Initializable {

    private static final Log log = LogFactory.getLog(TimerLabel.class);

    /**
     * All instances share this font; if loading fails it stays null and the error is only logged.
     */
    private static Font font;

    static {
        try {
            // Compares the language only, so every Arabic regional variant takes this branch.
            if (Defaults.LOCALE_ARABIC.getLanguage().equals(Locale.getDefault().getLanguage())) {
                // Arabic locale keeps the default font family
                font = Font.font(Font.getDefault().getSize() * 2.4);
            } else {
                // Try-with-resources closes the stream whether or not loading succeeds.
                try (InputStream in = JavaFxUtil.FONT_MONOSPACE_URL.openStream()) {
                    font = Font.loadFont(in, Font.getDefault().getSize() * 2.4);
                }
            }
        } catch (Exception ex) {
            log.error("Error loading font " + JavaFxUtil.FONT_MONOSPACE_URL, ex);
        }
    }

    @FXML
    private Label textLabel;
    @FXML
    private Label timerLabel;

    private StringProperty text;
    private final ObjectProperty<Long> time = new SimpleObjectProperty<>();

    private final DurationFormat durationFormat = DurationFormat.getDurationInstance(true);

    public TimerLabel() {
        JavaFxUtil.loadComponent(this);
        timerLabel.setFont(font);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        text = textLabel.textProperty();
        // A null time shows "--:--"; the binding names time as its dependency, so it recomputes on
        // each change.
        timerLabel.textProperty().bind(Bindings.createStringBinding(() -> time.get() != null ? durationFormat.format(time.get()) : "--:--", time));
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public ObjectProperty<Long> timeProperty() {
        return time;
    }

    public Long getTime() {
        return time.get();
    }

    public void setTime(Long time) {
        this.time.set(time);
    }

}
