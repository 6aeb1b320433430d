/*
 * A BorderPane sidebar, loaded from its own FXML by JavaFxUtil.loadComponent, that holds a title,
 * a bar of RadioToggleButtons and a typed ListView. Buttons placed in the observable toggleButtons
 * list are copied into toggleButtonBar on every list change, set to grow horizontally, and their
 * text is recorded in toggleLabels. The nested AbstractListCell lets subclasses supply a viewer
 * graphic and an editor graphic. The cell swaps between them as editing starts, is cancelled, or
 * the cell is rebound to another item, and it clears the cell text so that only the graphic shows.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.RadioToggleButton;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Because of this annotation, child elements written directly inside the component's FXML tag go
 * into toggleButtons, and so reach the button bar through the listener below.
 */
@DefaultProperty("toggleButtons")
public abstract class AbstractSidebar<T> extends BorderPane implements Initializable {
    private final StringProperty title = new SimpleStringProperty();
    private final ObservableList<RadioToggleButton> toggleButtons = FXCollections.observableArrayList();

    @FXML protected HBox toggleButtonBar;
    @FXML protected ListView<T> listView;

    /**
     * Keyed by the button node, with the text each button had at the last list change. Only puts
     * are done, so a button taken out of the list keeps its entry.
     */
    private final Map<Node, String> toggleLabels = new HashMap<>();

    public AbstractSidebar() {
        // This must run before the listener can fire, because the listener dereferences
        // toggleButtonBar, which is only injected by the FXML load.
        JavaFxUtil.loadComponent(this);

        toggleButtons.addListener((ListChangeListener.Change<? extends RadioToggleButton> c) -> {
            // setAll replaces every child of the bar with the whole list. Additions, removals and
            // reorders all show up, and any other nodes in the bar are dropped.
            toggleButtonBar.getChildren().setAll(toggleButtons);
            toggleButtons.forEach(tb -> {
                HBox.setHgrow(tb, Priority.ALWAYS);
                toggleLabels.put(tb, tb.getText());
            });
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    public StringProperty titleProperty() {
        return title;
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public ObservableList<RadioToggleButton> getToggleButtons() {
        return toggleButtons;
    }

    public ListView<T> getListView() {
        return listView;
    }

    public static abstract class AbstractListCell<T> extends ListCell<T> {
        public AbstractListCell() {
            // A preferred width of 0 stops a wide graphic from setting the cell's width, so the
            // cell follows the ListView's width.
            setPrefWidth(0);
        }

        protected abstract void initViewer(T item);

        protected abstract void initEditor(T item);

        @Override
        public void startEdit() {
            // Editing needs both this cell and its ListView to be editable.
            if (!isEditable() || !getListView().isEditable()) {
                return;
            }

            super.startEdit();

            // super.startEdit can leave the cell not editing, for example when the cell is empty,
            // so the editor is only built once editing has actually begun.
            if (isEditing()) {
                initEditor(getItem());
                setText(null);
            }
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();

            initViewer(getItem());

            setText(null);
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused, so an empty cell must drop the previous item's graphic.
            if (empty || item == null) {
                setGraphic(null);
            } else {
                // A cell that is rebound while it is editing keeps showing an editor, now filled
                // with the new item.
                if (isEditing()) {
                    initEditor(item);
                } else {
                    initViewer(item);
                }
            }

            setText(null);
        }
    }
}
