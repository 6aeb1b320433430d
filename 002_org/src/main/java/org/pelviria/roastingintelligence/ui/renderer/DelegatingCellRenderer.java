/*
 * Wraps another list cell renderer and rewrites the text of the label it produces, so combo boxes
 * and lists keep their look but show translated, shortened, prefixed or suffixed text and a fixed
 * label for null. Subclasses call the render method through super and then replace or extend the
 * resulting label text.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.StringUtil;

public class DelegatingCellRenderer<T> extends JLabel implements ListCellRenderer<T> {

    private static final long serialVersionUID = 5535729863960706374L;

    /**
     * Taken from the combo box or list at construction time, so the wrapper must be created before
     * it is installed as that component's renderer; if it were built afterwards it would delegate
     * to itself and recurse.
     */
    private final ListCellRenderer<? super T> _delgate;
    private Integer _maxLength;
    private String _prefix;
    private String _suffix;
    private Object _nullValue;
    /**
     * Shown for null and for values equal to the configured null value.
     */
    private String _nullLabel = Messages.m_("None");
    private ResourceBundle _resourceBundle;

    public DelegatingCellRenderer(final ListCellRenderer<T> delgate) {
        _delgate = delgate;
    }

    public DelegatingCellRenderer(final JComboBox<T> component) {
        _delgate = component.getRenderer();
    }

    public DelegatingCellRenderer(final JList<T> component) {
        _delgate = component.getCellRenderer();
    }

    public DelegatingCellRenderer<T> setMaxLength(final Integer maxLength) {
        _maxLength = maxLength;

        return this;
    }

    public DelegatingCellRenderer<T> setPrefix(final String prefix) {
        _prefix = prefix;

        return this;
    }

    public DelegatingCellRenderer<T> setSuffix(final String suffix) {
        _suffix = suffix;

        return this;
    }

    public DelegatingCellRenderer<T> setNullValue(final Object nullValue) {
        _nullValue = nullValue;

        return this;
    }

    public DelegatingCellRenderer<T> setNullLabel(final String nullLabel) {
        _nullLabel = nullLabel;

        return this;
    }

    public DelegatingCellRenderer<T> setResourceBundle(final ResourceBundle resourceBundle) {
        _resourceBundle = resourceBundle;

        return this;
    }

    /**
     * Looks up the value's toString() as a key and returns null when no bundle is set or the key
     * is missing, so the caller falls back to other text; callers must not pass null.
     */
    protected String translate(final Object value) {
        if (_resourceBundle != null) {
            final String key = value.toString();

            if (_resourceBundle.containsKey(key)) {
                return _resourceBundle.getString(key);
            }
        }

        return null;
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends T> list, final T value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {
        JLabel label = this;

        final Component renderedComponent =
                _delgate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        String text = null;

        // Text is rewritten only when the delegate returns a JLabel; any other component is passed
        // through unchanged.
        if (renderedComponent instanceof JLabel) {
            label = (JLabel) renderedComponent;
            text = label.getText();

            if ((value == null) || value.equals(_nullValue)) {
                text = _nullLabel;
            }
            else {
                final String translated = translate(value);

                if (translated != null) {
                    text = translated;
                }

                // Falls back to toString() only if the delegate produced no text and no
                // translation exists.
                if (text == null) {
                    text = value.toString();
                }

                // Shortening happens before the prefix and suffix are added, so they are not
                // counted against the maximum length.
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

            return label;
        }

        return renderedComponent;
    }

}
