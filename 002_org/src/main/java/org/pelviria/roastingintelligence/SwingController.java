/*
 * Acts as the Swing-side controller of the roasting application: it sets up fonts and the look and
 * feel, opens the roasts window and the keyboard shortcut window, prints roast labels and packs
 * data files into a zip archive. It keeps the preferences store, app model and connection given to
 * the constructor, and builds a SyncService from the connection and model to load checks. The
 * roasts window and the shortcut window are built lazily on first show and kept in fields; the
 * roasts window clears its fields when it closes, so the next call rebuilds it. Printing starts
 * either from the two action commands, which act on the roast selected in the completed roasts
 * panel, or from direct calls with roasts. The window-building and print methods assert that they
 * run on the event dispatch thread.
 */
package org.pelviria.roastingintelligence;

import ch.randelshofer.quaqua.QuaquaManager;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.print.PrintService;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.InsetsUIResource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.CompletedRoastsPanel;
import org.pelviria.roastingintelligence.ui.PreviewFrame;
import org.pelviria.roastingintelligence.ui.PrintDialog;
import org.pelviria.roastingintelligence.ui.components.MessagePanel;
import org.pelviria.roastingintelligence.ui.components.RoastLabel;
import org.pelviria.roastingintelligence.ui.components.RoastLabelSingle;
import org.pelviria.roastingintelligence.ui.components.RoastPrintable;
import org.pelviria.roastingintelligence.ui.components.TablePanel;
import org.pelviria.roastingintelligence.ui.listener.WindowPreferences;
import org.pelviria.roastingintelligence.ui.renderer.BooleanRenderer;
import org.pelviria.roastingintelligence.ui.renderer.WeighableTableCellRenderer;
import org.pelviria.roastingintelligence.ui.table.SchedulesTableModel;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * Implements ActionListener so that components can send the two print commands here; any other
 * command makes actionPerformed throw.
 */
public class SwingController implements ActionListener {

    private static final Log _log = LogFactory.getLog(SwingController.class);

    /**
     * Measure keys, in display order, that createSummary looks up in a roast's measures map; each
     * key is also passed to Messages.m_ to get its label.
     */
    private static final String[] MEASURES = new String[] {
            "developmentTime", "developmentTimeRatio", "roastValue", "endTemperature"
    };

    /**
     * Action command that prints the roast selected in the completed roasts panel through the
     * platform print dialog.
     */
    public static final String COMMAND_PRINT = "COMMAND_PRINT";
    /**
     * Action command that opens the custom print dialog for the selected roast.
     */
    public static final String COMMAND_PRINT_LABEL = "COMMAND_PRINT_LABEL";

    public static final int ICON_SIZE = 16;

    /**
     * Labels for the shortcut window; entry i is shown beside SHORTCUT_KEYS[i], so both arrays
     * must keep the same length and order.
     */
    private static final String[] SHORTCUT_LABELS = new String[] {
            Messages.m_("Start roasting"),
            Messages.m_("Force start"),
            Messages.m_("Abort roasting"),
            Messages.m_("Stop roasting (twice to confirm)"),
            Messages.m_("Finish roasting"),
            Messages.m_("Reset axes"),
            Messages.m_("First crack"),
            Messages.m_("Second crack"),
            Messages.m_("Color change"),
            Messages.m_("Increase/decrease gas control (during roasting)"),
            Messages.m_("Increase/decrease gas control (always)")
    };

    /**
     * Key texts for the shortcut window; showKeyboardShortcuts fills %s with the localized Cmd or
     * Ctrl word, and entries without %s come out unchanged because String.format ignores the extra
     * argument.
     */
    private static final String[] SHORTCUT_KEYS = new String[] {
            "%s + S",
            "%s + F",
            "%s + X",
            "%s + S",
            "%s + F",
            "%s + R",
            "%s + 1",
            "%s + 2",
            "%s + 3",
            "\u2191\u2193",
            Messages.m_("+- (Numpad)")
    };

    /**
     * Formatters used only by createSummary: duration-like values go through _durationFormat and
     * all other measures through _measureFormat.
     */
    private final MeasureFormat _measureFormat = MeasureFormat.getInstance();
    private final DurationFormat _durationFormat = DurationFormat.getDurationInstance(true);

