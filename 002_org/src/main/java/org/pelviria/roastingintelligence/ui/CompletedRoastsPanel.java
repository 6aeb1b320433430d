/*
 * Swing panel that lists the app model's recent roasts in a table and, for the selected row, shows
 * an editable form (end weight, two roast values with units, notes) plus a table of missed goals
 * from the lot's consistency check. Row selection drives clearValues or updateValues, which fill
 * the form from the selected Roast. The Update and Mark-as-reference buttons hand the work to the
 * controller inside a FeedbackWorker run through startProgressWorker, and the worker's done step
 * routes to success or failure on the result. The update worker and failure share
 * _errorDescription: the worker sets a validation message, and failure shows it once and then
 * clears it.
 */
package org.pelviria.roastingintelligence.ui;

import com.pelviria.util.model.Unit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.ui.components.FormattedTextVerifier;
import org.pelviria.roastingintelligence.ui.layout.GridBagConstraintBuilder;
import org.pelviria.roastingintelligence.ui.listener.FormattedTextListener;
import org.pelviria.roastingintelligence.ui.listener.ProgressMonitor;
import org.pelviria.roastingintelligence.ui.listener.ProgressTask;
import org.pelviria.roastingintelligence.ui.renderer.BooleanRenderer;
import org.pelviria.roastingintelligence.ui.renderer.DateRenderer;
import org.pelviria.roastingintelligence.ui.renderer.DelegatingCellRenderer;
import org.pelviria.roastingintelligence.ui.renderer.ExtendedTableCellRenderer;
import org.pelviria.roastingintelligence.ui.renderer.MeasureTableCellRenderer;
import org.pelviria.roastingintelligence.ui.table.LotConsistencyCheckTableModel;
import org.pelviria.roastingintelligence.ui.table.RoastTableModel;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * Panel which displays a list of all completed Roasts and allows the user to adjust the end weight and the overall description.
 */
public class CompletedRoastsPanel extends JPanel implements FocusListener {
	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = -2395090585477147518L;
	
	/**
	 * Used only by FeedbackWorker.done to record exceptions thrown while the background work ran.
	 */
	private static final Log _log = LogFactory.getLog(CompletedRoastsPanel.class);
	
	/**
	 * Preferred widths handed to SwingUtil.setColumnWidths, one value per table column in column
	 * order.
	 */
	private static final int[] COLUMN_WIDTHS = new int[] { 20, 80, 200, 20, 10 };
	
	private final JTable _roastsTable;
	private final JPanel _roastDetailsPanel;
	private final JFormattedTextField _endWeightField;
	private final JFormattedTextField _roastValueField;
	private final JFormattedTextField _roastValue2Field;
	private final JComboBox<Unit> _roastValueUnit;
	private final JComboBox<Unit> _roastValue2Unit;
	private final JTextArea _notesArea;
	private final JButton _updateButton;
	/**
	 * Enabled by updateValues only when the selected roast is synced and has a profile.
	 */
	private JButton _referenceButton;
	private final JButton _printButton;
	private final JButton _printCustomButton;
	private final JLabel _weightUnitLabel;
	private final JLabel _feedbackLabel;
	private final JPanel _checkDetailsPanel;
	/**
	 * Rebuilt by updateValues each time the selected roast's lot has a consistency check.
	 */
	private JTable _consistencyCheckTable;
	private final JPanel _noChecksAvailablePanel;
	private final JPanel _errorPanel;
	
	private final SwingController _controller;
	private final AppModel _appModel;
	/**
	 * Message set by the update worker when validation rejects input; FeedbackWorker.failure
	 * appends it to "Update failed" and then resets it to null.
	 */
	private String _errorDescription;
	
