package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.TrackingListener;

import static org.pelviria.roastingintelligence.util.MathUtil.roundHalfToEven;
import static org.pelviria.roastingintelligence.util.Messages.m_;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {

    /**
     * Chosen once when the class loads; every scene built here adds this same sheet, so macOS gets
     * its own styling everywhere.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final SwingController swingController;
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final SyncService syncService;
    private MainPanelController mainPanelController;
    private FinishPanel finishPanel;
    private Stage preferencesWindow;
    private Stage printWindow;
    private ButtonBarWindow roastInfoWindow;
    private BorderPane mainPanel;
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel() ;
    private PreferencesWindowController preferencesController;
    private PrintWindowController printWindowController;




    /**
     * Refills the single shared info panel with the given roast, so only one roast is shown at a
     * time. A window that is already open is just brought to front; the size limits are applied
     * only when it is first shown.
     */
    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel, roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();
        if (!roastInfoWindow.isShowing()) {
            Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);
                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            // Elsewhere the limits are set before showing. On Windows they are deferred until
            // after show() via runLater.
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                Platform.runLater(sizeSetter);
            }
        }
    }

    private void printRoastLegacy(Roast roast) {
        // The legacy path prints through Swing, so it must run on the AWT event thread rather than
        // the JavaFX thread.
        EventQueue.invokeLater(() -> swingController.printRoastCustom(roast));
    }

    private void printRoastsLegacy(Roast... roasts) {
        EventQueue.invokeLater(() -> swingController.printRoastsBulk(roasts));
    }

    private void showMultipleWarnings(List<String> warnings) {
        Button closeButton = new Button();
        closeButton.setAlignment(Pos.TOP_LEFT);
        closeButton.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_GREY));
        closeButton.getStyleClass().add("button--transparent");
        // Warnings are separated by a blank line in one panel.
        MessageBox warningPanel = mainPanelController.showMessagePanel(warnings.stream().collect(Collectors.joining("\n\n")).toString(), "info-message--warning", closeButton);
        // The handler is attached only now because it needs the panel returned by
        // showMessagePanel.
        closeButton.setOnAction(e -> _lambda$showMultipleWarnings$41(warningPanel, e));
    }

    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize) {
        boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        // The controller's width and height are in portrait terms; any other orientation swaps
        // them. A 62 x 29 label previewed in landscape becomes 29 wide and 62 high.
        double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
        double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();

        // The QR code setting grows by 0.01 per font step from 0.2 at size 6, so base size 10
        // gives 0.24.
        RoastLabel roastLabel = new RoastLabel(data, new QrCodeRenderer(100, 100, 0.2 + (baseFontSize - 6) * 0.01));
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);
        Runnable sizeSetter = () -> {
            roastLabel.setMinWidth(pageWidth);
            roastLabel.setMinHeight(pageHeight);
            roastLabel.setMaxWidth(pageWidth);
            roastLabel.setMaxHeight(pageHeight);
        };

        if (!SystemUtils.IS_OS_WINDOWS) {
            sizeSetter.run();
        }

        // Small labels are enlarged for on-screen viewing: width 80 gives 4x, 150 gives 3x, 250
        // gives 2x, and 300 or more stays at 1x.
        double scaleFactor = 1;
        if (pageWidth < 100) {
            scaleFactor = 4;
        } else if (pageWidth < 200) {
            scaleFactor = 3;
        } else if (pageWidth < 300) {
            scaleFactor = 2;
        }
        roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));

        // Reverse landscape is shown turned 180 degrees about the centre of the unscaled page.
        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }

        Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(m_("Print preview"));
        // The window is sized to the scaled label so the whole page is visible.
        window.setMinWidth(pageWidth * scaleFactor);
        window.setWidth(pageWidth * scaleFactor);
        window.setMinHeight(pageHeight * scaleFactor);
        window.setHeight(pageHeight * scaleFactor);
        window.setScene(new Scene(new AnchorPane(roastLabel)));
        window.getScene().getStylesheets().add(STYLE_SHEET);
        // font size in pt, derived from the base font size by a factor of 0.29
        window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", 0.29 * baseFontSize));
        window.show();
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(sizeSetter);
        }
    }

    private void printRegions(PrinterJob printerJob, Region... regions) {
        // Pages are sent from the manager's executor, not the JavaFX thread. endJob runs once,
        // after every region has been tried; a page that fails to print is only left unlogged.
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(),
                            region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    /**
     * Expects at least one roast; roasts[0] names the job. The whole body runs on the JavaFX
     * thread because the print dialog and the label scenes need it.
     */
    private void printRoasts(AppModel model, Roast... roasts) {
        Platform.runLater(() -> {
            PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = m_("Roast") + " " + roasts[0].getLot().getIdTag();
            // Three roasts give a job name like "Roast <first id> + 2".
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            // One page per roast, numbered from 1, so the dialog can offer a subset.
            printerJob.getJobSettings().setPageRanges(new PageRange(1, roasts.length));

            // The paper is built from the print window's width, height and unit, with zero
            // margins.
            Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(), printWindowController.getHeight(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);
            if (printerJob.showPrintDialog(application.getStage())) {
                List<RoastLabel> labels = new ArrayList<>();
                // Read again because the user may have changed the layout in the dialog.
                pageLayout = printerJob.getJobSettings().getPageLayout();
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    // Pages are 1-based and the array is 0-based: range 2-3 prints roasts[1] and
                    // roasts[2].
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {
                        final Roast roast = roasts[i];
                        // The QR code is 30 times the print font size, e.g. 300 for size 10.
                        RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast), new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30, model.getPreferences().getPrintFontSize() * 30, 0.25d));
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
                        Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
                        Stage stage = new Stage();
                        stage.setScene(scene);
                        // Showing and hiding a throwaway stage applies CSS and lays out the label
                        // so it has its final size before printing.
                        stage.show();
                        stage.hide();
                        labels.add(roastLabel);
                    }
                }
                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(Roast... roasts) {
        printRoastsCustom(appModel, roasts);
    }

    private void printRoastsCustom(AppModel model, Roast... roasts) {
        // Must run on the JavaFX thread; showAndWait at the end blocks until the print window
        // closes.
        assert Platform.isFxApplicationThread();

        double minWidth = 500;

        printWindow.sizeToScene();
        printWindow.setMinWidth(minWidth);
        printWindow.setWidth(minWidth);
        // On Windows the sizing is repeated after the current pulse, and a window placed above the
        // screen top is moved to y = 0.
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(() -> {
                printWindow.sizeToScene();
                printWindow.setMinWidth(minWidth);
                printWindow.setWidth(minWidth);
                if (printWindow.getY() < 0) {
                    printWindow.setY(0);
                }
            });
        }

        printWindowController.init(Printer.getAllPrinters());

        PrinterJob defaultPrinterJob = null;

        // The stored value must be a PageOrientation constant name; any other string makes valueOf
        // throw.
        String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));

        // Printer fallback order: the saved printer by name, the system default, a job on the
        // default printer, then the first installed printer. If none works, an error is shown and
        // the window never opens.
        String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
        Printer defaultPrinter = Printer.getAllPrinters().stream().filter(p -> p.getName().equals(printerName)).findFirst().orElse(null);
        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }
        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream().findFirst().map(PrinterJob::createPrinterJob).orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("No printer found!"));
                    return;
                }
            }
        }

        // -1 marks an unsaved size; both saved values must be positive to be used.
        double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
        double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);
        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            // paper dimensions are given in points (1/72 inch)
            Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
            // Converted to the window's unit and rounded to whole units: A4 width 595 pt is 8.26
            // in, about 209.9 mm, so 210 in millimetres.
            Measure w = new Measure(paper.getWidth() / 72, Unit.IN);
            Measure h = new Measure(paper.getHeight() / 72, Unit.IN);
            printWindowController.setWidth(roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }

        printWindowController.setOnSwitchToSystemDialogue(e -> _lambda$printRoastsCustom$47(model, roasts, e));
        printWindowController.setOnPreview(e -> _lambda$printRoastsCustom$48(model, roasts, e));
        printWindowController.setOnPrint(e -> _lambda$printRoastsCustom$49(roasts, model, e));
        printWindow.showAndWait();
    }

    private ContextMenu createBulkPrintContextMenu() {
        MenuItem printBulk = new MenuItem(m_("Print selected"));
        printBulk.setOnAction(e -> _lambda$createBulkPrintContextMenu$52(e));
        MenuItem printBulkBeta = new MenuItem(m_("Print selected (legacy)"));
        printBulkBeta.setOnAction(e -> _lambda$createBulkPrintContextMenu$55(e));
        return new ContextMenu(printBulk, printBulkBeta);
    }

    /**
     * Builds every window once; later calls only show and refill them.
     */
    private void initComponents() {

        finishPanel = new FinishPanel();
        // The zero start and end times are set before the listeners are added, so these defaults
        // do not fire them.
        finishPanel.setStartTime(0L);
        finishPanel.setEndTime(0L);
        finishPanel.startTimeProperty().addListener((s,o,n) -> _lambda$initComponents$56(s, o, n));
        finishPanel.endTimeProperty().addListener((s,o,n) -> _lambda$initComponents$57(s, o, n));

        FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
        preferencesController = fxmlLoader.getController();
        preferencesController.setConnection(syncService.getConnection());
        // Printing started from preferences uses the same custom print window.
        preferencesController.setPrintFunction((m,r) -> printRoastsCustom(m, r));

        preferencesWindow = new Stage();
        preferencesWindow.initOwner(application.getStage());
        preferencesWindow.initModality(Modality.APPLICATION_MODAL);
        preferencesWindow.setTitle(m_("Preferences"));
        preferencesWindow.setMinWidth(700);
        preferencesWindow.setMinHeight(500);
        preferencesWindow.setScene(new Scene(fxmlLoader.getRoot()));
        preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);

        roastInfoWindow  = new ButtonBarWindow().withButton(m_("Close"), e -> _lambda$initComponents$59(e));
        // Non-modal and not kept on top, so the main window stays usable while roast info is open.
        roastInfoWindow.initModality(Modality.NONE);
        roastInfoWindow.setAlwaysOnTop(false);
        roastInfoWindow.getRoot().setCenter(roastInfoPanel);

        JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

        fxmlLoader = loadPage("layout/PrintWindow.fxml");
        printWindowController = fxmlLoader.getController();
        printWindow = new Stage();
        printWindow.initOwner(application.getStage());
        printWindow.initModality(Modality.APPLICATION_MODAL);
        printWindow.setTitle(m_("Print"));
        printWindow.setMinWidth(500);
        printWindow.setMinHeight(200);
        printWindow.setScene(new Scene(fxmlLoader.getRoot()));
        printWindow.getScene().getStylesheets().add(STYLE_SHEET);

        FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
        mainPanelController = mainPanelLoader.getController();
        mainPanelController.setMessageListener(this);

        // The root of MainPanel.fxml must be a BorderPane, or this cast throws.
        mainPanel = (BorderPane) mainPanelLoader.getRoot();
        mainPanel.setTop(createMenuBar());

    }
}
