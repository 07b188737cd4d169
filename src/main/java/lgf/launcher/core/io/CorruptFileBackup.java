package lgf.launcher.core.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Sauvegarde best-effort d'un fichier déclaré corrompu avant qu'il ne soit
 * écrasé. L'original est copié à côté sous le nom {@code <fichier>.corrupt.bak}
 * (remplacé à chaque sauvegarde). Un échec de sauvegarde est journalisé mais
 * ne lève jamais d'exception.
 */
public final class CorruptFileBackup {
    private CorruptFileBackup() {
    }

    /** Nom du fichier de sauvegarde pour un fichier donné. */
    public static Path backupPathFor(Path file) {
        // For example "settings.json" becomes "settings.json.corrupt.bak" in the same directory.
        return file.resolveSibling(file.getFileName() + ".corrupt.bak");
    }

    /** Copie {@code file} vers {@link #backupPathFor}. */
    public static void backup(Path file) {
        try {
            if (!Files.exists(file))
                return;
            Path backupPath = backupPathFor(file);
            // Replaces any earlier backup, so only the most recent corrupt copy is kept.
            Files.copy(file, backupPath, StandardCopyOption.REPLACE_EXISTING);
            System.err.println("Fichier corrompu sauvegardé : " + backupPath);
        } catch (IOException | RuntimeException e) {
            System.err.println("Échec de sauvegarde du fichier corrompu " + file + " : " + e.getMessage());
        }
    }
}
