/*
 * An editable list of roasting comments kept in step with a RoastingModel. init sets the cell
 * factory and backing list, copies the model's current comments, then registers as a
 * CommentListener, so later additions are inserted and re-sorted with
 * RoastingComment.TimeComparator and removals are dropped. Each CommentListCell shows a
 * CommentLabel, or a CommentEditor created on first use while editing, together with the
 * temperature at the comment's time from the Commentable. Edits go back to the model, and the list
 * changes only through the listener callbacks that follow.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.CommentEditor;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;

public class CommentsPanel extends BorderPane implements CommentListener {
    @FXML private ListView<RoastingComment> listView;

    /**
     * This is the ListView's item list. It changes only in init and in the listener callbacks.
     */
    private ObservableList<RoastingComment> comments = FXCollections.observableArrayList();

    public CommentsPanel() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Call this once per model. Each call registers the panel as a listener again, and every
     * registration adds each new comment to the list once more.
     */
    public void init(RoastingModel roastingModel) {
        listView.setCellFactory(v -> new CommentListCell(roastingModel));
        listView.setItems(comments);
        listView.setEditable(true);

        // prepopulate with existing comments
        comments.setAll(roastingModel.getComments());

        roastingModel.addCommentListener(this);
    }

    @Override
    public void commentAdded(RoastingComment comment) {
        comments.add(comment);
        // The list is sorted again after each addition, because a new comment need not come after
        // the existing ones.
        FXCollections.sort(comments, new RoastingComment.TimeComparator());
    }

    @Override
    public void commentUpdated(RoastingComment comment) {
    }

    @Override
    public void commentRemoved(RoastingComment comment) {
        // This removes the first element that is equal to the given comment.
        comments.remove(comment);
    }

    public static class CommentListCell extends ListCell<RoastingComment> {
        private final Commentable commentable;
        private final CommentLabel viewer;
        /**
         * Created on the first edit and reused for later edits of this cell.
         */
        private CommentEditor editor;

        public CommentListCell(Commentable commentable) {
            this.commentable = commentable;
            this.viewer = new CommentLabel(this);

            setPrefWidth(0);
        }

        private Measure getTemp(RoastingComment item) {
            // This tests getItem, not the argument. On every call path here, super.updateItem or
            // the edit methods have already set getItem to the same comment.
            if (getItem() == null) {
                return null;
            }
            return commentable.getTempAtTime(item.getTime());
        }

        private void initViewer(RoastingComment item) {
            viewer.init(item, getTemp(item));

            setGraphic(viewer);
        }

        private void initEditor(RoastingComment item) {
            if (editor == null) {
                editor = new CommentEditor(this, commentable);
            }

            editor.init(item, getTemp(item));

            setGraphic(editor);
        }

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
        public void commitEdit(RoastingComment newValue) {
            super.commitEdit(newValue);
        }

        @Override
        protected void updateItem(RoastingComment item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused, so an empty cell must drop the previous item's graphic. A cell
            // that is editing when it is rebound shows the editor for its new item.
            if (empty || item == null) {
                setGraphic(null);
            } else {
                if (isEditing()) {
                    initEditor(item);
                } else {
                    initViewer(item);
                }
            }

            setText(null);
        }

        public void delete() {
            // Only the model is changed here. The row disappears when the model calls back
            // commentRemoved.
            commentable.removeComment(getItem());
        }

        public void updateComment(RoastingComment comment) {
            // have to commit the cell for editing to stop
            super.commitEdit(comment);

            // Listeners are told after the commit. This panel's commentUpdated does nothing, so
            // the list is not re-sorted on an update.
            commentable.fireCommentUpdated(comment);
        }

        public void updateCommentTime(Long time, RoastingComment comment) {
            // have to commit the cell for editing to stop
            super.commitEdit(comment);

            // The time is changed by replacing the comment, not by modifying it: a new
            // RoastingComment keeps the event and text. The removal and the addition reach this
            // panel through commentRemoved and commentAdded, and the addition re-sorts the list.
            commentable.removeComment(comment);
            commentable.addComment(new RoastingComment(time, comment.getEvent(), comment.getText()));
        }
    }
}