    private final AppModel _appModel;
    private final CsarConnection _connection;

    /**
     * Built in the constructor from the same connection and model; here it is used only to load a
     * roast's checks.
     */
    private final SyncService _syncService;

    /**
     * Roasts window and its parts are null until showRoasts first builds them, and the frame's
     * close listener sets _roastsFrame and _roastsPanel back to null.
     */
    private JFrame _roastsFrame;
    private JTabbedPane _roastsPane;
    private CompletedRoastsPanel _roastsPanel;

    /**
     * Built once; it hides on close, so later calls show the same instance again.
     */
    private JFrame _keyboardShortcutsFrame;
    private final PreferencesStore _preferences;

    /**
     * Current roasting session, set from outside through setRoastingModel; isRoasting reports true
     * while it is non-null.
     */
    private RoastingModel _roastingModel;

    /**
     * Only stores the collaborators and creates the SyncService; no UI is built here, since setup
     * and the show methods do that later.
     */
    public SwingController(PreferencesStore preferences, AppModel appModel, CsarConnection connection) throws IOException {
        _preferences = preferences;
        _appModel = appModel;
        _connection = connection;
        _syncService = new SyncService(connection, appModel);
    }

    public PreferencesStore getPreferences() {
        return _preferences;
    }

    /**
     * Each call makes a fresh WindowPreferences from the store and applies the saved state to the
     * given frame; showRoasts calls this before the roasts frame first becomes visible.
     */
    public void restoreFrameState(Frame frame) {
        WindowPreferences windowPreferences = _preferences.newWindowPreferences();
        windowPreferences.restoreWindowState(frame);
    }

    public void restoreWindowState(Window window) {
        WindowPreferences windowPreferences = _preferences.newWindowPreferences();
        windowPreferences.restoreWindowState(window);
    }

    public RoastingModel getRoastingModel() {
        return _roastingModel;
    }

    public void setRoastingModel(RoastingModel roastingModel) {
        _roastingModel = roastingModel;
    }

    /**
     * Must run on the event dispatch thread before any window is built, so that components created
     * afterwards pick up the fonts and look and feel set here.
     */
    public void setup() {
        assert SwingUtilities.isEventDispatchThread();
        // 0 is passed when no fontSize preference is stored.
        SwingUtil.setupFonts(_preferences.getPreferences().getInt("fontSize", 0));
        // On macOS the text field insets are set and Quaqua is limited to its ComboBox UI before
        // the system look and feel is applied.
        if (SystemUtils.IS_OS_MAC_OSX) {
            UIManager.getDefaults().put("TextField.borderInsets", new InsetsUIResource(3, 6, 1, 6));
            Set<String> includes = new HashSet<String>();
            includes.add("ComboBox");
            QuaquaManager.setIncludedUIs(includes);
        }
        // The system look and feel is tried first; if the active look and feel still equals the
        // cross-platform one afterwards, Nimbus is tried as a fallback.
        tryLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        if (UIManager.getCrossPlatformLookAndFeelClassName().equals(UIManager.getLookAndFeel().getClass().getName())) {
            tryLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        }
    }

    /**
     * Failures are logged and swallowed, so startup goes on with whatever look and feel was active
     * before.
     */
    private void tryLookAndFeel(String lookAndFeelClassName) {
        try {
            _log.info("Setting look and feel " + lookAndFeelClassName);
            UIManager.setLookAndFeel(lookAndFeelClassName);
        } catch (Exception ex) {
            _log.error("Error setting look and feel " + lookAndFeelClassName, ex);
        }
    }

    /**
     * True while a RoastingModel is set; calling setRoastingModel(null) makes this false again.
     */
    public synchronized boolean isRoasting() {
        return _roastingModel != null;
    }

