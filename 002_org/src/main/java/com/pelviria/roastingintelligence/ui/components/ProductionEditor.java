/*
 * Edits a synced roast's end weight, two optional roast values and notes, then saves them in the
 * background. startEditing loads each field, remembers its shown text as a baseline, and installs
 * the update handler. Each DirtyListener compares its field's text with that baseline. Those
 * flags, together with the end-weight check against the start weight, drive the dirty property and
 * the update button. A successful save resets the baselines; cancel clears the fields and hides
 * the panel.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;

import java.text.ParseException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Handles updating the Roast data
 */
public class ProductionEditor extends GridPane {
	@FXML
	private MeasureEditor endWeightEditor;
	@FXML
	private MeasureEditor roastValue1Editor;
	@FXML
	private MeasureEditor roastValue2Editor;
	@FXML
	private TextArea notesEditor;
	@FXML
	private Button cancelButton;
	@FXML
	private Button updateButton;
	@FXML
	private Label updateLabel;

	/**
	 * Each flag starts with a null baseline and is false until its field's text changes;
	 * startEditing sets the real baselines.
	 */
	private final Log log = LogFactory.getLog(ProductionEditor.class);
	private final DirtyListener<String> roastValue1Dirty = new DirtyListener<>(null);
	private final DirtyListener<String> roastValue2Dirty = new DirtyListener<>(null);
	private final DirtyListener<String> notesDirty = new DirtyListener<>(null);
	private final DirtyListener<String> endWeightDirty = new DirtyListener<>(null);
	private final BooleanProperty dirty = new SimpleBooleanProperty();
	private final BooleanProperty endWeightValid = new SimpleBooleanProperty();
	private final MeasureFormat format = MeasureFormat.getInstance();

	private Roast roast;
	private Double maxEndWeight;

	public ProductionEditor() {
		JavaFxUtil.loadComponent(this);
		JavaFxUtil.reverseButtonBars(this);

		setVisible(false);

		endWeightEditor.getInput().textProperty().addListener(endWeightDirty);
		roastValue1Editor.getInput().textProperty().addListener(roastValue1Dirty);
		roastValue2Editor.getInput().textProperty().addListener(roastValue2Dirty);
		notesEditor.textProperty().addListener(notesDirty);

		// True while any of the four fields differs from its baseline; exposed read-only through
		// dirtyProperty.
		dirty.bind(endWeightDirty.or(roastValue1Dirty).or(roastValue2Dirty).or(notesDirty));
		endWeightEditor.highlightProperty().bind(endWeightValid.not());
		// If maxEndWeight is set, the text must parse and be no larger than it. For example, with
		// a max of 10, "10.5" fails and shows the error, while "9.8" passes. Text that does not
		// parse, including empty text, also fails but leaves the label unchanged. With no max, any
		// text is valid.
		endWeightEditor.getInput().textProperty().addListener((observable, oldValue, newValue) -> {
			boolean valid = true;
			if (maxEndWeight != null && newValue != null) {
				try {
					Number number = format.getNumberFormat().parse(newValue);
					if (number.doubleValue() > maxEndWeight) {
						valid = false;
						log.error("End weight is greater than start weight!");
						updateLabel.setText(Messages.m_("End weight is greater than start weight!"));
					}
				} catch (ParseException ex) {
					valid = false;
				}
			}
			// Only a valid value clears the label, so an over-weight message stays until the input
			// is fixed.
			if (valid) {
				updateLabel.setText(null);
			}
			endWeightValid.set(valid);
		});

		// The label takes layout space only while it has text.
		updateLabel.managedProperty().bind(updateLabel.visibleProperty());
		updateLabel.visibleProperty().bind(updateLabel.textProperty().isNotEmpty());

		updateButton.setGraphic(new ImageView(JavaFxUtil.ICON_CHECK_WHITE));
		// Enabled only when at least one field differs from its baseline and the end weight is
		// valid.
		updateButton.disableProperty().bind(Bindings.or(endWeightDirty.not()
				.and(roastValue1Dirty.not())
				.and(roastValue2Dirty.not())
				.and(notesDirty.not()), endWeightValid.not()));
	}

	public Label getUpdateLabel() {
		return updateLabel;
	}

	public Button getUpdateButton() {
		return updateButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public ReadOnlyBooleanProperty dirtyProperty() {
		return dirty;
	}

	public boolean isDirty() {
		return dirty.get();
	}

	public Roast getRoast() {
		return roast;
	}

	public Double getMaxEndWeight() {
		return maxEndWeight;
	}

	public void setMaxEndWeight(Double maxEndWeight) {
		this.maxEndWeight = maxEndWeight;
	}

	/**
	 * Start editing for a roast. Roast MUST be synced when this is called.
	 */
	public void startEditing(Roast roast, AppModel appModel, Consumer<Roast> roastUpdater) {
		// An unsynced roast is ignored: the panel stays as it was and no handler is installed.
		if (!roast.isSynced()) {
			return;
		}
		this.roast = roast;
		// The start weight caps the end weight that the validation listener accepts.
		this.maxEndWeight = roast.getStartWeight().getAmount();

		Measure roastValue = roast.getMeasures().get("roastValue");
		Measure roastValue2 = roast.getMeasures().get("roastValue2");

		endWeightEditor.setDisable(!roast.isSynced());
		// Setting the value first and then capturing the editor's formatted text as the baseline
		// keeps the field from reading as dirty straight after loading.
		endWeightEditor.setValue(roast.getEndWeight().getAmount());
		endWeightEditor.setUnit(roast.getEndWeight().getUnit());
		endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());

		roastValue1Editor.setDisable(!roast.isSynced());
		// A missing measure leaves the field empty but still shows the unit from the user's
		// preferences.
		roastValue1Editor.setValue(roastValue != null ? roastValue.getAmount() : null);
		roastValue1Editor.setUnit(roastValue != null ? roastValue.getUnit()
				: appModel.getPreferences().getRoastValueUnit());
		roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());

