/*
 * Lets the user pick a printer, a label width and height, and an orientation, and turns these into
 * a PageFormat. Saved values are restored from Preferences when the dialog is built, and they are
 * written back only when OK is pressed. Both dimension fields are checked as the user types, and
 * OK is enabled only while the validation map marks both fields valid. OK builds the page format,
 * stores the preferences, disposes the window and then runs the confirm action, which can read
 * getPageFormat and getPrintService. Cancel sets the page format to null, and the switch button
 * disposes the window and queues the switch action.
 */
package org.pelviria.roastingintelligence.ui;

import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.pelviria.roastingintelligence.ui.components.BalloonTipSupport;
import org.pelviria.roastingintelligence.ui.components.FormattedTextVerifier;
import org.pelviria.roastingintelligence.ui.layout.GridBagConstraintBuilder;
import org.pelviria.roastingintelligence.ui.listener.FormattedTextListener;
import org.pelviria.roastingintelligence.ui.renderer.PrintServiceRenderer;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

public class PrintDialog extends JFrame {
	private static final long serialVersionUID = -7249576770737336762L;

	private static final String PREF_PRINTSERVICE = PrintDialog.class.getSimpleName() + ".printService";

	private static final String PREF_PAGEFORMAT_WIDTH = PrintDialog.class.getSimpleName() + ".pageFormat.width";

	private static final String PREF_PAGEFORMAT_HEIGHT = PrintDialog.class.getSimpleName() + ".pageFormat.height";

	private static final String PREF_PAGEFORMAT_ORIENTATION = PrintDialog.class.getSimpleName() + ".pageFormat.orientation";

	/**
	 * Exclusive upper bound for width and height in the dialog's unit; checkValue rejects any
	 * value less than or equal to 0 and any value of 300 or more.
	 */
	private static final BigDecimal MAX = new BigDecimal("300");

	/**
	 * Points per inch, the unit in which Paper and PageFormat measure sizes.
	 */
	private static final BigDecimal DPI72 = new BigDecimal("72");

	private final BalloonTipSupport _balloonTipSupport = new BalloonTipSupport();

	private final JComboBox<PrintService> _printerCombo;

	private final JFormattedTextField _widthField;

	private final JFormattedTextField _heightField;

	private final JButton _confirmButton;

	private final Preferences _preferences;

	/**
	 * Holds the validity of each dimension field. Both entries start false, so OK stays disabled
	 * until loadPreferences or the listeners mark both fields valid.
	 */
	private final BoolMap<JFormattedTextField> _validationMap;

	private final Unit _unit;

	private PageFormat _pageFormat;

	private final JRadioButton _landscapeButton;
	private final JRadioButton _reverseLandscapeButton;

	private final Runnable _switchAction;
	/**
	 * Declared volatile so that an action set from another thread is visible to the OK handler on
	 * the event thread.
	 */
	private volatile Runnable _confirmAction;

