package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Inline editor for the status and comment of a WorkerTask. It only holds the edited values; the
 * owner reads them with getStatus and getComment when the save button is pressed.
 */
public class TaskEditor extends GridPane {

    @FXML
    private Label titleLabel;
    @FXML
    private ComboBox<WorkerTask.TaskStatus> statusComboBox;
    @FXML
    private TextArea commentArea;
    @FXML
    private Button cancelButton;
    @FXML
    private Button saveButton;

    public TaskEditor() {
        JavaFxUtil.loadComponent(this);

        // Status names are translated the same way as on the task card.
        statusComboBox.getItems().setAll(WorkerTask.TaskStatus.values());
        statusComboBox.setButtonCell(new RendererListCell<>(s -> m_(s.name())));
        statusComboBox.setCellFactory(v -> new RendererListCell<>(s -> m_(s.name())));
        JavaFxUtil.configureAsTextTouchInput(commentArea);
    }

    /**
     * Fills the editor with the task's name, status and comment.
     */
    public void init(WorkerTask task) {
        titleLabel.setText(task.getName());
        statusComboBox.setValue(task.getStatus());
        commentArea.setText(task.getComment());
    }

    public WorkerTask.TaskStatus getStatus() {
        return statusComboBox.getValue();
    }

    public String getComment() {
        return commentArea.getText();
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getSaveButton() {
        return saveButton;
    }
}
