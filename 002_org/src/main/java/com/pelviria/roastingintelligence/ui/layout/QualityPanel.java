/*
 * Builds a grid that sums up the latest cupping for a roast and the green-grading figures of blend
 * lots, appending rows as its methods are called. One row cursor, y, is shared by all the filling
 * methods, so rows from setAnalysis and setBlendComponents stack in call order. reset removes
 * every child and sets the cursor back to zero, so it should run before the panel is filled again.
 * The constructor registers a zebra selector that shades odd rows from row 1 onward.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.GridPaneZebraStyle;
import com.pelviria.util.Collect;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Map;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Descriptor;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Physical;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

public class QualityPanel extends GridPane {

	private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
	/**
	 * Next free grid row. Each add call uses it and each finished row increments it, so rows keep
	 * accumulating until reset sets it back to 0.
	 */
	private int y = 0;

	public QualityPanel() {
		JavaFxUtil.loadComponent(this);
		// The selector shades rows 1, 3, 5 and so on and leaves row 0, the section header,
		// unshaded.
		GridPaneZebraStyle.apply(this, (r,c) -> r >= 1 && r % 2 != 0 ? "-fx-background-color: -fx-color-grey-zebra" : "")
			.applyToExisting();
	}

	public void setAnalysis(Analysis analysis, Roast roast) {
		Label l = new Label(Messages.m_("Latest production cupping ({0})", roast.getLot().getIdTag()));
		l.getStyleClass().add("input-label");
		l.setMinWidth(Control.USE_PREF_SIZE);
		// A column span of Integer.MAX_VALUE lets the header stretch across every column.
		add(l, 0, y, Integer.MAX_VALUE, 1);
		y++;

		l = new Label(Messages.m_("Final score"));
		l.setMinWidth(Control.USE_PREF_SIZE);
		add(l, 0, y);

		// The score may be null; the value label below then shows "-".
		Float score = analysis.getScore();
		// descriptors
		TextFlow coloredDescriptors = new TextFlow();
		coloredDescriptors.setPadding(new Insets(1, 0, 0, 0));
		// A separator is added only once the flow already has a child, so the first descriptor has
		// no leading comma. The count appears only above 1: a descriptor counted 3 times renders
		// as "Name (3)", and one counted once renders as plain "Name". Negative descriptors are
		// drawn in red.
		for(Map.Entry<Descriptor, Integer> entry : analysis.getDescriptorsCounted().entrySet()) {
			if (!coloredDescriptors.getChildren().isEmpty()) {
				coloredDescriptors.getChildren().add(new Text(", "));
			}
			Descriptor descriptor = entry.getKey();
			Text t = new Text(descriptor.getName() + (entry.getValue() > 1 ? " (" + entry.getValue() + ")" : ""));
			t.setFill(descriptor.isPositive() ? Color.BLACK : Color.RED);
			coloredDescriptors.getChildren().add(t);
		}
		// An empty descriptor map still shows a placeholder dash.
		if (coloredDescriptors.getChildren().isEmpty()) {
			coloredDescriptors.getChildren().add(new Text("-"));
		}

		// comments
		StringBuilder comments = new StringBuilder();
		// Cuppings with blank notes are skipped, and a newline is added only between two kept
		// notes, so there is no leading or trailing break.
		analysis.getCuppings().stream()
			.filter(c -> StringUtils.isNotBlank(c.getNotes()))
			.forEach(c -> {
				if (comments.length() > 0) {
					comments.append("\n");
				}
				comments.append(c.getNotes());
			});

		// The score is formatted with the default-locale number format created for this panel.
		l = new Label(score != null ? numberFormat.format(score) : "-");
		add(l, 1, y);
		setHalignment(l, HPos.LEFT);
		y++;

		// descriptors
		l = new Label(Messages.m_("Descriptors"));
		l.setMinWidth(Control.USE_PREF_SIZE);
		add(l, 0, y);
		// Top alignment keeps the caption on the first line when the descriptor flow wraps onto
		// several lines.
		setValignment(l, VPos.TOP);
		add(coloredDescriptors, 1, y);
		y++;

		// comments
		l = new Label(Messages.m_("Comments"));
		l.setMinWidth(Control.USE_PREF_SIZE);
		add(l, 0, y, Integer.MAX_VALUE, 1);
		setValignment(l, VPos.TOP);
		l = new Label(comments.length() > 0 ? comments.toString() : "-");
		l.setWrapText(true);
		add(l, 1, y, Integer.MAX_VALUE, 1);
		y++;
	}

	public void setBlendComponents(Collection<BlendComponent> components, AppModel appModel) {
		for(BlendComponent component : components) {
			// Components without lot ids add nothing, and only the first lot id of each component
			// is used.
			if (component.getLotIds().isEmpty()) {
				continue;
			}
			Long lotId = Collect.first(component.getLotIds());
			// Analyses and lots are both looked up by that lot id; a component without an analysis
			// or without physical data adds no rows.
			Analysis analysis = appModel.getAnalyses().get(lotId);
			if (analysis == null) {
				continue;
			}
			Physical physical = analysis.getPhysical();
			if (physical != null) {
				Lot lot = appModel.getLots().get(lotId);
				// If the lot is missing from the model, the header shows "?" instead of an id tag.
				String lotIdTag = lot != null ? lot.getIdTag() : "?";
				Label l = new Label(Messages.m_("Green grading ({0})", lotIdTag));
				l.getStyleClass().addAll("input-label", "padding-top");
				add(l, 0, y, 2, 1);
				y++;
				// A missing moisture or water-activity value shows " - " next to its icon.
				String moisture = " - ";
				if (physical.getMoisture() != null) {
					moisture = numberFormat.format(physical.getMoisture()) + " %";
				}
				l = new Label(moisture, new ImageView(JavaFxUtil.ICON_MOISTURE));
				add(l, 0, y, Integer.MAX_VALUE, 1);
				String waterActivity = " - ";
				if (physical.getWaterActivity() != null) {
					waterActivity = numberFormat.format(physical.getWaterActivity()) + " AW";
				}
				l = new Label(waterActivity, new ImageView(JavaFxUtil.ICON_WATERACTIVITY));
				add(l, 1, y, Integer.MAX_VALUE, 1);
				y++;
			}
		}
	}

	public void reset() {
		// Resetting the cursor together with clearing the children makes the next fill start again
		// at row 0.
		y = 0;
		getChildren().clear();
	}
}
