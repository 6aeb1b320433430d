package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import com.sun.javafx.scene.control.MenuBarButton;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.MenuBar;
import javafx.scene.control.skin.MenuBarSkin;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController implements ApplicationController,
		MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer,
		AutoStartListener, TrackingListener {

	/**
	 * macOS gets its own stylesheet.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	/**
	 * Reference comments are removed from the chart by this curve name.
	 */
	public static final String REFERENCE_CURVE_NAME = "Perfect "
		+ Messages.m_("beanTemperature");

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final PrettyTime prettyTime = new PrettyTime();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final SwingController swingController;

	private final PreferencesStore preferences;

	private final AppModel appModel;
	private MeasurementHub measurementHub;
	/**
	 * The field is volatile, so a model set on another thread is seen by the UI handlers that read
	 * it.
	 */
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private CurveChart roastingChart;

	private FinishPanel finishPanel;

	private Stage preferencesWindow;
	private Stage printWindow;
	private PrintWindowController printWindowController;

	private void _lambda$createBulkPrintContextMenu$52(ActionEvent e) {
		// print selected roasts
		if (this.mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
			// Items in the production list are cast to Roast; this runs only when at least one row
			// is selected.
			final Roast[] selectedRoasts = this.mainPanelController.getProductionList().getSelectionModel()
				.getSelectedItems().stream()
				.map(i -> (Roast) i)
				.toArray(s -> new Roast[s]);
			printRoastsCustom(selectedRoasts);
		}
	}

	private void _lambda$printRoastsCustom$49(Roast[] roasts, AppModel model, ActionEvent e) {
		// The print window is hidden before the job starts.
		this.printWindow.hide();

		// this is the printer selected by the user
		final Printer printer = this.printWindowController.getSelectedPrinter();
		final PrinterJob printerJob = PrinterJob.createPrinterJob(printer);

		// roasts must hold at least one element. Three roasts give a job name like "Roast <idTag>
		// + 2".
		String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();

		if (roasts.length > 1) {
			jobName += " + " + (roasts.length - 1);
		}

		printerJob.getJobSettings().setJobName(jobName);
		printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

		// this the created paper
		final Paper paper = PrintHelper
			.createPaper("CustomLabel", this.printWindowController.getWidth().doubleValue(),
				this.printWindowController.getHeight().doubleValue(),
				JavaFxUtil.toPrintUnit(this.printWindowController.getUnit()));

		// create a new page layout for the printer job with new paper. The last 4 params are the margins around the
		// printable content; the paper already matches the label size, so none are needed
		final PageLayout pageLayout = printer
			.createPageLayout(paper, this.printWindowController.getOrientation(), 0.0, 0.0, 0.0, 0.0);
		// update printerJob with correct paper
		printerJob.getJobSettings().setPageLayout(pageLayout);

		log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(),
			printerJob.getPrinter()));

		final List<RoastLabel> labels = new ArrayList<>();
		for (Roast roast : roasts) {
			Map<String, RoastLabel.RoastLabelData> data = RoastLabel.toData(model, roast);

			// The QR code side scales with the print font size: size 10 gives 300 by 300.
			final RoastLabel roastLabel = new RoastLabel(data,
				new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30,
					model.getPreferences().getPrintFontSize() * 30, 0.25));

			// needed to match the physical size on paper
			roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
			roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

			final Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
			scene.getStylesheets().add(STYLE_SHEET);
			// The font size is applied in points to the root, so all label text follows the print
			// preference.
			scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));

			final Stage stage = new Stage();
			stage.setScene(scene);
			// Showing and hiding the stage runs a CSS and layout pass, so the label has its styled
			// size before it is printed.
			stage.show();
			stage.hide();

			labels.add(roastLabel);
		}

		// update to store custom printing size & orientation
		this.preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		this.preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		this.preferences.getPreferences().putDouble("PrintDialog.pageFormat.width",
			this.printWindowController.getWidth().doubleValue());
		this.preferences.getPreferences().putDouble("PrintDialog.pageFormat.height",
			this.printWindowController.getHeight().doubleValue());

		// All labels go out in a single printer job.
		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	private void _lambda$printRoastsCustom$48(AppModel model, Roast[] roasts, ActionEvent e) {
		previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());
	}

	private void _lambda$printRoastsCustom$47(AppModel model, Roast[] roasts, ActionEvent e) {
		printWindow.hide();
		printRoasts(model, roasts);
	}

	private void _lambda$showMultipleWarnings$41(MessageBox warningPanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	private void _lambda$setupKeyboardShortcuts$37(KeyCodeCombination ctrlR, KeyCodeCombination ctrlS, KeyCodeCombination ctrl1,
		KeyCodeCombination ctrl2, KeyCodeCombination ctrl3, KeyCodeCombination ctrlX, KeyCodeCombination ctrlF,
		KeyCodeCombination macCmdCtrlF, KeyCodeCombination add, KeyCodeCombination arrowUp,
		KeyCodeCombination subtract, KeyCodeCombination arrowDown, KeyEvent e) {
		// During a roast the phase decides what a key does: Ctrl+S forces the start while
		// detecting and fires the primary button while roasting. The event markers on 1, 2 and 3
		// are not consumed.
		if (state.getRoastInProgress()) {
			if (ctrlR.match(e)) {
				resetChartAxes();
				e.consume();
			} else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
				forceStart();
				e.consume();
			} else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				mainPanelController.getPrimaryButton().fire();
				e.consume();
			} else if (ctrl1.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
			} else if (ctrl2.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
			} else if (ctrl3.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
			} else if (ctrlX.match(e)) {
				abortRoasting();
				e.consume();
			} else if (ctrlF.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
				finishRoasting();
				e.consume();
			}
		} else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
			this.mainPanelController.getPrimaryButton().fire();
			e.consume();
		}

		if (KeyCode.F11.equals(e.getCode()) || SystemUtils.IS_OS_MAC && macCmdCtrlF.equals(e.getCode())) {
			application.getStage().setFullScreen(!application.getStage().isFullScreen());
		}

		// Add and subtract change the gas in any phase, while the arrow keys do so only while
		// ROASTING. The event is consumed so no other control reacts to the same key.
		if (mainPanelController.getGasControl().isVisible() && (add.match(e) || (JavaFxApplicationState.Phase.ROASTING
			.equals(state.getPhase())
			&& arrowUp.match(e)))) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Increasing gas manually by shortcut %s", e.getCode()));
			}
			e.consume();
			mainPanelController.getGasControl().inc();
		} else if (mainPanelController.getGasControl().isVisible() && (subtract.match(e) || (JavaFxApplicationState.Phase.ROASTING
			.equals(state.getPhase()) && arrowDown.match(e)))) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Decreasing gas manually by shortcut %s", e.getCode()));
			}
			e.consume();
			mainPanelController.getGasControl().dec();
		}
	}

	private static void _lambda$createMenuBar$36(MenuBar menuBar, ObservableValue observable, Boolean oldValue,
		Boolean newValue) {
		// When the watched flag changes, every MenuBarButton loses hover and armed state so none
		// stays highlighted. Skins other than MenuBarSkin are left alone.
		if (menuBar.getSkin() instanceof MenuBarSkin) {
			MenuBarSkin skin = (MenuBarSkin) menuBar.getSkin();
			for (Node node : skin.getChildren()) {
				JavaFxUtil.newRecursiveChildrenStream((Parent) node, MenuBarButton.class).forEach(m -> {
					m.clearHover();
					m.disarm();
				});
			}
		}
	}

	private void _lambda$createMenuBar$34(ActionEvent e) {
		this.application.getHostServices().showDocument("https://help.roaster.example");
	}

	private void _lambda$createMenuBar$33(ActionEvent e) {
		this.exportFiles();
	}

	private void _lambda$createMenuBar$32(ActionEvent e) {
		// Swing windows are opened on the Swing event thread through invokeLater.
		SwingUtilities.invokeLater(() -> this.swingController.showKeyboardShortcuts());
	}

	private void _lambda$createMenuBar$30(URI uri, ActionEvent e) {
		this.application.getHostServices().showDocument(uri.toString());
	}

	private void _lambda$createMenuBar$29(ActionEvent e) {
		SwingUtilities.invokeLater(() -> this.showMeasurementWindow());
	}

	private void _lambda$createMenuBar$27(ActionEvent e) {
		SwingUtilities.invokeLater(() -> this.swingController.showRoasts(1));
	}

	private void _lambda$createMenuBar$25(ActionEvent e) {
		SwingUtilities.invokeLater(() -> this.swingController.showRoasts(0));
	}

	private void _lambda$createMenuBar$23(ActionEvent e) {
		this.close();
	}

	private void _lambda$createMenuBar$22(ActionEvent e) {
		this.logout();
	}

	private void _lambda$createMenuBar$21(ActionEvent e) {
		this.showPreferences(e);
	}

	private void _lambda$createMenuBar$20(ActionEvent e) {
		this.syncAll();
	}

	private static void _lambda$savePreferences$19(Task syncTask, DialogEvent e) {
		// Closing the dialog cancels the sync task and may interrupt it.
		syncTask.cancel(true);
	}

	private void _lambda$showPreferences$17(ActionEvent cancelEvent) {
		this.preferencesWindow.hide();
	}

	private void _lambda$showPreferences$16(ActionEvent saveEvent) {
		this.savePreferences();
	}

	private void _lambda$showPreferences$15(ActionEvent resetEvent) {
		this.appModel.getHints().clear();
	}

	private void _lambda$createStopHandler$14(ActionEvent e) {
		this.stopRoasting();
	}

	private void _lambda$createStopHandler$13(ActionEvent e) {
		this.stopRoasting();
	}

	private void _lambda$startTimeline$12(ActionEvent e) {
		// A sync time of 0 or less is shown as "Never".
		String lastSynced = appModel.getSyncTime() > 0 ?
			prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
		mainPanelController.lastSyncedProperty().set(Messages.m_("Last synced: {0}", lastSynced));
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		if (ambientTemperature != null) {
			mainPanelController.setSourceStatusValue(
				ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
		}

		// While a roast has no end date, the status panels read from the roasting model; otherwise
		// they read live values from the hub.
		if (roastingModel != null && roastingModel.getEndDate() == null) {
			mainPanelController.updateStatusPanels(roastingModel);
		} else {
			mainPanelController.updateStatusPanels(measurementHub);
		}

		// between batch timer
		if (appModel.getBetweenBatchModel() != null) {
			long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
			// Negative values are clamped to 0, for example when the start date lies ahead of the
			// hub time.
			mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
		}

		if (roastingModel != null) {
			long duration;
			// Once stopped, the main timer shows the finish panel's start-to-end span instead of
			// the running duration.
			if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
				duration = finishPanel.getEndTime() - finishPanel.getStartTime();
			} else {
				duration = roastingModel.getDuration();
			}
			mainPanelController.getTimerLabel().setTime(duration);

			// setup upcoming comments panel
			mainPanelController.getUpcomingCommentsPanel().getChildren().clear();
			Roast reference = appModel.getReferences().get(roastingModel.getRoast().getProfile());
			if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
				Measure currentTemp = roastingModel.getTempAtTime(duration);
				// in case the user changes between tracking-on & off, we have to do a bit more filtering
				Collection<RoastingComment> comments = state.isReplaying() && state.isTracking() ?
					reference.getComments() : reference.getCommentsWithControl();
				// first *PAST* comment
				List<RoastingComment> passedComments = comments.stream()
					.filter(c -> appModel.isCommentEnabledInSidebar(c))
					.filter(c -> c.getTime() < duration)
					.sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
					.limit(1)
					.collect(Collectors.toList());
				// then the first *UPCOMING* comments
				List<RoastingComment> upcomingComments = comments.stream()
					.filter(c -> appModel.isCommentEnabledInSidebar(c))
					.filter(c -> c.getTime() >= duration)
					.limit(appModel.getPreferences().getNumCommentsSidebar())
					.collect(Collectors.toList());

				// and merge them together
				Stream.concat(passedComments.stream(), upcomingComments.stream()).forEach(comment -> {
					Measure commentTemp =
						Optional.ofNullable(reference.getTempAtTime(comment.getTime())).map(m -> m.toUnit(appModel.getPreferences()
							.getUnit(Unit.CELSIUS))).orElse(null);

					CommentLabel commentLabel = new CommentLabel(a -> _lambda$startTimeline$6(commentTemp, comment, a),
						JavaFxUtil.ICON_CHECK);

					// disable editing if the comment is already set or the reference temperature was not reached yet
					commentLabel.getEditButton().setDisable(roastingModel.getComment(comment.getTime()) != null
						|| (roastingModel.getTurningPoint() != null
						&& commentTemp != null
						&& currentTemp != null
						&& commentTemp.getAmount() > currentTemp.getAmount()));
					// Editing is offered only for free comments and events other than start, end,
					// turningPoint and any name ending in "Control" or "control", for example
					// "gasControl".
					commentLabel.getEditButton().setVisible(comment.getEvent() == null
						|| (!"start".equals(comment.getEvent())
						&& !"end".equals(comment.getEvent())
						&& !"turningPoint".equals(comment.getEvent())
						&& !comment.getEvent().matches(".+[cC]ontrol")));

					// add to the sidebar
					mainPanelController.getUpcomingCommentsPanel().getChildren().add(commentLabel);
					commentLabel.init(comment, commentTemp);

					if ("gasControl".equals(comment.getEvent())) {
						// The icon is bound to the replaying property, so it switches between
						// green and grey without rebuilding the label; each change creates a new
						// ImageView.
						commentLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {
							ImageView imageView = new ImageView(
								state.isReplaying() ? JavaFxUtil.ICON_REPLAY_GREEN : JavaFxUtil.ICON_REPLAY_LIGHTGREY
							);
							imageView.setFitWidth(15);
							imageView.setPreserveRatio(true);
							return imageView;
						}, state.replayingProperty()));
					}
				});

				// placeholder in front when there is no passed comment
				if (passedComments.isEmpty()) {
					// This placeholder keeps slot 0 reserved for the past comment, so the
					// highlight at index 1 still lands on the next upcoming one.
					mainPanelController.getUpcomingCommentsPanel().getChildren().add(0, new CommentLabel());
				}
				// This pads with empty labels up to min(sidebar setting, enabled comments). For
				// example, a setting of 4 with 6 enabled comments and 2 upcoming adds 2
				// placeholders.
				int maxComments = Math.min(appModel.getPreferences().getNumCommentsSidebar(),
					(int) comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).count());
				for (int i = upcomingComments.size(); i < maxComments; i++) {
					mainPanelController.getUpcomingCommentsPanel().getChildren().add(new CommentLabel());
				}

				// automatically mark the first due event that is not marked yet
				if (appModel.getPreferences().isEventAutoMarking()) {
					// Only the first reference comment that passes all four checks is considered;
					// the break runs even when it is not yet due, so at most one event is
					// auto-marked per tick and later events wait until this one is marked.
					// Arrays.binarySearch needs Defaults.EVENTS_AUTO_MARK sorted in natural String
					// order, or matches can be missed.
					for (RoastingComment comment : reference.getComments()) {
						if (comment.getEvent() != null && !state.getAutoMarkedEvents().contains(comment.getEvent())
							&& Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) >= 0
							&& appModel.isCommentEnabledInChart(comment)
							&& roastingModel.getEventTime(comment.getEvent()) == null) {
							// After the turning point, an event is due once the current
							// temperature reaches the reference temperature, and it is stamped
							// with the current duration. Before the turning point it is due by
							// time, and the clone keeps the reference time.
							if (roastingModel.getTurningPoint() != null) {
								Measure commentTemp = reference.getTempAtTime(comment.getTime());
								if (commentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
									addAutoComment(new RoastingComment(duration, comment.getEvent(), comment.getText()));
								}
							} else if (duration >= comment.getTime()) {
								addAutoComment(comment.clone());
							}
							break;
						}
					}
				}

				// highlight current next upcoming comment
				AtomicInteger i = new AtomicInteger();
				mainPanelController.getUpcomingCommentsPanel().getChildren().stream().forEach(c -> {
					// Slot 0 always holds the last passed comment or its placeholder, so index 1
					// is the next upcoming comment.
					if (i.getAndIncrement() == 1) {
						c.getStyleClass().add("current");
					} else {
						c.getStyleClass().removeIf(s -> "current".equals(s));
					}
				});

				mainPanelController.getUpcomingCommentsPanel().setVisible(true);
				mainPanelController.getUpcomingCommentsPanel().setManaged(true);

				// remove passed reference comments from the chart
				if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
					Long tpTime = reference.getEventTimes().get("turningPoint");
					for (RoastingComment comment : reference.getComments()) {
						// Only free comments and events outside Defaults.EVENTS are removed from
						// the chart. The binarySearch likewise needs Defaults.EVENTS sorted in
						// natural String order.
						if (comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0) {
							// after the turning point compare by temperature
							if (appModel.getPreferences().isCommentingByTemp() && (tpTime != null && duration > tpTime && comment
								.getTime() > tpTime)) {
								Measure commentTemp = reference.getTempAtTime(comment.getTime());
								if (commentTemp != null && currentTemp != null && currentTemp.getAmount() > commentTemp.getAmount()) {
									roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
								}
							} else if (duration > comment.getTime()) {
								roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
							}
						}
					}
				}

			} // end: upcoming comments

			// update right timer
			AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
			// The development time since first crack takes precedence. Maillard time since colour
			// change is shown only in MODULATION mode and only before first crack.
			if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
				String text = Messages.m_("n/a");
				Long time = null;
				Long firstCrackTime = roastingModel.getEventTime("firstCrack");
				mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
				if (firstCrackTime != null) {
					text = Messages.m_("Development");
					time = duration - firstCrackTime;
					if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
						time += finishPanel.getStartTime();
					}
					// set progress bar
					Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
					if (developmentTimeRatio != null) {
						// The ratio arrives in percent and the label takes a fraction, so 22.5
						// becomes 0.225.
						mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100d);
					}
				} else if (AppModel.TimerType.MODULATION.equals(timerType)) {
					Long colorChangeTime = roastingModel.getEventTime("colorChange");
					if (colorChangeTime != null) {
						text = Messages.m_("Maillard");
						time = duration - colorChangeTime;
						if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
							time += finishPanel.getStartTime();
						}
					}
				}
				mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
				// A negative time leaves the previous text and time on the label, although the
				// label stays visible.
				if (time != null && time >= 0) {
					mainPanelController.getSecondaryTimerLabel().setText(text);
					mainPanelController.getSecondaryTimerLabel().setTime(time);
				}
				// In MODULATION mode the modulation stages are refreshed on every tick.
				if (AppModel.TimerType.MODULATION.equals(timerType)) {
					updateModulationStages();
				}
			}
		}

	}

}
