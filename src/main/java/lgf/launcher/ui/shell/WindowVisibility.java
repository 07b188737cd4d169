/*
 * Central minimise, restore and quit actions shared by the title bar and the tray menu.
 */
package lgf.launcher.ui.shell;

import javafx.application.Platform;
import javafx.stage.Stage;

import lgf.launcher.core.settings.SettingsManager;

public final class WindowVisibility {
    private WindowVisibility() {
    }

    public static boolean trayOptionAvailable() {
        return SystemTrayBridge.supportedHere();
    }

    public static void minimize(final Stage stage) {
        if (stage == null) return;
        // Hides to the tray only on Windows, with the minimize-to-tray setting on and a successful
        // tray install. Otherwise the stage is iconified.
        if (SystemTrayBridge.supportedHere()
                && SettingsManager.get().settings().minimizeToTray()
                && SystemTrayBridge.hideToTray(stage)) return;
        stage.setIconified(true);
    }

    public static void restore(final Stage stage) {
        if (stage == null) return;
        // Takes the tray icon down first, because the window is coming back.
        SystemTrayBridge.removeIcon();
        if (!stage.isShowing()) stage.show();
        stage.setIconified(false);
        // Briefly setting always-on-top pushes the window in front of others before normal
        // stacking resumes.
        stage.setAlwaysOnTop(true);
        stage.toFront();
        stage.requestFocus();
        stage.setAlwaysOnTop(false);
    }

    public static void quit(final Stage stage) {
        final boolean awtStarted = SystemTrayBridge.removeIcon();
        if (stage != null) stage.close();
        Platform.exit();
        // Once the tray has started AWT, the JVM is ended explicitly, because Platform.exit only
        // stops JavaFX.
        if (awtStarted) System.exit(0);
    }
}
