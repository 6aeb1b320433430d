/*
 * Lists the alerts of one lot consistency check as a read-only table, one row per alert, showing
 * its message, reason, checked value and deviation.
 */
package org.pelviria.roastingintelligence.ui.table;

import javax.swing.table.AbstractTableModel;

import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.ProcessingAlert;
import org.pelviria.roastingintelligence.util.Messages;

public class LotConsistencyCheckTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -2748457659965424790L;

	/**
	 * The types and names arrays are indexed by the same column number and must stay the same
	 * length.
	 */
	private final static Class<?>[] COLUMN_TYPES = new Class<?>[] { String.class, String.class, Measure.class, Measure.class };
	private final static String[] COLUMN_NAMES = new String[] { Messages.m_("Check"), Messages.m_("Cause"), Messages.m_("Actual Value"),
			Messages.m_("Deviation") };

	private final LotConsistencyCheck _check;

	public LotConsistencyCheckTableModel(final LotConsistencyCheck check) {
		_check = check;
	}

	@Override
	public int getRowCount() {
		// A model built without a check shows an empty table.
		return _check != null ? _check.getAlerts().size() : 0;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_TYPES.length;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return COLUMN_TYPES[columnIndex];
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Each call reads the check's alert list again, so the rows follow that list as it stands.
		ProcessingAlert alert = _check.getAlerts().get(row);
		// Columns 0 and 1 hold the alert's localized text, and columns 2 and 3 its measures; any
		// other index gives null.
		switch (col) {
		case 0:
			return alert.getLocalizedMessage();
		case 1:
			return alert.getLocalizedReason();
		case 2:
			return alert.getCheckedValue();
		case 3:
			return alert.getDeviation();
		default:
		}
		return null;
	}

}
