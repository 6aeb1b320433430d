/*
 * Shows notifications one at a time in a border pane: a counter label on top and a stack of
 * notifications in the center. loadNotifications instantiates every Notification subtype in a
 * package whose index is above a given value, then stacks them. Each addition to the stack
 * triggers onChanged, which attaches a close button and refreshes the counter. The counter reads
 * notificationCount, which is shared with the visibility listeners that decrement it. The border
 * pane hides itself once the stack is empty.
 */
package com.pelviria.roastingintelligence.ui.notifications;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Messages;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;

public final class NotificationHandler implements ListChangeListener<Node> {

    private static Log log = LogFactory.getLog(NotificationHandler.class);

    private final BorderPane borderPane;

    private final StackPane stackPane;

    private final Label counterLabel;

    private final Consumer<Integer> closeListener;

    /**
     * Count used as the "of N" total; it is set by loadNotifications and lowered only when a
     * notification turns invisible.
     */
    private int notificationCount;

    /**
     * Installs this handler onto the given border pane. The close listener is called with the index of each
     * notification the user closes.
     */
    public static NotificationHandler install(BorderPane borderPane, Consumer<Integer> closeListener) {
        return new NotificationHandler(borderPane, closeListener);
    }

    private NotificationHandler(BorderPane borderPane, Consumer<Integer> closeListener) {
        this.borderPane = borderPane;
        this.counterLabel = new Label();
        this.counterLabel.setMaxWidth(Double.MAX_VALUE);
        this.counterLabel.getStyleClass().add("info-message-counter");

        this.borderPane.setTop(counterLabel);

        this.stackPane = new StackPane();
        this.closeListener = closeListener;

        // Binding managed to visible means the empty, hidden pane takes no layout space.
        // Visibility tracks whether the stack has any children.
        this.borderPane.managedProperty().bind(this.borderPane.visibleProperty());
        this.borderPane.visibleProperty()
            .bind(Bindings.createBooleanBinding(() -> !stackPane.getChildren().isEmpty(), stackPane.getChildren()));

        // This handler listens to the stack's own children, so every notification added to it, by
        // loadNotifications or otherwise, gets a close button.
        stackPane.getChildren().addListener(this);
        this.borderPane.setCenter(stackPane);
    }

    /**
     * Scans the package for Notification subclasses and instantiates each one through its
     * no-argument constructor. It keeps only those newer than index, sorts them, and pushes them
     * onto the stack.
     */
    public Collection<Notification> loadNotifications(String notificationPackage, int index) {
        Reflections reflections = new Reflections(notificationPackage, Scanners.SubTypes);

        Set<Class<? extends Notification>> notificationTypes = reflections.getSubTypesOf(Notification.class)
            .stream()
            .collect(Collectors.toSet());

        List<Notification> notifications = new ArrayList<>();
        for (Class<? extends Notification> notificationType : notificationTypes) {
            try {
                Notification notification = notificationType.getDeclaredConstructor().newInstance();

                // With index 14, N14 is dropped while N15 and N16 are kept, since only strictly
                // greater indices pass.
                if (index < notification.getIndex()) {
                    notifications.add(notification);
                }

                // The listener is attached even to notifications that were not kept. When a
                // notification becomes invisible, the count drops and it leaves the stack, which
                // refreshes the counter through onChanged.
                notification.visibleProperty().addListener((s, o, n) -> {
                    if (!n) {
                        notificationCount--;
                        stackPane.getChildren().remove(notification);
                    }
                });
            } catch (Exception ex) {

                // if instantiating the notification failed, it must be programming error
                // in any case, we can't abort everything
                log.error("Error loading notification", ex);
            }
        }

        // sort newest to oldest
        Collections.sort(notifications, (n1, n2) -> n2.getIndex() - n1.getIndex());

        notificationCount = notifications.size();

        // StackPane paints later children on top, so the last element of the sorted list is the
        // visible one. addAll produces a single change, so onChanged runs once for all of them.
        stackPane.getChildren().addAll(notifications);
        return Collections.unmodifiableCollection(notifications);
    }

    @Override
    public void onChanged(Change<? extends Node> c) {
        while (c.next()) {
            for (Node n : c.getAddedSubList()) {
                // Any non-Notification child is rejected, because the close action needs its
                // index.
                if (!(n instanceof Notification)) {
                    throw new IllegalArgumentException("Only Notifications can be added to this panel");
                }

                Notification notification = (Notification) n;

                Button closeButton = new Button();
                closeButton.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_GREY));
                closeButton.getStyleClass().add("button--transparent");

                if (closeButton != null) {
                    // The spacer grows to push the close button to the right edge. It keeps at
                    // least 10 pixels of gap.
                    Region spacer = new Region();
                    spacer.setMinWidth(10);
                    spacer.setMaxWidth(Double.MAX_VALUE);
                    HBox.setHgrow(spacer, Priority.ALWAYS);
                    closeButton.setMinWidth(Button.USE_PREF_SIZE);
                    notification.getChildren().add(spacer);
                    notification.getChildren().add(closeButton);
                }

                // The listener receives the index before removal. Removing the notification
                // reveals the next one but does not lower notificationCount.
                closeButton.setOnAction((ActionEvent e) -> {
                    closeListener.accept(notification.getIndex());
                    stackPane.getChildren().remove(notification);
                });
            }
        }
        // With 3 loaded, the counter shows "1 of 3". After one is closed by its button it shows "2
        // of 3". If a notification turns invisible instead, both numbers shrink.
        counterLabel.setText(Messages.m_("Notification {0} of {1}",
            notificationCount - (stackPane.getChildren().size() - 1), notificationCount));
    }
}
