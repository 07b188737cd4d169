/*
 * Shows a small undecorated, always-on-top window with a fixed message while a shell update runs.
 * show builds the window unless the environment is headless or AWT throws. close disposes whatever
 * show kept.
 */
package lgf.shell.boot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;

/**
 * Petite fenêtre de progression pendant un cross-install. Sans tête, elle devient
 * un no-op.
 */
public final class ShellUpdateProgress {

    private static final String MESSAGE = "Mise à jour du launcher...";

    /**
     * Stays null when headless or when building the window failed, so close then has nothing to
     * dispose.
     */
    private Frame frame;

    public void show() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        try {
            var f = new Frame("LGF-Launcher");
            f.setUndecorated(true);
            f.setBackground(new Color(30, 30, 40));
            var label = new Label(MESSAGE, Label.CENTER);
            label.setForeground(Color.WHITE);
            label.setBackground(f.getBackground());
            label.setFont(new Font("SansSerif", Font.PLAIN, 16));
            f.add(label);
            f.setSize(360, 96);
            // A null argument centres the window on the screen.
            f.setLocationRelativeTo(null);
            f.setAlwaysOnTop(true);
            f.setVisible(true);
            frame = f;
        } catch (RuntimeException ex) {
            // Pas de GUI disponible : pas de progression, mais le cross-install
            // continue normalement.
            System.err.println("Écran de progression de la MAJ shell indisponible : " + ex.getMessage());
        }
    }

    public void close() {
        if (frame != null) {
            frame.dispose();
            // Clearing the field after dispose makes later calls to close do nothing.
            frame = null;
        }
    }
}
