/*
 * Prints roast labels from the running program to a CUPS queue with the cups-pdf backend and
 * checks each print by reading the new PDF back: its text through pdftotext, and its embedded
 * images decoded as QR codes with ZXing. startProgram finds the queue and the output directories,
 * then starts the program logged in with two finished roasts, R-9001 and R-501, listed under
 * "Roasted". The tests must run in their fixed order because they share state: test 1 checks the
 * printer and orientation that its print saves, test 2 expects them offered again, and test 4
 * expects the size entered in test 3. Each test takes the time just before printing, and
 * printedPdf waits for the single PDF written since then and renames it so the next test doesn't
 * count it.
 */
package org.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.ui.SwingUi.all;
import static org.pelviria.roastingintelligence.ui.SwingUi.button;
import static org.pelviria.roastingintelligence.ui.SwingUi.edt;
import static org.pelviria.roastingintelligence.ui.SwingUi.waitForWindow;
import static org.pelviria.roastingintelligence.ui.SwingUi.waitUntil;

import com.pelviria.roastingintelligence.ui.AppFixture;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Assumptions;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Roast labels printed from the running program to the CUPS PDF printer (cups-pdf), then read
 * back from the PDF file: the JavaFX print window (printer, size, orientation, preview, one label
 * and several) and the legacy Swing printing (label setup dialogue, system dialogue with the
 * debugging preview). Skipped where no cups-pdf printer is set up.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LabelPrintingTest {

    /**
     * Queue name taken from lpstat; null when no queue uses cups-pdf, and then every test in the
     * class is skipped.
     */
    private static String printerName;
    /**
     * Both places cups-pdf may write to, searched together by printedPdf for new files.
     */
    private static List<Path> pdfDirectories;
    /**
     * One running program shared by all four ordered tests, so selections, preferences and kept
     * sizes carry over between them.
     */
    private static AppFixture app;

    @BeforeAll
    static void startProgram() throws Exception {
        printerName = pdfPrinter();
        // An assumption failing in BeforeAll marks the class as skipped rather than failed.
        Assumptions.assumeTrue(printerName != null, "no CUPS printer with the cups-pdf backend");
        // run returns null on a missing command or a nonzero exit, so a version call is enough to
        // tell whether pdftotext is installed.
        Assumptions.assumeTrue(run("pdftotext", "-v") != null, "pdftotext missing");
        pdfDirectories = pdfDirectories();
        // debug logging of SwingController shows the legacy preview of the labels
        System.setProperty("org.apache.commons.logging.LogFactory", "org.apache.commons.logging.impl.LogFactoryImpl");
        // Set before the program starts, so its loggers are created with these settings.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        // Every other logger stays off; only the one named on the next line logs at debug level.
        System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "off");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.pelviria.roastingintelligence.SwingController", "debug");
        app = AppFixture.startLoggedIn(Map.of("roastingMachineId", "1"));
        // The lot id comes from the tag after "R-", so these are lots 9001 and 501, which roastUri
        // expects in the QR codes. R-9001 started two minutes ago and R-501 one minute ago.
        SwingUi.addFinishedRoast(app, "R-9001", 120000);
        SwingUi.addFinishedRoast(app, "R-501", 60000);
        // "Roasted" shows the finished batches only, and lets several be selected
        app.fx(() -> {
            ((ToggleButton) app.stage.getScene().lookup("#toggleButtonRoasted")).fire();
            return null;
        });
        // Waits until both seeded roasts are in the list before any test selects them.
        app.waitFor(() -> app.mainPanel.getProductionList().getItems().size() == 2, 20);
    }

    /**
     * Runs a command and returns its combined output, or null on failure.
     */
    private static String run(String... command) {
        try {
            // Merging stderr into stdout lets one read drain everything, so the process can't
            // stall on a full error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Output is read to its end before waiting. If waitFor times out, the && stops before
            // exitValue, which would throw for a process still running.
            return process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0 ? output : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** The CUPS queue that prints with the cups-pdf backend. */
    private static String pdfPrinter() {
        // Lines look like "device for Labels: cups-pdf:/", which yields "Labels". Only the first
        // matching queue is used.
        String devices = run("lpstat", "-v");
        if (devices != null) {
            for (String line : devices.split("\n")) {
                if (line.startsWith("device for ") && line.contains(": cups-pdf:")) {
                    return line.substring("device for ".length(), line.indexOf(": cups-pdf:"));
                }
            }
        }
        return null;
    }

    /** Where cups-pdf writes: its Out directory (${HOME} is the submitting user's home) and the anonymous one. */
    private static List<Path> pdfDirectories() throws Exception {
        // The home directory goes into the ${HOME} of cups-pdf's Out setting.
        String user = System.getProperty("user.name");
        String home = "/root";
        for (String line : Files.readAllLines(Path.of("/etc/passwd"))) {
            String[] fields = line.split(":");
            // Field 5 of an /etc/passwd line is the home directory. If the user has no line,
            // "/root" stays. If the user has several, the last one wins.
            if (fields.length > 5 && fields[0].equals(user)) {
                home = fields[5];
            }
        }
        // Defaults for when the config file is unreadable or doesn't set these keys.
        String out = "${HOME}/PDF";
        String anonymous = "/var/spool/cups-pdf/ANONYMOUS";
        Path config = Path.of("/etc/cups/cups-pdf.conf");
        if (Files.isReadable(config)) {
            for (String line : Files.readAllLines(config)) {
                // The prefix lengths are 4 and 12, and commented lines such as "#Out ..." don't
                // match, so only active settings override the defaults.
                if (line.startsWith("Out ")) {
                    out = line.substring(4).trim();
                } else if (line.startsWith("AnonDirName ")) {
                    anonymous = line.substring(12).trim();
                }
            }
        }
        // Example: Out "${HOME}/PDF" with home /home/roaster gives /home/roaster/PDF.
        return List.of(Path.of(out.replace("${HOME}", home).replace("${USER}", user)), Path.of(anonymous));
    }

    /** The text of the PDF file that cups-pdf writes after the given time, pages separated by form feeds. */
    private static String printedPdf(long since) throws Exception {
        // Refilled on every poll, so only the latest scan decides.
        List<File> found = new ArrayList<>();
        waitUntil(() -> {
            found.clear();
            for (Path directory : pdfDirectories) {
                File[] files = directory.toFile().listFiles((d, n) -> n.endsWith(".pdf"));
                if (files != null) {
                    for (File file : files) {
                        // Accepts files stamped up to a second before the print started. For
                        // example, since 10 500 ms admits lastModified 9 500. Empty files are not
                        // yet usable and are skipped.
                        if (file.lastModified() >= since - 1000 && file.length() > 0) {
                            found.add(file);
                        }
                    }
                }
            }
            // Keeps polling until exactly one new non-empty PDF exists and pdftotext can read it.
            // Two new files never satisfy this, and the wait ends in an AssertionError after 60 s.
            return found.size() == 1 && run("pdftotext", "-layout", found.get(0).getPath(), "-") != null;
        }, 60);
        Thread.sleep(500);
        File pdf = found.get(0);
        // one test, one file: moved away so the next test finds its own
        File read = new File(pdf.getPath() + ".read");
        // The ".read" suffix takes the file out of the ".pdf" filter above.
        Files.move(pdf.toPath(), read.toPath());
        pdf = read;
        // the legacy labels are text (the id's hyphen reads back as a minus sign); the JavaFX
        // labels are drawn, with the QR code of the roast as image
        String text = run("pdftotext", "-layout", pdf.getPath(), "-").replace('\u2212', '-');
        // A fresh directory per call keeps earlier prints' images out of this result.
        Path images = Files.createTempDirectory("labels");
        // pdfimages numbers its files under the prefix "qr", so sorting by name keeps extraction
        // order. Each image adds a line "QR <decoded text>" after the page text.
        run("pdfimages", "-png", pdf.getPath(), images.resolve("qr").toString());
        try (var files = Files.list(images)) {
            for (Path image : files.sorted().toList()) {
                text += "\nQR " + decodeQrCode(ImageIO.read(image.toFile()));
            }
        }
        return text;
    }

    private static String decodeQrCode(BufferedImage image) throws Exception {
        // Reads ARGB pixels row by row, with the scan width equal to the image width, which is the
        // layout RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        // decode throws when it finds no QR code, so any image in the PDF that isn't one fails the
        // test.
        return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    /**
     * The QR content expected for a lot: the test server's address and port plus /r/roast/ and the
     * lot id.
     */
    private static String roastUri(long lotId) {
        return "http://127.0.0.1:" + app.server.getPort() + "/r/roast/" + lotId;
    }

    private static int pages(String pdfText) {
        // pdftotext ends each page with a form feed, and the -1 limit keeps the trailing empty
        // piece. For example, "a\fb\f\nQR x" splits into three pieces, giving 2 pages; the
        // appended QR lines don't change the count.
        return pdfText.split("\f", -1).length - 1;
    }

    /** Selects the roasts in the production list and chooses an entry of the bulk print menu. */
    private static void printSelected(String entry, int... indices) throws Exception {
        // Clears the selection first, so rows selected by an earlier test aren't printed again.
        app.fx(() -> {
            app.mainPanel.getProductionList().getSelectionModel().clearSelection();
            for (int index : indices) {
                app.mainPanel.getProductionList().getSelectionModel().select(index);
            }
            app.mainPanel.getBulkPrintButton().fire();
            return null;
        });
        // The bulk print button shows a context menu; its entry is found by text among the showing
        // JavaFX windows. orElseThrow fails when the menu or entry is absent.
        MenuItem item = app.fx(() -> javafx.stage.Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> entry.equals(i.getText())).findFirst().orElseThrow());
        // not waited for: the print window blocks in showAndWait
        Platform.runLater(() -> {
            item.getParentPopup().hide();
            item.fire();
        });
    }

    /**
     * Positions depend on the order of the recent roasts, so rows are found by id tag rather than
     * fixed indices.
     */
    private static int indexOf(String idTag) throws Exception {
        return app.fx(() -> {
            List<Object> items = app.mainPanel.getProductionList().getItems();
            for (int i = 0; i < items.size(); i++) {
                if (idTag.equals(((Roast) items.get(i)).getLot().getIdTag())) {
                    return i;
                }
            }
            throw new AssertionError("No roast " + idTag + " in " + items);
        });
    }

    @Test
    @Order(1)
    void printOneLabelWithPreviewFromThePrintWindow() throws Exception {
        printSelected("Print selected", indexOf("R-501"));
        // The print window and its controller are read from the program's fields.
        Stage printWindow = (Stage) app.field("printWindow");
        app.waitFor(printWindow::isShowing, 20);
        PrintWindowController controller = (PrintWindowController) app.field("printWindowController");
        app.fx(() -> {
            assertTrue(controller.getAvailablePrinters().stream().anyMatch(p -> p.getName().equals(printerName)));
            // Asserts first that the controller offers the cups-pdf queue, then selects it by
            // name.
            controller.setSelectedPrinter(Printer.getAllPrinters().stream().filter(p -> p.getName().equals(printerName)).findFirst().orElseThrow());
            controller.setWidth(100);
            controller.setHeight(62);
            controller.setOrientation(PageOrientation.LANDSCAPE);
            ((Button) printWindow.getScene().lookup("#previewButton")).fire();
            return null;
        });
        // The preview window is found by its title among the showing stages.
        Stage preview = app.fx(() -> (Stage) javafx.stage.Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "Print preview".equals(((Stage) w).getTitle()) && w.isShowing()).findFirst().orElseThrow());
        app.fx(() -> {
            // The label is the first child of the preview's root, and its "A" entry holds the id
            // tag.
            RoastLabel label = (RoastLabel) preview.getScene().getRoot().getChildrenUnmodifiable().get(0);
            assertEquals("R-501", label.getData().get("A").getText());
            // landscape: the 100 x 62 label lies on its side, 62 wide, shown 4 times as large
            assertEquals(62 * 4, preview.getWidth(), 1);
            preview.close();
            return null;
        });
        // Taken before printing, so printedPdf only accepts files written after this point.
        long since = System.currentTimeMillis();
        // Fired without waiting, so this thread is free to poll for the PDF.
        Platform.runLater(() -> ((Button) printWindow.getScene().lookup("#printButton")).fire());
        String text = printedPdf(since);
        assertEquals(1, pages(text), text);
        assertTrue(text.contains("QR " + roastUri(501)), text);
        // Printing stores the chosen printer and orientation under these keys, and test 2 expects
        // them back as defaults.
        java.util.prefs.Preferences prefs = ((org.pelviria.roastingintelligence.PreferencesStore) app.field("preferences")).getPreferences();
        assertEquals(printerName, prefs.get("PrinterJob.printer", null));
        assertEquals("LANDSCAPE", prefs.get("PrinterJob.orientation", null));
    }

    @Test
    @Order(2)
    void printSeveralLabelsFromThePrintWindow() throws Exception {
        // Two roasts selected: the print window prints one label per roast.
        printSelected("Print selected", indexOf("R-501"), indexOf("R-9001"));
        Stage printWindow = (Stage) app.field("printWindow");
        app.waitFor(printWindow::isShowing, 20);
        // the printer, size and orientation of the last print are offered again
        PrintWindowController controller = (PrintWindowController) app.field("printWindowController");
        app.fx(() -> {
            assertEquals(printerName, controller.getSelectedPrinter().getName());
            assertEquals(100, controller.getWidth().doubleValue(), 1e-9);
            assertEquals(PageOrientation.LANDSCAPE, controller.getOrientation());
            return null;
        });
        long since = System.currentTimeMillis();
        Platform.runLater(() -> ((Button) printWindow.getScene().lookup("#printButton")).fire());
        String text = printedPdf(since);
        // One page per label, each carrying its own roast's QR code.
        assertEquals(2, pages(text), text);
        assertTrue(text.contains("QR " + roastUri(501)), text);
        assertTrue(text.contains("QR " + roastUri(9001)), text);
    }

    @Test
    @Order(3)
    void printOneLabelLegacy() throws Exception {
        // the roast's menu entry "Print roast label (legacy)" runs this on the Swing thread
        int index = indexOf("R-501");
        Roast roast = app.fx(() -> (Roast) app.mainPanel.getProductionList().getItems().get(index));
        // Queued rather than run through edt, because this call opens the label setup dialogue and
        // the test thread must stay free to fill it in.
        javax.swing.SwingUtilities.invokeLater(() -> ((org.pelviria.roastingintelligence.SwingController) app.field("swingController")).printRoastCustom(roast));
        PrintDialog dialog = (PrintDialog) waitForWindow(w -> w instanceof PrintDialog, 20);
        long since = System.currentTimeMillis();
        edt(() -> {
            @SuppressWarnings("unchecked")
            JComboBox<PrintService> printers = all(dialog.getContentPane(), JComboBox.class).get(0);
            for (int i = 0; i < printers.getItemCount(); i++) {
                if (printerName.equals(printers.getItemAt(i).getAttribute(PrinterName.class).getValue())) {
                    printers.setSelectedIndex(i);
                }
            }
            List<JFormattedTextField> size = all(dialog.getContentPane(), JFormattedTextField.class);
            // The first two formatted fields are taken as width and height; this 100 x 62 size is
            // kept for test 4.
            size.get(0).setText("100");
            size.get(1).setText("62");
            button(dialog.getContentPane(), "Landscape").doClick();
            button(dialog.getContentPane(), "Ok").doClick();
            return null;
        });
        String text = printedPdf(since);
        assertEquals(1, pages(text), text);
        // Legacy labels are text, so the id tag, blend and roaster name read back directly from
        // the page text.
        assertTrue(text.contains("R-501"), text);
        assertTrue(text.contains("House Blend"), text);
        assertTrue(text.contains("Roaster 1"), text);
    }

    @Test
    @Order(4)
    void printSeveralLabelsLegacyWithPreview() throws Exception {
        printSelected("Print selected (legacy)", indexOf("R-501"), indexOf("R-9001"));
        PrintDialog dialog = (PrintDialog) waitForWindow(w -> w instanceof PrintDialog, 20);
        // the size is kept from the last legacy print; switch to the system dialogue
        assertEquals("100", edt(() -> all(dialog.getContentPane(), JFormattedTextField.class).get(0).getText()));
        // the kept size stays valid when only one of its fields is edited
        assertTrue(edt(() -> {
            // Only the height changes to 60, while the width keeps 100.
            all(dialog.getContentPane(), JFormattedTextField.class).get(1).setText("60");
            return button(dialog.getContentPane(), "Ok").isEnabled();
        }));
        edt(() -> {
            button(dialog.getContentPane(), "Switch to system print dialogue").doClick();
            return null;
        });
        // This preview appears because SwingController logs at debug level, as set in
        // startProgram. It holds one RoastLabel, even though two roasts are printed.
        Window preview = waitForWindow(w -> w instanceof PreviewFrame, 20);
        assertEquals(1, (int) edt(() -> all((PreviewFrame) preview, org.pelviria.roastingintelligence.ui.components.RoastLabel.class).size()));
        // The system dialogue is the showing JDialog that isn't the label setup dialogue.
        JDialog system = (JDialog) waitForWindow(w -> w instanceof JDialog && w.isShowing() && !(w instanceof PrintDialog), 20);
        long since = System.currentTimeMillis();
        // Queued, so the test thread can wait for the PDF while the click is handled.
        javax.swing.SwingUtilities.invokeLater(() -> button(system.getContentPane(), "Print").doClick());
        String text = printedPdf(since);
        assertEquals(2, pages(text), text);
        String[] pages = text.split("\f");
        // != on booleans means "exactly one": each id tag is on one page and not the other. For
        // example, true on page 0 and false on page 1 passes, while true on both pages fails.
        assertTrue(pages[0].contains("R-501") != pages[1].contains("R-501"), text);
        assertTrue(pages[0].contains("R-9001") != pages[1].contains("R-9001"), text);
        // the preview closes with the print
        waitUntil(() -> !edt(preview::isDisplayable), 20);
    }
}