    /**
     * Builds display lines with the duration first, then one line for each MEASURES key the roast
     * has. Measures whose unit is compatible with milliseconds are converted and shown as
     * durations. For example, a roast holding developmentTime and endTemperature but not
     * developmentTimeRatio or roastValue yields three lines: Duration, developmentTime and
     * endTemperature.
     */
    public String[] createSummary(final Roast roast) {
        List<String> summary = new ArrayList<String>();
        summary.add(String.format("%s: %s", Messages.m_("Duration"), _durationFormat.format(roast.getDuration())));
        for (String element : MEASURES) {
            // A missing key and a key mapped to null are both skipped.
            if (roast.getMeasures().containsKey(element)) {
                Measure measure = roast.getMeasures().get(element);
                if (measure != null) {
                    String formatted = null;
                    if (Unit.MILLISECOND.isCompatible(measure.getUnit())) {
                        formatted = _durationFormat.format(measure.toUnit(Unit.MILLISECOND).getAmount());
                    } else {
                        formatted = _measureFormat.format(measure);
                    }
                    summary.add(String.format("%s: %s", Messages.m_(element), formatted));
                }
            }
        }
        return summary.toArray(new String[summary.size()]);
    }

    public void loadChecks(Roast roast) {
        _syncService.loadChecks(roast);
    }

    /**
     * Only synced roasts may be updated; any other roast throws IllegalArgumentException before
     * anything is sent. The remote update runs before the local persist, so if update throws
     * IOException the roast is not persisted locally.
     */
    public void updateFinalValues(Roast roast) throws IOException {
        if (!roast.isSynced()) {
            throw new IllegalArgumentException("Roast not synced");
        }
        _connection.update(roast);
        _appModel.persistRoast(roast);
    }

    /**
     * Passes the roast's profile and its lot id to the connection's markReference.
     */
    public void markAsRefernce(Roast roast) {
        _connection.markReference(roast.getProfile(), roast.getLot().getId());
    }

    /**
     * Disposes every frame that is still displayable on the event dispatch thread and waits for
     * that to finish. It must not be called from the event dispatch thread itself, because
     * invokeAndWait throws an Error there; interruption and failures inside the task are logged,
     * not rethrown.
     */
    public synchronized void close() throws Exception {
        try {
            EventQueue.invokeAndWait(() -> {
                // Close all frames that are still displayable
                for (Frame frame : Frame.getFrames()) {
                    if (frame.isDisplayable()) {
                        _log.info("Disposing frame " + frame.getClass().getSimpleName());
                        frame.dispose();
                    }
                }
            });
            _log.info("All frames closed");
        } catch (InvocationTargetException | InterruptedException ex) {
            _log.error("Error closing Swing controller", ex);
        }
    }

    /**
     * The focused window of the current focus manager, or null when no window of this application
     * is active; the print methods use it to place dialogs.
     */
    public Window getActiveWindow() {
        return FocusManager.getCurrentManager().getActiveWindow();
    }

