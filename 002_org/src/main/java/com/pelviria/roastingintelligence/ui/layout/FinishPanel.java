/*
 * Shows and edits the closing data of a roast: start and end times, start and end weights, two
 * further measured values with their own units, and free-text notes. In initialize, each editor is
 * bidirectionally bound to a property held by the panel. Callers can therefore use the panel's
 * getters, setters and property accessors while the controls stay in step. The weight-loss label
 * is a one-way derived value, recomputed whenever either weight changes. The constructor
 * configures the percent format before it loads the component.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.util.model.Unit;

import java.math.RoundingMode;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

public class FinishPanel extends GridPane implements Initializable {

    @FXML
    private TimeEditor startTimeEditor;

    @FXML
    private TimeEditor endTimeEditor;

    @FXML
    private MeasureEditor startWeightEditor;

    @FXML
    private MeasureEditor endWeightEditor;

    @FXML
    private Label weightLossLabel;

    @FXML
    private MeasureEditor roastValue1Editor;

    @FXML
    private MeasureEditor roastValue2Editor;

    @FXML
    private TextArea notesArea;

    /**
     * Backing properties for the editors. When a bidirectional binding is made in initialize, the
     * editor first takes the panel property's current value, and from then on either side updates
     * the other.
     */
    private final ObjectProperty<Long> startTime = new SimpleObjectProperty<>();

    private final ObjectProperty<Long> endTime = new SimpleObjectProperty<>();

    private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> startWeight = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> endWeight = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> roastValue1 = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> roastValue2 = new SimpleObjectProperty<>();

    private final StringProperty notes = new SimpleStringProperty();

    /**
     * Uses the default locale's percent format, which multiplies by 100 before formatting. With
     * the constructor's settings of 0 to 3 fraction digits and half-even rounding, -0.1234567
     * formats as -12.346%.
     */
    private final NumberFormat percentFormat = NumberFormat.getPercentInstance();

    public FinishPanel() {
        percentFormat.setMinimumFractionDigits(0);
        percentFormat.setMaximumFractionDigits(3);
        percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);

        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // bind start / end..
        startTimeEditor.valueProperty().bindBidirectional(startTime);
        endTimeEditor.valueProperty().bindBidirectional(endTime);
        startWeightEditor.valueProperty().bindBidirectional(startWeight);
        endWeightEditor.valueProperty().bindBidirectional(endWeight);
        // The label text is bound one way. The anonymous StringBinding registers both weight
        // properties in its initializer, so a change to either invalidates it and computeValue
        // runs again on the next read.
        weightLossLabel.textProperty().bind(new StringBinding() {
            {
                super.bind(startWeight, endWeight);
            }

            @Override
            protected String computeValue() {
                // A dash stands in for the percentage until both weights are present.
                if (startWeight.get() == null || endWeight.get() == null) {
                    return "-";
                }

                double weightLossPercentage = 0;
                double start = startWeight.get().doubleValue();
                // A start weight of zero or below leaves the result at 0, which shows as 0% and
                // avoids dividing by zero.
                if (start > 0) {
                    double end = endWeight.get().doubleValue();
                    // Relative change against the start weight, negative for a loss: 1000 to 850
                    // gives -0.15, shown as -15%.
                    weightLossPercentage = (end - start) / start;
                }

                String percentLabel = percentFormat.format(weightLossPercentage);
                // A gain gets an explicit plus sign because the format only prints the minus sign;
                // 800 to 840 gives +5%. Zero gets no sign.
                if (weightLossPercentage > 0) {
                    percentLabel = "+" + percentLabel;
                }

                return percentLabel;
            }
        });
        roastValue1Editor.valueProperty().bindBidirectional(roastValue1);
        roastValue2Editor.valueProperty().bindBidirectional(roastValue2);
        notesArea.textProperty().bindBidirectional(notes);
    }

    public ObjectProperty<Long> startTimeProperty() {
        return this.startTime;
    }

    public Long getStartTime() {
        return this.startTime.get();
    }

    public void setStartTime(Long startTime) {
        this.startTime.set(startTime);
    }

    public ObjectProperty<Long> endTimeProperty() {
        return this.endTime;
    }

    public Long getEndTime() {
        return this.endTime.get();
    }

    public void setEndTime(Long endTime) {
        this.endTime.set(endTime);
    }

    public ObjectProperty<Unit> unitProperty() {
        return this.unit;
    }

    public Unit getUnit() {
        return this.unit.get();
    }

    public void setUnit(Unit unit) {
        this.unit.set(unit);
    }

    public ObjectProperty<Number> startWeightProperty() {
        return this.startWeight;
    }

    public Number getStartWeight() {
        return this.startWeight.get();
    }

    public void setStartWeight(Number startWeight) {
        this.startWeight.set(startWeight);
    }

    public ObjectProperty<Number> endWeightProperty() {
        return this.endWeight;
    }

    public Number getEndWeight() {
        return this.endWeight.get();
    }

    public void setEndWeight(Number endWeight) {
        this.endWeight.set(endWeight);
    }

    public ObjectProperty<Number> roastValue1Property() {
        return this.roastValue1;
    }

    public Number getRoastValue1() {
        return this.roastValue1.get();
    }

    public void setRoastValue1(Number roastValue1) {
        this.roastValue1.set(roastValue1);
    }

    /**
     * The unit of a roast value is not a panel property; it is read from and written to the editor
     * directly, so it needs the loaded editor.
     */
    public Unit getRoastValue1Unit() {
        return roastValue1Editor.getUnit();
    }

    public void setRoastValue1Unit(Unit roastValue1Unit) {
        roastValue1Editor.setUnit(roastValue1Unit);
    }

    public ObjectProperty<Number> roastValue2Property() {
        return this.roastValue2;
    }

    public Number getRoastValue2() {
        return this.roastValue2.get();
    }

    public void setRoastValue2(Number roastValue2) {
        this.roastValue2.set(roastValue2);
    }

    /**
     * Same delegation as for the first roast value, here to the second editor.
     */
    public Unit getRoastValue2Unit() {
        return roastValue2Editor.getUnit();
    }

    public void setRoastValue2Unit(Unit roastValue2Unit) {
        roastValue2Editor.setUnit(roastValue2Unit);
    }

    public StringProperty notesProperty() {
        return this.notes;
    }

    public String getNotes() {
        return this.notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

}
