/*
 * Checks single-instance behaviour end to end under a temporary AppLayout root. With nothing
 * holding the layout, a hand-off finds no running instance. A window created on the JavaFX thread
 * then claims the instance. After that a second hand-off succeeds, and the claimed window must
 * become showing again within five seconds.
 */
package lgf.launcher.core.launch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.shell.fs.AppLayout;

class SingleInstanceTest {

    @TempDir
    Path root;

    @Test
    void aSecondStartHandsOffAndBringsTheWindowBack() throws Exception {
        var layout = new AppLayout(root);
        // This runs before any claim, so there is no instance yet to hand off to.
        assertFalse(SingleInstance.handOffToRunningInstance(layout));
        try {
            // Platform.startup throws IllegalStateException once the toolkit is up in this JVM.
            // Implicit exit is turned off so that hiding the last window does not stop the FX
            // thread for later tests.
            Platform.startup(() -> Platform.setImplicitExit(false));
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        var stage = new CompletableFuture<Stage>();
        Platform.runLater(() -> {
            var window = new Stage();
            // The claim takes a Stage, so it runs on the FX thread, and the future carries the
            // window back to the test thread.
            assertTrue(SingleInstance.claimOrHandOff(window, layout));
            stage.complete(window);
        });
        Stage window = stage.get(10, TimeUnit.SECONDS);

        assertTrue(SingleInstance.handOffToRunningInstance(layout));
        long until = System.currentTimeMillis() + 5000;
        while (!window.isShowing()) {
            assertTrue(System.currentTimeMillis() < until, "window not brought back");
            Thread.sleep(50);
        }
        Platform.runLater(window::hide);
    }
}
