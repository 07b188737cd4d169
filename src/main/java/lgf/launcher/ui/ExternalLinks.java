package lgf.launcher.ui;

import javafx.application.HostServices;

/**
 * Ouvre les liens externes (page de connexion Microsoft, pages Modrinth) dans le navigateur
 * du système, via les {@link HostServices} que l'application fournit au démarrage.
 */
public final class ExternalLinks {

    private static HostServices hostServices;

    private ExternalLinks() {}

    /** Appelé une fois par {@code App.start}. */
    public static void init(HostServices services) {
        hostServices = services;
    }

    /** Ouvre {@code url} dans le navigateur ; sans {@link #init} préalable, rien ne s'ouvre. */
    public static void open(String url) {
        if (hostServices == null) {
            System.err.println("Lien non ouvert (navigateur indisponible) : " + url);
            return;
        }
        hostServices.showDocument(url);
    }
}
