/*
 * Turns an editable ComboBox into a type-to-filter search box. The box's items are copied into a
 * FilteredList that the box then displays. Key and mouse handlers change the filter predicate,
 * while the searching flag stops filter-driven selection changes from reaching selectedItem.
 * lastSelection remembers the committed choice so Escape or losing focus can restore it. Matching
 * is a case- and accent-insensitive substring test. Construction must happen on the FX thread, and
 * later item changes must go through reset.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.text.Normalizer;
import java.util.Collection;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

public class ComboBoxSearch<T> {

    private final ComboBox<T> comboBox;

    private ObservableList<T> originalItems;

    private FilteredList<T> filteredItems;

    private int currPos;

    /**
     * True while the code itself changes the filter or selection. During that time the selection
     * listener ignores changes so selectedItem only reflects real choices.
     */
    private boolean searching = false;

    private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>();

    /**
     * The choice restored when focus leaves with nothing selected or when Escape is pressed.
     */
    private T lastSelection;

    private String lastSearchTerm;

    private Pattern searchPattern;

    public ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }

    public ComboBoxSearch(ComboBox<T> comboBox) {
        assert Platform.isFxApplicationThread();

        this.comboBox = comboBox;

        // The combo box's items are copied, then the combo box shows the filtered view. Editing
        // comboBox.getItems() afterwards would not reach originalItems.
        originalItems = FXCollections.observableArrayList(comboBox.getItems());
        filteredItems = new FilteredList<>(originalItems);

        this.comboBox.setItems(filteredItems);

        comboBox.setEditable(true);
        comboBox.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                return object != null ? object.toString() : null;
            }

            @Override
            public T fromString(String string) {
                // Typed text is never turned into a value. Committing text keeps whatever item is
                // currently selected.
                return comboBox.getValue();
            }
        });
        final TextField editor = comboBox.getEditor();

        comboBox.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
            if (!searching) {
                lastSelection = n;
                selectedItem.set(n);
            }
        });

        // Clicking either the editor or the box clears the filter and text and opens the full
        // list.
        comboBox.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            filteredItems.setPredicate(x -> true);
            editor.setText(null);
            comboBox.show();
        });

        comboBox.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            filteredItems.setPredicate(x -> true);
            editor.setText(null);
            comboBox.show();
        });

        // Reacts only to real focus changes. The selection is read before the filter is reset
        // because resetting can clear it.
        comboBox.getEditor().focusedProperty().addListener((v, o, n) -> {
            if (!o.equals(n)) {
                searching = true;
                // Resetting the filter can clear the selection, so it is read before.
                T selection = comboBox.getSelectionModel().getSelectedItem();
                filteredItems.setPredicate(e -> true);

                if (n) {
                    // On focus, the selection and text are cleared so a fresh search starts. The
                    // previous selection is kept so Escape and leaving the field can restore it.
                    lastSelection = selection;
                    comboBox.getSelectionModel().clearSelection();
                    editor.setText(null);
                    comboBox.show();
                } else {
                    // Leaving the field with nothing chosen puts back the previous choice, so a
                    // search that is abandoned does not wipe the value.
                    if (comboBox.getSelectionModel().getSelectedIndex() < 0) {
                        comboBox.getSelectionModel().select(lastSelection);
                    }
                }
                searching = false;
            }
        });

        comboBox.getEditor().addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            // The caret is saved before filtering, so it can be restored after the filter and the
            // selection replacement move it.
            currPos = editor.getCaretPosition();

            if (e.getCode() == KeyCode.ENTER) {
                comboBox.setValue(comboBox.getValue());
                return;
            } else if (e.getCode() == KeyCode.ESCAPE) {
                // Escape shows all items again and reselects the remembered choice.
                filteredItems.setPredicate(x -> true);
                comboBox.getSelectionModel().select(lastSelection);
                return;
            } else if (e.getCode() == KeyCode.DOWN) {
                if (!comboBox.getItems().isEmpty()) {
                    comboBox.show();
                }
                return;
            } else if (e.getCode() == KeyCode.BEGIN) {
                editor.positionCaret(0);
                return;
            } else if (e.getCode() == KeyCode.END) {
                editor.positionCaret(editor.getText().length());
                return;
            } else if (e.getCode().isNavigationKey() || e.getCode().isArrowKey() || e.getCode().isFunctionKey()
                || e.getCode().isMediaKey()) {
                // filter out special keys such as ctrl, shift
                return;
            } else {
                comboBox.hide();

                final String searchTerm = editor.getText();

                // Backspace, Delete or blank text reapplies the filter with the current text;
                // blank text matches every item. Any highlighted text in the editor is then
                // removed.
                if (e.getCode() == KeyCode.BACK_SPACE || e.getCode() == KeyCode.DELETE
                    || searchTerm == null || searchTerm.trim().isEmpty()) {
                    searching = true;
                    filteredItems
                        .setPredicate(t -> ComboBoxSearch.this.matches(t, searchTerm));
                    searching = false;
                    if (editor.getSelection() != null) {
                        editor.replaceSelection("");
                    }
                }

                if (searchTerm != null && !searchTerm.trim().isEmpty()) {
                    searching = true;
                    filteredItems.setPredicate(t -> ComboBoxSearch.this.matches(t, searchTerm));
                    searching = false;
                }

                // Puts the caret back where it was on key release, and opens the popup only if
                // some items still match.
                editor.selectPositionCaret(currPos);
                if (!comboBox.getItems().isEmpty()) {
                    comboBox.show();
                }
            }
        });

        ComboBoxListViewSkin<T> comboBoxListViewSkin = new ComboBoxListViewSkin<>(comboBox);
        // Space key events are consumed in the popup list, so the list itself does not act on
        // them.
        comboBoxListViewSkin.getPopupContent().addEventFilter(KeyEvent.ANY, e -> {
            if (e.getCode() == KeyCode.SPACE) {
                e.consume();
            }
        });

        comboBox.setSkin(comboBoxListViewSkin);

    }

    /**
     * Replaces the source items and clears the filter. This is the way to change items after
     * construction.
     */
    public void reset(Collection<T> items) {
        originalItems.setAll(items);
        filteredItems.setPredicate(e -> true);
    }

    protected String normalize(String text) {
        // NFD splits accented letters into base plus combining marks, and the marks are stripped,
        // so "Café" becomes "Cafe".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * A null item never matches, and a blank term matches everything. Otherwise both strings are
     * lowercased and stripped of accents, then tested with contains, so "huila" matches "Colombia
     * Huíla".
     */
    protected boolean matches(T obj, String searchTerm) {
        if (obj == null) {
            return false;
        }

        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return true;
        }

        final String normalizedSearchTerm = normalize(searchTerm.toLowerCase());
        final String normalizedText = normalize(obj.toString().toLowerCase());
        return normalizedText.contains(normalizedSearchTerm);
    }
}
