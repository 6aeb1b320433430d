/*
 * Renders a cell holding a Weighable as its weight, with the number formatted by one shared
 * NumberFormat and the unit translated through Messages. Any other value, or a Weighable whose
 * weight is null, renders as empty text.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Weighable;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows the weight of a Weighable cell (a lot, a schedule) as "amount unit" with up to two
 * decimals, right-aligned. A cell without a weight stays empty.
 */
public class WeighableTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -1839046523360985437L;

    private final NumberFormat _numberFormat;

    public WeighableTableCellRenderer() {
        // The format uses the default locale with grouping, so with these limits 3 shows as "3",
        // 2.5 as "2.5" and 1.234 as "1.23".
        _numberFormat = NumberFormat.getNumberInstance();
        _numberFormat.setMinimumFractionDigits(0);
        _numberFormat.setMaximumFractionDigits(2);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Both a non-Weighable value and a missing weight lead to null here, so the empty branch
        // below covers both.
        final Measure weight = (value instanceof Weighable) ? ((Weighable) value).getWeight() : null;

        if (weight != null) {
            setHorizontalAlignment(SwingConstants.RIGHT);
            // The unit is passed through Messages.m_ so it appears in the user's language after
            // the formatted amount.
            setText(String.format("%s %s", _numberFormat.format(weight.getAmount()), Messages.m_(weight.getUnit())));
        }
        else {
            setText("");
        }

        return this;
    }

}
