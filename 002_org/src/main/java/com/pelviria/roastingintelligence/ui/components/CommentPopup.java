/*
 * Records roast comments on a Commentable from a JavaFX popup. The user sets a time, either
 * directly or as a temperature that the Commentable maps to a time, then presses an event button
 * or enters a gas or airflow number. Each handler builds a RoastingComment from getTime(), passes
 * it to commentable.addComment and hides the window. updateEventButtons chooses which editors and
 * buttons appear. updateCommentsPanel pre-fills the gas and airflow editors from a
 * CommentValueProvider, and RoastingModelValueProvider walks the reference roast's comments
 * forward, keeping the last returned time for each event.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

public class CommentPopup extends VBox implements Initializable {
	@FXML
	private VBox buttonBox;
	@FXML
	private TimeEditor timeInput;
	@FXML
	private MeasureEditor tempInput;
	@FXML
	private TextField gasEditor;
	@FXML
	private TextField airEditor;
	@FXML
	private Button gasButton;
	@FXML
	private Button airButton;
	@FXML
	private Button colorChangeButton;
	@FXML
	private Button firstCrackButton;
	@FXML
	private Button secondCrackButton;
	@FXML
	private Button textCommentButton;
	@FXML
	private TextArea noteInput;

	private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private final AppModel appModel;
	private final Commentable commentable;

	private CommentValueProvider commentValueProvider;

	public CommentPopup(AppModel appModel, Commentable commentable) {
		// This comes before any field access because the @FXML controls used below are read right
		// after loading.
		JavaFxUtil.loadComponent(this);
		this.appModel = appModel;
		this.commentable = commentable;

		Locale locale = Locale.getDefault(Locale.Category.FORMAT);

		// Time and temperature input are mutually exclusive: the time editor shows exactly when
		// the temperature editor is hidden, and managed follows visible so a hidden editor takes
		// no layout space.
		timeInput.visibleProperty().bind(tempInput.visibleProperty().not());
		timeInput.managedProperty().bind(timeInput.visibleProperty());
		tempInput.managedProperty().bind(tempInput.visibleProperty());

		// The parent of each editor is what updateEventButtons shows or hides, so binding its
		// managed state drops the whole group from layout.
		gasEditor.getParent().managedProperty().bind(gasEditor.getParent().visibleProperty());
		airEditor.getParent().managedProperty().bind(airEditor.getParent().visibleProperty());

		colorChangeButton.managedProperty().bind(colorChangeButton.visibleProperty());
		firstCrackButton.managedProperty().bind(firstCrackButton.visibleProperty());
		secondCrackButton.managedProperty().bind(secondCrackButton.visibleProperty());

		// Setup gas button
		gasButton.disableProperty().bind(gasEditor.textProperty().isEmpty());
		// The converter parses the text with the format locale into a Number, which addGasComment
		// reads back as the formatter value.
		gasEditor.setTextFormatter(new TextFormatter(new NumberStringConverter(locale)));
		// Enter goes through fire(), which does nothing while the button is disabled by the
		// empty-text binding above.
		gasEditor.setOnKeyReleased(e -> {
			if (KeyCode.ENTER.equals(e.getCode())) {
				gasButton.fire();
			}
		});

		// Setup air button
		airButton.disableProperty().bind(airEditor.textProperty().isEmpty());
		airEditor.setTextFormatter(new TextFormatter(new NumberStringConverter(locale)));
		airEditor.setOnKeyReleased(e -> {
			if (KeyCode.ENTER.equals(e.getCode())) {
				airButton.fire();
			}
		});

		// Setup comment button
		textCommentButton.disableProperty().bind(noteInput.textProperty().isEmpty());
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	public void initTempInput(Unit unit) {
		// A null unit hides the temperature editor, and through the binding shows the time editor
		// instead.
		tempInput.setVisible(unit != null);
		tempInput.setUnit(unit);
	}

	public void setCommentValueProvider(CommentValueProvider commentValueProvider) {
		this.commentValueProvider = commentValueProvider;
		// Setting a provider pre-fills both editors at once.
		updateCommentsPanel("gas");
		updateCommentsPanel("airflow");
	}

	public TimeEditor getTimeInput() {
		return timeInput;
	}

	public MeasureEditor getTempInput() {
		return tempInput;
	}

	public TextField getGasEditor() {
		return gasEditor;
	}

	public TextField getAirEditor() {
		return airEditor;
	}

	public TextArea getNoteInput() {
		return noteInput;
	}

	private Long getTime() {
		// Temperature wins when it is shown and filled in; otherwise the time editor's value is
		// returned, which may be null.
		if (tempInput.isVisible() && tempInput.getValue() != null) {
			return commentable.getTimeForTemp(tempInput.getValue().doubleValue());
		} else {
			return timeInput.getValue();
		}
	}

	private void addComment(String event) {
		closePopup();
		// trimToNull stores a blank note as null; the note is cleared afterwards so the next
		// opening starts empty.
		RoastingComment comment = new RoastingComment(getTime(), event, StringUtils.trimToNull(noteInput.getText()));
		commentable.addComment(comment);
		noteInput.setText(null);
	}

	@FXML
	protected void addGasComment(ActionEvent event) {
		Number value = (Number) gasEditor.getTextFormatter().getValue();
		// Formats with the default locale's number format, so a value of 12.5 becomes "12.5" in an
		// English locale.
		commentable.addComment(new RoastingComment(getTime(), "gas", numberFormat.format(value)));
		closePopup();
		// After 200 ms the editor is emptied and refilled with the provider's next value, which
		// has already moved past the one just used.
		new Timeline(
				new KeyFrame(Duration.millis(200), e -> {
					gasEditor.setText(null);
					updateCommentsPanel("gas");
				}))
						.play();
	}

	@FXML
	protected void addAirComment(ActionEvent event) {
		Number value = (Number) airEditor.getTextFormatter().getValue();
		commentable.addComment(new RoastingComment(getTime(), "airflow", numberFormat.format(value)));
		closePopup();
		new Timeline(
				new KeyFrame(Duration.millis(200), e -> {
					airEditor.setText(null);
					updateCommentsPanel("airflow");
				}))
						.play();
	}

	@FXML
	void addColorChange() {
		addComment("colorChange");
	}

	@FXML
	void addFirstCrack() {
		addComment("firstCrack");
	}

	@FXML
	void addSecondCrack() {
		addComment("secondCrack");
	}

	@FXML
	void addTextComment() {
		// A plain text comment carries a null event.
		addComment(null);
	}

	@FXML
	void closePopup() {
		getScene().getWindow().hide();
	}

	public void updateEventButtons(String... events) {
		// This sorts the caller's array in place; binarySearch needs sorted input. With ("gas",
		// "firstCrack"), the gas group and the first-crack button show and everything else is
		// hidden.
		Arrays.sort(events);

		boolean gasVisible = Arrays.binarySearch(events, "gas") >= 0;
		boolean airVisible = Arrays.binarySearch(events, "airflow") >= 0;
		gasEditor.getParent().setVisible(gasVisible);
		airEditor.getParent().setVisible(airVisible);

		colorChangeButton.setVisible(Arrays.binarySearch(events, "colorChange") >= 0);
		firstCrackButton.setVisible(Arrays.binarySearch(events, "firstCrack") >= 0);
		secondCrackButton.setVisible(Arrays.binarySearch(events, "secondCrack") >= 0);
	}

	/**
	 * Pre-fills the gas or airflow editor with the next value supplied by the
	 * comment value provider, if pre-filling is enabled for that event.
	 * 
	 * @param event the event whose editor is updated ("gas" or "airflow")
	 */
	public void updateCommentsPanel(String event) {
		if (commentValueProvider == null) {
			return;
		}

		// d stays null when there is no comment or its text does not parse, so an enabled editor
		// is emptied rather than left stale.
		Double d = null;
		RoastingComment comment = commentValueProvider.nextValue(event);

		if (comment != null) {
			try {
				d = numberFormat.parse(comment.getText()).doubleValue();
			} catch (ParseException e) {
				// silent
			}
		}

		// An editor whose pre-fill is disabled is left untouched.
		if ("gas".equals(event) && appModel.isPreFillEnabled("gas")) {
			((TextFormatter<Number>) gasEditor.getTextFormatter()).setValue(d);
		} else if ("airflow".equals(event) && appModel.isPreFillEnabled("airflow")) {
			((TextFormatter<Number>) airEditor.getTextFormatter()).setValue(d);
		}
	}

	/**
	 * Supplies the next reference comment for an event, or null when there is none.
	 */
	public static interface CommentValueProvider {
		RoastingComment nextValue(String event);
	}

	public static class RoastingModelValueProvider implements CommentValueProvider {
		private final RoastingModel roastingModel;
		/**
		 * Holds, per event, the time of the last comment returned; -1 lets a comment at time 0
		 * qualify on the first call.
		 */
		private final Map<String, Long> lastComments = new HashMap<>();

		public RoastingModelValueProvider(RoastingModel roastingModel) {
			this.roastingModel = roastingModel;
			lastComments.clear();
			lastComments.put("gas", -1L);
			lastComments.put("airflow", -1L);
		}

		@Override
		public RoastingComment nextValue(String event) {
			AppModel appModel = roastingModel.getAppModel();
			// Returns null only when both pre-fills are off; if either one is on, either event is
			// served and its cursor moves on.
			if (!appModel.isPreFillEnabled("gas") && !appModel.isPreFillEnabled("airflow")) {
				return null;
			}

			Roast reference = roastingModel.getCurrentReference();
			RoastingComment comment = null;
			if (reference != null) {
				// Takes the first comment in the reference's list order that matches the event,
				// has non-blank text and comes after that event's cursor.
				comment =
						reference.getComments()
								.stream()
								.filter(c -> event.equals(c.getEvent())
										&& StringUtils.isNotBlank(c.getText())
										&& c.getTime() > lastComments.get(c.getEvent()))
								.findFirst().orElse(null);
				if (comment != null) {
					// Moving the cursor makes successive calls step forward: with gas comments at
					// 30 and 90, the calls return 30, then 90, then null.
					lastComments.put(comment.getEvent(), comment.getTime());
				}
			}
			return comment;
		}
	}
}
