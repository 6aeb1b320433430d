package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.util.model.Unit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.VBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * Slider with + and - buttons for one control measurement (gas, airflow or drum speed). Every
 * change made by the user is written to the writable source given with setSource; values read
 * back from the source move the slider without writing. Until a source is set the control is not
 * configured and its inputs are disabled.
 */
public class ControlSlider extends VBox implements SettingsListener {

    private static final Log log = LogFactory.getLog(ControlSlider.class);

    /**
     * One writer thread for all sliders, so writes reach the sources in the order they were made
     * and the FX thread never waits for a device.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ControlSlider writer");
        thread.setDaemon(true);
        return thread;
    });

    @FXML
    private Label titleLabel;
    @FXML
    private Label valueLabel;
    @FXML
    private Button incButton;
    @FXML
    private Slider slider;
    @FXML
    private Button decButton;
    @FXML
    private Label measuredLabel;

    private final ReadOnlyBooleanWrapper configured = new ReadOnlyBooleanWrapper();
    private final ObjectProperty<Measure> controlValue = new SimpleObjectProperty<>();
    private final ObjectProperty<Measure> measuredValue = new SimpleObjectProperty<>();
    private final MeasureFormat format = MeasureFormat.getInstance();

    private MeasurementReaderWriter source;
    private String measurement;
    private Unit unit;
    private TrackingListener trackingListener;

    /**
     * Set while the slider follows a value read from the source, so that change is not written
     * back.
     */
    private boolean updating;

    public ControlSlider() {
        loadComponent(this);

        slider.disableProperty().bind(configured.not());
        incButton.disableProperty().bind(configured.not());
        decButton.disableProperty().bind(configured.not());
        incButton.setOnAction(e -> inc());
        decButton.setOnAction(e -> dec());

        // Clicks on the track and key presses change the value directly; a drag is written once,
        // when the thumb is released.
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!updating && !slider.isValueChanging()) {
                write(newValue.doubleValue());
            }
        });
        slider.valueChangingProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.booleanValue()) {
                write(slider.getValue());
            }
        });

        valueLabel.textProperty().bind(Bindings.createStringBinding(
                () -> controlValue.get() != null ? format.format(controlValue.get()) : "-", controlValue));
        measuredLabel.textProperty().bind(Bindings.createStringBinding(
                () -> measuredValue.get() != null ? format.format(measuredValue.get()) : null, measuredValue));
        measuredLabel.visibleProperty().bind(measuredValue.isNotNull());
        measuredLabel.managedProperty().bind(measuredLabel.visibleProperty());
    }

    /**
     * Connects the slider to the source that takes the values of the measurement, in the given
     * unit, and marks it configured.
     */
    public void setSource(MeasurementReaderWriter source, String measurement, Unit unit) {
        this.source = source;
        this.measurement = measurement;
        this.unit = unit;
        setText(m_(measurement));
        configured.set(source != null);
        initButtons();
    }

    public void setTrackingListener(TrackingListener trackingListener) {
        this.trackingListener = trackingListener;
    }

    /**
     * Takes the slider range from the source limits of the measurement. A limit the source leaves
     * open keeps the slider's own bound.
     */
    public void initButtons() {
        if (source == null) {
            return;
        }
        Double min = source.getMinValue(measurement);
        Double max = source.getMaxValue(measurement);
        updating = true;
        if (min != null) {
            slider.setMin(min);
        }
        if (max != null) {
            slider.setMax(max);
        }
        updating = false;
    }

    /**
     * A channel switched off in the settings leaves the slider unconfigured until it is switched
     * on again.
     */
    @Override
    public void settingsChanged(AppModel appModel) {
        configured.set(source != null && appModel.isChannelActive(measurement));
    }

    /**
     * One step up, at most to the maximum; the new value is written to the source.
     */
    public void inc() {
        if (configured.get()) {
            slider.increment();
        }
    }

    /**
     * One step down, at least to the minimum; the new value is written to the source.
     */
    public void dec() {
        if (configured.get()) {
            slider.decrement();
        }
    }

    /**
     * The control value the source reports (the set point). The slider follows it unless the user
     * is dragging it.
     */
    public void processControlValue(Measure measure) {
        Measure value = measure != null ? measure.toUnit(unit) : null;
        controlValue.set(value);
        if (value != null && !slider.isValueChanging()) {
            updating = true;
            slider.setValue(value.getAmount());
            updating = false;
        }
    }

    /**
     * The value measured at the machine for this control, shown below the slider.
     */
    public void processValue(Measure measure) {
        measuredValue.set(measure);
    }

    private void write(double value) {
        if (source == null || !configured.get()) {
            return;
        }
        // Values are written in whole steps, e.g. 42.7 with a step of 1 is written as 43.
        double step = slider.getBlockIncrement();
        double stepped = step > 0 ? Math.round(value / step) * step : value;
        stepped = Math.max(slider.getMin(), Math.min(slider.getMax(), stepped));
        if (log.isDebugEnabled()) {
            log.debug(String.format("Manual change of %s to %s", measurement, stepped));
        }
        updating = true;
        slider.setValue(stepped);
        updating = false;
        controlValue.set(new Measure(stepped, unit));
        WRITER.execute(new WriteCommand(source, measurement, stepped));
        if (trackingListener != null) {
            trackingListener.fireGasControlChanged();
        }
    }

    public ReadOnlyBooleanProperty configuredProperty() {
        return configured.getReadOnlyProperty();
    }

    public StringProperty textProperty() {
        return titleLabel.textProperty();
    }

    public String getText() {
        return titleLabel.getText();
    }

    public void setText(String text) {
        titleLabel.setText(text);
    }
}