		roastValue2Editor.setDisable(!roast.isSynced());
		roastValue2Editor.setValue(roastValue2 != null ? roastValue2.getAmount() : null);
		roastValue2Editor.setUnit(roastValue2 != null ? roastValue2.getUnit()
				: appModel.getPreferences().getRoastValue2Unit());
		roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());

		notesEditor.setDisable(!roast.isSynced());
		notesEditor.setText(roast.getNotes());
		notesDirty.setOriginalValue(notesEditor.getText());

		// Replaced on each startEditing call, so a click always saves the most recently loaded
		// roast through the most recently supplied updater.
		updateButton.setOnAction(e -> {
			// An empty end-weight field keeps the roast's existing end weight and unit.
			if (endWeightEditor.getValue() != null) {
				double endWeight = endWeightEditor.getValue().doubleValue();
				roast.setEndWeight(new Measure(endWeight, roast.getEndWeight().getUnit()));
			}
			Number roastValueAmount = roastValue1Editor.getValue();
			// An emptied roast-value field removes the measure from the roast rather than storing
			// an empty one.
			if (roastValueAmount != null) {
				roast.getMeasures().put("roastValue",
						new Measure(roastValueAmount.doubleValue(), roastValue1Editor.getUnit()));
			} else if (roast.getMeasures().containsKey("roastValue")) {
				roast.getMeasures().remove("roastValue");
			}
			Number roastValue2Amount = roastValue2Editor.getValue();
			if (roastValue2Amount != null) {
				roast.getMeasures().put("roastValue2",
						new Measure(roastValue2Amount.doubleValue(), roastValue2Editor.getUnit()));
			} else if (roast.getMeasures().containsKey("roastValue2")) {
				roast.getMeasures().remove("roastValue2");
			}
			// Blank notes are stored as null; any other notes are trimmed.
			roast.setNotes(StringUtils.isBlank(notesEditor.getText()) ? null : StringUtils.trim(notesEditor.getText()));

			// The roast was already changed on the FX thread above; only the updater call runs on
			// the worker thread.
			ProgressTask<Void> task = new ProgressTask<Void>((Stage) getScene().getWindow()) {
				@Override
				protected Void call() throws Exception {
					roastUpdater.accept(roast);
					// Once the updater returns without an exception, the current texts become the
					// new baselines, clearing dirty and disabling the update button. This runs on
					// the FX thread because it touches controls.
					Platform.runLater(() -> {
						endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
						roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
						roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
						notesDirty.setOriginalValue(notesEditor.getText());
					});
					return null;
				}

				@Override
				protected void failed() {
					super.succeeded();

					log.error("Error updating roast", getException());
					// The label change is posted to the FX thread, then an error alert shows the
					// exception message.
					Platform.runLater(() -> updateLabel.setText(Messages.m_("Error updating roast!")));
					JavaFxUtil.showAlert(Alert.AlertType.ERROR, (Stage) getScene().getWindow(),
							Messages.m_("Error"), Messages.m_("Error updating roast:") + " " + getException().getMessage());
				}
			};
			// Each save gets its own single-thread executor. shutdown lets the submitted task
			// finish and then lets the thread end.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.submit(task);
			executor.shutdown();
		});

		setVisible(true);
	}

	@FXML
	public void cancel() {
		roast = null;
		// Clearing the max first means the validation listener treats the emptied end-weight field
		// as valid.
		maxEndWeight = null;
		endWeightDirty.setOriginalValue("");
		roastValue1Dirty.setOriginalValue("");
		roastValue2Dirty.setOriginalValue("");
		notesDirty.setOriginalValue("");

		updateLabel.setText(null);
		endWeightEditor.setValue(null);
		roastValue1Editor.setValue(null);
		roastValue2Editor.setValue(null);
		notesEditor.setText("");

		setVisible(false);
	}

	/**
	 * Records if a value has changed.
	 */
	public class DirtyListener<T> extends SimpleBooleanProperty implements ChangeListener<T> {
		/**
		 * The value the field is compared against; null until setOriginalValue is first called.
		 */
		private final ObjectProperty<T> originalValue = new SimpleObjectProperty<>();

		public DirtyListener(T originalValue) {
			this.originalValue.set(originalValue);
		}

		public ObjectProperty<T> originalValueProperty() {
			return originalValue;
		}

		public T getOriginalValue() {
			return originalValue.get();
		}

		/**
		 * Resetting the baseline also clears the flag, even if the current field value differs
		 * from the new baseline.
		 */
		public void setOriginalValue(T originalValue) {
			this.originalValue.set(originalValue);
			set(false);
		}

		@Override
		public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
			set(!Objects.equals(originalValue.get(), newValue));
		}
	}
}
