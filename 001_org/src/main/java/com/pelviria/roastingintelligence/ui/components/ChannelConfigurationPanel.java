package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.model.Channel.Visibility.CHART;
import static org.pelviria.roastingintelligence.model.Channel.Visibility.STATUS;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ResourceBundleListCell;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusRtuSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusUdpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericSiemensS7SourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.OverrideResourceBundle;

public class ChannelConfigurationPanel extends BorderPane implements Initializable {
    private static final String DISABLED_COLOR = "#cacecf";
    private static final String BORDER_STYLE = "-fx-border-style: solid; -fx-border-width: 1px 0 0 0; -fx-border-color: -fx-color-black";
    @FXML
    private Region colorRegion;
    @FXML
    private ComboBox<MeasurementSourceFactory> sourceComboBox;
    @FXML
    private Button sourceConfigurationButton;
    @FXML
    private ComboBox<Integer> indexComboBox;
    @FXML
    private Label indexLabel;
    @FXML
    private ComboBox<String> typeComboBox;
    @FXML
    private ColorPicker colorPicker;
    @FXML
    private CheckBox statusVisibleCheckbox;
    @FXML
    private CheckBox chartVisibleCheckbox;
    @FXML
    private MeasureEditor offsetEditor;
    @FXML
    private ToggleSwitch rorSwitch;

    private final StringProperty channelName = new SimpleStringProperty();
    private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<>();
    /**
     * Starts suspended so that no wrapped listener fires before init has set a channel; every
     * wrapped listener dereferences channel.
     */
    private final BooleanProperty updateListenersSuspended = new SimpleBooleanProperty(true);

    private final ObservableList<MeasurementSourceFactory> sourceFactories = FXCollections.observableArrayList();

    private volatile Channel channel;

    private Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters;
    /**
     * Keyed by instance identity. Lookups must use the same parameter objects that are stored in
     * deviceParameters.
     */
    private final Map<SourceParameter, Control> parameterComponents = new IdentityHashMap<>();

    private Map<MeasurementSourceFactory, String> styles;

    private final ChannelConfigurationListener channelConfigurationListener;

    public ChannelConfigurationPanel(ChannelConfigurationListener channelConfigurationListener) {
        JavaFxUtil.loadComponent(this);
        this.channelConfigurationListener = channelConfigurationListener;
    }

