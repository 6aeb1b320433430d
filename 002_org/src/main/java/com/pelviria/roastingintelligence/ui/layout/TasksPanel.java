/*
 * Shows WorkerTask items in a sidebar list, where each cell displays a TaskLabel viewer or, while
 * editing, a TaskEditor. One context menu and one editor are shared by all cells. Their handlers
 * are rebound to a cell each time that cell opens the menu or starts editing, so actions reach
 * that cell's item. Every status change marks the task unsynced and is reported through the list
 * view's edit-commit event.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.TaskEditor;
import com.pelviria.roastingintelligence.ui.components.TaskLabel;
import com.pelviria.roastingintelligence.ui.util.Svgs;

import java.util.Date;

import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;

import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.Messages;

public class TasksPanel extends AbstractSidebar<WorkerTask> {

	/**
	 * A single menu is shared by all cells; showMenu points its items at the cell that opened it.
	 */
	private final ContextMenu contextMenu;
	private final MenuItem markDoneButton;
	private final MenuItem markWontDoButton;
	private final MenuItem editButton;

	/**
	 * A single editor is shared as well, and initEditor reinitializes it and rebinds its buttons
	 * for each cell.
	 */
	private final TaskEditor editor = new TaskEditor();

	public TasksPanel() {
		listView.setEditable(true);
		listView.setCellFactory(v -> new TaskListCell());
		contextMenu = new ContextMenu();
		markDoneButton = new MenuItem(Messages.m_("Mark as done"));
		markDoneButton.setGraphic(new ImageView(JavaFxUtil.ICON_CHECK));
		contextMenu.getItems().add(markDoneButton);
		markWontDoButton = new MenuItem(Messages.m_("Mark as Won't do"));
		markWontDoButton.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE));
		contextMenu.getItems().add(markWontDoButton);
		editButton = new MenuItem(Messages.m_("Mark with a comment"));
		editButton.setGraphic(Svgs.createSvgPath("M8.31 11.333H15c1.11 0 2-.895 2-2V2c0-1.11-.895-2-2-2H2C.89 0 0 .895 0 2v7.333c0 1.111.895 2 2 2h1.778v3.423l4.532-3.423z"));
		contextMenu.getItems().add(editButton);
	}

	public class TaskListCell extends AbstractListCell<WorkerTask> {

		private final TaskLabel viewer;

		public TaskListCell() {
			viewer = new TaskLabel(this::showMenu);
			// The viewer's editability follows the cell's, which initViewer sets per item.
			viewer.editableProperty().bind(editableProperty());
		}

		private void fireEditEvent() {
			// The task is marked unsynced before the event fires, so listeners see that flag. The
			// index comes from indexOf, which returns the first equal item.
			getItem().setSynced(false);
			listView.fireEvent(new ListView.EditEvent<>(listView, ListView.editCommitEvent(), getItem(), listView.getItems().indexOf(getItem())));
		}

		private void markDone() {
			// Only "done" records a completion date; markWontDo leaves the date unchanged.
			getItem().setStatus(WorkerTask.TaskStatus.DONE);
			getItem().setCompletionDate(new Date());
			fireEditEvent();
			// The viewer is refreshed so the cell shows the new status right away.
			viewer.init(getItem());
		}

		private void markWontDo() {
			getItem().setStatus(WorkerTask.TaskStatus.NOT_DONE);
			fireEditEvent();
			viewer.init(getItem());
		}

		@Override
		public void commitEdit(WorkerTask newValue) {
			// Edits committed through the editor are also marked unsynced before the normal
			// commit.
			newValue.setSynced(false);
			super.commitEdit(newValue);
		}

		private void showMenu(ActionEvent ae) {
			// The handlers are replaced on every open so they act on this cell's item rather than
			// the one that opened the menu before.
			markDoneButton.setOnAction(e -> markDone());
			markWontDoButton.setOnAction(e -> markWontDo());
			editButton.setOnAction(e -> startEdit());
			contextMenu.show((Node) ae.getSource(), Side.RIGHT, 0, 0);
		}

		@Override
		protected void initViewer(WorkerTask item) {
			// A cell is editable when the task is not production-based, is still TO_DO, or has
			// unsynced changes. A synced, finished production-based task is locked.
			editableProperty().set(!item.getFrequency().isProductionBased()
					|| WorkerTask.TaskStatus.TO_DO.equals(item.getStatus())
					|| !item.isSynced());
			viewer.init(item);
			setGraphic(viewer);
		}

		@Override
		protected void initEditor(WorkerTask item) {
			editor.init(item);
			editor.getCancelButton().setOnAction(e -> cancelEdit());
			// Save copies status and comment from the editor and stamps a completion date for
			// DONE. commitEdit then marks the task unsynced.
			editor.getSaveButton().setOnAction(e -> {
				item.setStatus(editor.getStatus());
				item.setComment(editor.getComment());
				if (item.getStatus().equals(WorkerTask.TaskStatus.DONE)) {
					getItem().setCompletionDate(new Date());
				}
				commitEdit(item);
			});
			setGraphic(editor);
		}

	}

}
