package lgf.launcher.core.skin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lgf.shell.fs.AppPaths;

/**
 * Cache disque local des têtes de compte : un PNG par UUID dans le dossier {@code heads}
 * ({@link AppPaths#root()}).
 *
 * <p>Écriture via un fichier temporaire puis déplacement, atomique quand le système de
 * fichiers le permet.
 */
public final class HeadCache {

    private HeadCache() {}

    static Path root() {
        return AppPaths.root().resolve("heads");
    }

    /** Fichier caché d'une tête, {@code null} si absent. */
    public static Path cachedFile(String uuid) {
        return cachedFile(root(), uuid);
    }

    static Path cachedFile(Path root, String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return null;
        }
        // Lower-casing the UUID makes the same account map to one file whatever case the caller
        // passes, and save uses the same rule so lookups find what was written.
        Path path = root.resolve(uuid.toLowerCase() + ".png");
        return Files.exists(path) ? path : null;
    }

    /** Écrit le PNG d'une tête, en remplaçant celui déjà présent. Silencieux si échec. */
    public static void save(String uuid, byte[] skinPngBytes) {
        save(root(), uuid, skinPngBytes);
    }

    static void save(Path root, String uuid, byte[] skinPngBytes) {
        // Null or empty bytes are ignored, so an existing cached head is never replaced by an
        // empty file.
        if (uuid == null || uuid.isBlank() || skinPngBytes == null || skinPngBytes.length == 0) {
            return;
        }
        try {
            Files.createDirectories(root);
            Path target = root.resolve(uuid.toLowerCase() + ".png");
            // The nanoTime suffix keeps two concurrent saves of one UUID from writing the same
            // temp file; a failed write can leave the temp file behind.
            Path tmp = root.resolve(uuid.toLowerCase() + ".png.tmp-" + System.nanoTime());
            Files.write(tmp, skinPngBytes);
            try {
                Files.move(tmp, target,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                // Fallback for file systems that reject ATOMIC_MOVE: the replace still happens,
                // but a reader may briefly see a partial state.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Pas de stockage ou FS plein : le launcher continue, l'image ne sera
            // simplement pas mise en cache.
            System.err.println("Cache tête de compte échoué (" + uuid + ") : " + e.getMessage());
        }
    }
}
