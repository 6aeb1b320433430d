/*
 * Lays out a grid of captions and values describing one roast, looking up the machine, profile and
 * source lots in the AppModel maps by the ids the roast and lot carry. init clears every child and
 * resets the row counter y first, so a later call replaces the previous roast instead of appending
 * to it. Most rows go through addRow, which spans the value over the remaining columns, while
 * source-lot rows place the text and the weight in two separate columns. Rows for optional values
 * are left out when the value is missing.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.text.DurationFormat;

import java.text.NumberFormat;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Caption and value rows describing one roast: lot, date, machine, profile, worker, source lots,
 * duration, weights, roast values and notes. init replaces all rows, so one panel can show one
 * roast after another.
 */
public class RoastInfoPanel extends GridPane {

    private final DurationFormat durationFormat = DurationFormat.getDurationInstance();
    private final NumberFormat percentFormat = NumberFormat.getPercentInstance();

    private String idTag;
    /**
     * Next free grid row, advanced by addRow and by the source-lot loop and reset to 0 by init.
     */
    private int y;

    public RoastInfoPanel() {
        getStyleClass().add("roast-info-panel");
        percentFormat.setMaximumFractionDigits(1);
        // The caption column keeps its width and the value column takes any extra space.
        getColumnConstraints().addAll(JavaFxUtil.newColumnConstraints(Priority.NEVER),
                JavaFxUtil.newColumnConstraints(Priority.ALWAYS));
    }

    public void init(AppModel appModel, Roast roast) {
        getChildren().clear();
        y = 0;

        Lot lot = roast.getLot();
        // Kept so getIdTag can report which lot the panel currently shows.
        idTag = lot.getIdTag();
        addRow(m_("Lot"), new Label(String.format("[%s] %s", lot.getIdTag(), lot.getName())));
        if (roast.getStartDate() != null) {
            addRow(m_("Date"), new Label(JavaFxUtil.formatDateTime(roast.getStartDate())));
        }
        // When get returns null for the roast's machine, no Machine row is added at all.
        Machine machine = appModel.getMachines().get(roast.getMachine());
        if (machine != null) {
            addRow(m_("Machine"), new Label(machine.getName()));
        }
        // Unlike Machine, the Profile row is always added, with "No profile" when the roast has no
        // profile id or the id is not found.
        Profile profile = roast.getProfile() != null ? appModel.getProfiles().get(roast.getProfile()) : null;
        addRow(m_("Profile"), new Label(profile != null ? profile.getName() : m_("No profile")));
        if (roast.getWorker() != null) {
            addRow(m_("Worker"), new Label(roast.getWorker()));
        }

        // One row per source lot, each with its weight; the caption stands at the first one.
        String caption = m_("Source lots");
        for (LotTransaction transaction : lot.getSources()) {
            Lot source = appModel.getLots().get(transaction.getLot());
            String text = source != null ? String.format("[%s] %s", source.getIdTag(), source.getName())
                    : m_("Lot not available");
            add(new Label(caption), 0, y);
            add(new Label(text), 1, y);
            // The weight goes into a third column; rows added by addRow span it through REMAINING.
            add(new MeasureLabel(transaction.getWeight()), 2, y);
            y++;
            caption = "";
        }

        addRow(m_("Duration"), new Label(durationFormat.format(roast.getDuration())));
        addRow(m_("Start weight"), new MeasureLabel(roast.getStartWeight()));
        addRow(m_("End weight"), new MeasureLabel(roast.getEndWeight()));
        if (roast.getStartWeight() != null && roast.getEndWeight() != null) {
            // The weight change is a fraction, so 0.153 shows "15.3%".
            addRow(m_("Weight loss"), new Label(percentFormat.format(roast.getWeightChange())));
        }
        // Only these two measures are shown, each only when present; the measure name is also the
        // message key of its caption.
        for (String measureName : new String[] { "roastValue", "roastValue2" }) {
            if (roast.getMeasures().get(measureName) != null) {
                addRow(m_(measureName), new MeasureLabel(roast.getMeasures().get(measureName)));
            }
        }
        // Notes that are empty or only whitespace add no row.
        if (roast.getNotes() != null && !roast.getNotes().isBlank()) {
            Label notesLabel = new Label(roast.getNotes());
            notesLabel.setWrapText(true);
            addRow(m_("Notes"), notesLabel);
        }
    }

    private void addRow(String caption, Node value) {
        add(new Label(caption), 0, y);
        // REMAINING spans the value across every column to its right, so it lines up with the
        // wider source-lot rows.
        add(value, 1, y, REMAINING, 1);
        y++;
    }

    /**
     * The id tag of the lot of the roast shown, or null before the first init.
     */
    public String getIdTag() {
        return idTag;
    }
}
