/*
 * Wraps a list cell renderer and, at one configured list index, returns a shared panel with a
 * separator above the delegate's cell so the list is split visually. The index and the disabled
 * flag can be changed between renders.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

public class SeparatorRenderer<T> implements ListCellRenderer<T> {

    private final ListCellRenderer<T> _delegate;
    private final JPanel _panel;
    private final JSeparator _separator;

    /**
     * null means no separator is drawn anywhere.
     */
    private Integer _index;
    private boolean _disabled;

    public SeparatorRenderer(final ListCellRenderer<T> delegate) {
        _delegate = delegate;
        _separator = new JSeparator();
        _panel = new JPanel(new BorderLayout());
        _panel.setOpaque(true);

    }

    public SeparatorRenderer(final ListCellRenderer<T> delegate, final int index) {
        this(delegate);

        _index = index;
    }

    public void setIndex(final Integer index) {
        _index = index;
    }

    public boolean isDisabled() {
        return _disabled;
    }

    public void setDisabled(final boolean disabled) {
        _disabled = disabled;
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends T> list, final T value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {
        final Component listCell =
                _delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // A combo box renders its selected item with index -1, so a separator at a non-negative
        // index appears only in the popup list.
        if (!_disabled && (_index != null) && _index.equals(index)) {
            // The panel is reused for every render, so the previous cell must be removed before
            // the new one is added.
            _panel.removeAll();
            _panel.add(_separator, BorderLayout.NORTH);
            _panel.add(listCell, BorderLayout.CENTER);

            return _panel;
        }
        else {
            return listCell;
        }
    }

}