    /**
     * Example: 4 gives [0, 1, 2, 3]; 0 or less gives an empty array.
     */
    private Integer[] createIndexes(int numIndexes) {
        Integer[] indexes = new Integer[numIndexes];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /**
     * Every control listener goes through this so that programmatic updates can be muted with
     * updateListenersSuspended.
     */
    private <T> ChangeListener<T> wrap(ChangeListener<T> listener) {
        return new SuspendableChangeListener<>(listener, updateListenersSuspended);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        JavaFxUtil.bindStyleToColor("-fx-background-color", colorRegion.styleProperty(), colorPicker.valueProperty());
        JavaFxUtil.bindStyleToColor("-fx-background-color", colorPicker.styleProperty(), colorPicker.valueProperty());
        colorPicker.valueProperty()
                .addListener(wrap((observable, oldValue, newValue) -> {
                    // With "Disabled" selected the picker shows the grey placeholder, which must
                    // not be stored as the channel colour.
                    if (sourceComboBox.getValue() != null) {
                        // The JavaFX components range from 0 to 1, which matches the float
                        // constructor of the AWT colour.
                        channel.setColor(new java.awt.Color((float) newValue.getRed(), (float) newValue.getGreen(),
                                (float) newValue.getBlue(), (float) newValue.getOpacity()));
                        channelConfigurationListener.settingsChanged(channel);
                    }
                }));
        styles = new HashMap<>();
        sourceComboBox.setItems(sourceFactories);
        sourceComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            setSourceFactory(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));
        sourceComboBox.setButtonCell(new TranslatedListCell<>(Messages.m_("Disabled")));
        sourceComboBox.setCellFactory(listView -> new TranslatedListCell<MeasurementSourceFactory>(Messages.m_("Disabled")).withStyles(styles));
        statusVisibleCheckbox.selectedProperty().addListener(wrap((observable, oldValue, newValue) -> {
            if (newValue) {
                channel.getVisibility().add(STATUS);
            } else {
                channel.getVisibility().remove(STATUS);
            }
            channelConfigurationListener.settingsChanged(channel);
        }));
        chartVisibleCheckbox.selectedProperty().addListener(wrap((observable, oldValue, newValue) -> {
            if (newValue) {
                channel.getVisibility().add(CHART);
            } else {
                channel.getVisibility().remove(CHART);
            }
            channelConfigurationListener.settingsChanged(channel);
        }));
        indexComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            // Replacing the index items clears the selection and sends null, which is stored as
            // index 0.
            channel.setIndex((newValue != null ? newValue : 0));
            channelConfigurationListener.settingsChanged(channel);
        }));
        typeComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setProbeType(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));
        offsetEditor.unitProperty().bind(temperatureUnit);
        offsetEditor.valueProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setOffset(newValue.doubleValue());
            channelConfigurationListener.settingsChanged(channel);
        }));
        rorSwitch.onProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setRorEnabled(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));

        // Every descendant except grid panes and "always-visible" nodes is hidden while "Disabled"
        // (null) is selected. "sometimes-visible" nodes get their visibility in setSourceFactory
        // instead. Binding managed to visible makes hidden nodes take no layout space.
        JavaFxUtil.newRecursiveChildrenStream(this).forEach(c -> {
            if (!(c instanceof GridPane) && !c.getStyleClass().contains("always-visible")) {
                if (!c.getStyleClass().contains("sometimes-visible")) {
                    c.visibleProperty().bind(sourceComboBox.getSelectionModel().selectedItemProperty().isNotNull());
                }

                c.managedProperty().bind(c.visibleProperty());
            }
        });
    }

    private void setIndexLabel() {
        MeasurementSourceFactory sourceFactory = sourceComboBox.getSelectionModel().selectedItemProperty().get();

        // The label reads "Hub port" for the hub port source factories and for any source whose
        // phidgetHub parameter is set to "VINT Hub".
        if (sourceFactory != null
                && (Defaults.HUB_PORT_SOURCE_FACTORIES.contains(sourceFactory.getClass()) || containsHubPortParameter(deviceParameters.get(sourceFactory.getClass())))) {
            indexLabel.setText(Messages.m_("Hub port"));
        } else {
            indexLabel.setText(Messages.m_("Channel"));
        }
    }

    private boolean containsHubPortParameter(Set<SourceParameter> parameters) {
        if (parameters == null) {
            return false;
        }
        return parameters.stream().anyMatch(parameter -> {
            if ("phidgetHub".equals(parameter.getName())) {
                return "VINT Hub".equals(parameter.getValue());
            } else {
                return false;
            }
        });
    }

    /**
     * Copies the dialog controls back into the parameter objects. It only works after
     * showSourceConfigurationDialogue has put a control for each visible parameter into
     * parameterComponents. Blank text and no combo selection become null. A selected null item
     * becomes "". Hidden parameters keep their value.
     */
    private Set<SourceParameter> updateDeviceParameters() {
        final Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
        for (final SourceParameter parameter : parameters) {
            if (parameter.isHidden()) {
                continue;
            }
            final String parameterValue;

            if (Boolean.class.equals(parameter.getType())) {
                CheckBox checkbox = (CheckBox) parameterComponents.get(parameter);
                parameterValue = Boolean.valueOf(checkbox.isSelected()).toString();
            } else if (Integer.class.equals(parameter.getType())) {
                final TextField textField = (TextField) parameterComponents.get(parameter);
                TextFormatter<Integer> formatter = (TextFormatter<Integer>) textField.getTextFormatter();
                // A TextFormatter value changes only when text is committed with Enter or loss of
                // focus, so text that was typed but not committed is not read here.
                parameterValue = formatter.getValue() != null ? formatter.getValue().toString() : null;
            } else if (Double.class.equals(parameter.getType())) {
                final TextField textField = (TextField) parameterComponents.get(parameter);
                TextFormatter<Double> formatter = (TextFormatter<Double>) textField.getTextFormatter();
                parameterValue = formatter.getValue() != null ? formatter.getValue().toString() : null;
            } else if (parameter.getOptions() != null) {
                final ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(parameter);
                parameterValue = comboBox.getSelectionModel().getSelectedIndex() != -1 ? (comboBox.getSelectionModel().getSelectedItem() != null ? comboBox.getSelectionModel().getSelectedItem()
                        .toString() : "") : null;
            } else {
                final TextField textField = (TextField) parameterComponents.get(parameter);
                parameterValue = StringUtils.isNotBlank(textField.getText()) ? textField.getText() : null;
            }
            parameter.setValue(parameterValue);
        }
        setIndexLabel();
        channelConfigurationListener.settingsChanged(channel);

        return parameters;
    }

    @FXML
    public void showSourceConfigurationDialogue(ActionEvent e) {
        Dialog<Set<SourceParameter>> dialog = new Dialog<>();
        dialog.setTitle(Messages.m_("Parameters"));
        dialog.setHeaderText(Messages.m_(channel.getSourceFactory().getSimpleName()));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
        dialog.getDialogPane().lookupButton(ButtonType.OK).getStyleClass().add("button--primary");

        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHalignment(HPos.RIGHT);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setFillWidth(false);
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(10.0));
        gridPane.getColumnConstraints().addAll(c1, c2);
        gridPane.setHgap(10.0);
        gridPane.setVgap(10.0);

        int row = 0;

        final Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
        // A row is used for each visible parameter; a refreshable parameter takes one more row for
        // its refresh button.
        for (final SourceParameter parameter : parameters) {
            if (parameter.isHidden()) {
                continue;
            }
            final String label = parameter.getDisplayName() != null ? parameter.getDisplayName() : Messages.m_(parameter.getName());

            if (Boolean.class.equals(parameter.getType())) {
                final CheckBox checkbox = new CheckBox(label);
                checkbox.setSelected(Boolean.TRUE.toString().equals(parameter.getValue()));
                gridPane.add(checkbox, 1, row);
                parameterComponents.put(parameter, checkbox);
            } else if (Integer.class.equals(parameter.getType())) {
                final TextFormatter<Integer> formatter = new TextFormatter<>(new IntegerStringConverter());
                gridPane.add(new Label(label), 0, row);
                final TextField textField = new TextField();
                textField.setTextFormatter(formatter);
                if (parameter.getValue() != null) {
                    // A stored value that does not parse as an integer throws
                    // NumberFormatException.
                    formatter.setValue(Integer.valueOf(parameter.getValue()));
                }
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            } else if (Double.class.equals(parameter.getType())) {
                final TextFormatter<Double> formatter = new TextFormatter<>(new DoubleStringConverter());
                gridPane.add(new Label(label), 0, row);
                final TextField textField = new TextField();
                textField.setTextFormatter(formatter);
                if (parameter.getValue() != null) {
                    formatter.setValue(Double.valueOf(parameter.getValue()));
                }
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            } else if (parameter.getOptions() != null) {
                // Refreshes the options before the combo is built and gives the refresh a copy of
                // all of this source's parameters.
                if (parameter instanceof RefreshableSourceParameter) {
                    final RefreshableSourceParameter rp = (RefreshableSourceParameter) parameter;
                    String[] options = rp.refresh(new ArrayList<>(parameters));
                    rp.setOptions(options);
                }
                gridPane.add(new Label(label), 0, row);
                // Options that have a display name show it; other options go through the message
                // bundle.
                final OverrideResourceBundle bundle = new OverrideResourceBundle(Messages.getBundle());

                for (String option : parameter.getOptions()) {
                    String displayName = parameter.getOptionDisplayName(option);

                    if (displayName != null) {
                        bundle.override(option, displayName);
                    }
                }
                final ComboBox<String> comboBox = new ComboBox<String>(FXCollections
                        .observableArrayList(parameter.getOptions()));
                comboBox.setMaxWidth(Double.MAX_VALUE);
                comboBox.setButtonCell(new ResourceBundleListCell<>(bundle));
                comboBox.setCellFactory(listView -> new ResourceBundleListCell<>(bundle));
                comboBox.getSelectionModel().select(parameter.getValue());
                gridPane.add(comboBox, 1, row);
                parameterComponents.put(parameter, comboBox);
            } else {
                gridPane.add(new Label(label), 0, row);
                final TextField textField = new TextField(parameter.getValue());
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            }

            if (parameter instanceof RefreshableSourceParameter) {
                final RefreshableSourceParameter rp = (RefreshableSourceParameter) parameter;
                final Button refreshButton = new Button(Messages.m_("Update"), new ImageView(JavaFxUtil.ICON_SYNC_WHITE));
                // Writes the current control values into the parameters first, so that refresh
                // sees the unsaved edits. This also notifies the listener before OK is pressed.
                refreshButton.setOnAction((event) -> {
                    final ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(rp);
                    comboBox.getItems().setAll(rp.refresh(updateDeviceParameters()));
                });
                row++;
                gridPane.add(refreshButton, 1, row);
            }

            row++;
        }
        // Generic connectors get a row with a hint to request missing measures by email.
        if (channel.getSourceFactory().equals(GenericModbusRtuSourceFactory.class)
                || channel.getSourceFactory().equals(GenericModbusTcpSourceFactory.class)
                || channel.getSourceFactory().equals(GenericModbusUdpSourceFactory.class)
                || channel.getSourceFactory().equals(GenericSiemensS7SourceFactory.class)) {
            final Label label = new Label(Messages.m_("Missing a measure?"));
            GridPane.setValignment(label, VPos.TOP);

            gridPane.add(label, 0, row);

            final Hyperlink link = new Hyperlink();
            link.setText("support@vendor.example");
            link.setOnAction((ae) -> {
                RoastingIntelligenceApp.showDocument("mailto:support@vendor.example?subject=Generic%20connector%20request");
            });

            final Label messageLabel = new Label(Messages.m_("Please send a message to: "));
            final VBox messagePane = new VBox(messageLabel, link);
            GridPane.setValignment(messagePane, VPos.TOP);

            gridPane.add(messagePane, 1, row);
        }

        // More than five rows get a resizable dialog with scrolling. The support hint row is
        // placed at the current row without counting toward this limit.
        if (row > 5) {
            dialog.setResizable(true);
            ScrollPane scrollPane = new ScrollPane(gridPane);
            scrollPane.setFitToWidth(true);
            dialog.getDialogPane().setContent(scrollPane);
        } else {
            dialog.getDialogPane().setContent(gridPane);
        }
        // OK writes the control values into the parameters and returns them. Cancel returns null
        // and leaves the parameters unchanged.
        dialog.setResultConverter((buttonType) -> {
            if (ButtonType.OK.equals(buttonType)) {
                return updateDeviceParameters();
            }
            return null;
        });

        dialog.show();
        // Window size limits are applied only after show(), when the dialog window exists. The
        // minimum height reuses the 300 minimum width. The maximum height is the screen height
        // less 50. A window placed above the screen top is moved to the screen's top edge.
        if (row > 5) {
            Stage stage = (Stage) getScene().getWindow();
            Window window = dialog.getDialogPane().getScene().getWindow();
            double minWidth = 300;
            double maxHeight = JavaFxUtil.getScreenBounds(stage).getHeight() - 50;
            JavaFxUtil.setWindowMinWidth(window, minWidth);
            JavaFxUtil.setWindowMinHeight(window, minWidth);
            JavaFxUtil.setWindowMaxHeight(window, maxHeight);

            if (window.getY() < 0) {
                window.setY(JavaFxUtil.getScreenBounds(stage).getMinY());
            }
        }
    }

    /**
     * Must run on the FX application thread. Repopulating the factory list happens while listeners
     * are suspended, so selection changes in the combo do not reach the channel.
     */
    public void init(Channel channel, Collection<? extends MeasurementSourceFactory> sourceFactories,
            Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters) {
        assert Platform.isFxApplicationThread();
        this.channel = channel;
        this.channelName.set(Messages.m_(channel.getName()));
        this.deviceParameters = deviceParameters;
        this.updateListenersSuspended.set(true);
        this.sourceFactories.clear();
        // The null entry is the "Disabled" choice rendered by TranslatedListCell.
        this.sourceFactories.add(null);
        this.sourceFactories.addAll(sourceFactories);
        this.updateListenersSuspended.set(false);

        // Marks the first factory of each group with a top border. The group start indexes are
        // sorted, and a factory whose position in Defaults.SOURCE_FACTORIES reaches the next start
        // gets BORDER_STYLE; the next start then moves to the first group start above that
        // position. Example: group starts 0, 4, 9 and factories at positions 0, 2, 5, 10 give
        // borders on 0, 5 and 10.
        styles.clear();
        final List<Integer> groups = Arrays.asList(Defaults.SOURCE_FACTORY_GROUPS);
        Collections.sort(groups);
        int nextGroup = groups.get(0);
        for (MeasurementSourceFactory sourceFactory : sourceFactories) {
            int index = ArrayUtils.indexOf(Defaults.SOURCE_FACTORIES, sourceFactory.getClass());
            if (index >= nextGroup) {
                styles.put(sourceFactory, BORDER_STYLE);
                nextGroup = groups.stream().mapToInt(Integer::intValue).filter(g -> g > index).findFirst().orElse(Integer.MAX_VALUE);
            }
        }

        if (channel.getSourceFactory() != null) {
            // Looks up the shared instance for the stored class so it can match a combo item. If
            // the factory is not offered, the channel is switched to disabled.
            MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            if (sourceComboBox.getItems().contains(factory)) {
                setSourceFactory(factory);
            } else {
                setSourceFactory(null);
            }
        } else {
            setSourceFactory(null);
        }
    }

    /**
     * Drops the channel and parameter references. Listeners stay attached, and the next init must
     * set a channel before any control changes.
     */
    public void reset() {
        channel = null;
        channelName.set(null);
        deviceParameters = null;
    }

    /**
     * Pushes the channel's state into the controls. Listeners stay suspended for the duration, so
     * these control updates do not write back into the channel or notify the listener. A channel
     * with a new source factory class gets that factory's first probe type for its name.
     */
    private void setSourceFactory(MeasurementSourceFactory sourceFactory) {
        // "sometimes-visible" controls appear only for channel names that end in "Temperature"
        // with at least one character before it. For all other channels they are unbound and
        // forced hidden.
        if (channel.getName().matches(".+Temperature")) {
            lookupAll(".sometimes-visible").forEach(n -> n.visibleProperty().bind(sourceComboBox.getSelectionModel().selectedItemProperty().isNotNull()));
        } else {
            lookupAll(".sometimes-visible").forEach(n -> {
                n.visibleProperty().unbind();
                n.setVisible(false);
            });
        }

        updateListenersSuspended.set(true);
        String colorHex = DISABLED_COLOR;
        if (sourceFactory != null) {
            if (!sourceFactory.getClass().equals(channel.getSourceFactory())) {
                channel.setSourceFactory(sourceFactory.getClass());
                channel.setProbeType(sourceFactory.getTypes(channel.getName())[0]);
            }
            // Keeps only the low 24 RGB bits, which drops alpha, and pads to six hex digits.
            // Example: RGB 0x0000FF gives "ff", padded to "0000ff".
            colorHex = StringUtils.leftPad(Integer.toHexString(channel.getColor().getRGB() & 0xFFFFFF), 6, "0");
            sourceConfigurationButton.setDisable(sourceFactory.getParameters().isEmpty());
            // Colour cannot be edited for channel names ending in "control" or "Control".
            colorPicker.setDisable(channel.getName().matches(".+[cC]ontrol"));
            // Bean temperature is always shown in the status and the chart, so both checkboxes are
            // forced on and locked.
            statusVisibleCheckbox.setDisable("beanTemperature".equals(channel.getName()));
            chartVisibleCheckbox.setDisable("beanTemperature".equals(channel.getName()));
            if ("beanTemperature".equals(channel.getName())) {
                statusVisibleCheckbox.setSelected(true);
                chartVisibleCheckbox.setSelected(true);
            }
            // The choices are 0 to count minus 1. A count of zero or less gives no choices and
            // disables the combo.
            indexComboBox.getItems().setAll(createIndexes(sourceFactory.getChannelCount()));
            indexComboBox.setDisable(sourceFactory.getChannelCount() <= 0);
            typeComboBox.getItems().setAll(sourceFactory.getTypes(channel.getName()));
            // The type combo is enabled only when there are at least two probe types.
            typeComboBox.setDisable(sourceFactory.getTypes(channel.getName()).length <= 1);
        } else {
            channel.setSourceFactory(null);
        }
        // Because listeners are suspended, this selection does not call setSourceFactory again.
        sourceComboBox.getSelectionModel().select(sourceFactory);
        typeComboBox.getSelectionModel().select(channel.getProbeType());
        colorPicker.setValue(Color.valueOf(colorHex));
        // A stored index outside the factory's channel count falls back to 0.
        indexComboBox.getSelectionModel().select(sourceFactory != null && channel.getIndex() < sourceFactory.getChannelCount() ? channel.getIndex() : 0);
        setIndexLabel();
        statusVisibleCheckbox.setSelected(channel.isVisible(STATUS));
        chartVisibleCheckbox.setSelected(channel.isVisible(CHART));
        offsetEditor.setValue(channel.getOffset());
        rorSwitch.setOn(channel.isRorEnabled());
        updateListenersSuspended.set(false);
    }

    public ObservableList<MeasurementSourceFactory> getSourceFactories() {
        return sourceFactories;
    }

    public StringProperty channelNameProperty() {
        return channelName;
    }

    public String getChannelName() {
        return channelName.get();
    }

    public void setChannelName(String channelName) {
        this.channelName.set(channelName);
    }

    public ObjectProperty<Unit> temperatureUnitProperty() {
        return temperatureUnit;
    }

    /**
     * This is the same value as temperatureUnit, because the editor's unit is bound to it in
     * initialize.
     */
    public Unit getTemperatureUnit() {
        return offsetEditor.unitProperty().get();
    }

    public void setTemperatureUnit(Unit unit) {
        temperatureUnit.set(unit);
    }

    /**
     * Forwards changes to the delegate only while the bound suspension flag is not set.
     */
    private class SuspendableChangeListener<T> implements ChangeListener<T> {
        private final ChangeListener<T> delegate;
        private final BooleanProperty suspended = new SimpleBooleanProperty();

        SuspendableChangeListener(ChangeListener<T> delegate, BooleanProperty suspended) {
            this.delegate = delegate;
            // Binding keeps this flag equal to the panel's shared flag for the listener's
            // lifetime.
            this.suspended.bind(suspended);
        }

        @Override
        public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
            if (suspended.get()) {
                return;
            }
            delegate.changed(observable, oldValue, newValue);
        }
    }
}
