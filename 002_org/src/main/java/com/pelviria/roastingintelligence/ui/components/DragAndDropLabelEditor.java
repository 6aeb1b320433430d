/*
 * Lets the user place roast label components into named slots of a label layout by drag and drop.
 * The constructor loads the FXML and builds one drag source per RoastLabel component. It collects
 * the drag targets found by style class and wires the drag, drop and close handlers. The map from
 * target name to source id is shared by linking, unlinking and the mapping getter and setter. A
 * source stays disabled while it is linked. Toggling reducedStyle animates a snapshot of the
 * optional panel shrinking and fading out, then unlinks the optional targets. Toggling it back
 * grows the panel again.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@DefaultProperty("buttons")
public class DragAndDropLabelEditor extends BorderPane {

  /**
   * Custom drag payload format carrying the source id. Targets accept only drags that carry it, so
   * drags from elsewhere are ignored.
   */
  private static final DataFormat DATA_FORMAT = new DataFormat("dragableLabel");

  /**
   * Target names that lose their links once the reduced style has finished hiding the optional
   * panel.
   */
  private static final String[] OPTIONAL_DRAG_TARGETS = { "C", "D.1", "D.2", "D.3", "E.1", "E.2", "E.3" };

  private static final int ANIMATION_DURATION = 1000;

  /**
   * 1000 / 50 gives 20 keyframes per shrink or grow animation.
   */
  private static final int ANIMATION_INTERVAL = 50;

  private final Log log = LogFactory.getLog(DragAndDropLabelEditor.class);

  @FXML
  private VBox dragSourcePanel;

  @FXML
  private GridPane dragTargetPanel;

  @FXML
  private GridPane optionalPanel;

  @FXML
  private ImageView optionalPanelSnapshot;

  @FXML
  private ImageView qrCodeTop;

  @FXML
  private ImageView qrCodeBottom;

  @FXML
  private HBox buttonBar;

  private final ObjectProperty<RoastLabel.QrCodePosition> qrCodePosition = new SimpleObjectProperty<>();

  private final BooleanProperty reducedStyle = new SimpleBooleanProperty();

  private final Map<String, DragSourceLabel> dragSources = new HashMap<>();

  private final Map<String, DragTargetLabel> dragTargets = new HashMap<>();

  /**
   * Key is the target name and value is the source id. A target holds at most one source, and a
   * later link to the same target replaces the entry.
   */
  private final Map<String, String> dragTargetToSourceMapping = new HashMap<>();

  private final ObservableList<Button> buttons = FXCollections.observableArrayList();

  /**
   * Image of the optional panel taken when shrinking starts. The keyframe closures read this field
   * when they run, so the grow animation reuses the image from the last shrink.
   */
  private WritableImage snapshot;

  public DragAndDropLabelEditor() {
    JavaFxUtil.loadComponent(this);

    // Keeps the button bar's children equal to the buttons list. Because of @DefaultProperty,
    // buttons nested in FXML land in this list.
    buttons.addListener((ListChangeListener<Button>) c -> {
      buttonBar.getChildren().setAll(buttons);
    });

    qrCodeTop.setImage(QrCodeRenderer.renderImage(100, 100, "https://labels.example"));
    qrCodeTop.visibleProperty().bind(qrCodePosition.isEqualTo(RoastLabel.QrCodePosition.TOP));
    qrCodeBottom.setImage(QrCodeRenderer.renderImage(100, 100, "https://labels.example"));
    qrCodeBottom.visibleProperty().bind(qrCodePosition.isEqualTo(RoastLabel.QrCodePosition.BOTTOM));

    optionalPanel.managedProperty().bind(optionalPanel.visibleProperty());
    optionalPanelSnapshot.managedProperty().bind(optionalPanelSnapshot.visibleProperty());
    // Each frame changes only the viewport height, so the aspect ratio must not be forced.
    optionalPanelSnapshot.setPreserveRatio(false);

    final FadeTransition fadeTransition = new FadeTransition(Duration.millis(ANIMATION_DURATION), optionalPanelSnapshot);

    final Timeline shrinkTransition = new Timeline();
    shrinkTransition.setCycleCount(1);

    final Timeline growTransition = new Timeline();
    shrinkTransition.setCycleCount(1);

    final ParallelTransition animation = new ParallelTransition();
    animation.getChildren().addAll(fadeTransition, shrinkTransition);
    animation.setCycleCount(1);

    final int frames = ANIMATION_DURATION / ANIMATION_INTERVAL;

    reducedStyle.addListener((observable, oldValue, newValue) -> {
      // A toggle during a running animation stops it and jumps straight to the end state. The
      // panel is visible exactly when reduced style is off, and the snapshot is hidden. The finish
      // handler with its unlinking and aliasing does not run on this path.
      if (Animation.Status.RUNNING.equals(animation.getStatus())) {
        animation.stop();
        optionalPanel.setVisible(!newValue.booleanValue());
        optionalPanelSnapshot.setVisible(false);
        return;
      }
      if (newValue.booleanValue()) {

        // Width and height are truncated to int. The snapshot then stands in for the real panel,
        // which is hidden so the image can be cropped frame by frame.
        snapshot = new WritableImage((int) optionalPanel.getWidth(), (int) optionalPanel.getHeight());
        optionalPanel.snapshot(new SnapshotParameters(), snapshot);
        optionalPanel.setVisible(false);
        optionalPanelSnapshot.setImage(snapshot);
        optionalPanelSnapshot.setVisible(true);

        // Keyframes are built only on the first shrink and reused afterwards. Each one captures
        // its own countdown value f.
        if (shrinkTransition.getKeyFrames().isEmpty()) {
          for (int millis = 0, frames1 = frames; millis < ANIMATION_DURATION; millis +=
              ANIMATION_INTERVAL, frames1--) {
            final int f = frames1;
            KeyFrame keyFrame = new KeyFrame(Duration.millis(millis), event -> {
              // f runs from 20 down to 1 over 0 to 950 ms. For a 400 px high snapshot, the
              // viewport is 400 px at 0 ms, 200 px at 500 ms and 20 px at 950 ms.
              Rectangle2D viewPort = new Rectangle2D(0, 0, snapshot.getWidth(), snapshot.getHeight() / frames * f);
              optionalPanelSnapshot.setViewport(viewPort);
            });
            shrinkTransition.getKeyFrames().add(keyFrame);
          }
        }

        // Starting from the current opacity keeps the fade continuous. It ends at 0.1 rather than
        // 0.
        fadeTransition.setFromValue(optionalPanelSnapshot.getOpacity());
        fadeTransition.setToValue(0.1);
        // The same ParallelTransition serves both directions, so its timeline child is swapped on
        // each toggle.
        animation.getChildren().setAll(fadeTransition, shrinkTransition);
        animation.setOnFinished(event -> {
          optionalPanelSnapshot.setVisible(false);

          // unlink all optional drag targets
          for (String targetName : OPTIONAL_DRAG_TARGETS) {
            unlinkTarget(targetName);
          }

          // link C to F in the compact style
          dragTargets.get("F").setAlias("C");
        });

      } else {

        // Shows the image from the last shrink, since no new snapshot is taken before growing.
        optionalPanelSnapshot.setVisible(true);
        if (growTransition.getKeyFrames().isEmpty()) {
          for (int millis = 0, frames1 = 0; millis < ANIMATION_DURATION; millis +=
              ANIMATION_INTERVAL, frames1++) {
            final int f = frames1;
            KeyFrame keyFrame = new KeyFrame(Duration.millis(millis), event -> {
              // f + 1 runs from 1 to 20, so the viewport grows from one twentieth of the height to
              // the full height.
              Rectangle2D viewPort = new Rectangle2D(0, 0, snapshot.getWidth(), snapshot.getHeight() / frames * (f + 1));
              optionalPanelSnapshot.setViewport(viewPort);
            });
            growTransition.getKeyFrames().add(keyFrame);
          }
        }

        fadeTransition.setFromValue(optionalPanelSnapshot.getOpacity());
        fadeTransition.setToValue(1d);
        animation.getChildren().setAll(fadeTransition, growTransition);
        animation.setOnFinished(event -> {
          optionalPanel.setVisible(true);
          optionalPanelSnapshot.setVisible(false);
          // Removes the compact-style alias once the full panel is back.
          dragTargets.get("F").setAlias(null);
        });
      }

      animation.play();
    });

    // Drops any children declared in FXML. The component id becomes the node id, the map key and
    // the drag payload.
    dragSourcePanel.getChildren().clear();
    for (RoastLabel.RoastLabelComponent component : RoastLabel.getComponents()) {
      DragSourceLabel dragSource = new DragSourceLabel(component);
      dragSource.setId(component.getId());
      dragSourcePanel.getChildren().add(dragSource);
      dragSources.put(dragSource.getId(), dragSource);
    }

    // Targets are keyed by name, and every node with this style class is cast to DragTargetLabel.
    dragTargetPanel.lookupAll(".dragtarget-label").stream().forEach(n -> dragTargets.put(((DragTargetLabel) n).getName(),
        (DragTargetLabel) n));
    // Every target starts empty; the empty style is removed when a source is linked.
    dragTargets.values().forEach(t -> t.getStyleClass().add("dragtarget-label--empty"));

    for (final DragSourceLabel dragableSource : dragSources.values()) {
      // Starts a LINK-only drag carrying the source id and uses a snapshot of the label as the
      // drag image.
      dragableSource.setOnDragDetected(event -> {
        Dragboard dragBoard;
        ClipboardContent content = new ClipboardContent();
        content.put(DATA_FORMAT, dragableSource.getId());

        SnapshotParameters params = new SnapshotParameters();
        WritableImage dragImage = new WritableImage((int) dragableSource.getWidth(), (int) dragableSource.getHeight());
        dragBoard = dragableSource.startDragAndDrop(TransferMode.LINK);
        dragBoard.setContent(content);
        dragBoard.setDragView(dragableSource.snapshot(params, dragImage));
      });

      dragableSource.setOnDragDone(event -> {
        // Disables the source only when the drop was accepted as a link.
        if (event.getTransferMode() == TransferMode.LINK) {
          Dragboard dragBoard = event.getDragboard();
          String dragSourceId = (String) dragBoard.getContent(DATA_FORMAT);
          Label dragSource = dragSources.get(dragSourceId);
          dragSource.setDisable(true);
        }
      });

    }

    for (final DragTargetLabel dragTarget : dragTargets.values()) {

      // Closing a target clears its text and mapping and makes its source draggable again.
      dragTarget.setOnCloseAction(event -> {
        dragTarget.reset();
        String dragSourceId = dragTargetToSourceMapping.remove(dragTarget.getName());
        dragSources.get(dragSourceId).setDisable(false);
      });

      dragTarget.setOnDragOver(event -> {
        // Rejects drops from the target itself and drags without this payload, so no transfer mode
        // is accepted for them.
        if (event.getGestureSource() != dragTarget && event.getDragboard().hasContent(DATA_FORMAT)) {
          event.acceptTransferModes(TransferMode.LINK);
        }
      });

      dragTarget.setOnDragEntered(event -> {
        if (event.getDragboard().hasContent(DATA_FORMAT)) {
          dragTarget.getStyleClass().add("dragtarget-label--hover");
        }
      });

      dragTarget.setOnDragExited(event -> {
        dragTarget.getStyleClass().remove("dragtarget-label--hover");
      });

      dragTarget.setOnDragDropped(event -> {
        boolean success = false;
        Dragboard dragBoard = event.getDragboard();
        if (dragBoard.hasContent(DATA_FORMAT)) {
          String dragSourceId = (String) dragBoard.getContent(DATA_FORMAT);
          success = linkDragSourceToTarget(dragSourceId, dragTarget.getName());
        }
        // The drop counts as completed only if linking succeeded, which gates the onDragDone
        // handler.
        event.setDropCompleted(success);
      });

    }
  }

  public ObjectProperty<RoastLabel.QrCodePosition> qrCodePositionProperty() {
    return qrCodePosition;
  }

  public RoastLabel.QrCodePosition getQrCodePosition() {
    return qrCodePosition.get();
  }

  public void setQrCodePosition(RoastLabel.QrCodePosition qrCodePosition) {
    this.qrCodePosition.set(qrCodePosition);
  }

  public BooleanProperty reducedStyleProperty() {
    return reducedStyle;
  }

  public boolean getReducedStyle() {
    return reducedStyle.get();
  }

  public void setReducedStyle(boolean reducedStyle) {
    this.reducedStyle.set(reducedStyle);
  }

  public ObservableList<Button> getButtons() {
    return buttons;
  }

  /**
   * Copies the source's text onto the target and re-enables any source the target held before. It
   * disables the new source and records the pair. Example: dropping "x" on "A" while A holds "y"
   * enables y, disables x and maps A to x. Returns false with a warning when either name is
   * unknown.
   */
  private boolean linkDragSourceToTarget(String sourceId, String targetName) {
    DragTargetLabel dragTarget = dragTargets.get(targetName);
    if (dragTarget != null) {
      DragSourceLabel dragableLabel = dragSources.get(sourceId);
      if (dragableLabel != null) {
        dragTarget.setText(dragableLabel.getText());
        if (dragTargetToSourceMapping.containsKey(targetName)) {
          String previousSourceId = dragTargetToSourceMapping.get(targetName);
          Label previousLabel = dragSources.get(previousSourceId);
          previousLabel.setDisable(false);
        }
        dragableLabel.setDisable(true);
        dragTarget.getStyleClass().removeIf(s -> s.equals("dragtarget-label--empty"));
        dragTargetToSourceMapping.put(targetName, sourceId);
        return true;
      } else {
        log.warn("Invalid drag source: " + sourceId);
      }
    } else {
      log.warn("Invalid drag target: " + targetName);
    }
    return false;
  }

  /**
   * Does nothing for a target with no link. Otherwise it re-enables the source, resets the target
   * and removes the entry.
   */
  private void unlinkTarget(String targetName) {
    if (dragTargetToSourceMapping.containsKey(targetName)) {
      String sourceId = dragTargetToSourceMapping.get(targetName);
      DragSourceLabel dragSource = dragSources.get(sourceId);
      dragSource.setDisable(false);
      DragTargetLabel dragTarget = dragTargets.get(targetName);
      dragTarget.reset();
      dragTargetToSourceMapping.remove(targetName);
    }
  }

  /**
   * Empties the mapping, enables every source and resets every target.
   */
  private void clearLabelMapping() {
    dragTargetToSourceMapping.clear();
    dragSources.values().forEach(s -> s.setDisable(false));
    dragTargets.values().forEach(t -> t.reset());
  }

  /**
   * A read-only view, so later links and unlinks show through it.
   */
  public Map<String, String> getLabelMapping() {
    return Collections.unmodifiableMap(dragTargetToSourceMapping);
  }

  /**
   * Replaces the whole mapping. Keys are target names and values are source ids. Entries with
   * unknown names are skipped with a warning.
   */
  public void setLabelMapping(Map<String, String> labelMapping) {
    clearLabelMapping();
    for (Map.Entry<String, String> e : labelMapping.entrySet()) {
      linkDragSourceToTarget(e.getValue(), e.getKey());
    }
  }

}
