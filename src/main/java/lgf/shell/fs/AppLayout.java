package lgf.shell.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Organise le dossier de données du shell : l'application vit dans {@code app/}, où
 * chaque révision installée occupe un dossier {@code payload-<révision>}.
 */
public record AppLayout(Path root) {

    private static final String PAYLOAD_PREFIX = "payload-";

    public static AppLayout resolve() {
        return new AppLayout(AppPaths.root());
    }

    /** Dossier {@code app/} qui abrite les dossiers de payload. */
    public Path appDir() {
        return root.resolve("app");
    }

    /** Fichier d'état de l'application. */
    public Path stateFile() {
        return appDir().resolve("state.json");
    }

    /** Fichier de verrou de mise à jour. */
    public Path lockFile() {
        return appDir().resolve("update.lock");
    }

    /** Dossier du payload d'une révision donnée. */
    public Path payloadDir(long revision) {
        return appDir().resolve(PAYLOAD_PREFIX + revision);
    }

    /** Zone de préparation à l'intérieur du dossier {@code app/}. */
    public Path stagingRoot() {
        return appDir().resolve(".staging");
    }

    /** Corbeille locale à l'intérieur du dossier {@code app/}. */
    public Path trashDir() {
        return appDir().resolve(".trash");
    }

    /** Révisions installées encore présentes, la plus récente en tête. */
    public List<Long> payloadRevisions() throws IOException {
        Path app = appDir();
        if (!Files.isDirectory(app)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(app)) {
            return entries
                    .filter(Files::isDirectory)
                    .map(entry -> revisionOf(entry.getFileName().toString()))
                    .filter(revision -> revision > 0)
                    .sorted(Comparator.reverseOrder())
                    .toList();
        }
    }

    private static long revisionOf(String dirName) {
        if (!dirName.startsWith(PAYLOAD_PREFIX)) {
            return -1;
        }
        try {
            long revision = Long.parseLong(dirName.substring(PAYLOAD_PREFIX.length()));
            return revision > 0 && (PAYLOAD_PREFIX + revision).equals(dirName) ? revision : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
