package lgf.launcher.core.launch;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Exécutable java à intégrer dans la commande de lancement du jeu.
 *
 * <p>En mode packagé {@code jpackage}, la propriété {@code jpackage.app-path}
 * pointe sur le lanceur natif de l'app-image : on cherche l'exécutable dans
 * {@code runtime/bin} à côté. Sans {@code jpackage.app-path}, on reprend la
 * commande du processus en cours.
 */
public final class JavaExecutable {

    private JavaExecutable() {
    }

    /** Exécutable du jeu, selon le mode (dev/jpackage). */
    public static String forGame() {
        return resolve(
                System.getProperty("jpackage.app-path"),
                OsInfo.NAME,
                ProcessHandle.current().info().command().orElse("java"));
    }

    static String resolve(String jpackageAppPath, String osName, String currentCommand) {
        if (jpackageAppPath == null || jpackageAppPath.isBlank())
            return currentCommand; // dev/mode jar : le JRE en cours, tel quel
        // The bundled runtime is looked for next to the native launcher's directory.
        Path appImage = Path.of(jpackageAppPath).toAbsolutePath().getParent();
        if (appImage != null) {
            Path bundled = appImage.resolve("runtime").resolve("bin").resolve(executableName(osName));
            if (Files.isRegularFile(bundled))
                return bundled.toString();
        }
        // If the bundled runtime is missing, the bare name is returned and resolved through the
        // PATH.
        return executableName(osName); // dernier recours : exécutable cherché sur le PATH
    }

    private static String executableName(String osName) {
        // javaw.exe is used on Windows so the game starts without a console window.
        return "windows".equals(osName) ? "javaw.exe" : "java";
    }
}
