/*
 * Backs a print settings dialog: printer choice, paper width and height in a locale-dependent
 * unit, page orientation, and buttons that trigger preview, print or a switch to the system print
 * dialog. The selected-printer, width and height properties are the controls' own properties,
 * taken in initialize, so their accessors work only after FXML loading. The caller supplies the
 * actions through the setOn methods, and the switch and preview buttons stay hidden until a
 * handler is set. init copies the available printers into the list that getAvailablePrinters
 * exposes.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.reverseButtonBars;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.selectToggle;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintWindowController implements Initializable {

    private final Log log = LogFactory.getLog(PrintWindowController.class);

    // controls
    @FXML
    private VBox content;
    @FXML
    private ComboBox<Printer> printerComboBox;
    @FXML
    private MeasureEditor widthEditor;
    @FXML
    private MeasureEditor heightEditor;
    @FXML
    private HBox buttonBar;
    /**
     * Not declared in FXML. It is created in initialize and inserted first in the button bar, so
     * its setter needs initialize to have run.
     */
    private Button switchButton;
    @FXML
    private Button previewButton;
    @FXML
    private Button printButton;
    @FXML
    private ToggleGroup orientationToggleGroup;

    /**
     * Fixed in the constructor from the default locale and exposed read-only.
     */
    private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();

    private final ObservableList<Printer> printers = FXCollections.observableArrayList();

    // bean properties
    private ObjectProperty<Printer> selectedPrinter;

    private ObjectProperty<Number> width;

    private ObjectProperty<Number> height;

    /**
     * Starts as portrait and afterwards follows the selected toggle through the listener in
     * initialize.
     */
    private final ObjectProperty<PageOrientation> orientation = new SimpleObjectProperty<>(PageOrientation.PORTRAIT);

    public PrintWindowController() {
        String country = Locale.getDefault().getCountry();
        // Country codes US, LR and MM select inches. Any other code, including an empty one,
        // selects millimetres: en_US gives IN, de_DE gives MM.
        if (country != null && (country.equals(Locale.US.getCountry()) || country.equals("LR") || country.equals("MM"))) {
            unit.set(Unit.IN);
        } else {
            unit.set(Unit.MM);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        selectedPrinter = printerComboBox.valueProperty();
        width = widthEditor.valueProperty();
        height = heightEditor.valueProperty();
        orientationToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // Each radio button carries its PageOrientation as user data, and the selection is
            // copied into the orientation property.
            orientation.set((PageOrientation) ((RadioButton) newToggle).getUserData());
        });

        reverseButtonBars(content);

        switchButton = new Button(m_("Switch to system print dialogue"));
        // Visible only while an action handler is set; setting the handler back to null hides the
        // button again.
        switchButton.visibleProperty().bind(switchButton.onActionProperty().isNotNull());
        buttonBar.getChildren().add(0, switchButton);

        previewButton.visibleProperty().bind(previewButton.onActionProperty().isNotNull());
        // Binding managed to visible means a hidden preview button takes no space in the bar.
        previewButton.managedProperty().bind(previewButton.visibleProperty());
    }

    public void init(ObservableSet<Printer> availablePrinters) {
        log.info("Printers found: " + availablePrinters.stream().map(p -> p.getName()).collect(Collectors.joining("; ")));
        log.info("Default printer: " + Printer.getDefaultPrinter());
        // setAll replaces any printers from an earlier call.
        printers.setAll(availablePrinters);
    }

    public void setOnSwitchToSystemDialogue(EventHandler<ActionEvent> eventHandler) {
        switchButton.setOnAction(eventHandler);
    }

    public void setOnPreview(EventHandler<ActionEvent> eventHandler) {
        previewButton.setOnAction(eventHandler);
    }

    public void setOnPrint(EventHandler<ActionEvent> eventHandler) {
        printButton.setOnAction(eventHandler);
    }

    public HBox getButtonBar() {
        return buttonBar;
    }

    public ReadOnlyObjectProperty<Unit> unitProperty() {
        return this.unit;
    }

    public Unit getUnit() {
        return this.unit.get();
    }

    public ObservableList<Printer> getAvailablePrinters() {
        return printers;
    }

    public ObjectProperty<Printer> selectedPrinterProperty() {
        return selectedPrinter;
    }

    public Printer getSelectedPrinter() {
        return selectedPrinter.get();
    }

    public void setSelectedPrinter(Printer selectedPrinter) {
        this.selectedPrinter.set(selectedPrinter);
    }

    public ObjectProperty<Number> widthProperty() {
        return this.width;
    }

    public Number getWidth() {
        return this.width.get();
    }

    public void setWidth(Number width) {
        this.width.set(width);
    }

    public ObjectProperty<Number> heightProperty() {
        return this.height;
    }

    public Number getHeight() {
        return this.height.get();
    }

    public void setHeight(Number height) {
        this.height.set(height);
    }

    public ObjectProperty<PageOrientation> orientationProperty() {
        return this.orientation;
    }

    public PageOrientation getOrientation() {
        return this.orientation.get();
    }

    public void setOrientation(PageOrientation orientation) {
        // Goes through the toggle group instead of the property. The orientation property is then
        // updated by the selection listener, so property and radio buttons cannot disagree.
        selectToggle(orientationToggleGroup, orientation);
    }

    @FXML
    public void close() {
        // Hides whichever window currently shows the content node.
        content.getScene().getWindow().hide();
    }
}
