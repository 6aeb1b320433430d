package com.pelviria.roastingintelligence.ui.util;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Slides slidingPane in or out by stepping one padding side of shrinkingPane by 5px per animation
 * cycle.
 */
public class SlidingAnimation {

    public enum SlidingDirection {
        LTR(1), // left to right
        RTL(-1); // right to left

        /**
         * Sign applied to each slide width when updating slidingPosition, so the position is
         * tracked in the direction of the slide.
         */
        private double translateXFactor;

        private SlidingDirection(double translateXFactor) {
            this.translateXFactor = translateXFactor;
        }

        public double getTranslateXFactor() {
            return translateXFactor;
        }
    }

    private Animation animation;

    private final Pane slidingPane;

    private final Pane shrinkingPane;

    private final SlidingDirection direction;

    private final Insets initialPadding;

    private double slidingPosition;

    private EventHandler<ActionEvent> onFinished;

    public SlidingAnimation(Pane slidingPane, Pane shrinkingPane, SlidingDirection direction) {
        this.slidingPane = slidingPane;
        // Starts hidden. The first showMain or showAll sees this, shifts the pane and sets
        // slidingPosition before sliding.
        this.slidingPane.setVisible(false);
        this.shrinkingPane = shrinkingPane;
        this.direction = direction;
        // Captured once. Padding frames keep the three unchanged sides at these values and step
        // only the side next to the sliding pane.
        this.initialPadding = shrinkingPane != null ? shrinkingPane.getPadding() : null;
    }

    public void setOnFinished(EventHandler<ActionEvent> onFinished) {
        this.onFinished = onFinished;
    }

    public void hideAll() {
        if (slidingPosition <= 0) {
            // just slide everything off screen
            slide(-slidingPane.getWidth());
        } else {
            // shrink the slidingPane back to it's initial width
            slide(-slidingPane.getWidth() / 2);
        }
    }

    public void showMain() {
        if (!slidingPane.isVisible()) {
            // shift slidingPane to center of screen
            slidingPane.setTranslateX(slidingPane.getWidth());
            slidingPosition = slidingPane.getWidth();
        }

        if (slidingPosition <= 0) {
            // expand the main slidingPane by half its width
            slide(-slidingPane.getWidth() / 2);
        } else {
            // shrink the main slidingPane to it's initial width
            slide(slidingPane.getWidth() / 2);
        }
    }

    public void showAll() {
        if (!slidingPane.isVisible()) {
            // shift slidingPane to center of screen
            slidingPane.setTranslateX(slidingPane.getWidth());
            slidingPosition = slidingPane.getWidth();
        }

        if (slidingPosition >= slidingPane.getWidth()) {
            // shift slidingPane even further to right so that it is actually all shown
            slide(slidingPane.getWidth());
        } else {
            // expand the slidingPane to its actual width
            slide(slidingPane.getWidth() / 2);
        }
    }

    public void slide(double slidingWidth) {
        // do nothing while an animation is running
        if (animation != null && animation.getStatus().equals(Animation.Status.RUNNING)) {
            return;
        }

        // use 300ms as base sliding duration
        int duration = 300;

        // be sure to use a value which will lead to an integer value of cycleCount (in pixel)
        double pxPerCycle = 5.0;
        // Any remainder below 5px is dropped. For example, a width of 203 gives 40 cycles and
        // moves 200px.
        int cycles = (int) (Math.abs(slidingWidth) / pxPerCycle);
        if (cycles == 0) {
            return;
        }

        // the duration for each slide
        int frame = duration / cycles;

        // the duration might need some correction to generate a whole number of duration cycles
        while(duration % cycles != 0) {
            // it's not possible to get an integer value for cycleCount, so we increase the time for one frame
            ++frame;
            // After one step, duration is a multiple of cycles, so the loop ends. For example,
            // 200px gives 40 cycles and frame 300/40 = 7. Since 300 % 40 != 0, frame becomes 8 and
            // duration becomes 320ms.
            duration = cycles * frame;
        }

        // Set to the target position as soon as the slide starts, not when it finishes.
        slidingPosition += slidingWidth * direction.getTranslateXFactor();

        // Positive widths grow the padding and make the pane visible. Negative widths shrink it.
        // RTL changes the right padding and LTR changes the left.
        animation = new Timeline(new KeyFrame(Duration.millis(frame)));
        if (slidingWidth > 0) {
            slidingPane.setVisible(true);
            if (shrinkingPane != null) {
                // calculate the new padding values
                if (SlidingDirection.RTL.equals(direction)) {
                    // Each cycle adds pxPerCycle to the current right padding, so cycles steps add
                    // cycles * 5px in total.
                    animation = new Timeline(new KeyFrame(Duration.millis(frame),
                            e -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(),
                                    shrinkingPane.getPadding().getRight() + pxPerCycle, initialPadding.getBottom(),
                                    initialPadding.getLeft()))));
                } else {
                    animation = new Timeline(new KeyFrame(Duration.millis(frame),
                            e -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(), initialPadding.getRight(),
                                    initialPadding.getBottom(), shrinkingPane.getPadding().getLeft() + pxPerCycle))));
                }
            }
        } else {
            // calculate the new padding values
            if (shrinkingPane != null) {
                if (SlidingDirection.RTL.equals(direction)) {
                    animation = new Timeline(new KeyFrame(Duration.millis(frame),
                            e -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(),
                                    shrinkingPane.getPadding().getRight() - pxPerCycle, initialPadding.getBottom(),
                                    initialPadding.getLeft()))));
                } else {
                    animation = new Timeline(new KeyFrame(Duration.millis(frame),
                            e -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(), initialPadding.getRight(),
                                    initialPadding.getBottom(), shrinkingPane.getPadding().getLeft() - pxPerCycle))));
                }
            }
        }

        animation.setCycleCount(cycles);
        // The handler is read when each new timeline is built, so setOnFinished only affects later
        // slides.
        animation.setOnFinished(onFinished);
        animation.play();
    }
}
