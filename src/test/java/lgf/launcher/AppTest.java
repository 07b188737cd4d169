/*
 * Starts the real App window under JavaFX and drives it through the Ui helpers. @BeforeAll
 * prepares the saved state before the window opens. The ordered tests share one static stage and
 * root, and each relies on the one before it. The first test dismisses the welcome overlay, which
 * re-enables the content the later clicks need. The second leaves the window un-minimised for the
 * third, which switches the theme through the settings popup.
 */
package lgf.launcher;

import static lgf.launcher.ui.Ui.all;
import static lgf.launcher.ui.Ui.click;
import static lgf.launcher.ui.Ui.fx;
import static lgf.launcher.ui.Ui.holding;
import static lgf.launcher.ui.Ui.nodes;
import static lgf.launcher.ui.Ui.run;
import static lgf.launcher.ui.Ui.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import lgf.launcher.core.settings.SettingsManager;
import lgf.launcher.ui.shell.TitleBar;
import lgf.shell.fs.AppPaths;

/** The launcher's window as App starts it: first run with no account and "winter" saved. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest {

    private static Stage stage;
    private static StackPane root;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(AppPaths.root().resolve("accounts.json"));
        run(() -> {
            var manager = SettingsManager.get();
            // An unseen welcome forces the overlay the first test expects, and "winter" is the
            // theme the third test replaces.
            manager.update(manager.settings().withTheme("winter").withWelcomeSeen(false));
            stage = new Stage();
            new App().start(stage);
            // The root is a StackPane whose first child is the main content, with the overlay
            // stacked above it.
            root = (StackPane) stage.getScene().getRoot();
        });
    }

    @Test
    @Order(1)
    void startsWithTheSavedThemeTheIconsAndTheWelcome() throws Exception {
        assertTrue(fx(stage::isShowing));
        assertEquals(5, fx(() -> stage.getIcons().size()));
        // The palette must be the last stylesheet, so its rules win over earlier sheets of equal
        // specificity.
        assertTrue(fx(() -> stage.getScene().getStylesheets().getLast().endsWith("/theme/winter/css/palette.css")));
        until("welcome overlay", () -> !nodes(root, "welcome-overlay").isEmpty());
        // While the overlay shows, the content beneath it is disabled.
        assertTrue(fx(() -> root.getChildren().getFirst().isDisabled()));

        // The "Plus tard" button must both close the overlay and record that the welcome was seen.
        run(() -> click(holding(root, "secondary-button", "Plus tard")));
        assertTrue(fx(() -> nodes(root, "welcome-overlay").isEmpty()));
        assertFalse(fx(() -> root.getChildren().getFirst().isDisabled()));
        assertTrue(fx(() -> SettingsManager.get().settings().welcomeSeen()));
    }

    @Test
    @Order(2)
    void theTitleBarDragsAndMinimisesTheWindow() throws Exception {
        // The starting position is recorded so the drag can be checked as an offset.
        double x = fx(stage::getX), y = fx(stage::getY);
        run(() -> {
            Node bar = all(root).filter(TitleBar.class::isInstance).findFirst().orElseThrow();
            // A press at screen (500, 300) and a drag to (540, 330) should move the window by (40,
            // 30). This is checked below with a tolerance of half a pixel.
            mouse(bar, MouseEvent.MOUSE_PRESSED, 500, 300);
            mouse(bar, MouseEvent.MOUSE_DRAGGED, 540, 330);
            mouse(bar, MouseEvent.MOUSE_RELEASED, 540, 330);
        });
        assertEquals(x + 40, fx(stage::getX), 0.5);
        assertEquals(y + 30, fx(stage::getY), 0.5);

        // The minimise button is found by its "—" label.
        run(() -> click(holding(root, "title-bar-button", "—")));
        assertTrue(fx(stage::isIconified));
        // The window is restored so the next test acts on a visible window.
        run(() -> stage.setIconified(false));
    }

    @Test
    @Order(3)
    void aThemePickedInSettingsIsAppliedAtOnceAndSaved() throws Exception {
        run(() -> click(holding(root, "nav-button", "Réglages")));
        run(() -> click(nodes(root, "theme-banner").getFirst()));
        // The theme picker opens in a popup window, so this waits until a showing popup holds the
        // #summer node.
        until("theme picker", () -> summerInPicker() != null);
        run(() -> click(summerInPicker()));
        assertTrue(fx(() -> stage.getScene().getStylesheets().getLast().endsWith("/theme/summer/css/palette.css")));
        // The old theme's sheets must be removed, not merely overridden.
        assertFalse(fx(() -> stage.getScene().getStylesheets().stream().anyMatch(s -> s.contains("/winter/"))));
        assertEquals("summer", fx(() -> SettingsManager.get().settings().theme()));
    }

    private static Node summerInPicker() {
        // Searches every showing popup for #summer and returns null when none has it yet, which
        // until keeps polling on.
        return Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing())
                .map(w -> w.getScene().getRoot().lookup("#summer")).filter(n -> n != null).findFirst().orElse(null);
    }

    private static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double screenX, double screenY) {
        // The local coordinates are zero, so only the screen coordinates carry the movement. The
        // event has the primary button down and is marked as synthesized.
        Event.fireEvent(node, new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }
}
