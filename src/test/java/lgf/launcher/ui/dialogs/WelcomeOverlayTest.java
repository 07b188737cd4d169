/*
 * Drives the welcome overlay through a device-code sign-in. Clicking the primary button opens a
 * dialog that shows a user code, and Ui.approve submits that code for a player name. The overlay
 * must then call its dismiss callback, leave its host empty and make the new account current in
 * SessionManager. The dialog must also close. code() reads the shown code from whichever window
 * holds it.
 */
package lgf.launcher.ui.dialogs;

import static lgf.launcher.ui.Ui.approve;
import static lgf.launcher.ui.Ui.click;
import static lgf.launcher.ui.Ui.fx;
import static lgf.launcher.ui.Ui.holding;
import static lgf.launcher.ui.Ui.run;
import static lgf.launcher.ui.Ui.show;
import static lgf.launcher.ui.Ui.texts;
import static lgf.launcher.ui.Ui.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import lgf.launcher.core.auth.SessionManager;

class WelcomeOverlayTest {

    @Test
    void signsInThroughTheDeviceCodeDialogAndCloses() throws Exception {
        var dismissed = new AtomicBoolean();
        // The overlay sits in a StackPane so the test can check that it removes itself from its
        // parent.
        StackPane host = fx(() -> show(new StackPane(new WelcomeOverlay(() -> dismissed.set(true)))));
        run(() -> click(holding(host, "primary-button", "Se connecter avec Microsoft")));
        // The code appears asynchronously, so the test polls for it instead of reading it once.
        until("the code in the dialog", () -> !code().isEmpty());

        approve(fx(WelcomeOverlayTest::code), "Welcome_1");
        until("the overlay to close", dismissed::get);
        assertTrue(fx(() -> host.getChildren().isEmpty()));
        assertEquals("Welcome_1", fx(() -> SessionManager.get().accounts().stream()
                .filter(a -> a.uuid().equals(SessionManager.get().currentUuid())).findFirst().orElseThrow().username()));
        until("the dialog to close", () -> code().isEmpty());
    }

    /** The code the device dialog shows, empty while no dialog is open. */
    private static String code() {
        // Looks through every showing window's scene, so the code is found wherever the dialog is
        // shown; the first match wins.
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> texts(w.getScene().getRoot(), "device-dialog-code").stream())
                .findFirst().orElse("");
    }
}
