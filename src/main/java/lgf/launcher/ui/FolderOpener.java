package lgf.launcher.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import lgf.launcher.core.install.InstanceLayout;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.launch.OsInfo;

/**
 * Ouvre les dossiers d'une instance dans le gestionnaire de fichiers de l'OS.
 *
 * <p>Crée le dossier au passage : l'ouverture ne doit pas échouer parce que le jeu
 * n'a encore jamais été lancé.
 */
public final class FolderOpener {

    private FolderOpener() {
    }

    /**
     * Crée si besoin puis ouvre le dossier du jeu (sans {@code uuid}) ou celui de l'instance.
     *
     * <p>Pour une instance, crée aussi ses dossiers de mods et de resource packs, pour
     * qu'ils soient présents dès la première ouverture.
     */
    public static CompletableFuture<Boolean> openInstance(String gameId, String uuid) {
        var paths = MinecraftPaths.defaultPaths();
        // Runs on the common ForkJoin pool, keeping file I/O and the Desktop call off the caller's
        // thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Migre l'ancienne disposition avant de créer quoi que ce soit.
                InstanceLayout.migrate(paths, uuid);
                if (uuid == null) {
                    Path dir = paths.gameRoot(gameId);
                    Files.createDirectories(dir);
                    open(dir);
                } else {
                    var ref = new InstanceRef(gameId, uuid);
                    Files.createDirectories(paths.modsDir(ref));
                    Files.createDirectories(paths.resourcePacksDir(ref));
                    open(paths.instanceDir(ref));
                }
                return true;
            } catch (IOException | RuntimeException e) {
                System.err.println("Ouverture du dossier de " + gameId + " impossible : " + e.getMessage());
                return false;
            }
        });
    }

    /** Crée si besoin puis ouvre le dossier {@code logs} de l'instance. */
    public static CompletableFuture<Boolean> openLogs(InstanceRef ref) {
        var paths = MinecraftPaths.defaultPaths();
        return CompletableFuture.supplyAsync(() -> {
            try {
                InstanceLayout.migrate(paths, ref.uuid());
                Path logs = paths.instanceDir(ref).resolve("logs");
                Files.createDirectories(logs);
                open(logs);
                return true;
            } catch (IOException | RuntimeException e) {
                System.err.println("Ouverture des logs de " + ref.gameId() + " impossible : " + e.getMessage());
                return false;
            }
        });
    }

    private static void open(Path dir) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(dir.toFile());
        } else {
            // The process is started but not awaited; a nonzero exit from the opener goes
            // unnoticed and the call still reports true.
            new ProcessBuilder(fallbackOpener(OsInfo.NAME), dir.toString()).start();
        }
    }

    /** Commande de repli par famille d'OS, si {@link Desktop} ne peut pas piloter l'explorateur. */
    static String fallbackOpener(String osName) {
        // Expects the normalised names from OsInfo ("windows", "osx"); any other value, Linux
        // included, falls to xdg-open.
        return switch (osName) {
            case "windows" -> "explorer.exe";
            case "osx" -> "open";
            default -> "xdg-open";
        };
    }
}