	public PrintDialog(Preferences preferences, Runnable switchAction) {
		_switchAction = switchAction;

		setTitle(Messages.m_("Label setup"));
		setAlwaysOnTop(true);
		setLayout(new GridBagLayout());
		getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		DecimalFormat decimalFormat;
		String country = Locale.getDefault().getCountry();
		// US and Canadian locales get inches with up to two integer digits; every other locale
		// gets millimetres with up to three.
		if (country != null && (country.equals(Locale.US.getCountry()) || country.equals(Locale.CANADA.getCountry()))) {
			_unit = Unit.IN;
			decimalFormat = new DecimalFormat("##.##");
			decimalFormat.setMaximumIntegerDigits(2);
		} else {
			_unit = Unit.MM;
			decimalFormat = new DecimalFormat("###.##");
			decimalFormat.setMaximumIntegerDigits(3);
		}
		// The fields then hold BigDecimal values, which the casts in checkValue, storePreferences
		// and createPageFormat depend on.
		decimalFormat.setParseBigDecimal(true);
		_preferences = preferences;
		// Every print service is listed, with no filtering by document flavor.
		_printerCombo = new JComboBox<PrintService>(PrintServiceLookup.lookupPrintServices(null, null));
		_printerCombo.setRenderer(new PrintServiceRenderer(_printerCombo));
		_widthField = new JFormattedTextField(SwingUtil.asCommitOnValidEditFormatter(decimalFormat));
		_widthField.setInputVerifier(new FormattedTextVerifier(true));
		_widthField.setColumns(5);
		_widthField.setHorizontalAlignment(SwingConstants.RIGHT);
		_heightField = new JFormattedTextField(SwingUtil.asCommitOnValidEditFormatter(decimalFormat));
		_heightField.setInputVerifier(new FormattedTextVerifier(true));
		_heightField.setColumns(5);
		_heightField.setHorizontalAlignment(SwingConstants.RIGHT);
		_validationMap = new BoolMap<JFormattedTextField>();
		_validationMap.put(_widthField, false);
		_validationMap.put(_heightField, false);
		JRadioButton portraitButton = new JRadioButton(Messages.c_("Orientation", "Portrait"), true);

		_landscapeButton = new JRadioButton(Messages.c_("Orientation", "Landscape"));
		_reverseLandscapeButton = new JRadioButton(Messages.c_("Orientation", "Reverse landscape"));
		ButtonGroup orientationGroup = new ButtonGroup();
		orientationGroup.add(portraitButton);
		orientationGroup.add(_landscapeButton);
		orientationGroup.add(_reverseLandscapeButton);

		JButton switchButton = new JButton(Messages.m_("Switch to system print dialogue"));

		_confirmButton = new JButton(Messages.m_("Ok"));
		_confirmButton.setEnabled(false);
		_confirmButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The page format is built and the preferences are stored before dispose and the
				// confirm action, so the action already sees the result of getPageFormat. That
				// result may be null.
				_pageFormat = createPageFormat();
				storePreferences();
				dispose();
				if (_confirmAction != null) {
					_confirmAction.run();
				}
			}
		});
		JButton cancelButton = new JButton(Messages.m_("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears any earlier result, so getPageFormat returns null after Cancel.
				_pageFormat = null;
				dispose();
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		// The switch button is shown only when a switch action was given. The action is queued
		// with invokeLater so that it runs after this event and the dispose have finished.
		if (_switchAction != null) {
			switchButton.addActionListener(e -> {
				dispose();
				EventQueue.invokeLater(_switchAction);
			});
			buttonPanel.add(switchButton);
		}
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(_confirmButton);
		buttonPanel.add(cancelButton);

		int y = 0;
		GridBagConstraintBuilder constraints = GridBagConstraintBuilder.padding(5, 5, 5, 5).anchoring(GridBagConstraints.WEST);

		add(new JLabel(Messages.m_("Printer")), constraints.clone().get());
		add(_printerCombo, constraints.clone().spanningX(GridBagConstraints.REMAINDER).grabbingX(1).get());

		y++;
		constraints = constraints.y(y);
		add(new JLabel(Messages.m_("Width")), constraints.clone().get());
		add(_widthField, constraints.clone().filling(GridBagConstraints.HORIZONTAL).get());
		add(new JLabel(Messages.m_(_unit)), constraints.clone().spanningX(GridBagConstraints.REMAINDER).grabbingX(1).get());

		y++;
		constraints = constraints.y(y);
		add(new JLabel(Messages.m_("Height")), constraints.clone().get());
		add(_heightField, constraints.clone().filling(GridBagConstraints.HORIZONTAL).get());
		add(new JLabel(Messages.m_(_unit)), constraints.clone().spanningX(GridBagConstraints.REMAINDER).grabbingX(1).get());

		y++;
		constraints = constraints.y(y);
		add(new JLabel(Messages.m_("Orientation")), constraints.clone().get());
		add(portraitButton, constraints.clone().get());
		add(_landscapeButton, constraints.clone().get());
		add(_reverseLandscapeButton, constraints.clone().spanningX(GridBagConstraints.REMAINDER).grabbingX(1).get());

		y++;
		constraints = constraints.y(y);
		add(buttonPanel, constraints.clone().anchoring(GridBagConstraints.WEST).spanningX(GridBagConstraints.REMAINDER).filling(GridBagConstraints.HORIZONTAL).grabbingX(1).get());

		// Runs before the document listeners are attached, so restoring saved values does not go
		// through DimensionListener; loadPreferences marks the fields valid itself.
		loadPreferences();

		_widthField.getDocument().addDocumentListener(new DimensionListener(_widthField));
		_heightField.getDocument().addDocumentListener(new DimensionListener(_heightField));

		pack();
		// Fixes the minimum size at the packed size so the window cannot be shrunk below its
		// layout.
		setMinimumSize(getSize());
	}

	private void loadPreferences() {
		PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();

		// Restore from preferences
		String printServiceName = _preferences.get(PREF_PRINTSERVICE, null);
		// A saved printer name takes precedence, then the system default printer. If neither
		// exists, the combo keeps the first service it was given.
		if (printServiceName == null && defaultPrintService != null) {
			printServiceName = defaultPrintService.getAttribute(PrinterName.class).getValue();
		}

		if (printServiceName != null) {
			PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
			attributes.add(new PrinterName(printServiceName, null));
			// The printer is looked up by name; if no service has that name, the current selection
			// stays as it is.
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, attributes);
			if (printServices.length > 0) {
				_printerCombo.setSelectedItem(printServices[0]);
			}
		}

		String width = _preferences.get(PREF_PAGEFORMAT_WIDTH, null);
		String height = _preferences.get(PREF_PAGEFORMAT_HEIGHT, null);
		// Saved dimensions are restored only as a pair. They are marked valid and OK is enabled
		// without a range check.
		if ((width != null) && (height != null)) {
			_widthField.setValue(new BigDecimal(width));
			_heightField.setValue(new BigDecimal(height));
			_validationMap.put(_widthField, true);
			_validationMap.put(_heightField, true);
			_confirmButton.setEnabled(true);
		}

		// Defaults to portrait. Any stored value other than landscape or reverse landscape leaves
		// the portrait button selected.
		int orientation = _preferences.getInt(PREF_PAGEFORMAT_ORIENTATION, PageFormat.PORTRAIT);
		if (orientation == PageFormat.LANDSCAPE) {
			_landscapeButton.setSelected(true);
		} else if (orientation == PageFormat.REVERSE_LANDSCAPE) {
			_reverseLandscapeButton.setSelected(true);
		}
	}

	private void storePreferences() {
		// The printer name is saved only when a printer is selected, and the dimensions only when
		// both fields hold a value.
		PrintService printService = getPrintService();
		if (printService != null) {
			_preferences.put(PREF_PRINTSERVICE, printService.getAttribute(PrinterName.class).getValue());
		}

		BigDecimal width = (BigDecimal) _widthField.getValue();
		BigDecimal height = (BigDecimal) _heightField.getValue();
		if ((width != null) && (height != null)) {
			_preferences.put(PREF_PAGEFORMAT_WIDTH, width.toString());
			_preferences.put(PREF_PAGEFORMAT_HEIGHT, height.toString());
		}

		_preferences.putInt(PREF_PAGEFORMAT_ORIENTATION, getOrientation());
	}

	public void setConfirmAction(Runnable confirmAction) {
		_confirmAction = confirmAction;
	}

	public class DimensionListener extends FormattedTextListener<Number> {
		public DimensionListener(JFormattedTextField numberField) {
			super(numberField);
		}

		@Override
		protected void checkValue(JFormattedTextField textField, Number value) {
			BigDecimal bd = (BigDecimal) value;
			// Example: 0 and 300 are rejected, while 0.01 and 299.99 are accepted.
			if (bd.compareTo(BigDecimal.ZERO) <= 0 || bd.compareTo(MAX) >= 0) {
				inputInvalid(textField);
			} else {
				inputValid(textField, value);
			}
		}

		@Override
		protected void inputValid(JFormattedTextField textField, Number value) {
			textField.setForeground(Color.BLACK);
			_balloonTipSupport.close();
			_validationMap.put(textField, true);
			// The OK button's state is recomputed from the combined map after each change, so one
			// valid field alone does not enable it.
			_confirmButton.setEnabled(_validationMap.getAnd());
		}

		@Override
		protected void inputInvalid(JFormattedTextField textField) {
			textField.setForeground(Color.RED);
			_balloonTipSupport.show(textField, Messages.m_("Invalid value!"));
			_validationMap.put(textField, false);
			_confirmButton.setEnabled(_validationMap.getAnd());
		}

		@Override
		protected void inputEmpty(JFormattedTextField textField) {
			// An empty field is treated the same as an invalid value.
			inputInvalid(textField);
		}
	}

	public PrintService getPrintService() {
		// Returns null when no print service is available.
		return (PrintService) _printerCombo.getSelectedItem();
	}

	public int getOrientation() {
		if (_landscapeButton.isSelected()) {
			return PageFormat.LANDSCAPE;
		} else if (_reverseLandscapeButton.isSelected()) {
			return PageFormat.REVERSE_LANDSCAPE;
		}
		return PageFormat.PORTRAIT;
	}

	private PageFormat createPageFormat() {
		BigDecimal widthValue = (BigDecimal) _widthField.getValue();
		BigDecimal heightValue = (BigDecimal) _heightField.getValue();
		// Returns null unless both values are present and positive. Each value is converted to
		// inches and multiplied by 72 to give points; for example, 4 in becomes 288 points.
		if ((widthValue != null) && (heightValue != null) && widthValue.compareTo(BigDecimal.ZERO) > 0 && heightValue.compareTo(BigDecimal.ZERO) > 0) {
			double width = Unit.IN.from(widthValue, _unit).multiply(DPI72).doubleValue();
			double height = Unit.IN.from(heightValue, _unit).multiply(DPI72).doubleValue();

			Paper paper = new Paper();
			paper.setSize(width, height);
			// Leaves a 10-point margin on each side; for example, a width of 288 points gives an
			// imageable width of 268.
			paper.setImageableArea(10, 10, width - 20, height - 20);

			PageFormat pageFormat = new PageFormat();
			pageFormat.setPaper(paper);
			// The orientation is read directly from the radio buttons at the moment of
			// confirmation.
			pageFormat.setOrientation(getOrientation());
			return pageFormat;
		} else {
			return null;
		}
	}

	/**
	 * Null until OK has been pressed with valid sizes, and null again after Cancel.
	 */
	public PageFormat getPageFormat() {
		return _pageFormat;
	}
}