    /**
     * Builds the roasts frame on the first call, then selects tab selectedIndex (0 for completed
     * roasts and 1 for scheduled roasts, by the order they are added) and brings the frame to
     * front.
     */
    public void showRoasts(int selectedIndex) {
        assert SwingUtilities.isEventDispatchThread();
        if (_roastsFrame == null) {
            _roastsFrame = new JFrame(Messages.m_("Roasts"));
            _roastsFrame.setName("RoastsFrame");
            _roastsFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            _roastsFrame.setMinimumSize(new Dimension(350, 480));
            SwingUtil.setIconImage(_roastsFrame);
            _roastsPanel = new CompletedRoastsPanel(this, _appModel);
            // The schedules table model observes the app model for changes and is removed again in
            // windowClosed, so a closed window stops receiving notifications.
            final SchedulesTableModel schedulesModel = new SchedulesTableModel(_appModel, true);
            _appModel.addObserver(schedulesModel);
            TablePanel schedulesPanel = new TablePanel(schedulesModel);
            schedulesPanel.getTable().setDefaultRenderer(Scheduled.class, new WeighableTableCellRenderer());
            schedulesPanel.getTable().setDefaultRenderer(Boolean.class,
                new BooleanRenderer(Messages.m_("Done"), Messages.m_("Pending") + " ...").setTrueColor(Defaults.GREEN).setFalseColor(Color.RED));
            SwingUtil.setRowHeight(schedulesPanel.getTable());
            // Column widths come from the schedules model, so both must agree on the number of
            // columns.
            SwingUtil.setColumnWidths(schedulesPanel.getTable().getColumnModel(), schedulesModel.getColumnWidths());

            MessagePanel.WarningPanel disclaimer = new MessagePanel.WarningPanel(
                    "<b>This window will soon be removed</b>" + " " +
                    "because the functionality has been moved to the production sidebar. " +
                    "Click the dots (...) next to the relevant batch and select your desired action there. " +
                    "Also, <b>set the units for roast value 1 and roast value 2</b> under “Preferences > General > Units”.");
            // A 10-pixel white line border wraps the panel's own border to pad the notice away
            // from the frame edge.
            disclaimer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 10), disclaimer.getBorder()));
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(disclaimer, BorderLayout.NORTH);
            _roastsPane = new JTabbedPane();
            _roastsPane.add(Messages.m_("Completed roasts"), _roastsPanel);
            _roastsPane.add(Messages.m_("Scheduled roasts"), schedulesPanel);
            panel.add(_roastsPane, BorderLayout.CENTER);
            _roastsFrame.add(panel, BorderLayout.CENTER);
            // Saved size and position are applied before the frame is first shown.
            restoreFrameState(_roastsFrame);
            // DISPOSE_ON_CLOSE makes windowClosed fire; the listener detaches the model and clears
            // the fields, so the next showRoasts builds a fresh frame.
            _roastsFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    _appModel.deleteObserver(schedulesModel);
                    _roastsPanel = null;
                    _roastsFrame = null;
                }
            });
            // Queued so the frame is raised once more after the events from showing it below have
            // been handled.
            SwingUtilities.invokeLater(() -> _roastsFrame.toFront());
        }
        // Runs on every call, so reopening an existing frame can still switch tabs.
        _roastsPane.setSelectedIndex(selectedIndex);
        _roastsFrame.setVisible(true);
        _roastsFrame.toFront();
    }

    /**
     * Null when the roasts window isn't open; otherwise it is whatever the completed roasts panel
     * reports.
     */
    private Roast getSelectedRoast() {
        if (_roastsPanel != null) {
            return _roastsPanel.getSelectedRoast();
        }
        return null;
    }

    /**
     * Handler for COMMAND_PRINT, which does nothing when no roast is available.
     */
    private void printRoast() {
        Roast roast = getSelectedRoast();
        if (roast != null) {
            printRoast(roast);
        }
    }

    /**
     * Prints one roast label in landscape after the platform print dialog. With debug logging on,
     * a preview frame of the label stays open during the job and is disposed in finally, whatever
     * the outcome.
     */
    public void printRoast(final Roast roast) {
        assert SwingUtilities.isEventDispatchThread();
        final RoastLabelSingle roastLabel = new RoastLabelSingle(roast, _appModel);
        // For debugging:
        PreviewFrame debuggingFrame = null;
        if (_log.isDebugEnabled()) {
            debuggingFrame = new PreviewFrame(roastLabel);
            debuggingFrame.setTitle("Debugging preview");
            debuggingFrame.setVisible(true);
        }
        try {
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setJobName(Messages.m_("Roast") + " " + roast.getLot().getIdTag());
            // Set page format
            PageFormat pageFormat = (PageFormat) printerJob.defaultPage().clone();
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
            Paper paper = pageFormat.getPaper();
            // Margins of 10 points are set on the left and top, with width and height set to the
            // paper size minus 10; for 612 by 792 point paper the area starts at (10, 10) and is
            // 602 by 782 points. validatePage then adjusts it to what the printer supports.
            paper.setImageableArea(10, 10, paper.getWidth() - 10, paper.getHeight() - 10);
            pageFormat.setPaper(paper);
            pageFormat = printerJob.validatePage(pageFormat);
            Book book = new Book();
            book.append(roastLabel, pageFormat);
            printerJob.setPageable(book);
            // printDialog returns false when the user cancels, and then nothing is printed.
            if (printerJob.printDialog()) {
                printerJob.print();
            }
        } catch (Exception ex) {
            // Any failure, including a PrinterException, is logged and shown in an error dialog
            // instead of propagating.
            _log.error("Printing error", ex);
            SwingUtil.showHtmlMessageDialog(getActiveWindow(), ex.toString() + ": " + ex.getLocalizedMessage(),
                    "Printing error", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (debuggingFrame != null) {
                debuggingFrame.dispose();
            }
        }
    }

    /**
     * Works like printRoast but hands all roasts to a RoastPrintable, which lays out the pages. At
     * least one roast is needed, because roasts[0] is read; outside debug mode an empty array
     * fails inside the try block and is shown as a printing error.
     */
    public void printRoasts(final Roast ... roasts) {
        assert SwingUtilities.isEventDispatchThread();
        // For debugging:
        PreviewFrame debuggingFrame = null;
        if (_log.isDebugEnabled()) {
            // The preview shows only the first roast, as a RoastLabel.
            RoastLabel roastLabel = new RoastLabel(roasts[0], _appModel);
            debuggingFrame = new PreviewFrame(roastLabel);
            debuggingFrame.setTitle("Debugging preview");
            debuggingFrame.setVisible(true);
        }
        try {
            String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
            // The job name names the first roast and counts the others, so three roasts give
            // "Roast <idTag> + 2".
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setJobName(jobName);
            // Set page format
            PageFormat pageFormat = (PageFormat) printerJob.defaultPage().clone();
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
            Paper paper = pageFormat.getPaper();
            paper.setImageableArea(10, 10, paper.getWidth() - 10, paper.getHeight() - 10);
            pageFormat.setPaper(paper);
            pageFormat = printerJob.validatePage(pageFormat);

            printerJob.setPageable(new RoastPrintable(pageFormat, _appModel, roasts));
            if (printerJob.printDialog()) {
                printerJob.print();
            }
        } catch (Exception ex) {
            _log.error("Printing error", ex);
            SwingUtil.showHtmlMessageDialog(getActiveWindow(), ex.toString() + ": " + ex.getLocalizedMessage(),
                    "Printing error", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (debuggingFrame != null) {
                debuggingFrame.dispose();
            }
        }
    }

    /**
     * Handler for COMMAND_PRINT_LABEL, which does nothing when no roast is selected.
     */
    private void printRoastCustom() {
        Roast roast = getSelectedRoast();
        if (roast != null) {
            printRoastCustom(roast);
        }
    }

    /**
     * Opens a PrintDialog in which the user chooses the print service and page format; the confirm
     * action then prints without the platform dialog. The dialog is also given a callback that
     * runs printRoast for this roast, and PrintDialog decides when to call it.
     */
    public void printRoastCustom(final Roast roast) {
        assert SwingUtilities.isEventDispatchThread();
        // The label is built once, before the dialog opens, and the confirm action reuses it.
        final RoastLabelSingle roastLabel = new RoastLabelSingle(roast, _appModel);
        PrintDialog printDialog = new PrintDialog(_preferences.getPreferences(), () -> printRoast(roast));
        // The dialog is centered on the active window, or placed on screen by SwingUtil when no
        // window is active.
        if (getActiveWindow() != null) {
            printDialog.setLocation(SwingUtil.getCenteredPosition(getActiveWindow().getBounds(), printDialog.getSize()));
        } else {
            printDialog.setLocation(SwingUtil.getScreenPosition(null, printDialog.getSize()));
        }
        printDialog.setConfirmAction(() -> {
            // Without a page format there is nothing to print, so confirm returns quietly.
            if (printDialog.getPageFormat() == null) {
                return;
            }
            PrintService printService = printDialog.getPrintService();
            PageFormat pageFormat = printDialog.getPageFormat();
            try {
                // A fresh job is bound to the chosen service, and print runs without another
                // dialog because the choice has already been made.
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                printerJob.setPrintService(printService);
                printerJob.setJobName(Messages.m_("Roast") + " " + roast.getLot().getIdTag());
                printerJob.setPrintable(roastLabel, pageFormat);
                printerJob.print();
            } catch (Exception ex) {
                _log.error("Printing error", ex);
                SwingUtil.showHtmlMessageDialog(getActiveWindow(), ex.toString() + ": " + ex.getLocalizedMessage(),
                        "Printing error", JOptionPane.ERROR_MESSAGE);
            }
        });
        printDialog.setVisible(true);
    }

    /**
     * Bulk form of printRoastCustom: confirm builds a RoastPrintable for all roasts with the
     * chosen page format and prints on the chosen service, while the dialog's callback runs
     * printRoasts.
     */
    public void printRoastsBulk(final Roast ... roasts) {
        assert SwingUtilities.isEventDispatchThread();
        PrintDialog printDialog = new PrintDialog(_preferences.getPreferences(), () -> printRoasts(roasts));
        if (getActiveWindow() != null) {
            printDialog.setLocation(SwingUtil.getCenteredPosition(getActiveWindow().getBounds(), printDialog.getSize()));
        } else {
            printDialog.setLocation(SwingUtil.getScreenPosition(null, printDialog.getSize()));
        }
        printDialog.setConfirmAction(() -> {
            if (printDialog.getPageFormat() == null) {
                return;
            }
            PrintService printService = printDialog.getPrintService();
            PageFormat pageFormat = printDialog.getPageFormat();
            try {
                RoastPrintable printable = new RoastPrintable(pageFormat, _appModel, roasts);

                // Same job name rule as printRoasts: one roast gives "Roast <idTag>", and each
                // further roast is counted after a plus sign.
                String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
                if (roasts.length > 1) {
                    jobName += " + " + (roasts.length - 1);
                }

                PrinterJob printerJob = PrinterJob.getPrinterJob();
                printerJob.setPrintService(printService);
                printerJob.setJobName(jobName);
                printerJob.setPageable(printable);
                printerJob.print();
            } catch (Exception ex) {
                _log.error("Printing error", ex);
                SwingUtil.showHtmlMessageDialog(getActiveWindow(), ex.toString() + ": " + ex.getLocalizedMessage(),
                        "Printing error", JOptionPane.ERROR_MESSAGE);
            }
        });
        printDialog.setVisible(true);
    }

    /**
     * Builds a two-column grid once, with one row per SHORTCUT_LABELS entry; later calls only show
     * the hidden frame again.
     */
    public void showKeyboardShortcuts() {
        assert SwingUtilities.isEventDispatchThread();
        if (_keyboardShortcutsFrame == null) {
            // This word fills each %s, so "%s + S" becomes "Ctrl + S" in an untranslated UI when
            // IS_CMD_SHORTCUT_KEY is false.
            String commandKey = SwingUtil.IS_CMD_SHORTCUT_KEY ? Messages.m_("Cmd") : Messages.m_("Ctrl");
            _keyboardShortcutsFrame = new JFrame(Messages.m_("Keyboard shortcuts"));
            _keyboardShortcutsFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            _keyboardShortcutsFrame.setLayout(new BorderLayout());
            _keyboardShortcutsFrame.setMinimumSize(new Dimension(300, 50));
            SwingUtil.setIconImage(_keyboardShortcutsFrame);
            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel.setLayout(new GridLayout(SHORTCUT_LABELS.length, 2));
            for (int i = 0; i < SHORTCUT_LABELS.length; i++) {
                JLabel l1 = new JLabel(SHORTCUT_LABELS[i]);
                l1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                panel.add(l1);
                JLabel l2 = new JLabel(String.format(SHORTCUT_KEYS[i], commandKey));
                l2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                panel.add(l2);
            }
            _keyboardShortcutsFrame.add(panel);
            _keyboardShortcutsFrame.pack();
            // Positioned after pack, so the location is computed from the final size.
            _keyboardShortcutsFrame.setLocation(SwingUtil.getScreenPosition(null, _keyboardShortcutsFrame.getSize()));
        }
        _keyboardShortcutsFrame.setVisible(true);
    }

    /**
     * Writes a zip archive containing the data directory's config files, the files directly inside
     * cache, log and outbox, the JVM crash dumps from the working and temp directories, and up to
     * five files from sent. Entries are first gathered into an insertion-ordered map keyed by file
     * and then copied in that order; missing sources are logged and skipped.
     */
    public void packFiles(File zipFile) throws IOException {
        final String[] fileNames = new String[] {
            "logging.properties",
            "machine.json",
            "preferences.json",
            "cache",
            "log",
            "outbox"
        };
        Map<File, ZipEntry> files = new LinkedHashMap<File, ZipEntry>();
        for (String fileName : fileNames) {
            final File file = new File(_appModel.getDataDirectory(), fileName);
            if (!file.exists()) {
                _log.warn(file.getAbsolutePath() + " not found");
            } else if (file.isDirectory()) {
                // Only direct child files are added, under "dir/name"; subdirectories are not
                // descended into.
                for (File child : file.listFiles()) {
                    if (child.isFile()) {
                        files.put(child, new ZipEntry(file.getName() + "/" + child.getName()));
                    }
                }
            } else {
                files.put(file, new ZipEntry(file.getName()));
            }
        }
        // Java crash dumps
        List<File> logDirectories = new ArrayList<>();
        // The working directory and the temp directory are searched for the hs_err_pid and
        // replay_pid files that the JVM writes when it crashes.
        logDirectories.add(new File("."));
        if (System.getProperty("java.io.tmpdir") != null && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
            logDirectories.add(new File(System.getProperty("java.io.tmpdir")));
        }
        for (File logDirectory : logDirectories) {
            File[] crashFiles = logDirectory.listFiles(f -> f.getName().startsWith("hs_err_pid") || f.getName().startsWith("replay_pid"));
            // listFiles returns null when the directory can't be listed; that case is logged and
            // the directory skipped.
            if (crashFiles == null) {
                _log.warn("Could not resolve working directory " + logDirectory.getAbsolutePath());
                continue;
            }
            for (File file : crashFiles) {
                files.put(file, new ZipEntry(file.getName()));
            }
        }
        // Store up to five sent roasts
        File sentDirectory = new File(_appModel.getDataDirectory(), "sent");
        if (sentDirectory.exists() && sentDirectory.isDirectory()) {
            File[] sentFiles = sentDirectory.listFiles(RoastFilters.FILE_FILTER);
            // Sorted in reverse FileComparator order, so the five files taken are the ones the
            // comparator ranks highest.
            Arrays.sort(sentFiles, Collections.reverseOrder(new FileComparator()));
            for (int i = 0; i < sentFiles.length && i < 5; i++) {
                files.put(sentFiles[i], new ZipEntry("sent/" + sentFiles[i].getName()));
            }
        }

        // Copy buffer of 1024 bytes, reused for every file.
        byte[] buffer = new byte[1024];
        FileInputStream inStream = null;
        ZipOutputStream zipStream = null;
        try {
            zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
            for (Map.Entry<File, ZipEntry> entry : files.entrySet()) {
                File file = entry.getKey();
                // Files ending in .lck are left out of the archive.
                if (file.getName().endsWith(".lck")) {
                    continue;
                }
                try {
                    zipStream.putNextEntry(entry.getValue());
                } catch (ZipException ex) {
                    _log.error("Error adding file to archive", ex);
                    continue;
                }

                // An IOException while reading any file ends packing and propagates to the caller;
                // the finally block then closes the open input and the partly written zip.
                inStream = new FileInputStream(file);
                int bytesRead;
                while ((bytesRead = inStream.read(buffer)) > 0) {
                    zipStream.write(buffer, 0, bytesRead);
                }
                inStream.close();
                zipStream.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(zipStream);
        }
    }

    /**
     * Builds a preference key from the simple class name and the property, so
     * createKey(SwingController.class, "width") gives "SwingController.width".
     */
    public static String createKey(Class<?> clazz, String property) {
        return String.format("%s.%s", clazz.getSimpleName(), property);
    }

    /**
     * Logs the command at trace or debug level, then dispatches the two print commands. Any other
     * command throws IllegalArgumentException, so this listener should only be attached to
     * components that use those commands.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (_log.isTraceEnabled()) {
            _log.trace(e.getActionCommand());
        } else if (_log.isDebugEnabled()) {
            _log.debug(e.getActionCommand());
        }
        if (COMMAND_PRINT.equals(e.getActionCommand())) {
            printRoast();
        } else if (COMMAND_PRINT_LABEL.equals(e.getActionCommand())) {
            printRoastCustom();
        } else {
            throw new IllegalArgumentException("Command not supported by this controller!");
        }
    }



}
