package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

/**
 * The main window's content is laid out no wider than the window, so its right-hand column shows
 * in full: at the opening width of 1200 px, with the production panel and the first-run
 * notifications (long headers) open, and narrowed to 1000 px. The hidden control panel takes no room;
 * "All" of the control toggle bar slides the sliders in, inside the window.
 */
class MainWindowFitTest {

    @Test
    void theContentFitsTheWindow() throws Exception {
        AppFixture app = AppFixture.startLoggedIn(Map.of());
        // the gas and airflow sliders are configured
        app.waitFor(() -> app.mainPanel.getGasControl().isVisible(), 10);
        for (double width : new double[] {1200, 1000}) {
            app.fx(() -> {
                app.stage.setWidth(width);
                return null;
            });
            app.waitFor(() -> app.stage.getScene().getWidth() == width, 5);
            double[] widths = app.fx(() -> {
                app.stage.getScene().getRoot().layout();
                Node content = app.lookup("#stackPane");
                Node right = app.lookup("#rightPanel");
                return new double[] {content.getLayoutBounds().getWidth(), right.localToScene(right.getLayoutBounds()).getMaxX(), width};
            });
            assertTrue(widths[0] <= width && widths[1] <= width,
                    "content " + widths[0] + " wide, right column ending at " + widths[1] + ", in a window " + width + " wide");
        }
        // "All" of the control toggle bar slides the gas and airflow sliders into the window
        app.fx(() -> {
            ((javafx.scene.control.ToggleButton) app.lookup("#toggleButtonShowAll")).fire();
            return null;
        });
        Thread.sleep(1500);
        for (String slider : new String[] {"#gasControl", "#airflowControl"}) {
            javafx.geometry.Bounds bounds = app.fx(() -> app.lookup(slider).localToScene(app.lookup(slider).getLayoutBounds()));
            assertTrue(bounds.getMinX() >= 0 && bounds.getMaxX() <= 1000, slider + " at " + bounds + ", in a window 1000 wide");
        }
    }
}
