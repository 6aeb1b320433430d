/*
 * A settings grid where each comment kind in COMMENTS gets a row of checkboxes that choose whether
 * it appears in the sidebar, the chart and a popup. It also has gas and airflow pre-fill toggles
 * and a combo box for the number of sidebar comments. initialize runs after FXML injection: it
 * relabels shortcut labels for macOS, appends the generated rows from row 2 down, and then wraps
 * every cell below row 0 in a padded, aligned and striped StackPane. The getters and setters
 * convert between the three checkbox maps and sorted string arrays of comment keys.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.InfoBox;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentsCustomizationTable extends BorderPane implements Initializable {
	/**
	 * These are hex colours without the leading '#'; the '#' is added when the style string is
	 * built.
	 */
	private static final String GREEN = "d9dfd4";
	private static final String WHITE = "fcfbfc";
	private static final String GREEN_WHITE = "e7ebe3";
	/**
	 * Each key is used three ways: as the Messages key for its row label, as the map key, and as
	 * the string returned by the getEnabledEvents methods. Array order sets row order, so gas goes
	 * to row 2 and TEXT_COMMENT to row 7.
	 */
	private static final String[] COMMENTS = { "gas", "airflow", "colorChange", "firstCrack", "secondCrack",
			"TEXT_COMMENT" };

	@FXML private GridPane gridPane;
	@FXML private ToggleSwitch gasPreFillToggle;
	@FXML private ToggleSwitch airflowPreFillToggle;
	@FXML private ComboBox<Integer> numCommentsComboBox;

	private final NumberFormat format = NumberFormat.getInstance();

	private final Map<String, CheckBox> sidebarCheckBoxes = new HashMap<>();
	private final Map<String, CheckBox> chartCheckBoxes = new HashMap<>();
	private final Map<String, CheckBox> popupCheckBoxes = new HashMap<>();

	public CommentsCustomizationTable() {
		JavaFxUtil.loadComponent(this);
	}

	private String formatNumComments(Integer num) {
		// 0 and 10, the smallest and largest choices offered to the combo box, are shown as words.
		// Any other value goes through the locale NumberFormat.
		if (num == 0) return Messages.m_("None");
		if (num == 10) return Messages.m_("All");

		return format.format(num);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		for (Node child : gridPane.getChildren()) {
			if (child instanceof Label) {
				Label label = (Label) child;
				// Only labels whose FXML text is exactly one of these shortcut strings are
				// replaced, with a translated Cmd variant on macOS or Ctrl variant elsewhere. All
				// other labels keep their text.
				switch (label.getText()) {
					case "Ctrl+1":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+1") : Messages.m_("Ctrl+1"));
						break;
					case "Ctrl+2":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+2") : Messages.m_("Ctrl+2"));
						break;
					case "Ctrl+3":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+3") : Messages.m_("Ctrl+3"));
						break;
					default:
						break;
				}
			}
		}

		// Row 2+i places, for example, i=0 (gas) at row 2 and i=5 (TEXT_COMMENT) at row 7. The
		// popup map still gets a TEXT_COMMENT checkbox. It is never placed in the grid, but it
		// still takes part in getEnabledEventsPopup and setEnabledEventsPopup.
		for (int i = 0; i < COMMENTS.length; i++) {
			sidebarCheckBoxes.put(COMMENTS[i], new CheckBox());
			chartCheckBoxes.put(COMMENTS[i], new CheckBox());
			popupCheckBoxes.put(COMMENTS[i], new CheckBox());

			gridPane.add(new Label(Messages.m_(COMMENTS[i])), 0, 2 + i);
			gridPane.add(sidebarCheckBoxes.get(COMMENTS[i]), 1, 2 + i);
			gridPane.add(chartCheckBoxes.get(COMMENTS[i]), 2, 2 + i);
			// the last entry has no popup option
			if (i != COMMENTS.length - 1) gridPane.add(popupCheckBoxes.get(COMMENTS[i]), 3, 2 + i);
		}

		// The children are iterated over a copy because the loop removes and adds grid children,
		// which would break iteration over the live list. Row 0 and nodes with no row index are
		// left as they are. So are nodes with no column index.
		for (Node node : new ArrayList<>(gridPane.getChildrenUnmodifiable())) {
			Integer rowIndex = GridPane.getRowIndex(node);
			if (rowIndex != null && rowIndex > 0) {
				Integer columnIndex = GridPane.getColumnIndex(node);
				if (columnIndex == null) continue;

				Integer columnSpan = GridPane.getColumnSpan(node);
				Integer rowSpan = GridPane.getRowSpan(node);

				// The node is removed and then re-added inside a StackPane at the same column, row
				// and spans, so its grid position does not change.
				gridPane.getChildren().remove(node);

				StackPane stackPane = new StackPane();
				// InfoBox nodes get no padding.
				if (!(node instanceof InfoBox)) stackPane.setPadding(new Insets(3));
				stackPane.getChildren().add(node);
				// Column 0 holds the row labels, which are right-aligned toward the checkboxes.
				// Everything else is centred.
				StackPane.setAlignment(node, columnIndex == 0 ? Pos.CENTER_RIGHT : Pos.CENTER);

				// Rows 2, 4, 6 and 8 get GREEN, or GREEN_WHITE in columns 3 and 4. Other rows get
				// WHITE only in columns 3 and 4. For example, row 4 column 3 is GREEN_WHITE, while
				// row 3 column 1 keeps the grid's own background.
				if (rowIndex == 2 || rowIndex == 4 || rowIndex == 6 || rowIndex == 8) {
					stackPane.setStyle("-fx-background-color: #" + ((columnIndex == 3 || columnIndex == 4) ? GREEN_WHITE : GREEN));
				} else if (rowIndex > 0) {
					if (columnIndex == 3 || columnIndex == 4) {
						stackPane.setStyle("-fx-background-color: #" + WHITE);
					}
				}

				gridPane.add(stackPane, columnIndex, rowIndex,
					columnSpan != null ? columnSpan : 1, rowSpan != null ? rowSpan : 1);
			}
		}

		numCommentsComboBox.setItems(FXCollections.observableArrayList(0, 3, 4, 5, 6, 10));
		// The button cell and the popup cells use the same renderer, so the selected value and the
		// list entries read alike.
		numCommentsComboBox.setButtonCell(new RendererListCell<>(this::formatNumComments));
		numCommentsComboBox.setCellFactory(v -> new RendererListCell<>(this::formatNumComments));
	}

	/**
	 * HashMap order is unspecified, so the result is sorted by natural String order. For example,
	 * selecting gas, airflow and TEXT_COMMENT returns ["TEXT_COMMENT", "airflow", "gas"], because
	 * upper case sorts first.
	 */
	private String[] getEvents(Map<String, CheckBox> checkBoxes) {
		List<String> events = new ArrayList<>();

		for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
			if (entry.getValue().isSelected()) events.add(entry.getKey());
		}

		String[] array = events.toArray(new String[events.size()]);
		Arrays.sort(array);

		return array;
	}

	/**
	 * Passing null leaves every checkbox unchanged. Otherwise each box is ticked only if its key
	 * is in events, so an empty array clears them all and unknown keys are ignored. The sort is
	 * required by binarySearch, and it reorders the caller's array in place.
	 */
	private void setEvents(Map<String, CheckBox> checkBoxes, String... events) {
		if (events != null) {
			Arrays.sort(events);

			for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
				entry.getValue().setSelected(Arrays.binarySearch(events, entry.getKey()) >= 0);
			}
		}
	}

	public String[] getEnabledEventsSidebar() {
		return getEvents(sidebarCheckBoxes);
	}

	public void setEnabledEventsSidebar(String... events) {
		setEvents(sidebarCheckBoxes, events);
	}

	public String[] getEnabledEventsChart() {
		return getEvents(chartCheckBoxes);
	}

	public void setEnabledEventsChart(String... events) {
		setEvents(chartCheckBoxes, events);
	}

	public String[] getEnabledEventsPopup() {
		return getEvents(popupCheckBoxes);
	}

	public void setEnabledEventsPopup(String... events) {
		setEvents(popupCheckBoxes, events);
	}

	public boolean isGasPreFillEnabled() {
		return gasPreFillToggle.isOn();
	}

	public void setGasPreFillEnabled(boolean gasPreFillEnabled) {
		gasPreFillToggle.setOn(gasPreFillEnabled);
	}

	public boolean isAirflowPreFillEnabled() {
		return airflowPreFillToggle.isOn();
	}

	public void setAirflowPreFillEnabled(boolean airflowPreFillEnabled) {
		airflowPreFillToggle.setOn(airflowPreFillEnabled);
	}

	public int getNumCommentsSidebar() {
		// The Integer value is unboxed, so a value must have been set first or this throws
		// NullPointerException.
		return numCommentsComboBox.getValue();
	}

	public void setNumCommentsSidebar(int numCommentsSidebar) {
		numCommentsComboBox.setValue(numCommentsSidebar);
	}
}
