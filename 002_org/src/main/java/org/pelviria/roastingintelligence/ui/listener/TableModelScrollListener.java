package org.pelviria.roastingintelligence.ui.listener;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * This class implements a TableModelListener that will make sure the newest
 * rows are shown in a table that automatically updates its model, scrolling
 * down vertically after the update.
 *
 */
public class TableModelScrollListener extends MouseAdapter implements TableModelListener
{
	private final JTable _table;
	/**
	 * While the pointer is over the table, auto-scrolling is suppressed so rows don't move under
	 * the user.
	 */
	private volatile boolean _scrollingBlocked;

	/**
	 * @param table The table.
	 */
	public TableModelScrollListener(final JTable table)
	{
		_table = table;
		_table.addMouseListener(this);
	}

	@Override
	public void mouseEntered(final MouseEvent e)
	{
		_scrollingBlocked = true;
	}

	@Override
	public void mouseExited(final MouseEvent e)
	{
		_scrollingBlocked = false;
	}

	@Override
	public void tableChanged(final TableModelEvent e)
	{
		// Deferred so the table has handled the same model change before the cell rectangle is
		// computed.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (!_scrollingBlocked && !_table.isFocusOwner())
				{
					// Requires the table to sit directly in a JViewport, such as a JScrollPane;
					// otherwise this cast fails.
					final JViewport viewPort = (JViewport) _table.getParent();
					final Rectangle cellRect = _table.getCellRect(e.getLastRow(), 0, true);
					final Point viewPosition = viewPort.getViewPosition();
					// Converts table coordinates to viewport coordinates. A cell at y=500 with the
					// view at y=300 becomes y=200.
					cellRect.setLocation(cellRect.x - viewPosition.x, cellRect.y - viewPosition.y);
					viewPort.scrollRectToVisible(cellRect);
				}
			}
		});
	}
}
