/*
 * Lets the table's default renderer for the value's class draw the cell first, then applies its
 * own background, selection font and text rules on top. Unselected rows alternate between the
 * look-and-feel table background and a color derived from it, and a fixed color replaces that
 * striping. The text is chosen in a fixed order: null label, resource bundle translation, text the
 * rendered label already has, then toString(). It is then shortened, prefixed and suffixed.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.pelviria.roastingintelligence.util.StringUtil;
import org.pelviria.roastingintelligence.util.SwingUtil;

public class ExtendedTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 6690295271522843641L;

    private static final Color[] ROW_COLORS;

    static {
        // Two entries, computed once when the class loads: index 0 is the UI default table
        // background and index 1 the color derived from it.
        ROW_COLORS = new Color[2];

        ROW_COLORS[0] = SwingUtil.getUIDefaultColor("Table.background");
        ROW_COLORS[1] = SwingUtil.deriveColor(ROW_COLORS[0]);
    }

    private Integer _maxLength;
    private Color _color;
    private Integer _selectionStyle;
    private String _prefix;
    private String _suffix;
    private Object _nullValue;
    private String _nullLabel = "";
    private ResourceBundle _resourceBundle;

    public ExtendedTableCellRenderer() {}

    public ExtendedTableCellRenderer(final ResourceBundle resourceBundle) {
        this();

        _resourceBundle = resourceBundle;
    }

    public ExtendedTableCellRenderer(final String prefix, final String suffix) {
        _prefix = prefix;
        _suffix = suffix;
    }

    public ExtendedTableCellRenderer setMaxLength(final Integer maxLength) {
        _maxLength = maxLength;

        return this;
    }

    public ExtendedTableCellRenderer setColor(final Color color) {
        _color = color;

        return this;
    }

    public ExtendedTableCellRenderer setSelectionStyle(final int selectionStyle) {
        _selectionStyle = selectionStyle;

        return this;
    }

    public ExtendedTableCellRenderer setPrefix(final String prefix) {
        _prefix = prefix;

        return this;
    }

    public ExtendedTableCellRenderer setSuffix(final String suffix) {
        _suffix = suffix;

        return this;
    }

    public ExtendedTableCellRenderer setNullValue(final Integer nullValue) {
        _nullValue = nullValue;

        return this;
    }

    public ExtendedTableCellRenderer setNullLabel(final String nullLabel) {
        _nullLabel = nullLabel;

        return this;
    }

    public ExtendedTableCellRenderer setResourceBundle(final ResourceBundle resourceBundle) {
        _resourceBundle = resourceBundle;

        return this;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {
        JLabel label = this;
        Component renderedComponent = null;

        if (value != null) {
            // Lets type-specific renderers registered on the table, such as those for numbers or
            // booleans, do the base rendering; the default path below is used when the value is
            // null or no renderer is found.
            final TableCellRenderer defaultRenderer = table.getDefaultRenderer(value.getClass());

            if (defaultRenderer != null) {
                renderedComponent =
                        defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        }

        if (renderedComponent == null) {
            // Default rendering
            renderedComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        String text = null;

        if (renderedComponent instanceof JLabel) {
            // Text will be overwritten
            label = (JLabel) renderedComponent;
            text = label.getText();
        }
        else if (renderedComponent instanceof JCheckBox) {
            final JCheckBox checkbox = (JCheckBox) renderedComponent;
            // Check boxes are not opaque by default, so without this the row background would not
            // be painted.
            checkbox.setOpaque(true);
        }

        if (_color != null) {
            // With a fixed color the background goes on the label, and row striping and the
            // selection background are skipped.
            label.setOpaque(true);
            label.setBackground(_color);
            label.setHorizontalAlignment(label.getHorizontalAlignment());
        }
        else if (!(renderedComponent instanceof JPanel)) {
            // Don't set background colors for Panels
            if (isSelected) {
                renderedComponent.setBackground(UIManager.getColor("Table.selectionBackground"));
            }
            else {
                // Alternates by row parity: row 4 gets ROW_COLORS[0] and row 5 gets ROW_COLORS[1].
                renderedComponent.setBackground(ROW_COLORS[row % ROW_COLORS.length]);
            }
        }

        if (isSelected && (_selectionStyle != null)) {
            // deriveFont with an int argument changes only the style, for example Font.BOLD for
            // selected rows.
            renderedComponent.setFont(renderedComponent.getFont().deriveFont(_selectionStyle.intValue()));
        }

        // Matching uses equals, so a null value of Integer 0 matches an Integer 0 cell but not a
        // Long 0.
        if ((value == null) || value.equals(_nullValue)) {
            text = _nullLabel;
        }
        else {
            if ((_resourceBundle != null) && _resourceBundle.containsKey(value.toString())) {
                text = _resourceBundle.getString(value.toString());
            }

            if (text == null) {
                text = value.toString();
            }

            if (_maxLength != null) {
                text = StringUtil.abbreviateString(text, _maxLength);
            }

            if (_prefix != null) {
                text = _prefix + text;
            }

            if (_suffix != null) {
                text = text + _suffix;
            }
        }

        label.setText(text);

        return renderedComponent;
    }

}
