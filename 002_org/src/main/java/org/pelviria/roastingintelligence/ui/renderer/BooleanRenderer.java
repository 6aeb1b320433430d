/*
 * Renders table cells holding Boolean values as one of two caller-supplied strings, optionally
 * tinting the text with a separate foreground color for each value. The constructor fixes the
 * strings, the fluent setters add colors, and the table then calls the render method once per
 * cell.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class BooleanRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -2992821968671666679L;

    private final String _trueString, _falseString;
    private Color _trueColor, _falseColor;

    public BooleanRenderer(String trueString, String falseString) {
        _trueString = trueString;
        _falseString = falseString;
    }

    public BooleanRenderer setTrueColor(Color trueColor) {
        _trueColor = trueColor;

        return this;
    }

    public BooleanRenderer setFalseColor(Color falseColor) {
        _falseColor = falseColor;

        return this;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value != null) {
            // Only Boolean.TRUE counts as true; any other non-null value, such as the string
            // "true", gets the false string.
            if (Boolean.TRUE.equals(value)) {
                if (_trueColor != null) {
                    // This runs after the super call, so the color overrides the selection
                    // foreground as well.
                    setForeground(_trueColor);
                }
                setText(_trueString);
            }
            else {
                if (_falseColor != null) {
                    setForeground(_falseColor);
                }
                setText(_falseString);
            }
        }
        else {
            // null renders as an empty cell rather than as the false string.
            setText("");
        }

        return this;
    }

}
