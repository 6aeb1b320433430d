/*
 * Shows one entry of a production list, either a finished roast or a scheduled roast. Each init
 * method first calls resetLabels and then fills the title properties, notes, style classes and a
 * grid of component rows. The roast variant shows goal counts, a sync status dot and, for synced
 * roasts, a button that opens the context menu. The scheduled variant shows lot or blend rows with
 * computed weights and a selection tag. The update panel is an overlay: once it has center content
 * it appears, swallows mouse events and hides the notes and, for synced roasts, the menu button.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Svgs;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.PopupWindow;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.ComponentLot;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public class ProductionLabel extends GridPane {
	@FXML
	private Label goalStatusSuccessLabel;
	@FXML
	private Label goalStatusFailureLabel;
	@FXML
	private Label notesLabel;
	@FXML
	private Label titleLeftLabel;
	@FXML
	private GridPane subSection;
	@FXML
	private StatusDot statusDot;
	@FXML
	private Button moreButton;
	@FXML
	private Label selectedTag;
	@FXML
	private HBox goalTag;
	@FXML
	private BorderPane updatePanel;

	private final ContextMenu contextMenu = new ContextMenu();
	private final StringProperty titleLeft = new SimpleStringProperty();
	private final StringProperty titleRight = new SimpleStringProperty();
	private final StringProperty notes = new SimpleStringProperty();
	private final BooleanProperty selected = new SimpleBooleanProperty();
	private final BooleanProperty wrapText = new SimpleBooleanProperty();
	private final MeasureFormat format = MeasureFormat.getInstance();

	public ProductionLabel() {
		JavaFxUtil.loadComponent(this);

		notesLabel.managedProperty().bind(notesLabel.visibleProperty());
		// Notes show only when there is text and no update panel is open.
		notesLabel.visibleProperty().bind(notes.isNotEmpty().and(updatePanel.visibleProperty().not()));
		notesLabel.wrapTextProperty().bind(wrapText);
		notesLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			String n = notes.get();
			// When wrapping is off, multi-line notes collapse to their first line plus " ...", so
			// "Light\nUneven" shows as "Light ...".
			if (n != null && !wrapText.get() && n.contains("\n")) {
				n = StringUtils.split(n, "\n")[0] + " ...";
			}
			return n;
		}, notes, wrapText));
		titleLeftLabel.wrapTextProperty().bind(wrapText);
		selectedTag.managedProperty().bind(selectedTag.visibleProperty());
		goalTag.managedProperty().bind(goalTag.visibleProperty());

		goalStatusSuccessLabel.setGraphic(new ImageView(JavaFxUtil.ICON_CHECK_GREEN));
		goalStatusFailureLabel.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_RED));

		moreButton.setGraphic(Svgs.createSvgPath("M6 10C4.9 10 4 10.9 4 12C4 13.1 4.9 14 6 14C7.1 14 8 13.1 8 12C8 10.9 7.1 10 6 10ZM12 10C10.9 10 10 10.9 10 12C10 13.1 10.9 14 12 14C13.1 14 14 13.1 14 12C14 10.9 13.1 10 12 10ZM18 10C16.9 10 16 10.9 16 12C16 13.1 16.9 14 18 14C19.1 14 20 13.1 20 12C20 10.9 19.1 10 18 10Z"));
		moreButton.managedProperty().bind(moreButton.visibleProperty());
		moreButton.setOnAction(e -> {
			// The menu opens with its top-left corner at the button's right edge, halfway down, in
			// screen coordinates.
			Point2D anchorPoint = moreButton.localToScreen(moreButton.getWidth(),
					moreButton.getHeight() / 2d);
			contextMenu.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
			contextMenu.show(getScene().getWindow(), anchorPoint.getX(), anchorPoint.getY());
		});
		contextMenu.setAutoHide(true);

		// Consuming every mouse event keeps clicks inside the overlay from bubbling up to handlers
		// on this label.
		updatePanel.addEventHandler(MouseEvent.ANY, e -> e.consume());
		updatePanel.managedProperty().bind(updatePanel.visibleProperty());
		// The overlay appears as soon as a caller puts a node in its center, and disappears when
		// the center is cleared.
		updatePanel.visibleProperty().bind(updatePanel.centerProperty().isNotNull());
	}

	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	/**
	 * Both init methods call this first so that nothing from a previously shown roast or schedule
	 * remains.
	 */
	public void resetLabels() {
		// remove previous stylings
		getStyleClass().removeIf(c -> c.startsWith("production-label--"));

		titleLeft.set(null);
		titleRight.set(null);
		subSection.getChildren().clear();
		notes.set(null);
		notesLabel.setStyle(null);
		statusDot.setVisible(false);
		// A bound property cannot be set directly, so the binding from the scheduled variant is
		// dropped first.
		selectedTag.visibleProperty().unbind();
		selectedTag.setVisible(false);
		contextMenu.getItems().clear();
	}

	public void init(Roast roast, int goalCount, int errorCount, AppModel appModel) {
		resetLabels();

		// setup individual labels
		notes.set(roast.getNotes());
		notesLabel.setStyle("-fx-max-height: 4em");
		getStyleClass().add("production-label--roast");
		// Zero errors gives the success style and a positive count gives the failure style; a
		// negative count adds neither.
		if (errorCount == 0) {
			getStyleClass().add("production-label--success");
		} else if (errorCount > 0) {
			getStyleClass().add("production-label--failure");
		}

		goalTag.setVisible(goalCount > 0);
		// The success count is goals minus errors; for example, 5 goals with 2 errors shows 3 and
		// 2.
		goalStatusSuccessLabel.setText(String.valueOf(goalCount - errorCount));
		goalStatusFailureLabel.setText(String.valueOf(errorCount));

		updateRoastData(roast);

		int y = 0;
		// Each source lot takes one row: its name in column 0 and its transaction weight in column
		// 1. Sources that the app model does not know still get a row.
		for (LotTransaction transaction : roast.getLot().getSources()) {
			Lot source = appModel.getLots().get(transaction.getLot());
			if (source != null) {
				subSection.add(new Label(String.format("[%s] %s", source.getIdTag(), source.getName())), 0, y);
			} else {
				subSection.add(new Label(Messages.m_("Lot not available")), 0, y);
			}
			subSection.add(new MeasureLabel(transaction.getWeight()), 1, y++);
		}
		// The worker gets a row only when it differs from the app's current worker.
		if (roast.getWorker() != null && !roast.getWorker().equals(appModel.getWorker())) {
			subSection.add(new Label(roast.getWorker()), 0, y++);
		}

		statusDot.setStatus(roast.isSynced() ? StatusDot.Status.SUCCESS : StatusDot.Status.ERROR);
		statusDot.setVisible(true);
		// For a synced roast, the menu button shows whenever the update panel is hidden. Otherwise
		// the binding is removed so that the button can be hidden outright.
		if (roast.isSynced()) {
			moreButton.visibleProperty().bind(updatePanel.visibleProperty().not());
		} else {
			moreButton.visibleProperty().unbind();
			moreButton.setVisible(false);
		}
	}

	public void init(Scheduled scheduled, Profile profile, AppModel appModel) {
		resetLabels();

		getStyleClass().add("production-label--scheduled");
		goalTag.setVisible(false);
		moreButton.visibleProperty().unbind();
		moreButton.setVisible(false);

		titleLeft.set(profile != null ? profile.getName() : Messages.m_("No profile"));
		titleRight.set(format.format(scheduled.getWeight()));

		int y = 0;
		for (ComponentLot component : scheduled.getComponentLots()) {
			// Integer.MAX_VALUE is GridPane's "remaining" span, so a single component's name fills
			// the whole row because no weight column follows it.
			int colspan = scheduled.getComponentLots().size() > 1 ? 1 : Integer.MAX_VALUE;
			// Finds the profile's blend component with a matching id; this is null when there is
			// no profile or no match.
			BlendComponent blendComponent = Optional.ofNullable(profile)
					.map(Profile::getComponents).map(Collection::stream).orElse(Stream.empty())
					.filter(c -> c.getId().equals(component.getComponentId())).findFirst()
					.orElse(null);
			// Label text is chosen in order: the known lot's tag and name, then the blend
			// component's name, then "Lot not available".
			if (component.getLotId() != null && appModel.getLots().containsKey(component.getLotId())) {
				Lot lot = appModel.getLots().get(component.getLotId());
				Label lotLabel = new Label(String.format("[%s] %s", lot.getIdTag(), lot.getName()));
				lotLabel.setMaxWidth(Double.POSITIVE_INFINITY);
				subSection.add(lotLabel, 0, y, colspan, 1);
			} else if (blendComponent != null && blendComponent.getName() != null) {
				subSection.add(new Label(blendComponent.getName()), 0, y, colspan, 1);
			} else {
				subSection.add(new Label(Messages.m_("Lot not available")), 0, y, colspan, 1);
			}
			// A weight is shown only for multi-component blends with a matching component. It is
			// the scheduled weight times the percentage value, so a weight of 12 with a value of
			// 0.25 gives 3. The row advances either way.
			if (blendComponent != null && scheduled.getComponentLots().size() > 1) {
				subSection.add(new MeasureLabel(scheduled.getWeight()
						.multiply(blendComponent.getPercentage().doubleValue())), 1, y++);
			} else {
				y++;
			}
		}
		if (scheduled.getRoastingPerson() != null) {
			subSection.add(new Label(scheduled.getRoastingPerson()), 0, y++);
		}

		notes.set(scheduled.getNotes());

		// Only scheduled entries show the selection tag, and it follows the selected property.
		selectedTag.visibleProperty().bind(selectedProperty());
	}

	public void updateRoastData(Roast roast) {
		// A lot without an id tag shows a syncing placeholder instead of a title.
		if (roast.getLot().getIdTag() != null) {
			titleLeft.set(String.format("[%s] %s", roast.getLot().getIdTag(),
					roast.getLot().getName()));
		} else {
			titleLeft.set(Messages.m_("Syncing ..."));
		}
		String startWeightText;
		// When both weights share a unit, the start weight is formatted as a bare number, so the
		// unit appears only once, after the end weight.
		if (roast.getStartWeight().getUnit().equals(roast.getEndWeight().getUnit())) {
			startWeightText = format.getNumberFormat().format(roast.getStartWeight().getAmount());
		} else {
			startWeightText = format.format(roast.getStartWeight());
		}
		titleRight.set(String.format("%s/%s", startWeightText, format.format(roast.getEndWeight())));
	}

	public StringProperty titleLeftProperty() {
		return titleLeft;
	}

	public String getTitleLeft() {
		return titleLeft.get();
	}

	public void setTitleLeft(String titleLeft) {
		this.titleLeft.set(titleLeft);
	}

	public StringProperty titleRightProperty() {
		return titleRight;
	}

	public String getTitleRight() {
		return titleRight.get();
	}

	public void setTitleRight(String titleRight) {
		this.titleRight.set(titleRight);
	}

	public StringProperty notesProperty() {
		return notes;
	}

	public String getNotes() {
		return notes.get();
	}

	public void setNotes(String notes) {
		this.notes.set(notes);
	}

	public BooleanProperty selectedProperty() {
		return selected;
	}

	public boolean isSelected() {
		return selected.get();
	}

	public void setSelected(boolean selected) {
		this.selected.set(selected);
	}

	public BooleanProperty wrapTextProperty() {
		return wrapText;
	}

	public boolean isWrapText() {
		return wrapText.get();
	}

	public void setWrapText(boolean wrapText) {
		this.wrapText.set(wrapText);
	}

	public BorderPane getUpdatePanel() {
		return updatePanel;
	}
}
