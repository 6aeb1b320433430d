package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows Date cells as short date and time in the default locale. Subclasses of Date such as
 * java.sql.Date use it too, since the table looks renderers up by superclass.
 */
public class DateRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -6251370925853408127L;

    private final DateFormat _dateFormat;

    public DateRenderer() {
        _dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value instanceof Date) {
            setText(_dateFormat.format((Date) value));
        }
        else {
            setText("");
        }

        return this;
    }

}
