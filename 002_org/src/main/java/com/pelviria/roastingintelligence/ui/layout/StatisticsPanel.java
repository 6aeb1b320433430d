/*
 * Fills a grid with roast statistics, one row per call. Each row places a caption in column 0, a
 * value in column 1 and goal text in column 2, then advances the row cursor y. Rows above START_Y
 * survive reset, while every row from START_Y on is removed. Goals arrive in a shared queue that
 * createGoalLabel consumes by removing each goal it matches. Calling addOtherGoals last therefore
 * lists only the goals no earlier row claimed. Temperature measures are converted to tempUnit,
 * which is set by setTempUnit or reset.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MeasureLabel;
import com.pelviria.roastingintelligence.ui.components.TimeLabel;
import com.pelviria.roastingintelligence.ui.util.GridPaneZebraStyle;
import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public class StatisticsPanel extends GridPane {

	/**
	 * First row the add methods write to; rows above it are never removed by reset.
	 */
	private static final int START_Y = 2;
	@FXML private Label headerLabel;

	/**
	 * The label is created once and reused; the zebra selector looks up its grid position to leave
	 * that cell unshaded.
	 */
	private Label otherGoalsLabel;

	private int y = START_Y;
	private Unit tempUnit = Unit.CELSIUS;

	public StatisticsPanel() {
		JavaFxUtil.loadComponent(this);
		otherGoalsLabel = new Label(Messages.m_("Other goals"));
		otherGoalsLabel.getStyleClass().add("input-label");
		otherGoalsLabel.setMinWidth(Control.USE_PREF_SIZE);

		// Even rows from START_Y are shaded except for the "Other goals" cell. Column 1 is
		// right-aligned and every other column is left-aligned.
		GridPaneZebraStyle.apply(this, (r,c)  -> r >= START_Y && r % 2 == 0 && !isOtherGoalsLabel(r, c) ? "-fx-background-color: -fx-color-grey-zebra" : "")
			.withAlignmentSelector((r,c) -> c == 1 ? Pos.TOP_RIGHT : Pos.TOP_LEFT).applyToExisting();
	}

	/**
	 * Returns false while the label has no row or column constraint, and true only for the exact
	 * cell the label occupies.
	 */
	private boolean isOtherGoalsLabel(Integer row, Integer col) {
		Integer otherGoalsYPos = GridPane.getRowIndex(otherGoalsLabel);

		if (otherGoalsYPos == null || otherGoalsYPos < 0) {
			return false;
		}
		Integer xPos = GridPane.getColumnIndex(otherGoalsLabel);
		if (xPos == null) {
			return false;
		}
		return otherGoalsYPos.equals(row) && xPos.equals(col);
	}

	public void setTempUnit(Unit tempUnit) {
		this.tempUnit = tempUnit;
	}

	/**
	 * Scans the whole collection and removes every goal with the given name. The label keeps the
	 * text of the last match, or "-" if none matched.
	 */
	private Label createGoalLabel(Collection<Goal> goals, String goalName) {
		NumberFormat durationFormat = DurationFormat.getDurationInstance(true);
		MeasureFormat measureFormat = MeasureFormat.getInstance(4);
		Label label = new Label("-");
		for(Iterator<Goal> it = goals.iterator(); it.hasNext(); ) {
			Goal goal = it.next();
			if (goal.getName().equals(goalName)) {
				it.remove();
				String bounds = "";
				if (goal.getLowerBound() != null) {
					if (goal.getLowerBound().getUnit().equals(Unit.DURATION)) {
						// Duration bounds are scaled by 1000 before formatting; other units go
						// through the measure format.
						bounds += durationFormat.format(goal.getLowerBound().getAmount() * 1000);
					} else if (goal.getUpperBound() != null && goal.getLowerBound().getUnit().equals(goal.getUpperBound().getUnit())) {
						bounds += measureFormat.getNumberFormat().format(goal.getLowerBound().getAmount());
					} else {
						bounds += measureFormat.format(goal.getLowerBound());
					}
				}
				if (goal.getUpperBound() != null) {
					// Absolute goals render as "lower - upper", or "< upper" without a lower
					// bound. Relative goals render as "+/- upper" when upper equals the absolute
					// value of lower, replacing the lower text; otherwise they render as
					// "lower/+upper".
					if (goal.isAbsolute()) {
						bounds += (goal.getLowerBound() != null ? " - " : "< ");
					} else {
						if (goal.getLowerBound() != null && goal.getUpperBound().equals(goal.getLowerBound().abs())) {
							bounds = "+/- ";
						} else {
							bounds += "/+";
						}
					}
					if (goal.getUpperBound().getUnit().equals(Unit.DURATION)) {
						bounds +=  durationFormat.format(goal.getUpperBound().getAmount() * 1000);
					} else {
						bounds += measureFormat.format(goal.getUpperBound());
					}
				} else if (goal.getLowerBound() != null) {
					// A goal with only a lower bound renders as "> lower".
					bounds = "> " + bounds;
				}
				String description = "";
				// When the goal has a start time, the start and end formatted as durations are
				// appended in parentheses after the bounds.
				if (goal.getStartTime() != null) {
					String time = durationFormat.format(goal.getStartTime());
					time += " - ";
					time += durationFormat.format(goal.getEndTime());
					Matcher m = Pattern.compile(".+ \\((.+)\\)").matcher(description);
					if (m.matches()) {
						// replace the time in parentheses
						description = description.replace(m.group(1), time);
					} else {
						// otherwise show the time in parentheses
						description = String.format(" (%s)", time);
					}
				}
				label.setText(bounds + description);
			}
		}
		return label;
	}

	public void reset(Unit tempUnit) {
		this.tempUnit = tempUnit;
		// get rid of all widgets with row index >= START_Y
		for(Node node : new ArrayList<>(getChildrenUnmodifiable())) {
			final Integer rowIndex = GridPane.getRowIndex(node);
			// Nodes without a row constraint are kept, as are rows above START_Y.
			if (rowIndex != null && rowIndex >= START_Y) {
				getChildren().remove(node);
			}
		}
		y = START_Y;
	}
	public void setHeader(String header) {
		headerLabel.setText(header);
	}

	public void addStatisticMeasure(String measureName, Measure measure, Queue<Goal> goals, String label) {
		// A null measure adds no row and leaves the goal queue untouched.
		if (measure != null) {
			// Only temperature-compatible units are converted; other measures are shown in their
			// own unit.
			if (measure.getUnit().isCompatible(Unit.CELSIUS)) {
				measure = measure.toUnit(tempUnit);
			}
			add(new Label(label), 0, y);
			add(new MeasureLabel(measure), 1, y);
			// Without goals, column 2 still gets an empty label so the row has a cell there.
			if (goals != null) {
				add(createGoalLabel(goals, measureName), 2, y);
			} else {
				// just add an empty label
				add(new Label(""), 2, y);
			}
			y++;
		}
	}

	/**
	 * The Roast overloads look the measure up by name; overloads without a label use the localized
	 * measure name as the caption.
	 */
	public void addStatisticMeasure(String measureName, Roast roast, Queue<Goal> goals, String label) {
		addStatisticMeasure(measureName, roast.getMeasures().get(measureName), goals, label);
	}

	public void addStatisticMeasure(String measureName, Roast roast, String label) {
		addStatisticMeasure(measureName, roast.getMeasures().get(measureName), null, label);
	}

	public void addStatisticMeasure(String measureName, Measure measure, Queue<Goal> goals) {
		addStatisticMeasure(measureName, measure, goals, Messages.m_(measureName));
	}

	public void addStatisticMeasure(String measureName, Roast roast) {
		addStatisticMeasure(measureName, roast.getMeasures().get(measureName), null, Messages.m_(measureName));
	}

	public void addStatisticMeasure(String measureName, Roast roast, Queue<Goal> goals) {
		addStatisticMeasure(measureName, roast.getMeasures().get(measureName), goals);
	}

	public void addStatisticCurveStart(String measureName, Roast roast) {
		Curve curve = roast.getCurves().get(measureName);
		if (curve != null) {
			// Uses the curve's first entry in iteration order; an empty curve adds no row.
			Map.Entry<Long, Double> first = curve.entrySet().stream().findFirst().orElse(null);
			if (first != null) {
				add(new Label(Messages.m_("Charge") + " " + Messages.m_(measureName)), 0, y);
				add(new MeasureLabel(new Measure(first.getValue(), curve.getUnit())), 1, y);
				add(new Label(""), 2, y);
				y++;
			}
		}
	}

	/**
	 * Unlike the Roast-based variant, this always adds a row, and goals must be non-null because
	 * createGoalLabel iterates it.
	 */
	public void addTime(String name, long time, Queue<Goal> goals) {
		add(new Label(Messages.m_(name)), 0, y);
		add(new TimeLabel(time), 1, y);
		add(createGoalLabel(goals, name), 2, y);
		y++;
	}

	public void addTime(String measureName, Roast roast, Queue<Goal> goals) {
		Measure timeMeasure = roast.getMeasures().get(measureName);
		if (timeMeasure != null) {
			add(new Label(Messages.m_(measureName)), 0, y);
			add(new TimeLabel(timeMeasure), 1, y);
			add(createGoalLabel(goals, measureName), 2, y);
			y++;
		}
	}

	public void addOtherGoals(Queue<Goal> goals) {
		// The "Other goals" header is added only when goals remain in the queue.
		if (!goals.isEmpty()) {
			add(otherGoalsLabel, 0, y, Integer.MAX_VALUE, 1);
			y++;
		}
		// Each pass peeks a goal, and createGoalLabel removes every goal with that name, so the
		// queue shrinks on each iteration and the loop ends.
		while(!goals.isEmpty()) {
			Goal goal = goals.peek();
			Label goalLabel = createGoalLabel(goals, goal.getName());
			// The goal's localized message is placed before the bounds text.
			goalLabel.setText(goal.getLocalizedMessage() + " " + goalLabel.getText());
			add(goalLabel, 0, y, Integer.MAX_VALUE, 1);
			y++;
		}
	}

	public void addNotes(String notesLabel, String notes) {
		// Blank or null notes add no row.
		if (StringUtils.isNotBlank(notes)) {
			add(new Label(notesLabel), 0, y);
			Label label = new Label(notes);
			label.setWrapText(true);
			add(label, 1, y, Integer.MAX_VALUE, 1);
			// This overrides the zebra alignment, which right-aligns column 1, so the wrapped
			// notes read top-left.
			GridPaneZebraStyle.setAlignment(label, Pos.TOP_LEFT);
			y++;
		}
	}

}
