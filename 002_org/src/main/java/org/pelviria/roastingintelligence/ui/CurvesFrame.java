/*
 * Shows the measurement values of one or more curve models in a table, with a warning banner above
 * the scrolling table. Curves are added through addCurveModel, which passes them to
 * CurveTableModel and then fires a structure change. The frame listens to its own model, and on
 * the header-row event that a structure change produces it rebuilds every column itself, because
 * automatic column creation is switched off. Column 0 is never checked; each other column j is
 * matched to curve model j-1, and columns whose curve is not being monitored are drawn in light
 * gray.
 */
package org.pelviria.roastingintelligence.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.ui.components.MessagePanel;
import org.pelviria.roastingintelligence.ui.listener.TableModelScrollListener;
import org.pelviria.roastingintelligence.ui.renderer.ExtendedTableCellRenderer;
import org.pelviria.roastingintelligence.ui.renderer.NumberRenderer;
import org.pelviria.roastingintelligence.ui.renderer.TimeRenderer;
import org.pelviria.roastingintelligence.ui.table.CurveTableModel;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * This Frame presents the curve measurements in tabular form.
 *
 */
public class CurvesFrame extends JFrame implements TableModelListener {

	private static final long serialVersionUID = 6512288980333894380L;

	private final JTable _curveTable;

	private final CurveTableModel _curveTableModel;

	public CurvesFrame() {
		super(Messages.m_("Measurement values"));
		setName(this.getClass().getSimpleName());
		SwingUtil.setIconImage(this);

		setMinimumSize(new Dimension(300, 300));

		_curveTable = new JTable();
		_curveTableModel = new CurveTableModel();
		// TableModelScrollListener receives every model event alongside this frame's own
		// tableChanged.
		_curveTableModel.addTableModelListener(new TableModelScrollListener(_curveTable));
		_curveTableModel.addTableModelListener(this);

		_curveTable.setModel(_curveTableModel);
		_curveTable.setShowHorizontalLines(false);
		_curveTable.setShowVerticalLines(false);
		// With this off, JTable keeps its old columns on structure changes, so the widths and
		// per-column renderers assigned in tableChanged are not thrown away.
		_curveTable.setAutoCreateColumnsFromModel(false);

		// These class-wide defaults are overridden by the per-column renderers that tableChanged
		// installs.
		_curveTable.setDefaultRenderer(Long.class, new TimeRenderer());
		_curveTable.setDefaultRenderer(Number.class, new NumberRenderer(1, 1));

		SwingUtil.setRowHeight(_curveTable);

		MessagePanel.WarningPanel disclaimer = new MessagePanel.WarningPanel(
				"This feature will be deprecated soon. If you currently use this screen and have any concerns, please reach out to <support@company.example>.");
		disclaimer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 10),
				disclaimer.getBorder()));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(disclaimer, BorderLayout.NORTH);
		panel.add(new JScrollPane(_curveTable), BorderLayout.CENTER);

		add(panel);
	}

	public CurveTableModel getTableModel() {
		return _curveTableModel;
	}

	public void addCurveModel(CurveModel curveModel, boolean monitor) {
		_curveTableModel.addCurveModel(curveModel, monitor);
		// fireTableStructureChanged sends an event whose first row is HEADER_ROW, which triggers
		// the column rebuild in tableChanged for the new curve.
		_curveTableModel.fireTableStructureChanged();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Only structure changes are handled; row inserts and value updates are ignored here.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			_curveTable.createDefaultColumnsFromModel();
			Enumeration<TableColumn> columns = _curveTable.getColumnModel().getColumns();

			while (columns.hasMoreElements()) {
				TableColumn tableColumn = columns.nextElement();
				tableColumn.setPreferredWidth(100);
				tableColumn.setWidth(100);
			}

			for (int j = 0; j < _curveTable.getColumnModel().getColumnCount(); j++) {
				ExtendedTableCellRenderer cellRenderer = new ExtendedTableCellRenderer();

				// Example: column 2 looks up curve model index 1. Column 0 always keeps the
				// default colour.
				if (j > 0 && !_curveTableModel.isMonitoring(_curveTableModel.getCurveModels().get(j - 1))) {
					cellRenderer.setColor(Color.LIGHT_GRAY);
				}

				_curveTable.getColumnModel().getColumn(j).setCellRenderer(cellRenderer);
			}
		}
	}
}
