/*
 * A horizontal bar of three toggle buttons that drives a SlidingAnimation between a sliding pane
 * and a shrinking pane. The constructor loads the FXML layout, and initialize then sets the icons,
 * tooltips and layout bindings. init must be called afterwards with the panes and the control
 * sliders. It wires each button's visibility to how many sliders are configured and whether the
 * slider with id "gasControl" is configured. Each button's selection then triggers one animation
 * call.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.IntegerBooleanBinding;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation;
import com.pelviria.roastingintelligence.ui.util.Svgs;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ObservableNumberValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.pelviria.roastingintelligence.util.Messages;

public class ControlToggleBar extends HBox implements Initializable {

  @FXML
  private ToggleButton toggleButtonHideAll;

  @FXML
  private ToggleButton toggleButtonGas;

  @FXML
  private ToggleButton toggleButtonShowAll;

  public ControlToggleBar() {
    JavaFxUtil.loadComponent(this);
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    toggleButtonHideAll.setGraphic(Svgs.createSvgPath("M12 7.55844C11.28 7.55844 10.64 7.71429 10 7.87013L11.36 9.19481C11.6 9.19481 11.76 " +
        "9.11688 12 9.11688C13.76 9.11688 15.2 10.5195 15.2 12.2338C15.2 12.4675 15.2 12.6234 15.12 12" +
        ".8571L17.2 14.8831C18.88 13.6364 20 12.2338 20 12.2338C20 12.2338 16.4 7.55844 12 7.55844ZM18" +
        ".08 16.8312L6.96 6L5.76 7.09091L7.68 8.96104C5.44 10.3636 4 12.2338 4 12.2338C4 12.2338 7.6 16" +
        ".9091 12 16.9091C13.12 16.9091 14.16 16.5974 15.12 16.2078L16.96 18L18.08 16.8312ZM12 15.3506C1" +
        "0.24 15.3506 8.8 13.9481 8.8 12.2338C8.8 11.6104 8.96 10.987 9.36 10.5195L9.92 11.0649C9.76 11." +
        "4545 9.6 11.8442 9.6 12.2338C9.6 13.5584 10.64 14.5714 12 14.5714C12.4 14.5714 12.8 14.4156 13." +
        "2 14.2597L13.76 14.8052C13.28 15.1948 12.64 15.3506 12 15.3506Z"));
    toggleButtonHideAll.setTooltip(new Tooltip(Messages.m_("Hide all")));

    toggleButtonGas.setGraphic(Svgs.createSvgPath("M17.6667 16.0889C17.6667 10.0444 12.3333 4 12.3333 4C12.3333 4 7 10.0444 7 16.0889C7 18" +
        ".0444 8.77778 19.6444 11.2667 20C10.7333 18.5778 10.5556 16.9778 10.5556 16.4444C10.5556 12.8" +
        "889 12.3333 9.33333 12.3333 9.33333C12.3333 9.33333 14.1111 12.8889 14.1111 16.4444C14.1111 16" +
        ".9778 13.9333 18.5778 13.4 19.8222C15.8889 19.4667 17.6667 17.8667 17.6667 16.0889Z"));
    toggleButtonGas.setTooltip(new Tooltip(Messages.m_("Show gas control")));
    // Binding managed to visible means a hidden gas button takes no room, so the remaining buttons
    // close up without a gap.
    toggleButtonGas.managedProperty().bind(toggleButtonGas.visibleProperty());

    toggleButtonShowAll.setTooltip(new Tooltip(Messages.m_("Show all")));
    toggleButtonShowAll.managedProperty().bind(toggleButtonShowAll.visibleProperty());
    // When show-all disappears, the gas button becomes the last visible button of the group. It
    // therefore swaps the center style class for the right-edge one, and swaps back when show-all
    // reappears.
    toggleButtonShowAll.visibleProperty().addListener((observable, oldValue, newValue) -> {
      if (!newValue.booleanValue()) {
        toggleButtonGas.getStyleClass().remove("toggle-button-group__center");
        toggleButtonGas.getStyleClass().add("toggle-button-group__right");
      } else {
        toggleButtonGas.getStyleClass().add("toggle-button-group__center");
        toggleButtonGas.getStyleClass().remove("toggle-button-group__right");
      }
    });
    JavaFxUtil.configureTooltips(this);
  }

  /**
   * Requires at least one control, because controls[0] is read. One control must have id
   * "gasControl", otherwise the Optional.get below throws NoSuchElementException.
   */
  public void init(Pane slidingPane, Pane shrinkingPane, ControlSlider ... controls) {

    SlidingAnimation slidingAnimation = new SlidingAnimation(slidingPane, shrinkingPane, SlidingAnimation.SlidingDirection.RTL);

    ObservableList<ControlSlider> allControls = FXCollections.observableArrayList(controls);

    ReadOnlyBooleanProperty gasControlConfigured =
        allControls.stream().filter(c -> c.getId().equals("gasControl"))
            .findFirst().map(ControlSlider::configuredProperty).get();

    // Each slider's configured property is wrapped in an IntegerBooleanBinding, and the results
    // are chained with Bindings.add into one live number. It recomputes whenever any slider's
    // configured flag changes.
    ObservableNumberValue configuredCount = new IntegerBooleanBinding(controls[0].configuredProperty());
    for (int i = 1; i < controls.length; i++) {
      configuredCount = Bindings.add(configuredCount, new IntegerBooleanBinding(controls[i].configuredProperty()));
    }

    // 0 < count, so the whole bar is shown only while at least one slider is configured.
    visibleProperty().bind(Bindings.lessThan(0, configuredCount));

    // Only a change to selected triggers an animation; deselecting a button does nothing here.
    toggleButtonHideAll.selectedProperty().addListener((observable, oldValue, newValue) ->{
      if (newValue.booleanValue()) {
        slidingAnimation.hideAll();
      }
    });

    // The gas button exists only while the gas control slider is configured.
    toggleButtonGas.visibleProperty().bind(gasControlConfigured);
    toggleButtonGas.selectedProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue.booleanValue()) {
        slidingAnimation.showMain();
      }
    });

    // Shown when more than one slider is configured or the gas control is not configured. Example:
    // only the gas control configured gives count 1 and gas true, so show-all is hidden and the
    // gas button carries the right-edge style.
    toggleButtonShowAll.visibleProperty().bind(Bindings.or(Bindings.lessThan(1, configuredCount), gasControlConfigured.not()));
    toggleButtonShowAll.selectedProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue.booleanValue()) {
        // Without a configured gas control there is nothing extra to reveal, so show-all falls
        // back to the main view.
        if (gasControlConfigured.get()) {
          slidingAnimation.showAll();
        } else {
          slidingAnimation.showMain();
        }
      }
    });
  }
}
