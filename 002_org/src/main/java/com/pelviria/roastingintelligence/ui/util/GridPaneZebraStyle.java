/*
 * Gives a GridPane zebra-striped cells by moving each positioned child into a padded StackPane.
 * The StackPane gets a background style and alignment chosen by the child's row and column. apply
 * registers this object as a listener on the pane's children, so nodes added later are wrapped
 * automatically. applyToExisting handles nodes that were already present. The selectors are read
 * when a node is wrapped, so withAlignmentSelector affects only nodes wrapped after it is called.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.ArrayList;
import java.util.function.BiFunction;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

public final class GridPaneZebraStyle implements ListChangeListener<Node> {

    public static final String STYLE_GRAY = "-fx-background-color: -fx-color-grey-zebra";

    public static final String STYLE_TRANSPARENT = "";

    private GridPane pane;

    private BiFunction<Integer, Integer, String> styleSelector;

    private BiFunction<Integer, Integer, Pos> alignmentSelector;

    public static GridPaneZebraStyle apply(GridPane pane, BiFunction<Integer, Integer, String> styleSelector) {
        GridPaneZebraStyle zebraStyle = new GridPaneZebraStyle(pane, styleSelector);
        pane.getChildren().addListener(zebraStyle);
        return zebraStyle;
    }

    public static GridPaneZebraStyle apply(GridPane pane) {
        // The default stripes even rows: row 0 is grey, row 1 transparent, row 2 grey again.
        return apply(pane, (r, c) -> (r % 2 == 0) ? STYLE_GRAY : STYLE_TRANSPARENT);
    }

    public static void setAlignment(Node node, Pos alignment) {
        StackPane.setAlignment(node, alignment);
    }

    private GridPaneZebraStyle(GridPane pane, BiFunction<Integer, Integer, String> styleSelector) {
        this.pane = pane;
        this.styleSelector = styleSelector;
    }

    public GridPaneZebraStyle withAlignmentSelector(BiFunction<Integer, Integer, Pos> alignmentSelector) {
        this.alignmentSelector = alignmentSelector;
        return this;
    }

    /**
     * Needed for nodes added before apply, which the listener never saw.
     */
    public void applyToExisting() {
        // use a copy of all children because we will modify the actual list
        for (Node node : new ArrayList<>(pane.getChildren())) {
            applyStyle(node);
        }
    }

    private void applyStyle(Node node) {
        // Wrappers are StackPanes, so skipping them stops an added wrapper from being wrapped
        // again through onChanged. Any StackPane child the caller adds stays unstyled too.
        if (node instanceof StackPane) {
            return;
        }

        Integer rowIndex = GridPane.getRowIndex(node);
        // Nodes without a row or column constraint are left as they are.
        if (rowIndex == null || rowIndex < 0) {
            return;
        }

        Integer columnIndex = GridPane.getColumnIndex(node);
        if (columnIndex == null) {
            return;
        }

        Integer columnSpan = GridPane.getColumnSpan(node);
        Integer rowSpan = GridPane.getRowSpan(node);

        // The node must leave the grid before it can become the wrapper's child.
        pane.getChildren().remove(node);

        StackPane stackPane = new StackPane();
        stackPane.setPadding(new Insets(5));
        stackPane.getChildren().add(node);

        if (alignmentSelector != null) {
            StackPane.setAlignment(node, alignmentSelector.apply(rowIndex, columnIndex));
        } else {
            StackPane.setAlignment(node, Pos.TOP_LEFT);
        }

        if (styleSelector != null) {
            stackPane.setStyle(styleSelector.apply(rowIndex, columnIndex));
        }

        // The wrapper takes over the node's cell and spans, with each span defaulting to 1 when
        // unset.
        pane.add(stackPane,
            columnIndex,
            rowIndex,
            columnSpan != null ? columnSpan : 1,
            rowSpan != null ? rowSpan : 1);
    }

    @Override
    public void onChanged(Change<? extends Node> c) {
        while (c.next()) {
            if (c.wasAdded()) {
                // A copy is taken because applyStyle changes the children list while this change
                // is being processed.
                for (Node node : new ArrayList<>(c.getAddedSubList())) {
                    applyStyle(node);
                }
            }
        }
    }
}
