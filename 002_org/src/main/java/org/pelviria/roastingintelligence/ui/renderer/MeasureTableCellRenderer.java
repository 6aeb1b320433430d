/*
 * Shows Measure cell values as the amount followed by its translated unit, as whole numbers for
 * units compatible with seconds and with two decimals otherwise.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import com.pelviria.util.model.Unit;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

public class MeasureTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        JLabel label = this;
        final Component renderedComponent =
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (renderedComponent instanceof JLabel) {
            label = (JLabel) renderedComponent;
        }

        if (value != null) {
            // Non-null cell values must be Measure instances, or this cast throws
            // ClassCastException.
            Measure measure = (Measure) value;
            if (measure.getUnit().isCompatible(Unit.SECOND)) {
                // The int cast truncates, so an amount of 90.7 prints as "90".
                label.setText(String.format("%d %s", (int) measure.getAmount(), Messages.m_(measure.getUnit())));
            }
            else {
                // Uses the default locale with grouping, so 1234.5 prints as "1,234.50" in an
                // English locale.
                label.setText(String.format("%,.2f %s", measure.getAmount(), Messages.m_(measure.getUnit())));
            }
        }
        else {
            label.setText("");
        }

        return this;
    }

}
