/*
 * Renders a numeric table cell as a duration through the shared DurationFormat and leaves every
 * other cell blank; one instance, and so one format, serves all cells of a column.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import com.pelviria.util.text.DurationFormat;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a roast time in milliseconds as minutes and seconds, e.g. 90000 as "01:30", right-aligned.
 */
public class TimeRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 2315560432786458793L;

    private final DurationFormat _durationFormat;

    public TimeRenderer() {
        _durationFormat = DurationFormat.getDurationInstance();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The superclass sets colours, font and border for selection and focus; the text it sets
        // is replaced below.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value instanceof Number) {
            setHorizontalAlignment(SwingConstants.RIGHT);
            // longValue drops any fraction, so 1500.9 is formatted as 1500 milliseconds.
            setText(_durationFormat.format(((Number) value).longValue()));
        }
        else {
            // Null or non-numeric values show nothing instead of the toString text the superclass
            // set.
            setText("");
        }

        return this;
    }

}
