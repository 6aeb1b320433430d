/*
 * Wraps a JTable in a scroll pane. The table is set up with 30-pixel rows, no grid lines and no
 * selection, and can take optional column widths. Every column gets a renderer whose null label is
 * empty text, and getTable gives callers direct access to the table.
 */
package org.pelviria.roastingintelligence.ui.components;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.pelviria.roastingintelligence.ui.renderer.ExtendedTableCellRenderer;
import org.pelviria.roastingintelligence.util.SwingUtil;

public class TablePanel extends JPanel
{

	private static final long serialVersionUID = 5672424131306479259L;
	private final JTable _table;

	public TablePanel(final TableModel model, final int... columnWidths)
	{
		super(new BorderLayout());
		_table = new JTable(model);
		_table.setRowHeight(30);
		_table.setShowHorizontalLines(false);
		_table.setShowVerticalLines(false);
		_table.setRowSelectionAllowed(false);
		_table.setColumnSelectionAllowed(false);
		// The array is null only when a caller passes null explicitly; an empty array still goes
		// to setColumnWidths.
		if (columnWidths != null)
		{
			SwingUtil.setColumnWidths(_table, columnWidths);
		}
		SwingUtil.setRenderer(_table.getColumnModel(), new ExtendedTableCellRenderer().setNullLabel(""));
		JScrollPane scrollPane = new JScrollPane(_table);
		add(scrollPane, BorderLayout.CENTER);
	}

	public JTable getTable()
	{
		return _table;
	}

}
