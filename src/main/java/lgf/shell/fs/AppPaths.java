/*
 * Finds the shell's per-user data root from the OS name and environment, and on Windows can move
 * an older data folder into it. root() reads system properties and environment variables and hands
 * them to resolveRoot, which picks a branch from osFamily and a folder name from appDirName. The
 * migration skips whenever the new root already exists, so it only takes effect if it runs before
 * anything creates that root.
 */
package lgf.shell.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Localise le dossier de données du shell : %LOCALAPPDATA% sous Windows,
 * Application Support sous macOS, le dossier utilisateur ailleurs.
 */
public final class AppPaths {

    private AppPaths() {
    }

    /**
     * Throws IllegalStateException when no usable location is found. A missing os.name becomes "",
     * which osFamily maps to the linux layout.
     */
    public static Path root() {
        return resolveRoot(
                System.getProperty("os.name", ""),
                System.getenv("LOCALAPPDATA"),
                System.getenv("USERPROFILE"),
                System.getProperty("user.home"));
    }

    /**
     * Déplace l'ancien dossier de données (%APPDATA%\LGF-Launcher) vers la racine
     * actuelle, sous Windows uniquement. Best-effort : un échec est seulement journalisé.
     */
    public static void migrateLegacyRoot() {
        // Migration only applies to the windows family; a missing os.name gives "linux" here, so
        // nothing moves.
        if (!"windows".equals(osFamily(System.getProperty("os.name", "")))) {
            return;
        }
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isBlank()) {
            return;
        }
        Path legacy = Path.of(appData, "LGF-Launcher");
        try {
            migrateLegacyRoot(legacy, root());
        } catch (IOException e) {
            // la migration ne doit jamais empêcher le démarrage
            System.err.println("Migration du dossier de données " + legacy + " échouée : " + e.getMessage());
        }
    }

    /**
     * @param legacyRoot ancien dossier de données
     * @param newRoot    nouvelle racine
     */
    static void migrateLegacyRoot(Path legacyRoot, Path newRoot) throws IOException {
        // Never merges or overwrites: an existing new root, identical paths or an absent legacy
        // folder all leave the disk untouched.
        if (legacyRoot.equals(newRoot) || Files.exists(newRoot) || !Files.exists(legacyRoot)) {
            return;
        }
        Path parent = newRoot.getParent();
        if (parent != null) {
            // The destination's parent must exist for the move to succeed.
            Files.createDirectories(parent);
        }
        // With ATOMIC_MOVE, a move the file system cannot do atomically (such as across volumes)
        // throws instead of copying, and the public overload only prints that failure.
        Files.move(legacyRoot, newRoot, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Cœur pur de la résolution, testable cross-platform (valeurs d'environnement en paramètre). */
    static Path resolveRoot(String osName, String localAppData, String userProfile, String userHome) {
        String family = osFamily(osName);
        String app = appDirName(family);
        // Example: "Mac OS X" with home /Users/u gives /Users/u/Library/Application
        // Support/LGF-Launcher; "Linux" with /home/u gives /home/u/.lgf-launcher.
        return switch (family) {
            case "windows" -> windowsRoot(localAppData, userProfile, userHome, app);
            case "osx" -> Path.of(requireHome(userHome, family), "Library", "Application Support", app);
            default -> Path.of(requireHome(userHome, family), app);
        };
    }

    private static Path windowsRoot(String localAppData, String userProfile, String userHome, String app) {
        // Fallback order: LOCALAPPDATA, then USERPROFILE\AppData\Local, then
        // user.home\AppData\Local; null and blank values are skipped alike.
        if (notBlank(localAppData)) {
            return Path.of(localAppData, app);
        }
        if (notBlank(userProfile)) {
            return Path.of(userProfile, "AppData", "Local", app);
        }
        if (notBlank(userHome)) {
            return Path.of(userHome, "AppData", "Local", app);
        }
        throw new IllegalStateException(
                "Impossible de localiser %LOCALAPPDATA% (LOCALAPPDATA, USERPROFILE et user.home absents)");
    }

    private static String requireHome(String userHome, String family) {
        if (notBlank(userHome)) {
            return userHome;
        }
        throw new IllegalStateException("Impossible de localiser le dossier utilisateur pour la plateforme " + family);
    }

    public static String osFamily(String osName) {
        // Substring match on the lowercased name, testing "win" before "mac"; anything matching
        // neither counts as linux.
        String os = osName.toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        }
        if (os.contains("mac")) {
            return "osx";
        }
        return "linux";
    }

    private static String appDirName(String family) {
        return "linux".equals(family) ? ".lgf-launcher" : "LGF-Launcher";
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }
}
