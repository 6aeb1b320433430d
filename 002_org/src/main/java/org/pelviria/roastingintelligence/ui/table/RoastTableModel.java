/*
 * Shows the application model's recent roasts as a read-only table and refreshes it when that
 * model notifies about the recent-roasts list. Each cell is read live from the application model:
 * the roast by row, plus its lot's consistency check and its profile by lookup.
 */
package org.pelviria.roastingintelligence.ui.table;

import java.sql.Date;
import java.util.Observable;
import java.util.Observer;

import javax.swing.table.AbstractTableModel;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

public class RoastTableModel extends AbstractTableModel implements Observer {

	private static final long serialVersionUID = -153330418944105062L;

	/**
	 * Types and names are matched by column index; both arrays must keep five entries in the same
	 * order.
	 */
	private final static Class<?>[] COLUMN_TYPES = new Class<?>[] { String.class, Date.class, Profile.class, Boolean.class, Integer.class };
	private final static String[] COLUMN_NAMES = new String[] { Messages.m_("ID"), Messages.m_("Date"), Messages.m_("Profile"),
			Messages.m_("Status"), Messages.m_("Missed goals") };

	private final AppModel _appModel;

	public RoastTableModel(final AppModel appModel) {
		_appModel = appModel;
	}

	@Override
	public int getRowCount() {
		// There is no copy: row count and cells read the application model's current list on every
		// call.
		return _appModel.getRecentRoasts().size();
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
	public Object getValueAt(int row, int col) {
		final Roast roast = _appModel.getRecentRoasts().get(row);
		// Checks are keyed by lot id, and a lot without a check gives null here.
		final LotConsistencyCheck check = _appModel.getChecks().get(roast.getLot().getId());
		switch (col) {
		case 0:
			return roast.getLot().getIdTag();
		case 1:
			return roast.getStartDate();
		case 2:
			// Profiles are looked up by the roast's profile key, and an unknown key leaves the
			// cell empty.
			return _appModel.getProfiles().get(roast.getProfile());
		case 3:
			return roast.isSynced();
		case 4:
			// Column 4 shows the number of alerts in the lot's check, or stays blank when the lot
			// has no check.
			return check != null ? check.getAlerts().size() : null;
		default:
		}
		return null;
	}

	@Override
	public void update(final Observable o, final Object arg) {
		// Only notifications whose argument is the very same list object as the recent roasts
		// cause a refresh. Other notifications from the application model are ignored.
		if (o == _appModel && arg == _appModel.getRecentRoasts()) {
			fireTableDataChanged();
		}
	}
}
