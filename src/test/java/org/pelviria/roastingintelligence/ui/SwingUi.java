package org.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.AppFixture;
import com.pelviria.util.model.Unit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Reaches the Swing windows of the running program (AppFixture) and seeds finished roasts.
 */
final class SwingUi {

    private SwingUi() {
    }

    /** Runs the code on the Swing event thread and waits for its result. */
    static <T> T edt(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits for a showing window that matches, checked on the Swing event thread. */
    static Window waitForWindow(Predicate<Window> match, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Window found = edt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && match.test(window)) {
                        return window;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("No such window within " + seconds + " s");
    }

    static void waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Condition not met within " + seconds + " s");
    }

    /** All components of the type below the container, in tree order. */
    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    static AbstractButton button(Container container, String text) {
        return all(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + text));
    }

    /** The item of the main window's menu bar with this text (menu, then item). */
    static MenuItem menuItem(AppFixture app, String menu, String item) {
        MenuBar menuBar = (MenuBar) ((BorderPane) app.field("mainPanel")).getTop();
        for (Menu m : menuBar.getMenus()) {
            if (m.getText().replace("_", "").equals(menu)) {
                for (MenuItem i : m.getItems()) {
                    if (item.equals(i.getText())) {
                        return i;
                    }
                }
            }
        }
        throw new AssertionError("No menu item " + menu + " > " + item);
    }

    /**
     * A finished, synced roast as the server holds it (lot 501 of the stand-in's data, under the
     * lot id and id tag R-id given), started
     * today, added as the program adds a roast it has finished: saved and put first in the recent
     * roasts.
     */
    static Roast addFinishedRoast(AppFixture app, String idTag, long ageMillis) throws Exception {
        SyncService syncService = (SyncService) app.field("syncService");
        AppModel appModel = (AppModel) app.field("appModel");
        Roast roast = syncService.getConnection().getProcessingRecord(501L, Unit.CELSIUS);
        roast.getLot().setIdTag(idTag);
        roast.getLot().setId(Long.valueOf(idTag.substring(2)));
        long start = System.currentTimeMillis() - ageMillis;
        roast.setStartDate(new Date(start));
        roast.setEndDate(new Date(start + 720000));
        appModel.persistRoast(roast);
        app.fx(() -> {
            appModel.addRecentRoast(roast);
            return null;
        });
        return roast;
    }
}
