/*
 * Formats Number cell values with a locale number format and right alignment, optionally within
 * fixed bounds on fraction digits.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class NumberRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 8366556183269571698L;

    private final NumberFormat _numberFormat;

    public NumberRenderer() {
        _numberFormat = NumberFormat.getNumberInstance();
    }

    public NumberRenderer(final int minFractionDigits, final int maxFractionDigits) {
        _numberFormat = NumberFormat.getNumberInstance();
        // With bounds 1 and 3, for example, 2 shows as "2.0" and 1.23456 as "1.235".
        _numberFormat.setMinimumFractionDigits(minFractionDigits);
        _numberFormat.setMaximumFractionDigits(maxFractionDigits);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // DefaultTableCellRenderer returns itself, so the label and this are the same object and
        // the setText calls below change what is returned.
        final Component rendererComponent =
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        JLabel label = null;
        if (rendererComponent instanceof JLabel) {
            label = (JLabel) rendererComponent;
        }
        else {
            label = new JLabel();
        }

        if (value != null) {
            setHorizontalAlignment(SwingConstants.RIGHT);
            // NumberFormat.format accepts only Number values; anything else throws
            // IllegalArgumentException.
            setText(_numberFormat.format(value));
        }
        else {
            setText("");
        }

        return label;
    }

}
