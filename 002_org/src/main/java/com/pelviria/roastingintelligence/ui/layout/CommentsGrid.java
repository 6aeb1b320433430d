/*
 * A two-column grid that lists roasting comments by formatted time and label text. When a curve is
 * given, it also shows the bean temperature at that time in the chosen temperature unit. Rows 0
 * and 1 come from the component's FXML. setComments always starts adding at row 2, and reset
 * removes every node at row 2 or below, so reset must come before another setComments or the new
 * labels stack on the old ones. Even rows from row 2 are zebra-striped.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.GridPaneZebraStyle;
import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NavigableMap;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentsGrid extends GridPane {
    private final Property<Unit> temperatureUnit = new SimpleObjectProperty<>(Unit.CELSIUS);

    public CommentsGrid() {
        JavaFxUtil.loadComponent(this);

        // The style applies only to even rows from row 2 onward, so rows 0 and 1 and the odd rows
        // get no background. applyToExisting also covers the nodes already loaded from FXML.
        GridPaneZebraStyle.apply(this,
            (r, c) -> r >= 2 && r % 2 == 0 ? "-fx-background-color: -fx-color-grey-zebra" : "")
            .applyToExisting();
    }

    public Property<Unit> temperatureUnitProperty() {
        return temperatureUnit;
    }

    public Unit getTemperatureUnit() {
        return temperatureUnit.getValue();
    }

    public void setTemperatureUnit(Unit temperatureUnit) {
        this.temperatureUnit.setValue(temperatureUnit);
    }

    public void setComments(Collection<RoastingComment> comments, Curve curve) {
        int y = 2;

        MeasureFormat measureFormat = MeasureFormat.getInstance();
        DurationFormat durationFormat = DurationFormat.getDurationInstance();

        for (RoastingComment comment : comments) {
            Measure beanTemp = null;
            if (curve != null) {
                // The inclusive headMap gives the last sample at or before the comment time. With
                // samples at 60 and 65 and a comment at 63, the value at 60 is used. A comment
                // earlier than every sample gets no temperature.
                NavigableMap<Long, Double> headMap = curve.headMap(comment.getTime(), true);
                if (!headMap.isEmpty()) {
                    beanTemp = new Measure(headMap.lastEntry().getValue(), curve.getUnit());
                }
            }

            String timeLabel = durationFormat.format(comment.getTime());

            // The result is "Event" when there is an event but no text, "Event: text" when there
            // is both, and the text alone when there is no event.
            String commentLabel = "";
            if (comment.getEvent() != null) {
                commentLabel += Messages.m_(comment.getEvent());
                if (comment.getText() != null) commentLabel += ": " + comment.getText();
            } else {
                commentLabel += comment.getText();
            }
            if (beanTemp != null) {
                // Labels are built once, so the unit in force when setComments runs is the one
                // shown. Changing temperatureUnit later does not relabel existing rows.
                commentLabel += " @ " + measureFormat.format(beanTemp.toUnit(temperatureUnit.getValue()));
            }

            add(new Label(timeLabel), 0, y);
            add(new Label(commentLabel), 1, y);

            y++;
        }
    }

    public void reset() {
        // The loop iterates over a copy because it removes children as it goes. Nodes with no row
        // index are kept, along with rows 0 and 1.
        for (Node node : new ArrayList<>(getChildrenUnmodifiable())) {
            Integer rowIndex = GridPane.getRowIndex(node);
            if (rowIndex != null && rowIndex >= 2) {
                getChildren().remove(node);
            }
        }
    }
}
