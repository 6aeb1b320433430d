package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;

import java.util.function.BiConsumer;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;

/**
 * Creates a PopOver that can be shown/hidden by clicking on a given Node.
 *
 * <p>MouseEvents of the given node will be "hijacked": pressing the primary button hides a
 * showing PopOver, and releasing it within 5 pixels of where it was pressed requests
 * the PopOver to be shown.
 *
 * <p>The caller is responsible for installing this PopOverHandler onto a node using
 * {@link javafx.scene.Node#addEventFilter(javafx.event.EventType, javafx.event.EventHandler)}.
 *
 * @param <T> type of CommentPopup that provides the content
 */
public class PopOverHandler<T extends CommentPopup> implements EventHandler<MouseEvent> {

    private final T content;

    private final BiConsumer<PopOverHandler<T>, Point2D> handler;

    private final PopOver popOver;

    private volatile boolean closed;

    private volatile double pressedScreenX;

    private volatile double pressedScreenY;

    /**
     * @param content the content that gets rendered into the pop over
     * @param handler a handler to be called when the PopOver should be shown. It will provide the location where to
     *     show the PopOver
     */
    public PopOverHandler(T content, BiConsumer<PopOverHandler<T>, Point2D> handler) {
        this.content = content;
        this.handler = handler;
        this.popOver = new PopOver(content);
        this.popOver.getRoot().getStylesheets().add(JavaFxController.STYLE_SHEET);
        // Clicking outside the PopOver hides it.
        this.popOver.setAutoHide(true);
        this.popOver.setTitle("");
    }

    public T getContentNode() {
        return (T) popOver.getContentNode();
    }

    public void show(Stage stage, Point2D location) {
        popOver.show(stage, location.getX(), location.getY());
        // Focus goes to the first visible editor, in the order gas, air, then note. Selecting the
        // whole text lets typing replace the old value.
        if (content.getGasEditor().getParent().isVisible()) {
            content.getGasEditor().requestFocus();
            content.getGasEditor().selectAll();
        } else if (content.getAirEditor().getParent().isVisible()) {
            content.getAirEditor().requestFocus();
            content.getAirEditor().selectAll();
        } else {
            content.getNoteInput().requestFocus();
        }
    }

    public void hide() {
        popOver.hide();
    }

    @Override
    public void handle(MouseEvent e) {
        if (!e.getButton().equals(MouseButton.PRIMARY)) {
            return;
        }

        if (MouseEvent.MOUSE_PRESSED.equals(e.getEventType())) {
            // If the press hides a showing PopOver, closed is set so that the matching release
            // doesn't open it again. Clicking the node therefore toggles the PopOver.
            closed = false;
            if (popOver != null && popOver.isShowing()) {
                popOver.hide();
                closed = true;
            }
            pressedScreenX = e.getScreenX();
            pressedScreenY = e.getScreenY();
        } else if (!closed && MouseEvent.MOUSE_RELEASED.equals(e.getEventType())
            && Math.abs(e.getScreenX() - pressedScreenX) <= 5
            && Math.abs(e.getScreenY() - pressedScreenY) <= 5) {
            // The requested location is 10 px left of and 40 px above the pointer. For example, a
            // release at (500, 300) gives (490, 260).
            handler.accept(this, new Point2D(e.getScreenX() - 10, e.getScreenY() - 40));

            // The release is consumed so the node's own handlers don't react to this click.
            e.consume();
        }
    }
}
