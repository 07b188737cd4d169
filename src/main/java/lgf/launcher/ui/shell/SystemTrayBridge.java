/*
 * Puts the launcher into the system tray on Windows, instead of iconifying it. install adds one
 * tray icon at most, with an Open/Quit menu, and a scaled image. removeIcon takes it down and
 * reports whether AWT was ever started, so the quit path knows to end the JVM itself. Tray
 * callbacks run on the AWT thread, so each one hands its work to the JavaFX thread with
 * Platform.runLater.
 */
package lgf.launcher.ui.shell;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import lgf.launcher.core.launch.OsInfo;

final class SystemTrayBridge {
    private static final String TOOLTIP = "LGF Launcher";
    /**
     * Bundled icon sizes, in ascending order, which gabarit relies on.
     */
    private static final int[] ICON_SIZES = {16, 32, 64, 128, 256};

    /**
     * The one tray icon; non-null means it is on the tray.
     */
    private static TrayIcon installed;
    /**
     * Set once a tray install is attempted, and never reset, even if the install fails.
     */
    private static boolean awtStarted;

    private SystemTrayBridge() {
    }

    static boolean supportedHere() {
        return "windows".equals(OsInfo.NAME);
    }

    static boolean hideToTray(final Stage stage) {
        // Fails without hiding the stage, so the caller can iconify instead.
        if (!supportedHere() || !install(stage)) return false;
        stage.hide();
        return true;
    }

    private static boolean install(final Stage stage) {
        // Repeat calls reuse the existing icon.
        if (installed != null) return true;
        if (!SystemTray.isSupported()) return false;
        awtStarted = true;
        try {
            final TrayIcon icon = new TrayIcon(image(), TOOLTIP, menu(stage));
            icon.addActionListener(_ -> Platform.runLater(() -> WindowVisibility.restore(stage)));
            SystemTray.getSystemTray().add(icon);
            installed = icon;
            return true;
        } catch (final AWTException | IOException | RuntimeException e) {
            System.err.println("Zone de notification indisponible, repli sur la barre des tâches : " + e.getMessage());
            return false;
        }
    }

    private static PopupMenu menu(final Stage stage) {
        final MenuItem open = new MenuItem("Ouvrir");
        open.addActionListener(_ -> Platform.runLater(() -> WindowVisibility.restore(stage)));

        final MenuItem quit = new MenuItem("Quitter");
        quit.addActionListener(_ -> Platform.runLater(() -> WindowVisibility.quit(stage)));

        final PopupMenu menu = new PopupMenu();
        menu.add(open);
        menu.addSeparator();
        menu.add(quit);
        return menu;
    }

    private static Image image() throws IOException {
        final Dimension target = SystemTray.getSystemTray().getTrayIconSize();
        // Loads the smallest bundled PNG at least as large as the tray's larger side. A 16×16 tray
        // uses app-16.png unchanged, and 24×24 loads app-32.png and scales it down.
        final BufferedImage source = readIcon(gabarit(Math.max(target.width, target.height)));
        if (source.getWidth() == target.width && source.getHeight() == target.height) return source;

        final BufferedImage scaled = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(source, 0, 0, target.width, target.height, null);
        g.dispose();
        return scaled;
    }

    /**
     * Returns the first size at or above side, or 256 when side is larger than all of them: 20
     * gives 32, and 300 gives 256.
     */
    private static int gabarit(final int side) {
        for (final int available : ICON_SIZES) {
            if (available >= side) return available;
        }
        return ICON_SIZES[ICON_SIZES.length - 1];
    }

    private static BufferedImage readIcon(final int size) throws IOException {
        // A missing resource throws NullPointerException, which install catches as a
        // RuntimeException.
        try (InputStream in = Objects.requireNonNull(
                SystemTrayBridge.class.getResourceAsStream("/assets/icon/app-" + size + ".png"))) {
            return ImageIO.read(in);
        }
    }

    /**
     * Returns awtStarted whether or not an icon was present.
     */
    static boolean removeIcon() {
        if (installed != null) {
            SystemTray.getSystemTray().remove(installed);
            installed = null;
        }
        return awtStarted;
    }
}
