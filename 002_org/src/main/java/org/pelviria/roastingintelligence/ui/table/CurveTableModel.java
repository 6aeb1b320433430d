/*
 * Shows a list of curve models as a read-only Swing table: column 0 is the row time and each
 * further column is one curve, with one row per 30-second slot. The row count comes from the
 * largest sample time seen so far. That time grows when curves are added and when monitored curves
 * report new times through the listener callbacks. Cells are read from each curve's sorted
 * time-to-value map at the row's time.
 */
package org.pelviria.roastingintelligence.ui.table;

import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.table.AbstractTableModel;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class CurveTableModel extends AbstractTableModel implements CurveModelListener {

	private static final long serialVersionUID = -4437267507009474999L;

	/** Time span of one table row in milliseconds. */
	public static final long INTERVAL = 30000L;

	/**
	 * Largest sample time in milliseconds seen so far. It only ever grows, and it alone sets the
	 * row count.
	 */
	private long _maxTime;

	private final List<CurveModel> _curveModels;
	/**
	 * Curves this table has registered itself on as a listener; removeStaticModels keeps exactly
	 * these.
	 */
	private final Set<CurveModel> _monitoredModels = new HashSet<CurveModel>();

	/**
	 * Creates a new table model.
	 */
	public CurveTableModel() {
		_curveModels = new ArrayList<CurveModel>();
	}

	/**
	 * Returns the backing list of curve models.
	 */
	public List<CurveModel> getCurveModels() {
		return _curveModels;
	}
	
	/**
	 * Replaces any curve with the same name, then places the new one. With existing curves "Bean"
	 * and "Air", a new curve whose translated name contains "Air" but not "Bean" goes in after
	 * "Air", at index 2; with no match it goes at the end, and into an empty list at 0.
	 */
	public void addCurveModel(final CurveModel curveModel, final boolean monitor) {
		// Remove by name when it already exists.
		for (Iterator<CurveModel> it = _curveModels.iterator(); it.hasNext();) {
			if (it.next().getName().equals(curveModel.getName())) {
				it.remove();
			}
		}
		// Insert after the first curve whose name is part of the new name, otherwise at the end.
		int index = 0;
		for (int i = 1; i <= _curveModels.size(); i++) {
			index = i;
			final String name = Messages.m_(_curveModels.get(i - 1).getName());
			if (Messages.m_(curveModel.getName()).contains(name)) {
				break;
			}
		}

		_curveModels.add(index, curveModel);
		if (monitor) {
			curveModel.addListener(this);
			_monitoredModels.add(curveModel);
		}
		
		// An empty curve adds no time; otherwise its last key can raise _maxTime and so add rows.
		if (!curveModel.getValues().isEmpty()) {
			_maxTime = Math.max(_maxTime, curveModel.getValues().lastKey());
		}
		// The structure event, not a data event, is needed because the column set changed.
		fireTableStructureChanged();
	}

	/**
	 * Returns the monitor status of the specified curve model.
	 */
	public boolean isMonitoring(final CurveModel curveModel) {
		return _monitoredModels.contains(curveModel);
	}

	/**
	 * Removes all static models.
	 */
	public void removeStaticModels() {
		// Unmonitored curves leave the list, and the columns are rebuilt.
		for (Iterator<CurveModel> it = _curveModels.iterator(); it.hasNext();) {
			final CurveModel curveModel = it.next();
			if (!isMonitoring(curveModel)) {
				it.remove();
			}
		}
		fireTableStructureChanged();
	}

	public void fireTableDataChanged(final long time) {
		final int rowCount = getRowCount();
		_maxTime = Math.max(_maxTime, time);
		// Rows are only added at the end: a time past the last row opens the rows up to its own,
		// once, whichever curve it comes from.
		if (getRowCount() > rowCount) {
			fireTableRowsInserted(rowCount, getRowCount() - 1);
		}
	}

	@Override
	public int getRowCount() {
		// With _maxTime 65000 there are 1 + 65000/30000 = 3 rows, for 0, 30000 and 60000. With
		// _maxTime 0 there are no rows, even if a sample sits at time 0.
		if (_maxTime > 0) {
			return (int) (1 + (_maxTime / INTERVAL));
		} else {
			return 0;
		}
	}

	@Override
	public int getColumnCount() {
		// With no curves the table has no columns at all, not even the time column.
		return !_curveModels.isEmpty() ? _curveModels.size() + 1 : 0;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		if (columnIndex == 0) {
			return Messages.m_("Time");
		}
		return Messages.m_(_curveModels.get(columnIndex - 1).getName());
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		if (columnIndex == 0) {
			return Long.class;
		}
		return Double.class;
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		final Long time = Long.valueOf(rowIndex * INTERVAL);

		if (columnIndex == 0) {
			return time;
		}

		final CurveModel curveModel = _curveModels.get(columnIndex - 1);
		if (curveModel.getValues().isEmpty()) {
			return null;
		}

		// Temperature-like curves show only a sample found near the slot time, using a 500 ms
		// tolerance; with no such sample the cell stays empty.
		if (curveModel.getUnit().isCompatible(Unit.CELSIUS)) {
			final Long proximateKey = CollectionUtil.getProximateKey(curveModel.getValues(), time, 500L);
			if (proximateKey != null) {
				return curveModel.getValue(proximateKey);
			}
		} else {
			// Other curves hold their last value: the latest sample before time + 1000 ms. This
			// only applies while the slot is not past the curve's last key. With samples at 0 and
			// 20000, row 0 shows the value at 0 and row 1 (30000) is empty.
			final SortedMap<Long, Double> headMap = curveModel.getValues().headMap(time + 1000L);
			if (!headMap.isEmpty() && time <= curveModel.getValues().lastKey()) {
				return curveModel.getValue(headMap.lastKey());
			}
		}
		return null;
	}

	@Override
	public void notifyCurveChanged(final CurveModel source) {
		fireTableDataChanged();
	}

	@Override
	public void notifyCurveChanged(final CurveModel source, final long time) {
		fireTableDataChanged(time);
	}

}
