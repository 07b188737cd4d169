package lgf.shell.boot;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Boîte de dialogue d'erreur terminale : affiche le message et propose un bouton
 * "Télécharger la dernière version" qui ouvre la page d'installation.
 */
public final class TerminalErrorScreen {

    private static final String SETUP_URL = "https://downloads.launcher.example/launcher/setup/";
    private static final String DOWNLOAD_LABEL = "Télécharger la dernière version";

    private TerminalErrorScreen() {
    }

    /**
     * Affiche le message terminal et offre un lien de téléchargement. Dégrade vers
     * stderr sans GUI (CI, tests) où l'on ne peut pas ouvrir de fenêtre ni de
     * navigateur.
     */
    public static void show(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("LGF-Launcher — " + message);
            return;
        }
        try {
            int choice = JOptionPane.showOptionDialog(
                null,
                message,
                "LGF-Launcher",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                new Object[] {DOWNLOAD_LABEL, "Fermer"},
                DOWNLOAD_LABEL);
            if (choice == JOptionPane.YES_OPTION) {
                browseReleases();
            }
        } catch (RuntimeException e) {
            // Swing ne peut pas dessiner : repli sur stderr.
            System.err.println("LGF-Launcher — " + message);
        }
    }

    private static void browseReleases() {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(SETUP_URL));
            } else {
                // Pas de navigateur disponible : écrire l'URL dans stderr afin qu'un opérateur puisse la copier-coller
                System.err.println("Téléchargez la dernière version : " + SETUP_URL);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Téléchargez la dernière version : " + SETUP_URL);
        }
    }
}
