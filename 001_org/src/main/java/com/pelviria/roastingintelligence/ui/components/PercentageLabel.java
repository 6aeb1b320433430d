/*
 * Shows a caption, a formatted percentage and a progress bar, all driven by one fraction property.
 * The constructor loads the component through JavaFxUtil.loadComponent, and initialize, which an
 * FXMLLoader calls once the @FXML fields are injected, wires the labels and bar to that property.
 * After that, setting the percentage updates the text and the bar fill together.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * A caption above a percentage and a bar filled to the same fraction. The percentage is given as
 * a fraction, so 0.225 shows "22.5%".
 */
public class PercentageLabel extends VBox implements Initializable {

    @FXML
    private Label textLabel;
    @FXML
    private Label percentageLabel;
    @FXML
    private ProgressBar progressBar;

    private StringProperty text;
    private final DoubleProperty percentage = new SimpleDoubleProperty();

    private final NumberFormat percentFormat = NumberFormat.getPercentInstance();

    public PercentageLabel() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        percentFormat.setMaximumFractionDigits(1);
        // text is only assigned here, so textProperty, getText and setText have no property to
        // work with before initialize has run.
        text = textLabel.textProperty();
        // The binding reformats on every change of percentage; with at most one fraction digit,
        // 0.2256 becomes 22.56 percent and shows as "22.6%".
        percentageLabel.textProperty().bind(Bindings.createStringBinding(() -> percentFormat.format(percentage.get()), percentage));
        // The bar takes the same fraction unchanged, so 0.225 fills 22.5% of it.
        progressBar.progressProperty().bind(percentage);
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

    public DoubleProperty percentageProperty() {
        return percentage;
    }

    public double getPercentage() {
        return percentage.get();
    }

    public void setPercentage(double percentage) {
        this.percentage.set(percentage);
    }
}
