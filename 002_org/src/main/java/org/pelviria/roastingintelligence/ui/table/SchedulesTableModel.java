/*
 * Shows the application model's scheduled roasts as a read-only table, filtered into a list that
 * is kept in the model. When done schedules are hidden, the filter drops them and the last column,
 * Status, disappears as well. Every notification from the application model re-runs the filter. If
 * the result changed, the whole table refreshes; otherwise only the row of the schedule that was
 * passed in is updated.
 */
package org.pelviria.roastingintelligence.ui.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.table.AbstractTableModel;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.ComponentLot;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.Weighable;
import org.pelviria.roastingintelligence.util.Messages;

public class SchedulesTableModel extends AbstractTableModel implements Observer {

	private static final long serialVersionUID = -1712104535679266445L;
	// One entry of two widths per column, in column order
	private final static Integer[][] COLUMN_WIDTHS = { { 100, 100 }, { 150, 250 }, { 50, 500 }, { 100, 150 }, { 100, 100 }, { 100, 1000 },
			{ 100, 100 } };
	private final static Class<?>[] COLUMN_TYPES = new Class<?>[] { String.class, Profile.class, Lot.class, String.class, Weighable.class,
			String.class, Boolean.class };
	private final static String[] COLUMN_NAMES = new String[] { Messages.m_("Date"), Messages.m_("Profile"), Messages.m_("Lot"),
			Messages.m_("Person"), Messages.m_("Weight"), Messages.m_("Notes"), Messages.m_("Status") };

	private final AppModel _appModel;
	private final boolean _showDoneSchedules;
	/**
	 * Snapshot of the filtered schedules; it is replaced only in the constructor and in update,
	 * and all row indexes refer to it.
	 */
	private List<Scheduled> _filteredSchedules;

	/**
	 * Creates a new table model.
	 */
	public SchedulesTableModel(final AppModel appModel, boolean showDoneSchedules) {
		_appModel = appModel;
		_showDoneSchedules = showDoneSchedules;
		_filteredSchedules = filterSchedules(_appModel.getScheduledRoasts());
	}

	public List<Scheduled> getSchedules() {
		return _filteredSchedules;
	}

	/**
	 * Keeps a done schedule only when done schedules are shown or when it is the current schedule;
	 * schedules that are not done always pass.
	 */
	private List<Scheduled> filterSchedules(Collection<Scheduled> schedules) {
		final ArrayList<Scheduled> filteredSchedules = new ArrayList<Scheduled>();
		for (Scheduled s : schedules) {
			if (_showDoneSchedules || !s.isDone() || s.getId().equals(_appModel.getCurrentScheduleId())) {
				filteredSchedules.add(s);
			}
		}
		return filteredSchedules;
	}

	@Override
	public int getRowCount() {
		return _filteredSchedules.size();
	}

	@Override
	public int getColumnCount() {
		// The hidden column is the last one, so column indexes 0 to 5 mean the same thing in both
		// modes.
		return (_showDoneSchedules == true ? COLUMN_TYPES.length : COLUMN_TYPES.length - 1);
	}

	public Integer[][] getColumnWidths() {
		// Returns only the width pairs of the visible columns, so with done schedules hidden it
		// returns the first six pairs.
		return Arrays.copyOf(COLUMN_WIDTHS, getColumnCount());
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
		// A row index past the snapshot yields an empty cell instead of an exception.
		if (row < _filteredSchedules.size()) {
			final Scheduled scheduled = _filteredSchedules.get(row);
			if (col == 0)
				return scheduled.getTimeLabel();
			else if (col == 1)
				return _appModel.getProfiles().get(scheduled.getProfileId());
			else if (col == 2) {
				// Comma-separated names of all component lots
				String lots = "";
				// For lots A and B plus an id not found in the lot map, the result is "A, B, n/a".
				for (ComponentLot cl : scheduled.getComponentLots()) {
					final Lot lot = _appModel.getLots().get(cl.getLotId());
					if (lots.length() > 0) {
						lots += ", ";
					}
					lots += lot != null ? lot.getName() : Messages.m_("n/a");
				}
				return lots;
			} else if (col == 3)
				return scheduled.getRoastingPerson();
			else if (col == 4)
				return scheduled;
			else if (col == 5)
				return scheduled.getNotes() != null ? scheduled.getNotes().replaceAll("\\n", " ") : null;
			else if (col == 6)
				return scheduled.isDone();
		}
		return null;
	}

	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof AppModel) {

			List<Scheduled> newSchedules = filterSchedules(_appModel.getScheduledRoasts());
			// List equality compares the elements, so a changed set or order triggers a full
			// refresh.
			if (!newSchedules.equals(_filteredSchedules)) {
				_filteredSchedules = newSchedules;
				fireTableDataChanged();
			} else if (arg instanceof Scheduled) {
				// With an unchanged list, a schedule passed as the argument refreshes only its own
				// row. A schedule that was filtered out, or any other argument, causes no event.
				int index = newSchedules.indexOf(arg);
				if (index >= 0) {
					fireTableRowsUpdated(index, index);
				}
			}
		}
	}
}
