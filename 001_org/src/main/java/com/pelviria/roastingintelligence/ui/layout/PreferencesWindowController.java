package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ChannelConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.DragAndDropLabelEditor;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.SeparatorHeading;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.components.WebLink;
import com.pelviria.roastingintelligence.ui.util.LocaleListCell;
import com.pelviria.roastingintelligence.ui.util.MachineListCell;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MachineConfigUpdater;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Controller for the preferences window. Each setting is exposed as a getter and setter pair over
 * its controls, channel settings are loaded per machine in the background, and channel edits
 * refresh whatever depends on the channel list.
 */
public class PreferencesWindowController implements Initializable, ChannelConfigurationListener {

	private final static String MANUAL_URL_ISOLATING = "https://help.roaster.example/en/knowledge/kb-search-results?term=interferences+probes";

	private final Log log = LogFactory.getLog(PreferencesWindowController.class);

	@FXML
	private TabPane preferencesPane;
	@FXML
	private GridPane firstContentPane;

	// Temperature Tab

	@FXML
	private ToggleGroup weightUnitToggleGroup;
	@FXML
	private ToggleGroup temperatureUnitToggleGroup;
	@FXML
	private ToggleGroup pressureUnitToggleGroup;
	@FXML
	private ToggleGroup rorSmoothingToggleGroup;
	@FXML
	private ToggleGroup qrCodeToggleGroup;
	@FXML
	private RadioButton qrCodeRadioTop;
	@FXML
	private RadioButton qrCodeRadioBottom;
	@FXML
	private RadioButton qrCodeRadioNone;
	@FXML
	private TextFlow rorSmoothingInfoText;
	@FXML
	private ComboBox<Integer> rorComboBox;
	@FXML
	private ToggleGroup autoStartToggleGroup;
	@FXML
	private ComboBox<Unit> roastValueUnitComboBox;
	@FXML
	private ComboBox<Unit> roastValue2UnitComboBox;
	@FXML
	private ComboBox<Locale> localeComboBox;
	@FXML
	private Label localeChangedLabel;

	// Comments Tab

	@FXML
	private ToggleGroup markEventsToggleGroup;
	@FXML
	private Label markEventsPrefixLabel;
	@FXML
	private RadioButton markEventsByTempRadio;
	@FXML
	private RadioButton markEventsByTimeRadio;
	@FXML
	private ToggleGroup timerToggleGroup;
	@FXML
	private CheckBox soundAlarmOnEventsCheckbox;
	@FXML
	private CheckBox stopRoastingConfirmationCheckbox;
	@FXML
	private CheckBox rorBetaEnabled;
	@FXML
	private CheckBox curvePredictionCheckbox;
	@FXML
	private CheckBox firstCrackPredictionCheckbox;
	@FXML
	private CheckBox flickPredictionCheckbox;
	@FXML
	private Text flickPredictionText;
	@FXML
	private CheckBox betweenBatchProtocolCheckbox;
	@FXML
	private CheckBox replayEnabledCheckbox;
	@FXML
	private CheckBox resetGasThresholdCheckbox;
	@FXML
	private Label resetGasThresholdLabel;
	@FXML
	private TextField resetGasThresholdField;
	@FXML
	private CheckBox trackingEnabledCheckbox;
	@FXML
	private CheckBox eventAutoMarkingCheckbox;

	@FXML
	private GridPane smartDetectionAutoStartPanel;
	@FXML
	private VBox smartDetectionNoAutoStartPanel;
	@FXML
	private CheckBox startEndCheckbox;
	@FXML
	private RadioButton autoDetectionRadiobutton;
	@FXML
	private CheckBox autoDetectionCheckbox;
	@FXML
	private RadioButton autoStartRadiobutton;
	@FXML
	private Text autoStartDescription;
	@FXML
	private WebLink autoStartLink;
	@FXML
	private Pane thresholdFieldNoAutoStartPane;
	@FXML
	private Pane thresholdFieldAutoStartPane;
	@FXML
	private MeasureEditor startThresholdField;
	@FXML
	private MeasureEditor endThresholdField;
	@FXML
	private Button resetThresholdButton;

	@FXML
	private CheckBox gasCurveAsCommentsCheckbox;
	@FXML
	private Label gasCurveAsCommentsSuffixLabel;
	@FXML
	private TextField gasCurveAsCommentsField;

	@FXML
	private TimeEditor chartXAxisField;
	@FXML
	private MeasureEditor chartYAxisMinField;
	@FXML
	private MeasureEditor chartYAxisMaxField;
	@FXML
	private MeasureEditor chartRorMinField;
	@FXML
	private MeasureEditor chartRorMaxField;
	@FXML
	private Label chartAxesChangedLabel;
	@FXML
	private Button chartAxesResetButton;

	@FXML
	private CheckBox referenceCommentHistoryHiddenCheckbox;

	@FXML
	private CommentsCustomizationTable commentsCustomizationTable;

	// Devices Tab

	@FXML
	private ComboBox<Machine> machineComboBox;
	@FXML
	private ListView<Channel> channelView;
	@FXML
	private Button resetHintsButton;
	@FXML
	private CheckBox timeLapseCheckBox;

	// Button BAR
	@FXML
	private HBox buttonBar;
	@FXML
	private Button saveButton;
	@FXML
	private Button cancelButton;
	@FXML
	private TextFlow textFlow;

	// Common Values
	private final Collection<MeasurementSourceFactory> sourceFactories = new LinkedHashSet<>();
	private final Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters = new HashMap<>();

	private final BooleanProperty partiallyDisabled = new SimpleBooleanProperty();
	private final BooleanProperty showDemoOptions = new SimpleBooleanProperty();
	private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<>();

	private final ObservableList<Channel> channels = FXCollections.observableArrayList();
	private final BooleanProperty autoStartPossible = new SimpleBooleanProperty(false);
	private final SimpleObjectProperty<Class<?>> autoStartSourceFactoryProperty = new SimpleObjectProperty<>();

	// Current Filter Handling
	@FXML
	private CheckBox filterCheckbox;
	private final BooleanProperty filterPossible = new SimpleBooleanProperty(false);

	private final Set<Class<? extends MeasurementSourceFactory>> filteredSourceFactories = new LinkedHashSet<>();

	// Printer Tab
	@FXML
	private ToggleGroup printLabelStyleToggleGroup;

	@FXML
	private ComboBox<Integer> printFontSizeComboBox;

	@FXML
	private DragAndDropLabelEditor printLabelEditor;

	private BiConsumer<AppModel, Roast> printFunction;

	private final BooleanProperty gasEnabled = new SimpleBooleanProperty(false);

	private CsarConnection connection;

	private Long _machineId;

	private final BooleanProperty trackingSupported = new SimpleBooleanProperty(false);