	public CompletedRoastsPanel(SwingController controller, AppModel appModel) {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		_controller = controller;
		_appModel = appModel;
		
		// Initialize global, non-listener elements
		// Setup table
		final RoastTableModel tableModel = new RoastTableModel(appModel);
		// Registers the table model with the app model's observers so that model notifications
		// reach the table model.
		_appModel.addObserver(tableModel);
		_roastsTable = new JTable(tableModel);
		_roastsTable.setRowHeight(30);
		_roastsTable.setShowHorizontalLines(false);
		_roastsTable.setShowVerticalLines(false);
		_roastsTable.setDefaultRenderer(Date.class, new DateRenderer());
		// Boolean cells render as "Synced" in green when true and "Pending ..." in red when false.
		_roastsTable.setDefaultRenderer(Boolean.class, new BooleanRenderer(Messages.m_("Synced"), Messages.m_("Pending")
			+ " ...").setTrueColor(Defaults.GREEN).setFalseColor(Color.RED));
		// Single selection keeps getSelectedRow pointing at exactly one roast, which
		// getSelectedRoast relies on.
		_roastsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		SwingUtil.setRowHeight(_roastsTable);
		SwingUtil.setColumnWidths(_roastsTable, COLUMN_WIDTHS);
		SwingUtil.setRenderer(_roastsTable.getColumnModel(), new ExtendedTableCellRenderer());
		_roastsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent evt) {
				// Intermediate events fired while the selection is still adjusting are ignored. A
				// selected row of -1 means nothing is selected, so the form is cleared instead of
				// filled.
				if (evt.getValueIsAdjusting() == false) {
					if (_roastsTable.getSelectedRow() == -1) {
						clearValues();
					} else {
						updateValues();
					}
				}
			}
		});
		
		// Setup global buttons
		_updateButton = new JButton(Messages.m_("Update"));
		_updateButton.setPreferredSize(new Dimension(140, 60));
		_updateButton.setMinimumSize(_updateButton.getPreferredSize());
		_updateButton.setEnabled(false);
		
		_referenceButton = new JButton(Messages.m_("Mark as reference"));
		_referenceButton.setPreferredSize(new Dimension(140, 60));
		_referenceButton.setMinimumSize(_referenceButton.getPreferredSize());
		_referenceButton.setEnabled(false);
		
		_printButton = new JButton(Messages.m_("Print") + " ...");
		_printButton.setActionCommand("COMMAND_PRINT");
		_printButton.addActionListener(controller);
		_printButton.setEnabled(false);
		
		_printCustomButton = new JButton(Messages.m_("Print label") + " ...");
		_printCustomButton.setActionCommand("COMMAND_PRINT_LABEL");
		_printCustomButton.addActionListener(controller);
		_printCustomButton.setEnabled(false);
		
		// Setup text fields
		final DecimalFormat decimalFormat = new DecimalFormat("0.##");
		// One "0.##" format is shared by all three numeric fields, showing at most two decimals
		// and dropping trailing zeros, e.g. 1.50 shows as "1.5" and 2.0 as "2".
		_endWeightField = new JFormattedTextField(SwingUtil.asCommitOnValidEditFormatter(decimalFormat));
		_endWeightField.setInputVerifier(new FormattedTextVerifier(true));
		_endWeightField.setColumns(7);
		_endWeightField.setMinimumSize(_endWeightField.getPreferredSize());
		_endWeightField.addFocusListener(this);
		// Only a valid number enables Update. An empty or invalid end weight disables it, so an
		// update can't go ahead without an end weight entered.
		_endWeightField.getDocument().addDocumentListener(new FormattedTextListener<Number>(_endWeightField) {
			@Override
			protected void inputValid(final JFormattedTextField textField, final Number value) {
				setUpdateEnabled(true);
			}
			
			@Override
			protected void inputEmpty(final JFormattedTextField textField) {
				setUpdateEnabled(false);
			}
			
			@Override
			protected void inputInvalid(final JFormattedTextField textField) {
				setUpdateEnabled(false);
			};
		});
		_roastValueField = new JFormattedTextField(SwingUtil.asCommitOnValidEditFormatter(decimalFormat));
		_roastValueField.setInputVerifier(new FormattedTextVerifier());
		_roastValueField.setMinimumSize(_roastValueField.getPreferredSize());
		_roastValueField.addFocusListener(this);
		// Unlike the end weight, an empty roast value doesn't disable Update; it resets the field
		// value to null, which the update handler treats as "remove this measure".
		_roastValueField.getDocument().addDocumentListener(new FormattedTextListener<Number>(_roastValueField) {
			@Override
			protected void inputValid(final JFormattedTextField textField, final Number value) {
				setUpdateEnabled(true);
			}
			
			@Override
			protected void inputInvalid(final JFormattedTextField textField) {
				setUpdateEnabled(false);
			}
			
			@Override
			protected void inputEmpty(final JFormattedTextField textField) {
				_roastValueField.setValue(null);
			}
		});
		// Unit choices come from Defaults.ROAST_VALUES. The delegating renderer shows each Unit
		// through the Unit enum's resource bundle.
		_roastValueUnit = new JComboBox<Unit>(Defaults.ROAST_VALUES);
		DelegatingCellRenderer<Unit> renderer = new DelegatingCellRenderer<Unit>(_roastValueUnit);
		renderer.setResourceBundle(Messages.forEnum(Unit.class));
		_roastValueUnit.setRenderer(renderer);
		_roastValue2Field = new JFormattedTextField(SwingUtil.asCommitOnValidEditFormatter(decimalFormat));
		_roastValue2Field.setInputVerifier(new FormattedTextVerifier());
		_roastValue2Field.setMinimumSize(_roastValue2Field.getPreferredSize());
		_roastValue2Field.addFocusListener(this);
		_roastValue2Field.getDocument().addDocumentListener(new FormattedTextListener<Number>(_roastValue2Field) {
			@Override
			protected void inputValid(final JFormattedTextField textField, final Number value) {
				setUpdateEnabled(true);
			}
			
			@Override
			protected void inputInvalid(final JFormattedTextField textField) {
				setUpdateEnabled(false);
			}
			
			@Override
			protected void inputEmpty(final JFormattedTextField textField) {
				_roastValue2Field.setValue(null);
			}
		});
		_roastValue2Unit = new JComboBox<Unit>(Defaults.ROAST_VALUES);
		renderer = new DelegatingCellRenderer<Unit>(_roastValue2Unit);
		renderer.setResourceBundle(Messages.forEnum(Unit.class));
		_roastValue2Unit.setRenderer(renderer);
		_notesArea = new JTextArea(4, 16);
		_notesArea.setMinimumSize(new Dimension(64, 64));
		_notesArea.setLineWrap(true);
		_notesArea.setWrapStyleWord(true);
		_notesArea.addFocusListener(this);
		
		// Add actions
		_updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// With no selection the click does nothing. An unsynced roast throws, because
				// setUpdateEnabled keeps the button disabled for unsynced roasts.
				final Roast roast = getSelectedRoast();
				if (roast == null) {
					return;
				}
				
				if (roast.isSynced() == false) {
					throw new IllegalArgumentException("Roast not synced");
				}
				
				// Snapshot of the fields the worker will change, captured before the worker
				// starts, so failure() can put the roast back as it was.
				final Measure originalEndWeight = roast.getEndWeight();
				final Measure originalRoastValue = roast.getMeasures().get("roastValue");
				final Measure originalRoastValue2 = roast.getMeasures().get("roastValue2");
				final String originalNotes = roast.getNotes();
				startProgressWorker(new FeedbackWorker() {
					@Override
					protected Boolean doInBackground() throws Exception {
						// A null end weight field leaves the end weight untouched. The start
						// weight is converted to the end weight's unit before the comparison.
						// Example: start 2 kg with an end unit of g gives 2000, so typing 2100
						// sets the error text and returns false before anything on the roast has
						// changed.
						if (_endWeightField.getValue() != null) {
							Number endWeight = (Number) _endWeightField.getValue();
							double startWeight = roast.getStartWeight().toUnit(originalEndWeight.getUnit()).getAmount();
							if (startWeight < endWeight.doubleValue()) {
								_errorDescription = Messages.m_("End weight is greater than start weight!");
								return false;
							}
							// The typed number is taken in the roast's existing end weight unit,
							// which updateValues shows in _weightUnitLabel.
							roast.setEndWeight(new Measure(endWeight.doubleValue(), roast.getEndWeight().getUnit()));
						}
						// A present amount is stored with the unit selected in the combo box. An
						// empty field puts a null value only if the key already exists, so the key
						// stays with null. A roast with no such key is left without one.
						Number roastValueAmount = (Number) _roastValueField.getValue();
						if (roastValueAmount != null) {
							Unit roastValueUnit = (Unit) _roastValueUnit.getSelectedItem();
							roast.getMeasures().put("roastValue", new Measure(roastValueAmount.doubleValue(), roastValueUnit));
						} else if (roast.getMeasures().containsKey("roastValue")) {
							roast.getMeasures().put("roastValue", null);
						}
						Number roastValue2Amount = (Number) _roastValue2Field.getValue();
						if (roastValue2Amount != null) {
							Unit roastValue2Unit = (Unit) _roastValue2Unit.getSelectedItem();
							roast.getMeasures().put("roastValue2", new Measure(roastValue2Amount.doubleValue(), roastValue2Unit));
						} else if (roast.getMeasures().containsKey("roastValue2")) {
							roast.getMeasures().put("roastValue2", null);
						}
						// Notes are always overwritten with the text area contents, even when they
						// are empty.
						roast.setNotes(_notesArea.getText());
						_feedbackLabel.setForeground(Color.DARK_GRAY);
						_feedbackLabel.setText(Messages.m_("Updating ..."));
						// Persists the changed roast through the controller. An exception here
						// reaches done() and ends in failure(), which restores the snapshot.
						_controller.updateFinalValues(roast);
						return true;
					}
					
					@Override
					protected void success() {
						// Reloads the lot's checks before refreshing the form, so updateValues can
						// rebuild the missed-goals table from the new check. updateValues also
						// ends with Update disabled.
						_controller.loadChecks(roast);
						updateValues();
						_feedbackLabel.setText(Messages.m_("Updated roast {0}", roast.getLot().getIdTag()));
						_feedbackLabel.setForeground(Color.DARK_GRAY);
					}
					
					@Override
					protected void failure() {
						// Restores each captured value. A measure that was absent before is
						// removed again, which also removes a null entry the worker may have put.
						roast.setEndWeight(originalEndWeight);
						roast.setNotes(originalNotes);
						if (originalRoastValue != null) {
							roast.getMeasures().put("roastValue", originalRoastValue);
						} else {
							roast.getMeasures().remove("roastValue");
						}
						if (originalRoastValue2 != null) {
							roast.getMeasures().put("roastValue2", originalRoastValue2);
						} else {
							roast.getMeasures().remove("roastValue2");
						}
						// The base failure() writes the red "Update failed" message, with any
						// validation text appended.
						super.failure();
					}
					
				});
			}
		});
		_referenceButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				final Roast roast = getSelectedRoast();
				if (roast == null) {
					return;
				}
				
				// Relies on the default failure() handling. Success only reports the lot's id tag
				// in the feedback label.
				startProgressWorker(new FeedbackWorker() {
					@Override
					protected Boolean doInBackground() throws Exception {
						_feedbackLabel.setText(Messages.m_("Updating ..."));
						_controller.markAsRefernce(roast);
						return true;
					}
					
					@Override
					protected void success() {
						_feedbackLabel.setText(Messages.m_("Marked roast {0} as reference.", roast.getLot().getIdTag()));
						_feedbackLabel.setForeground(Color.DARK_GRAY);
					};
				});
			}
		});
		
		// Setup button panel
		final JPanel buttonPanel = new JPanel(new GridLayout());
		buttonPanel.add(_updateButton);
		buttonPanel.add(_referenceButton);
		buttonPanel.add(_printButton);
		buttonPanel.add(_printCustomButton);
		
		final JScrollPane scrollPane = new JScrollPane(_roastsTable);
		JPanel packagedPane = new JPanel(new BorderLayout());
		packagedPane.add(scrollPane, BorderLayout.CENTER);
		packagedPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		add(packagedPane);
		
		// Setup global, non-listener elements
		_weightUnitLabel = new JLabel(Messages.m_(appModel.getPreferences().getWeightUnit()));
		_feedbackLabel = new JLabel("");
		_feedbackLabel.setForeground(Color.DARK_GRAY);
		
		// Setup details pane
		int y = 0;
		// y counts grid rows, and each row gets a fresh y on a copy of the shared padding
		// constraints. Each form row holds a label, an input and its unit.
		GridBagConstraintBuilder constraints = GridBagConstraintBuilder.padding(5, 5, 5, 5);
		_roastDetailsPanel = new JPanel(new GridBagLayout());
		constraints = constraints.y(y++);
		_roastDetailsPanel.add(new JLabel(Messages.m_("End Weight")),
			constraints.clone().spanningX(1).anchoring(GridBagConstraints.WEST).get());
		_roastDetailsPanel.add(_endWeightField,
			constraints.clone().spanningX(1).anchoring(GridBagConstraints.WEST).filling(
				GridBagConstraints.BOTH).get());
		_roastDetailsPanel.add(_weightUnitLabel, constraints.clone().spanningX(0).anchoring(GridBagConstraints.WEST).get());
		constraints = constraints.y(y++);
		_roastDetailsPanel.add(new JLabel(Messages.m_("Roast value")),
			constraints.clone().spanningX(1).anchoring(GridBagConstraints.WEST).get());
		_roastDetailsPanel.add(_roastValueField, constraints.clone().spanningX(1).anchoring(GridBagConstraints.WEST).filling(
			GridBagConstraints.BOTH).get());
		_roastDetailsPanel.add(_roastValueUnit, constraints.clone().spanningX(0).anchoring(GridBagConstraints.WEST).get());
		constraints = constraints.y(y++);
		_roastDetailsPanel.add(new JLabel(Messages.m_("Roast value") + " 2"),
			constraints.clone().spanningX(1).anchoring(GridBagConstraints.WEST).get());
		_roastDetailsPanel.add(_roastValue2Field, constraints.clone().spanningX(1).anchoring(GridBagConstraints.WEST).filling(
			GridBagConstraints.BOTH).get());
		_roastDetailsPanel.add(_roastValue2Unit, constraints.clone().spanningX(0).anchoring(GridBagConstraints.WEST).get());
		constraints = constraints.y(y++);
		_roastDetailsPanel.add(new JLabel(Messages.m_("Notes")),
			constraints.clone().spanningX(1).anchoring(GridBagConstraints.WEST).get());
		// The notes scroll pane gets weight 1 in both directions, so it takes up any extra space
		// in the details panel.
		_roastDetailsPanel.add(new JScrollPane(_notesArea),
			constraints.clone().spanningX(0).grabbing(1d, 1d).anchoring(GridBagConstraints.WEST).filling(
				GridBagConstraints.BOTH).get());
		constraints = constraints.y(y++);
		_roastDetailsPanel.add(_feedbackLabel, constraints.clone().spanningX(0).anchoring(GridBagConstraints.WEST).filling(
			GridBagConstraints.BOTH).get());
		// Leaves four gridy values unused before the button row. GridBagLayout gives rows with no
		// components no height.
		y += 4;
		constraints = constraints.y(y++);
		_roastDetailsPanel.add(buttonPanel, constraints.clone().spanningX(0).anchoring(GridBagConstraints.WEST).filling(
			GridBagConstraints.BOTH).get());
		_roastDetailsPanel.setBorder(BorderFactory.createTitledBorder(Messages.m_("Details")));
		
		add(_roastDetailsPanel);
		
		// Placeholder shown in the missed-goals panel whenever the selected lot has no consistency
		// check.
		_noChecksAvailablePanel = new JPanel(new BorderLayout());
		_noChecksAvailablePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		_noChecksAvailablePanel.add(new JLabel(Messages.m_("There is no data available for this view")));
		
		_checkDetailsPanel = new JPanel(new BorderLayout());
		_checkDetailsPanel.setBorder(BorderFactory.createTitledBorder(Messages.m_("Missed goals")));
		_checkDetailsPanel.add(_noChecksAvailablePanel);
		
		add(_checkDetailsPanel);
		
		// Hidden at first. updateValues shows it in place of the form and check panels when the
		// selected roast has no end weight.
		_errorPanel = new JPanel(new BorderLayout());
		_errorPanel.setVisible(false);
		_errorPanel.setBorder(BorderFactory.createTitledBorder(Messages.m_("Error")));
		_errorPanel.add(new JLabel(Messages.m_("The file could not be loaded!")), BorderLayout.CENTER);
		
		add(_errorPanel);
		
		// No row is selected yet, so the panel starts with empty fields and disabled detail
		// panels.
		clearValues();
	}
	
	/**
	 * Wraps the worker in a ProgressMonitor owned by this panel's window, with a 500 ms delay
	 * setting, and then starts the worker.
	 */
	private void startProgressWorker(SwingWorker<Boolean, Void> worker) {
		// Show progress bar in parent window
		final ProgressMonitor progressMonitor = new ProgressMonitor(SwingUtilities.getWindowAncestor(this), Messages
			.m_("Syncing data ..."), new ProgressTask(worker));
		progressMonitor.setDelay(500L);
		
		// Start execution of worker
		worker.execute();
	}
	
	/**
	 *  Method will return the actively selected {@link Roast} instance
	 * 
	 * @return Selected roast instance or <code>null</code> if none is selected
	 */
	public Roast getSelectedRoast() {
		// Uses the table row index directly as an index into getRecentRoasts, so the table's row
		// order must match that list's order.
		if (_roastsTable.getSelectedRow() > -1) {
			return _appModel.getRecentRoasts().get(_roastsTable.getSelectedRow());
		}
		return null;
	}
	
	/**
	 * Method will enable the update button, i.e. it activates the update for the final roast values
	 * 
	 * @param updateEnabled Flag to indicate the state
	 */
	private void setUpdateEnabled(final boolean updateEnabled) {
		// The flag only takes effect for a selected, synced roast. In every other case Update is
		// disabled whatever the caller asks for.
		final Roast roast = getSelectedRoast();
		if (roast != null && roast.isSynced()) {
			_updateButton.setEnabled(updateEnabled);
		} else {
			_updateButton.setEnabled(false);
		}
	}
	
	/**
	 * Method will clear the form in a defined state once no {@link Roast} instance is selected
	 */
	private void clearValues() {
		// Resets every input to empty and disables both the details and the check panels. The
		// print and reference buttons are not touched here.
		_endWeightField.setValue(null);
		_roastValueField.setValue(null);
		_roastValue2Field.setValue(null);
		_notesArea.setText(null);
		_feedbackLabel.setText(null);
		
		SwingUtil.setEnabled(_roastDetailsPanel, false);
		SwingUtil.setEnabled(_checkDetailsPanel, false);
	}
	
	/**
	 * Method updates the form with all data of the selected {@link Roast} instance
	 */
	private void updateValues() {
		// Undoes any earlier error state before deciding again what to show.
		_roastDetailsPanel.setVisible(true);
		_checkDetailsPanel.setVisible(true);
		_errorPanel.setVisible(false);
		
		final Roast roast = getSelectedRoast();
		// There are three cases. A roast with an end weight fills the form. A roast without one
		// shows the error panel only. No selected roast disables the reference and print buttons.
		if (roast != null && roast.getEndWeight() != null) {
			// Setting these values fires the fields' document listeners, which may enable Update.
			// The setUpdateEnabled(false) at the end resets the button afterwards.
			_endWeightField.setValue(roast.getEndWeight().getAmount());
			_weightUnitLabel.setText(Messages.m_(roast.getEndWeight().getUnit()));
			
			Measure roastValue = roast.getMeasures().get("roastValue");
			if (roastValue != null) {
				_roastValueField.setValue(roastValue.getAmount());
				_roastValueUnit.setSelectedItem(roastValue.getUnit());
			} else {
				_roastValueField.setValue(null);
				// A missing measure leaves the field empty and preselects the unit stored in the
				// preferences.
				_roastValueUnit.setSelectedItem(_appModel.getPreferences().getRoastValueUnit());
			}
			Measure roastValue2 = roast.getMeasures().get("roastValue2");
			if (roastValue2 != null) {
				_roastValue2Field.setValue(roastValue2.getAmount());
				_roastValue2Unit.setSelectedItem(roastValue2.getUnit());
			} else {
				_roastValue2Field.setValue(null);
				_roastValue2Unit.setSelectedItem(_appModel.getPreferences().getRoastValue2Unit());
			}
			_notesArea.setText(roast.getNotes());
			_feedbackLabel.setText(roast.isSynced() ? null : Messages.m_("Roast not updatable."));
			
			// The form is editable only for synced roasts. Marking as reference also needs a
			// profile, and both print buttons need the lot to have an id tag.
			SwingUtil.setEnabled(_roastDetailsPanel, roast.isSynced());
			_referenceButton.setEnabled(roast.isSynced() && roast.getProfile() != null);
			_printButton.setEnabled(roast.getLot().getIdTag() != null);
			_printCustomButton.setEnabled(roast.getLot().getIdTag() != null);
			
			// Checks are looked up by lot id. A new table and model are built on each call,
			// replacing whatever the panel held before.
			LotConsistencyCheck check = _appModel.getChecks().get(roast.getLot().getId());
			if (check != null) {
				SwingUtil.setEnabled(_checkDetailsPanel, true);
				
				LotConsistencyCheckTableModel checkModel = new LotConsistencyCheckTableModel(check);
				_consistencyCheckTable = new JTable(checkModel);
				_consistencyCheckTable.setRowHeight(30);
				_consistencyCheckTable.setShowHorizontalLines(false);
				_consistencyCheckTable.setShowVerticalLines(false);
				_consistencyCheckTable.setDefaultRenderer(Measure.class, new MeasureTableCellRenderer());
				SwingUtil.setRenderer(_consistencyCheckTable.getColumnModel(), new ExtendedTableCellRenderer());
				
				final JScrollPane scrollPane = new JScrollPane(_consistencyCheckTable);
				JPanel packagedPane = new JPanel(new BorderLayout());
				packagedPane.add(scrollPane, BorderLayout.CENTER);
				packagedPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
				
				// removeAll before add keeps exactly one child in the panel: either the check
				// table or the placeholder.
				_checkDetailsPanel.removeAll();
				_checkDetailsPanel.add(packagedPane);
			} else {
				_checkDetailsPanel.removeAll();
				_checkDetailsPanel.add(_noChecksAvailablePanel);
			}
		} else {
			// A selected roast with no end weight can't be edited here, so both the form and the
			// check panels give way to the error panel.
			if (roast != null && roast.getEndWeight() == null) {
				_roastDetailsPanel.setVisible(false);
				_checkDetailsPanel.setVisible(false);
				_errorPanel.setVisible(true);
			} else {
				_referenceButton.setEnabled(false);
				_printButton.setEnabled(false);
				_printCustomButton.setEnabled(false);
			}
		}
		// A freshly loaded form always starts with Update disabled until the user focuses or edits
		// a field.
		setUpdateEnabled(false);
	}
	
	@Override
	public void focusGained(FocusEvent e) {
		// Focusing any editable field clears old feedback and asks to enable Update, which is
		// still limited to synced roasts.
		_feedbackLabel.setText(null);
		setUpdateEnabled(true);
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		
	}
	
	/**
	 * Implementation of the {@link SwingWorker} class to support feedback on failure.
	 * <p>
	 * The worker will be run and relies on {@link SwingWorker#doInBackground()} results. The decision for a failure will be handed
	 * over to the responsible panel elements.
	 * 
	 */
	private abstract class FeedbackWorker extends SwingWorker<Boolean, Void> {
		/**
		 * get() returns the doInBackground result. TRUE leads to success(), while false or null
		 * leads to failure(). An exception, such as an error thrown in the background or a
		 * cancellation, is logged and also leads to failure().
		 */
		@Override
		protected void done() {
			try {
				if (Boolean.TRUE.equals(get())) {
					success();
				} else {
					failure();
				}
			} catch (Exception ex) {
				_log.warn("Error syncing data", ex);
				failure();
			}
		}
		
		/**
		 * Method is invoked upon successful termination of the {@link SwingWorker#doInBackground()} method.
		 */
		protected abstract void success();
		
		/**
		 * Method is invoked when the {@link SwingWorker#doInBackground()} method failed in any way.
		 */
		protected void failure() {
			// A cancelled run just clears the feedback. Otherwise the message is shown in red, and
			// _errorDescription is used once and reset so that it doesn't carry over to a later
			// failure.
			if (isCancelled()) {
				_feedbackLabel.setText(null);
			} else {
				if (_errorDescription != null) {
					_feedbackLabel.setText(Messages.m_("Update failed") + ": " + _errorDescription);
					_errorDescription = null;
				} else {
					_feedbackLabel.setText(Messages.m_("Update failed"));
				}
				_feedbackLabel.setForeground(Color.RED);
			}
		}
	}
}