	public PreferencesWindowController() {

		// Collects every registered source factory. Only factories with parameters get an entry in
		// deviceParameters; getDeviceParameters returns an empty set for the rest.
		Iterable<MeasurementSourceFactory> measurementSourceFactories = RoastingIntelligenceApp
				.retrieveService(MeasurementSourceFactory.class);
		for (MeasurementSourceFactory sourceFactory : measurementSourceFactories) {

			Set<SourceParameter> parameters = sourceFactory.getParameters();
			if (!parameters.isEmpty()) {
				deviceParameters.put(sourceFactory.getClass(), parameters);
			}
			sourceFactories.add(sourceFactory);

		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Common
		temperatureUnit.bind(Bindings.createObjectBinding(() -> {
			return getTemperatureUnit();
		}, temperatureUnitToggleGroup.selectedToggleProperty()));

		// Temperatures

		for (ComboBox<Unit> unitComboBox : Arrays.asList(roastValueUnitComboBox, roastValue2UnitComboBox)) {

			unitComboBox.setButtonCell(new TranslatedListCell<>());
			unitComboBox.setCellFactory(view -> new TranslatedListCell<>());
			unitComboBox.getItems().setAll(Defaults.ROAST_VALUES);
		}

		// One factory serves both the list cells and, when called with null, the button cell.
		Callback<ListView<Locale>, ListCell<Locale>> cellFactory = (view) -> {
			return new LocaleListCell();
		};

		// Languages are sorted by display name, with the system-default entry placed first.
		// getLocale maps that entry back to null by identity.
		ArrayList<Locale> locales = new ArrayList<Locale>();
		Collections.addAll(locales, Defaults.LOCALES);
		Collections.sort(locales, new LocaleComparator());
		locales.add(0, LocaleListCell.SYSTEM_DEFAULT);
		localeComboBox.getItems().setAll(locales);
		localeComboBox.setButtonCell(cellFactory.call(null));
		localeComboBox.setCellFactory(cellFactory);
		// Any change, including one made by setLocale while loading, shows the notice;
		// resetChangeLabels hides it again.
		localeComboBox.valueProperty().addListener((ChangeListener<Locale>) (observable, oldValue, newValue) -> {
			localeChangedLabel.setVisible(true);
		});
		// Unmanaged while hidden, so the hidden label takes up no space.
		localeChangedLabel.managedProperty().bind(localeChangedLabel.visibleProperty());

		// Comments

		flickPredictionCheckbox.disableProperty()
				.bind(partiallyDisabled.or(firstCrackPredictionCheckbox.selectedProperty().not()));
		flickPredictionText.textProperty().bind(Bindings.createStringBinding(() -> {
			return gasEnabled.get() ? Messages.m_(
					"First crack prediction and gas measurement need to be enabled in order for the flick prediction to work. A flick can be influenced by gas management around the first crack.")
					: Messages.m_(
							"First crack prediction needs to be enabled and gas comments need to be made during the roast in order for the flick prediction to work. A flick can be influenced by gas management around the first crack.");
		}, gasEnabled));

		// Turning first-crack prediction off also clears flick prediction, which depends on it.
		// The binding above keeps the flick checkbox disabled meanwhile.
		firstCrackPredictionCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				flickPredictionCheckbox.setSelected(false);
			}
		});

		// The hint is rebuilt on every selection. LOW gets a hint only; HIGH and the standard
		// setting also get a link to the probe-isolation article.
		rorSmoothingToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			List<Node> texts = new ArrayList<Node>();
			switch (getRorSmoothing()) {
			case LOW:
				Text text = new Text(
						Messages.m_("For RoR experts, a “raw” setting to work with very sensitive RoR curves."));
				text.getStyleClass().add("hint");
				texts.add(text);
				break;
			case HIGH:
				text = new Text(Messages.m_(
						"If you need to reduce the RoR curve noise, you can use this setting to apply a smoothing filter. But first we recommend checking the link below for troubleshooting related issues, like isolating the probes."));
				text.getStyleClass().add("hint");
				texts.add(text);
				texts.add(new Text("\n"));
				Hyperlink link = new Hyperlink(Messages.m_("Read the article “Isolating probes”."));
				link.setPadding(new Insets(3, 0, 0, 0));
				link.setOnAction(e -> {
					RoastingIntelligenceApp.showDocument(MANUAL_URL_ISOLATING);
				});
				texts.add(link);
				break;
			default:
				text = new Text(Messages.m_(
						"We suggest using the recommended (standard) RoR curve setting. If you are experiencing too much interference/noise, check the link below for troubleshooting related issues, like isolating the probes. Otherwise, the “Noise smoothing” RoR setting can be used."));
				text.getStyleClass().add("hint");
				texts.add(text);
				texts.add(new Text("\n"));
				link = new Hyperlink(Messages.m_("Read the article “Isolating probes”."));
				link.setPadding(new Insets(3, 0, 0, 0));
				link.setOnAction(e -> {
					RoastingIntelligenceApp.showDocument(MANUAL_URL_ISOLATING);
				});
				texts.add(link);
				break;
			}
			rorSmoothingInfoText.getChildren().setAll(texts);
		});

		Function<Integer, String> renderFunction = (v) -> {
			return v + "s";
		};
		rorComboBox.setItems(FXCollections.observableArrayList(Defaults.RISE_RATES));
		rorComboBox.setButtonCell(new RendererListCell<Integer>(renderFunction));
		rorComboBox.setCellFactory((view) -> new RendererListCell<>(renderFunction));
		rorComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue != null) {
				// Only a RoR maximum still at the old interval's default moves to the new
				// interval's default, so a value the user typed is kept. For example, at 60 s, 60
				// × 0.94 = 56.4 rounds half-even to 56, so a maximum of 56 °C follows the change.
				// The first value ever set has a null oldValue and changes nothing.
				int oldDefault = getDefault(MathUtil.roundHalfToEven(oldValue * 0.94, 0), true);
				if (getChartRorMax() == oldDefault) {
					int newDefault = getDefault(MathUtil.roundHalfToEven(newValue * 0.94, 0), true);
					setChartRorMax(newDefault);
				}
			}
		});

		// The translation must contain exactly two ☑ markers, giving the prefix and the two radio
		// labels. The fallback splits on the marker plus its following space.
		String[] markText = Messages.m_("Mark or hide by ☑ Bean Temperature ☑ Time").split("☑");
		if (markText.length != 3) {
			// translation is probably missing a marker
			log.error("Inaccurate translation: " + Messages.m_("Mark events by ☑ Bean Temperature ☑ Time"));
			markText = "Mark events by ☑ Bean Temperature ☑ Time".split("☑ ");
		}
		markEventsPrefixLabel.setText(markText[0]);
		markEventsByTempRadio.setText(markText[1]);
		markEventsByTimeRadio.setText(markText[2]);

		String translation = Messages.m_("Show gas curve as comments when there are no more than {0}");
		// Text before {0} labels the checkbox and text after it the suffix label. When the
		// placeholder ends the translation, split drops the empty tail and the suffix label keeps
		// its FXML text.
		String[] translationParts = translation.split("\\{0\\}");
		gasCurveAsCommentsCheckbox.setText(translationParts[0]);
		if (translationParts.length > 1) {
			gasCurveAsCommentsSuffixLabel.setText(translationParts[1]);
		}
		gasCurveAsCommentsField.disableProperty().bind(gasCurveAsCommentsCheckbox.selectedProperty().not());
		gasCurveAsCommentsField.setTextFormatter(new TextFormatter<>(new IntegerStringConverter()));
		JavaFxUtil.configureAsNumericTouchInput(gasCurveAsCommentsField);

		trackingEnabledCheckbox.visibleProperty().bind(trackingSupported);

		String[] resetText = Messages.m_("Reset profile slider controls settings at end of roast cycle after {0} seconds")
				.split("\\{0\\}");
		resetGasThresholdCheckbox.setText(resetText[0]);
		resetGasThresholdLabel.setText(resetText.length > 1 ? resetText[1] : "");
		resetGasThresholdField.setTextFormatter(new TextFormatter<>(new IntegerStringConverter()));
		JavaFxUtil.configureAsNumericTouchInput(resetGasThresholdField);
		// The reset checkbox is usable only when replay is on, or when tracking is both supported
		// and enabled.
		resetGasThresholdCheckbox.disableProperty()
				.bind(replayEnabledCheckbox.selectedProperty().or(trackingSupported.and(trackingEnabledCheckbox.selectedProperty())).not());

		// Smart Detection

		startThresholdField.disableProperty().bind(
				partiallyDisabled.or(
						autoStartPossible.and((autoDetectionRadiobutton.selectedProperty().not()
								.or(startEndCheckbox.selectedProperty().not())))
						.or(autoStartPossible.not().and(autoDetectionCheckbox.selectedProperty().not()))));
		startThresholdField.unitProperty().bind(temperatureUnit);
		startThresholdField.enableUnitValueCoupling(true);
		endThresholdField.disableProperty().bind(
				partiallyDisabled.or(
						autoStartPossible.and((autoDetectionRadiobutton.selectedProperty().not()
								.or(startEndCheckbox.selectedProperty().not())))
								.or(autoStartPossible.not().and(autoDetectionCheckbox.selectedProperty().not()))));
		endThresholdField.unitProperty().bind(temperatureUnit);
		endThresholdField.enableUnitValueCoupling(true);

		// The comparison is against the default text, and it is re-evaluated only when the
		// editor's value changes.
		BooleanBinding startThresholdUnchanged = Bindings.createBooleanBinding(
				() -> {
					return getStartThresholdDefaultText().equals(startThresholdField.getInput().getText());
				}, startThresholdField.valueProperty());
		BooleanBinding endThresholdUnchanged = Bindings.createBooleanBinding(() -> {
			return getEndThresholdDefaultText().equals(endThresholdField.getInput().getText());
		} ,endThresholdField.valueProperty());
		// Reset is disabled under the same conditions as the threshold editors, and also while
		// both thresholds show their defaults.
		resetThresholdButton.disableProperty().bind(partiallyDisabled.or(
				autoStartPossible.and((autoDetectionRadiobutton.selectedProperty().not()
						.or(startEndCheckbox.selectedProperty().not())))
				.or(autoStartPossible.not().and(autoDetectionCheckbox.selectedProperty().not())))
				.or(Bindings.and(startThresholdUnchanged, endThresholdUnchanged)));

		autoStartRadiobutton.disableProperty().bind(partiallyDisabled.or(startEndCheckbox.selectedProperty().not()));
		autoDetectionRadiobutton.disableProperty()
				.bind(partiallyDisabled.or(startEndCheckbox.selectedProperty().not()));

		autoStartPossible.bind(autoStartSourceFactoryProperty.isNotNull());
		// The threshold editors move to the pane of whichever layout is visible, since a node can
		// have only one parent. When no factory offers auto-start, the auto-start radio is
		// deselected.
		autoStartSourceFactoryProperty.addListener((ChangeListener<Class<?>>) (observable, oldValue, newValue) -> {

			if (newValue != null) {
				thresholdFieldAutoStartPane.getChildren().addAll(thresholdFieldNoAutoStartPane.getChildren());
				thresholdFieldNoAutoStartPane.getChildren().clear();
				Class<?> sourceFactory = (Class<?>) newValue;

				// The factory-specific key is built from the factory's simple class name. When the
				// lookup returns the key itself, the generic caption is used instead.
				String key = sourceFactory.getSimpleName() + "AutoStartCaption";
				String caption = Messages.m_(key);
				if (caption.equals(key)) {
					caption = Messages.m_("AutoStartCaption");
				}
				autoStartRadiobutton.setText(caption);

				key = sourceFactory.getSimpleName() + "AutoStartDescription";
				caption = Messages.m_(key);
				// The help link is shown only next to the generic description.
				if (caption.equals(key)) {
					caption = Messages.m_("AutoStartDescription");
					autoStartLink.setVisible(true);
				} else {
					autoStartLink.setVisible(false);
				}

				autoStartDescription.setText(caption);
			} else {
				thresholdFieldNoAutoStartPane.getChildren().addAll(thresholdFieldAutoStartPane.getChildren());
				thresholdFieldAutoStartPane.getChildren().clear();
				autoStartRadiobutton.setSelected(false);

			}
		});

		smartDetectionAutoStartPanel.managedProperty().bind(autoStartPossible);
		smartDetectionAutoStartPanel.visibleProperty().bind(autoStartPossible);
		thresholdFieldAutoStartPane.managedProperty().bind(autoStartPossible);
		thresholdFieldAutoStartPane.visibleProperty().bind(autoStartPossible);

		smartDetectionNoAutoStartPanel.managedProperty().bind(autoStartPossible.not());
		smartDetectionNoAutoStartPanel.visibleProperty().bind(autoStartPossible.not());
		thresholdFieldNoAutoStartPane.managedProperty().bind(autoStartPossible.not());
		thresholdFieldNoAutoStartPane.visibleProperty().bind(autoStartPossible.not());

		// Chart

		chartYAxisMinField.unitProperty().bind(temperatureUnit);
		chartYAxisMaxField.unitProperty().bind(temperatureUnit);
		chartRorMinField.unitProperty().bind(temperatureUnit);
		chartRorMaxField.unitProperty().bind(temperatureUnit);

		// Coupling is on only for the fields whose defaults are computed as relative values
		// (thresholds and RoR limits). It is off for the absolute axis temperatures.
		chartYAxisMinField.enableUnitValueCoupling(false);
		chartYAxisMaxField.enableUnitValueCoupling(false);
		chartRorMinField.enableUnitValueCoupling(true);
		chartRorMaxField.enableUnitValueCoupling(true);

		chartAxesChangedLabel.managedProperty().bind(chartAxesChangedLabel.visibleProperty());
		// The interval must be set before resetChartAxes, because that method unboxes it to derive
		// the RoR maximum. The labels are hidden afterwards because resetChartAxes makes the axes
		// notice visible.
		rorComboBox.setValue(60);
		resetChartAxes();
		resetChangeLabels();

		chartAxesResetButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {

			// The reset button stays disabled while every axis equals its default: 1020 s (17
			// minutes) on the time axis, 45 and 275 °C on the temperature axis, 0 for the RoR
			// minimum and the interval-derived RoR maximum. These defaults must match
			// resetChartAxes.
			if (1020L != getChartXAxis()) {
				return false;
			}
			if (getDefault(45d, false) != getChartYAxisMin()) {
				return false;
			}
			if (getDefault(275d, false) != getChartYAxisMax()) {
				return false;
			}
			if (getDefault(0d, true) != getChartRorMin()) {
				return false;
			}
			int ror = rorComboBox.getValue();
			int rorMaxDefault = getDefault(MathUtil.roundHalfToEven(ror * 0.94, 0), true);
			if (rorMaxDefault != getChartRorMax()) {
				return false;
			}
			return true;
		}, rorComboBox.valueProperty(), chartXAxisField.valueProperty(), chartYAxisMinField.valueProperty(),
				chartYAxisMaxField.valueProperty(), chartRorMinField.valueProperty(),
				chartRorMaxField.valueProperty()));

		// Devices
		Callback<ListView<Machine>, ListCell<Machine>> machineCellFactory = (view) -> {
			return new MachineListCell();
		};
		machineComboBox.setButtonCell(machineCellFactory.call(null));
		machineComboBox.setCellFactory(machineCellFactory);
		channelView.setCellFactory((view) -> new ChannelListCell());
		channelView.setItems(channels);

		// Printing
		qrCodeRadioTop.setText(Messages.c_("Option for placement of QR code", "Top"));
		qrCodeRadioBottom.setText(Messages.c_("Option for placement of QR code", "Bottom"));
		qrCodeRadioNone.setText(Messages.c_("Option for placement of QR code", "None"));
		printFontSizeComboBox.setItems(FXCollections.observableArrayList(Defaults.PRINT_FONT_SIZES));
		printFontSizeComboBox.setCellFactory((view) -> new RendererListCell<>((v) -> v + " pt")); //$NON-NLS-1$
		printFontSizeComboBox.setButtonCell(new RendererListCell<>((v) -> v + " pt")); //$NON-NLS-1$
		printLabelEditor.qrCodePositionProperty().bind(Bindings.createObjectBinding(() -> {
			return getPrintLabelQrCodePosition();
		}, qrCodeToggleGroup.selectedToggleProperty()));
		// The first style is selected before the listener is attached, so the editor keeps its
		// initial style. After that, only "CARD" switches the editor to the reduced style.
		printLabelStyleToggleGroup.selectToggle(printLabelStyleToggleGroup.getToggles().get(0));
		printLabelStyleToggleGroup.selectedToggleProperty()
				.addListener((observable, oldValue, newValue) -> {
					String labelStyle = printLabelStyleToggleGroup.getSelectedToggle().getUserData().toString();
					switch (labelStyle) {
					case "CARD":
						printLabelEditor.setReducedStyle(true);
						break;
					default:
						printLabelEditor.setReducedStyle(false);
						break;
					}
				});

		// platform fix to stay with windows/mac button UI design
		if (SystemUtils.IS_OS_WINDOWS) {
			ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
			Collections.reverse(buttons);
			buttonBar.getChildren().setAll(buttons);
		}

		// translation on the user data
		JavaFxUtil.newRecursiveChildrenStream(firstContentPane).filter(n -> n instanceof RadioButton)
				.filter(n -> n.getStyleClass().contains("translate-userdata")).forEach(n -> {
					// These radio buttons take their label from the Unit named in their user data;
					// an unknown name makes Unit.valueOf throw.
					RadioButton r = (RadioButton) n;
					r.setText(Messages.m_(Unit.valueOf(r.getUserData().toString())));
				});

		JavaFxUtil.setupTouchSupport(preferencesPane);

		// Every change, including the programmatic one in applyPreferences, writes the filter
		// value to all filter-capable factories.
		filterCheckbox.selectedProperty().addListener((observable,oldValue,newValue) -> {
			setFiltered(newValue);
		});

	}


	public void setConnection(CsarConnection connection) {
		this.connection = connection;
	}

	public BooleanProperty showDemoOptionsProperty() {
		return showDemoOptions;
	}

	public boolean getShowDemoOptions() {
		return showDemoOptions.get();
	}

	public void setShowDemoOptions(boolean showDemoOptions) {
		this.showDemoOptions.set(showDemoOptions);
	}

	public BooleanProperty filterPossibleProperty() {
		return filterPossible;
	}

	public boolean getFilterPossible() {
		return filterPossible.get();
	}

	public void setFilterPossible(boolean filterPossible) {
		this.filterPossible.set(filterPossible);
	}


	public void selectTab(int index) {
		preferencesPane.getSelectionModel().select(index);
	}

	/**
	 * Turns a chart default given in Celsius into the selected unit. For Fahrenheit, relative is
	 * passed to the conversion (callers set it for RoR limits and leave it off for axis
	 * temperatures), and the result is rounded half-even to whole degrees. For Celsius the value
	 * is only truncated.
	 */
	private int getDefault(Double defaultValue, boolean relative) {
		return Unit.FAHRENHEIT.equals(temperatureUnit.get())
				? Unit.FAHRENHEIT.from(new BigDecimal(defaultValue), Unit.CELSIUS, null, relative)
						.setScale(0, RoundingMode.HALF_EVEN).intValue()
				: defaultValue.intValue();
	}

	private void switchMachine(Machine selectedMachine) {

		// Skips a null machine, a machine without channels, and a reselection of the machine
		// already loaded.
		if (selectedMachine == null || selectedMachine.getChannels() == null
				|| selectedMachine.getId().equals(_machineId)) {
			return;
		}

		loadPreferences(selectedMachine, this::applyPreferences);


		// The id is recorded as soon as loading starts, not when it finishes. A cancelled or
		// failed load therefore still counts as the current machine, and reselecting that machine
		// does nothing.
		_machineId = selectedMachine.getId();

		// A failed support check is only logged, and trackingSupported keeps the value it had for
		// the previous machine.
		try {
			trackingSupported.setValue(connection.isControlPredictionSupported(selectedMachine));
			log.info(String.format("Control prediction supported %b for Machine ID %d", trackingSupported.get(), selectedMachine.getId()));
		} catch (Exception e) {
			log.error("Error checking machine support for control prediction", e);
		}

	}


	private void loadPreferences(Machine selectedMachine, BiConsumer<Machine, Preferences> consumer) {

		log.info("Loading preferences for machine " + selectedMachine.getId());


		ProgressBar progressBar = new ProgressBar();
		// A negative progress makes the bar indeterminate.
		progressBar.setProgress(-1d);

		// AlertType.NONE brings no buttons of its own; Cancel is added below so the user can abort
		// the load.
		Alert alert = new Alert(Alert.AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Loading machine preferences ..."));
		alert.getDialogPane().setMinWidth(300);
		alert.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

		Task<Preferences> syncTask = new Task<Preferences>() {
			@Override
			protected Preferences call() throws Exception {

				String json = connection.loadPreferences(selectedMachine.getId());
				if (json != null) {
					MachineConfigUpdater machineConfigUpdater = new MachineConfigUpdater();
					String updatedJson = machineConfigUpdater.updateMachineConfig(json);
					JsonReader jsonReader = new JsonReader();
					// A null result from the updater means the stored JSON is read as it is.
					if(updatedJson == null) {
						return jsonReader.readPreferences(new StringReader(json));
					}
					else return jsonReader.readPreferences(new StringReader(updatedJson));
				} else {
					log.info("No preferences found for machine " + selectedMachine.getId());
				}

				return null;
			}

			// done() runs on the thread that completed or cancelled the task, not on the FX
			// thread. That is why closing the dialog and applying the preferences are both posted
			// with runLater.
			@Override
			protected void done() {
				Platform.runLater(alert::close);
				// get() throws on failure or cancellation. In both cases the consumer still
				// receives a fresh Preferences, so the channels fall back to defaults. A null
				// result (no stored preferences) is passed on as null.
				try {
					Preferences preferences = get();
					Platform.runLater(() -> consumer.accept(selectedMachine, preferences));
				} catch (Exception ex) {
					log.error("Error loading preferences", ex);
					Platform.runLater(() -> consumer.accept(selectedMachine, new Preferences()));
				}
			}

			@Override
			protected void succeeded() {
				log.info("Loaded preferences");
			}

			@Override
			protected void cancelled() {
				log.info("Cancelled loading preferences");
			}

			@Override
			protected void failed() {
				if (log.isInfoEnabled()) {
					log.info("Error loading preferences: " + getException()
							.getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug("Error loading preferences", getException());
				}
			}
		};

		// Closing the dialog, including through its Cancel button, cancels the task with
		// interruption. That path ends in done() with default preferences.
		alert.setOnCloseRequest(event -> syncTask.cancel(true));

		Executors.newSingleThreadExecutor().execute(syncTask);


		// The dialog is shown without blocking and centred on the preferences window, so the pane
		// must already belong to a shown stage.
		JavaFxUtil.center((Stage)preferencesPane.getScene().getWindow(), alert).show();

	}

	/**
	 * Rebuilds the channel list from the machine's channel names. A stored channel with the same
	 * name supplies its settings; otherwise a default channel is created. This must run on the FX
	 * thread, and loadPreferences posts it there. A null machine or null channel list empties the
	 * list.
	 */
	public void applyPreferences(Machine selectedMachine, Preferences preferences) {
		assert Platform.isFxApplicationThread();
		if (selectedMachine != null && selectedMachine.getChannels() != null) {

			int c = 0;
			int index = 0;
			Set<Channel> mergedChannels = new LinkedHashSet<>();
			for (String channelName : selectedMachine.getChannels()) {

				// Stored channels are matched by name only. Null preferences, or a null stored
				// channel list, count as empty, so every channel is created new.
				Channel channel = Optional.ofNullable(preferences)
						.map(Preferences::getChannels).map(Collection::stream).orElse(Stream.empty())
						.filter(cc -> channelName.equals(cc.getName())).findFirst().orElse(null);

				if (channel == null) {
					channel = new Channel(channelName);
					// New channels take the index after the last channel seen. If a stored channel
					// has index 3 and the next name is unknown, that new channel gets 4.
					channel.setIndex(index++);
					if ("beanTemperature".equals(channelName)) {
						channel.setRorEnabled(true);
					} else if (channelName.matches(".+[cC]ontrol")) {
						channel.setVisibility(EnumSet.of(Channel.Visibility.CHART));
					}

					// Colors follow the position in the machine's channel list, because c counts
					// stored and new channels alike. New channels past the end of the color table
					// get no color here.
					if (c < Defaults.COLORS.length) {
						channel.setColor(Defaults.COLORS[c]);
					}
				}
				else {
					index = channel.getIndex()+1;
					// The dialog edits a clone rather than the instance held by the loaded
					// preferences.
					channel = channel.clone();
				}
				mergedChannels.add(channel);

				if (channel.getSourceFactory() != null) {
					MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
							.retrieveSingleton(channel.getSourceFactory());
					// The factory's parameters are replaced by their merge with the loaded
					// preferences, overwriting the set captured in the constructor.
					setDeviceParameters(channel.getSourceFactory(), preferences.merge(sourceFactory));

				}
				c++;
			}

			channels.setAll(mergedChannels);

		} else {
			channels.clear();
		}

		// These must run after the channels are replaced, since all three scan the new list.
		// Setting filterCheckbox fires its listener only on a real change, and that listener then
		// writes the same filter value to every filter-capable factory.
		gasEnabled.set(checkGasEnabled());
		checkAutoStartPossible();
		filterPossible.set(checkFilterPossible());
		filterCheckbox.selectedProperty().set(getFiltered());
	}

	/**
	 * Disables leaf nodes rather than containers, because disabling a parent disables its whole
	 * subtree and would also catch nodes marked always-enabled. Scroll panes and non-empty grid
	 * panes are descended into. Any other container, and an empty grid, is disabled as a single
	 * node. SeparatorHeading is never touched.
	 */
	private void setDisableRecursively(Node n, boolean disable) {
		if (n instanceof SeparatorHeading) {
			return;
		}
		if (n.getStyleClass().contains("always-enabled")) {
			return;
		}
		if (n instanceof ScrollPane) {
			ScrollPane s = (ScrollPane) n;
			setDisableRecursively(s.getContent(), disable);
			return;
		}
		if (n instanceof GridPane) {
			GridPane p = (GridPane) n;
			if (!p.getChildrenUnmodifiable().isEmpty()) {
				p.getChildrenUnmodifiable().forEach(c -> setDisableRecursively(c, disable));
				return;
			}
		}
		n.setDisable(disable);
	}

	/**
	 * partiallyDisabled also feeds the bindings of the controls whose disable state is bound
	 * above.
	 */
	public void setDisablePartially(boolean disable) {
		partiallyDisabled.set(disable);
		preferencesPane.getTabs().forEach(t -> setDisableRecursively(t.getContent(), disable));
	}

	@FXML
	public void resetThresholds() {
		// The default texts are whole numbers, so they parse back into the ints the setters take.
		setStartThreshold(Integer.parseInt(getStartThresholdDefaultText()));
		setEndThreshold(Integer.parseInt(getEndThresholdDefaultText()));
	}

	@FXML
	public void resetChartAxes() {
		setChartXAxis(1020L);
		setChartYAxisMin(getDefault(45d, false));
		setChartYAxisMax(getDefault(275d, false));
		setChartRorMin(getDefault(0d, true));
		setChartRorMax(getDefault(MathUtil.roundHalfToEven(getRor() * 0.94, 0), true));
		chartAxesChangedLabel.setVisible(true);
	}

	/**
	 * The default drop is converted as a difference for Fahrenheit, rounded half-even, and its
	 * sign is removed to match what the editor shows.
	 */
	private String getStartThresholdDefaultText() {
		BigDecimal startThreshold = Defaults.TEMPERATURE_DROP_START;
		if (Unit.FAHRENHEIT.equals(getTemperatureUnit())) {
			startThreshold = Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_DROP_START, Unit.CELSIUS);
		}
		return startThreshold.setScale(0, RoundingMode.HALF_EVEN).abs().toString();
	}

	private String getEndThresholdDefaultText() {
		BigDecimal endThreshold = Defaults.TEMPERATURE_DROP_END;
		if (Unit.FAHRENHEIT.equals(getTemperatureUnit())) {
			endThreshold = Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_DROP_END, Unit.CELSIUS);
		}
		return endThreshold.setScale(0, RoundingMode.HALF_EVEN).abs().toString();
	}

	/**
	 * Restores only the units; all other settings keep their current values.
	 */
	public void reset() {
		setWeightUnit(Unit.KG);
		setTemperatureUnit(Unit.CELSIUS);
		setPressureUnit(Unit.KILOPASCAL);
		setRoastValueUnit(Unit.AGTRON_GOURMET);
		setRoastValue2Unit(Unit.AGTRON_GOURMET);
	}

	public void resetChangeLabels() {
		localeChangedLabel.setVisible(false);
		chartAxesChangedLabel.setVisible(false);

	}

	public void setResetHintsHandler(EventHandler<ActionEvent> resetHintsHandler) {
		resetHintsButton.setOnAction(resetHintsHandler);
	}

	public void setSaveHandler(EventHandler<ActionEvent> saveHandler) {
		saveButton.setOnAction(saveHandler);
	}

	public void setCancelHandler(EventHandler<ActionEvent> cancelHandler) {
		cancelButton.setOnAction(cancelHandler);
	}

	public Unit getWeightUnit() {
		// The toggle getters parse the selected toggle's user data as an enum name, and they fail
		// when nothing is selected.
		return Unit.valueOf(weightUnitToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setWeightUnit(Unit unit) {
		JavaFxUtil.selectToggle(weightUnitToggleGroup, unit.name());
	}

	public ObjectProperty<Unit> temperatureUnitProperty() {
		return temperatureUnit;
	}

	public Unit getTemperatureUnit() {
		return Unit.valueOf(temperatureUnitToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setTemperatureUnit(Unit unit) {
		JavaFxUtil.selectToggle(temperatureUnitToggleGroup, unit.name());
	}

	public Unit getPressureUnit() {
		return Unit.valueOf(pressureUnitToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setPressureUnit(Unit unit) {
		JavaFxUtil.selectToggle(pressureUnitToggleGroup, unit.name());
	}

	public Smoothing getRorSmoothing() {
		return Smoothing.valueOf(rorSmoothingToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setRorSmoothing(Smoothing smoothing) {
		JavaFxUtil.selectToggle(rorSmoothingToggleGroup, smoothing.name());
	}

	public int getRor() {
		return rorComboBox.getValue();
	}

	public void setRor(int ror) {
		rorComboBox.setValue(ror);
	}

	public Unit getRoastValueUnit() {
		return roastValueUnitComboBox.getValue();
	}

	public void setRoastValueUnit(Unit unit) {
		roastValueUnitComboBox.getSelectionModel().select(unit);
	}

	public Unit getRoastValue2Unit() {
		return roastValue2UnitComboBox.getValue();
	}

	public void setRoastValue2Unit(Unit unit) {
		roastValue2UnitComboBox.getSelectionModel().select(unit);
	}

	public Locale getLocale() {
		Locale locale = localeComboBox.getValue();
		return locale == LocaleListCell.SYSTEM_DEFAULT ? null : locale;
	}

	public void setLocale(Locale locale) {
		// Null stands for the system default and selects that entry.
		localeComboBox.setValue(locale != null ? locale : LocaleListCell.SYSTEM_DEFAULT);
	}

	// Comments

	public boolean isCommentingByTempEnabled() {
		// Anything other than "TEMP", in any case, counts as marking by time.
		return "TEMP".equalsIgnoreCase(markEventsToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setCommentingByTempEnabled(boolean commentingByTempEnabled) {
		JavaFxUtil.selectToggle(markEventsToggleGroup, commentingByTempEnabled ? "TEMP" : "TIME");
	}

	public AppModel.TimerType getTimerType() {
		return AppModel.TimerType.valueOf(timerToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setTimerType(AppModel.TimerType timerType) {
		// A null timer type selects the default one.
		JavaFxUtil.selectToggle(timerToggleGroup, timerType != null ? timerType.name() : Defaults.TIMER_TYPE.name());
	}

	public boolean isSoundAlarmOnEventsEnabled() {
		return soundAlarmOnEventsCheckbox.isSelected();
	}

	public void setSoundAlarmOnEventsEnabled(boolean soundAlarmOnEventsEnabled) {
		soundAlarmOnEventsCheckbox.setSelected(soundAlarmOnEventsEnabled);
	}

	public boolean isStopRoastingConfirmationEnabled() {
		return stopRoastingConfirmationCheckbox.isSelected();
	}

	public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
		stopRoastingConfirmationCheckbox.setSelected(stopRoastingConfirmationEnabled);
	}

	public boolean isCurvePredictionEnabled() {
		return curvePredictionCheckbox.isSelected();
	}

	public void setCurvePredictionEnabled(boolean curvePredictionEnabled) {
		curvePredictionCheckbox.setSelected(curvePredictionEnabled);
	}

	public boolean isFirstCrackPredictionEnabled() {
		return firstCrackPredictionCheckbox.isSelected();
	}

	public void setFirstCrackEnabled(boolean firstCrackPredictionEnabled) {
		firstCrackPredictionCheckbox.setSelected(firstCrackPredictionEnabled);
	}

	public boolean isFlickPredictionEnabled() {
		return flickPredictionCheckbox.isSelected();
	}

	public void setFlickPredictionEnabled(boolean flickPredictionEnabled) {
		flickPredictionCheckbox.setSelected(flickPredictionEnabled);
	}

	public boolean isBetweenBatchProtocolEnabled() {
		return betweenBatchProtocolCheckbox.isSelected();
	}

	public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
		betweenBatchProtocolCheckbox.setSelected(betweenBatchProtocolEnabled);
	}

	public boolean isTrackingEnabled() {
		return trackingEnabledCheckbox.isSelected();
	}

	public void setTrackingEnabled(boolean trackingEnabled) {
		trackingEnabledCheckbox.setSelected(trackingEnabled);
	}

	public boolean isReplayEnabled() {
		return replayEnabledCheckbox.isSelected();
	}

	public void setReplayEnabled(boolean replayEnabled) {
		replayEnabledCheckbox.setSelected(replayEnabled);
	}

	/**
	 * -1 means off. When the box is checked, the formatter's value is returned, and 0 is a valid
	 * enabled value.
	 */
	public int getResetGasThreshold() {
		return resetGasThresholdCheckbox.isSelected()
				? ((TextFormatter<Integer>)resetGasThresholdField.getTextFormatter()).getValue()
				: -1;
	}

	/**
	 * Zero or more enables the reset; a negative value disables it and leaves -1 in the field.
	 */
	public void setResetGasThreshold(int resetGasThreshold) {
		if (resetGasThreshold >= 0) {
			resetGasThresholdCheckbox.setSelected(true);
			resetGasThresholdField.setText(String.valueOf(resetGasThreshold));
		} else {
			resetGasThresholdCheckbox.setSelected(false);
			resetGasThresholdField.setText(String.valueOf(-1));
		}
	}

	public boolean isEventAutoMarkingEnabled() {
		return eventAutoMarkingCheckbox.isSelected();
	}

	public void setEventAutoMarkingEnabled(boolean eventAutoMarkingEnabled) {
		eventAutoMarkingCheckbox.setSelected(eventAutoMarkingEnabled);
	}

	/**
	 * There are two layouts. With an auto-start factory, detection needs the start/end box and the
	 * detection radio; without one, only the separate checkbox counts.
	 */
	public boolean isAutoDetectionEnabled() {
		return (autoStartPossible.get() && startEndCheckbox.isSelected() && autoDetectionRadiobutton.isSelected())
				|| (!autoStartPossible.get() && autoDetectionCheckbox.isSelected());
	}

	public void setAutoDetectionEnabled(boolean autoDetectionEnabled) {
		// The start/end box stays checked while auto-start is still on, so turning detection off
		// does not also turn auto-start off.
		startEndCheckbox.setSelected(autoDetectionEnabled || isAutoStartEnabled());
		autoDetectionRadiobutton.setSelected(autoDetectionEnabled);
		autoDetectionCheckbox.setSelected(autoDetectionEnabled);
	}

	public boolean isAutoStartEnabled() {
		return autoStartPossible.getValue() && startEndCheckbox.isSelected() && autoStartRadiobutton.isSelected();
	}

	public void setAutoStartEnabled(boolean autoStartEnabled) {
		// Keeps the start/end box checked while detection is still on.
		startEndCheckbox.setSelected(autoStartEnabled || isAutoDetectionEnabled());
		autoStartRadiobutton.setSelected(autoStartEnabled);
	}

	// Chart

	public int getStartThreshold() {
		// Thresholds are stored as negative drops but shown as positive numbers.
		// setStartThreshold(-10) shows 10, and this then returns -10.
		return -startThresholdField.getValue().intValue();
	}

	public void setStartThreshold(int autoDetectionStartThreshold) {
		startThresholdField.setValue(Math.abs(autoDetectionStartThreshold));
	}

	public int getEndThreshold() {
		return -endThresholdField.getValue().intValue();
	}

	public void setEndThreshold(int autoDetectionEndThreshold) {
		endThresholdField.setValue(Math.abs(autoDetectionEndThreshold));
	}

	/**
	 * The editor holds milliseconds while the preference is in seconds. 1020 s is stored as
	 * 1,020,000 ms, and the division drops any remainder under one second.
	 */
	public long getChartXAxis() {
		return chartXAxisField.getValue() / 1000;
	}

	public void setChartXAxis(long chartXAxis) {
		chartXAxisField.setValue(chartXAxis * 1000);
	}

	public int getChartYAxisMin() {
		return chartYAxisMinField.getValue().intValue();
	}

	public void setChartYAxisMin(int chartYAxisMin) {
		chartYAxisMinField.setValue(chartYAxisMin);
	}

	public int getChartYAxisMax() {
		return chartYAxisMaxField.getValue().intValue();
	}

	public void setChartYAxisMax(int chartYAxisMax) {
		chartYAxisMaxField.setValue(chartYAxisMax);
	}

	public int getChartRorMin() {
		return chartRorMinField.getValue().intValue();
	}

	public void setChartRorMin(int chartRorMin) {
		chartRorMinField.setValue(chartRorMin);
	}

	public int getChartRorMax() {
		return chartRorMaxField.getValue().intValue();
	}

	public void setChartRorMax(int chartRorMax) {
		chartRorMaxField.setValue(chartRorMax);
	}

	public boolean isReferenceCommentHistoryHidden() {
		return referenceCommentHistoryHiddenCheckbox.isSelected();
	}

	public void setReferenceCommentHistoryHidden(boolean hideReferenePastComments) {
		referenceCommentHistoryHiddenCheckbox.setSelected(hideReferenePastComments);
	}

	public int getGasCurveAsCommentsThreshold() {
		if (gasCurveAsCommentsCheckbox.isSelected()) {
			return ((TextFormatter<Integer>)gasCurveAsCommentsField.getTextFormatter()).getValue();
		} else {
			return -1;
		}
	}

	/**
	 * Unlike the reset threshold, 0 counts as off here. When off, the field keeps 25 as the value
	 * offered if the box is checked again.
	 */
	public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
		TextFormatter<Integer> formatter = (TextFormatter<Integer>)gasCurveAsCommentsField.getTextFormatter();
		if (gasCurveAsCommentsThreshold > 0) {
			gasCurveAsCommentsCheckbox.setSelected(true);
			formatter.setValue(gasCurveAsCommentsThreshold);
		} else {
			gasCurveAsCommentsCheckbox.setSelected(false);
			formatter.setValue(25);
		}
	}

	public String[] getEnabledEventsSidebar() {
		return commentsCustomizationTable.getEnabledEventsSidebar();
	}

	public void setEnabledEventsSidebar(String... events) {
		commentsCustomizationTable.setEnabledEventsSidebar(events);
	}

	public String[] getEnabledEventsChart() {
		return commentsCustomizationTable.getEnabledEventsChart();
	}

	public void setEnabledEventsChart(String... events) {
		commentsCustomizationTable.setEnabledEventsChart(events);
	}

	public String[] getEnabledEventsPopup() {
		return commentsCustomizationTable.getEnabledEventsPopup();
	}

	public void setEnabledEventsPopup(String... events) {
		commentsCustomizationTable.setEnabledEventsPopup(events);
	}

	public Set<String> getPreFills() {
		Set<String> preFills = new LinkedHashSet<>();
		if (commentsCustomizationTable.isGasPreFillEnabled()) {
			preFills.add("gas");
		}
		if (commentsCustomizationTable.isAirflowPreFillEnabled()) {
			preFills.add("airflow");
		}
		return preFills;
	}

	public int getNumCommentsSidebar() {
		return commentsCustomizationTable.getNumCommentsSidebar();
	}

	public void setNumCommentsSidebar(int numCommentsSidebar){
		commentsCustomizationTable.setNumCommentsSidebar(numCommentsSidebar);
	}

	public void setPreFills(Set<String> preFills) {
		commentsCustomizationTable.setGasPreFillEnabled(preFills.contains("gas"));
		commentsCustomizationTable.setAirflowPreFillEnabled(preFills.contains("airflow"));
	}

	/**
	 * The handler is detached while the items are replaced, so the swap does not load a machine. A
	 * later selection, by the user or through setMachine, triggers switchMachine.
	 */
	public void setMachines(Collection<Machine> machines) {
		machineComboBox.setOnAction(null);
		machineComboBox.setItems(FXCollections.observableArrayList(machines));
		machineComboBox.setOnAction((e) -> {
			switchMachine(machineComboBox.getValue());
		});
	}

	public Machine getMachine() {
		return machineComboBox.getSelectionModel().getSelectedItem();
	}

	public void setMachine(Machine machine) {
		machineComboBox.getSelectionModel().select(machine);
	}

	public BooleanProperty trackingSupportedProperty() {
		return trackingSupported;
	}

	public boolean isTrackingSupported() {
		return trackingSupported.get();
	}

	public void setTrackingSupported(boolean trackingSupported) {
		this.trackingSupported.set(trackingSupported);
	}

	public boolean getTimeLapseEnabled() {
		return timeLapseCheckBox.isSelected();
	}

	public void setTimeLapseEnabled(boolean timeLapseEnabled) {
		timeLapseCheckBox.setSelected(timeLapseEnabled);
	}

	/**
	 * Returns a new set, so changing it does not alter the list shown.
	 */
	public Collection<Channel> getChannels() {
		return new LinkedHashSet<>(channels);
	}

	public void setChannels(Collection<Channel> channels) {
		this.channels.setAll(channels);
	}

	public Set<SourceParameter> getDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
		if (deviceParameters.containsKey(sourceFactoryClass)) {
			return deviceParameters.get(sourceFactoryClass);
		} else {
			return Collections.emptySet();
		}
	}

	public void setDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactory,
			Set<SourceParameter> parameters) {
		deviceParameters.put(sourceFactory, parameters);
	}

	public Integer getPrintFontSize() {
		return printFontSizeComboBox.getValue();
	}

	public void setPrintLabelFontSize(Integer printFontSize) {
		printFontSizeComboBox.setValue(printFontSize);
	}

	public String getPrintLabelStyle() {
		return printLabelStyleToggleGroup.getSelectedToggle().getUserData().toString();
	}

	/**
	 * Applied later on the FX thread, so getPrintLabelStyle still returns the old style right
	 * after this call. Null selects "DEFAULT".
	 */
	public void setPrintLabelStyle(String printLabelTemplate) {
		Platform.runLater(() -> JavaFxUtil.selectToggle(printLabelStyleToggleGroup,
				printLabelTemplate != null ? printLabelTemplate : "DEFAULT"));
	}

	public Map<String, String> getPrintLabelMapping() {
		return printLabelEditor.getLabelMapping();
	}

	public void setPrintLabelMapping(Map<String, String> printLabelMapping) {
		// Also deferred; getPrintLabelMapping returns the old mapping until it has run.
		Platform.runLater(() -> printLabelEditor.setLabelMapping(printLabelMapping));
	}

	public RoastLabel.QrCodePosition getPrintLabelQrCodePosition() {
		return RoastLabel.QrCodePosition.valueOf(qrCodeToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setPrintLabelQrCodePosition(RoastLabel.QrCodePosition qrCodePosition) {
		JavaFxUtil.selectToggle(qrCodeToggleGroup, qrCodePosition.name());
	}

	public void setPrintFunction(BiConsumer<AppModel, Roast> printFunction) {
		this.printFunction = printFunction;
	}

	/**
	 * The preview data is fixed. Machine, profile and lot all use id 1, which createPreviewRoast
	 * looks up, and the blend's two components (4 kg + 2 kg) add up to the 6 kg start weight.
	 */
	private AppModel createPreviewModel() throws URISyntaxException {
		AppModel model = new AppModel(new Version("99.0"));
		model.getPreferences().setPrintFontSize(getPrintFontSize());
		model.getPreferences().setPrintQrCodePosition(getPrintLabelQrCodePosition());
		model.getPreferences().setPrintLabelStyle(getPrintLabelStyle());
		model.getPreferences().setPrintLabelMapping(printLabelEditor.getLabelMapping());
		Map<Long, Machine> machines = new HashMap<>();
		machines.put(1L, new Machine(1L, "", "", "Probat Probatone", null));
		model.setMachines(machines);

		Map<Long, Profile> profiles = new HashMap<>();
		profiles.put(1L, new Profile(1L, "Colombia Filter"));
		model.setProfiles(profiles);

		Map<Long, Lot> lots = new LinkedHashMap<>();
		Lot source1 = new Lot(2L, "Component #1");
		source1.setIdTag("PG-0001");
		lots.put(source1.getId(), source1);
		Lot source2 = new Lot(3L, "Component #2");
		source2.setIdTag("PG-0002");
		lots.put(source2.getId(), source2);
		Lot lot = new Lot(1L, "Colombia Blend");
		lot.setIdTag("PR-0123");
		lot.getSources().add(new LotTransaction(source1.getId(), new Measure(4d, Unit.KG)));
		lot.getSources().add(new LotTransaction(source2.getId(), new Measure(2d, Unit.KG)));
		lots.put(lot.getId(), lot);
		model.setLots(lots);

		return model;
	}

	private Roast createPreviewRoast(AppModel model) {
		Roast roast = new Roast();
		roast.setLot(model.getLots().get(1L));
		roast.setWorker("John Doe");
		roast.setMachine(1L);
		roast.setProfile(1L);
		roast.setEndDate(new Date());
		// The preview roast lasts 12 minutes: 12 × 60 × 1000 = 720,000 ms before the end date.
		roast.setStartDate(new Date(roast.getEndDate().getTime() - 12 * 60 * 1000));
		roast.setStartWeight(new Measure(6d, Unit.KG));
		roast.setEndWeight(new Measure(5.5d, Unit.KG));
		roast.getMeasures().put("ambientTemperature", new Measure(18d, Unit.CELSIUS));
		roast.getMeasures().put("roastValue", new Measure(83d, Unit.AGTRON_COMMERCIAL));
		roast.setNotes(
				"Lorem ipsum dolor sit amet, consectetur adipisici elit, sed eiusmod tempor incidunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquid ex ea commodi consequat.");
		return roast;
	}

	@FXML
	public void resetPrintLabel() {
		printLabelEditor.setLabelMapping(Defaults.PRINT_LABEL_MAPPING);
	}

	/**
	 * printFunction must be set through setPrintFunction before a preview is requested.
	 */
	@FXML
	public void printLabelPreview() throws URISyntaxException {
		AppModel model = createPreviewModel();
		Roast roast = createPreviewRoast(model);

		printFunction.accept(model, roast);
	}

	@Override
	public void settingsChanged(Channel channel) {
		// Any channel edit can change gas, auto-start and filter availability, so all three are
		// recomputed.
		gasEnabled.set(checkGasEnabled());
		checkAutoStartPossible();
		filterPossible.set(checkFilterPossible());

		// check and align color of control channel
		if (!channel.getName().matches(".+[cC]ontrol")) {
			// A channel named as the base name plus "Control" takes the base channel's color. The
			// base name is used here as a regular expression, and the refresh redraws the list
			// cells.
			channels.stream().filter(c -> c.getName().matches(channel.getName() + "Control")).findFirst()
					.ifPresent(c -> {
						c.setColor(channel.getColor());
						channelView.refresh();
					});
		}

	}

	/**
	 * Gas counts as enabled only for an active channel named "gas" that has a source factory. This
	 * choice switches the flick prediction hint text.
	 */
	public boolean checkGasEnabled() {
		for (Channel channel : channels) {
			if (channel.isActive() && "gas".equals(channel.getName()) && channel.getSourceFactory() != null) {
				return true;
			}
		}
		return false;
	}

	public void checkAutoStartPossible() {
		// The first active channel whose factory supports auto-start wins, in channel order. If
		// there is none, the property is null and the auto-start layout is hidden.
		List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = findAutoStartSourceFactories();
		autoStartSourceFactoryProperty.set(
				autoStartSourceFactories.isEmpty() ? null : autoStartSourceFactories.get(0));
	}

	public List<Class<? extends MeasurementSourceFactory>> findAutoStartSourceFactories() {
		List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = new ArrayList<>();
		for (Channel channel : channels) {
			// Factories without an entry in deviceParameters are skipped. That includes factories
			// whose parameter set was empty at construction.
			if (channel.isActive() && channel.getSourceFactory() != null) {
				MeasurementSourceFactory sourceFactory = (MeasurementSourceFactory) RoastingIntelligenceApp
						.retrieveSingleton(channel.getSourceFactory());
				Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
				if (parameters != null && sourceFactory.supportsAutoStart(parameters)) {
					autoStartSourceFactories.add(channel.getSourceFactory());
				}
			}
		}

		return autoStartSourceFactories;
	}

	/**
	 * Refills the set that setFiltered and getFiltered work on, so both reflect the current
	 * channels only after this has run.
	 */
	public boolean checkFilterPossible() {

		filteredSourceFactories.clear();

		filteredSourceFactories.addAll(findFilteredSourceFactories());

		return filteredSourceFactories.size() > 0;
	}

	public List<Class<? extends MeasurementSourceFactory>> findFilteredSourceFactories() {
		List<Class<? extends MeasurementSourceFactory>> filteredSourceFactories = new ArrayList<>();
		for (Channel channel : channels) {
			if (channel.isActive() && channel.getSourceFactory() != null) {
				MeasurementSourceFactory sourceFactory = (MeasurementSourceFactory) RoastingIntelligenceApp
						.retrieveSingleton(channel.getSourceFactory());
				Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
				if (parameters != null && sourceFactory.supportsFilterOption(parameters)) {
					filteredSourceFactories.add(channel.getSourceFactory());
				}
			}
		}

		return filteredSourceFactories;
	}

	/**
	 * Writes the flag as the text "true" or "false" to each factory's parameter named "filter".
	 */
	public void setFiltered(boolean isFiltered) {
		for (Class<? extends MeasurementSourceFactory> filteredSourceFactory : filteredSourceFactories) {
			Set<SourceParameter> parameters = deviceParameters.get(filteredSourceFactory);
			for (SourceParameter parameter : parameters) {
				if ("filter".equals(parameter.getName())) {
					parameter.setValue(String.valueOf(isFiltered));
				}
			}
		}
	}

	/**
	 * True if any filter-capable factory has its "filter" parameter set to true, so the checkbox
	 * shows checked when factories disagree.
	 */
	public boolean getFiltered() {
		for (Class<? extends MeasurementSourceFactory> filteredSourceFactory : filteredSourceFactories) {
			Set<SourceParameter> parameters = deviceParameters.get(filteredSourceFactory);
			for (SourceParameter parameter : parameters) {
				if ("filter".equals(parameter.getName())) {
					if (Boolean.valueOf(parameter.getValue())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private class LocaleComparator implements Comparator<Locale> {

		@Override
		public int compare(Locale o1, Locale o2) {
			return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
		}

	}

	/**
	 * List cells are reused, so each cell keeps one configuration panel and re-initialises it for
	 * whichever channel it currently shows.
	 */
	private class ChannelListCell extends ListCell<Channel> {

		private final ChannelConfigurationPanel channelPanel = new ChannelConfigurationPanel(
				PreferencesWindowController.this);

		private ChannelListCell() {
			getStylesheets().add(JavaFxController.STYLE_SHEET);
			// Each panel follows the window's temperature unit.
			channelPanel.temperatureUnitProperty().bind(PreferencesWindowController.this.temperatureUnit);
		}

		@Override
		protected void updateItem(Channel item, boolean empty) {
			super.updateItem(item, empty);

			setPadding(new Insets(0, 0, 0, 0));

			if (!empty && item != null) {

				// Demo factories are offered only while demo options are on, and only factories
				// that return a unit for the channel name. showDemoOptions is read only here, so a
				// change appears when the cell next updates.
				Collection<MeasurementSourceFactory> selectableSourceFactories = sourceFactories.stream()
						.filter(sf -> (showDemoOptions.get() || !(sf instanceof DemoSourceFactory)) && sf.getUnit(item.getName()) != null)
						.collect(Collectors.toList());
				channelPanel.init(item, selectableSourceFactories, deviceParameters);

				setGraphic(channelPanel);
			} else {
				// An empty cell resets its panel and shows nothing.
				channelPanel.reset();
				setGraphic(null);

			}

			setText(null);
		}
	}


}
