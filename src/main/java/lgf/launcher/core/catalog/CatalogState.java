package lgf.launcher.core.catalog;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import lgf.launcher.core.io.JsonFiles;

/**
 * État anti-rollback du catalogue ({@code state.json}) : dernière révision adoptée et son
 * {@code generatedAt}.
 */
record CatalogState(long lastSeenRevision, String generatedAt) {

    private static final Gson GSON = new Gson();
    private static final CatalogState EMPTY = new CatalogState(0, null);

    /** L'état persisté, ou (0, null) si le fichier est absent ou illisible. */
    static CatalogState load(Path stateFile) {
        try {
            CatalogState state = GSON.fromJson(Files.readString(stateFile), CatalogState.class);
            return state == null ? EMPTY : state;
        } catch (NoSuchFileException e) {
            return EMPTY;
        } catch (IOException | RuntimeException e) {
            System.err.println("État du catalogue illisible, ignoré : " + e.getMessage());
            return EMPTY;
        }
    }

    /** Écrit l'état ; un échec est seulement signalé, le miroir garde le plancher. */
    static void save(Path stateFile, CatalogState state) {
        try {
            JsonFiles.writeAtomic(stateFile, GSON.toJson(state));
        } catch (IOException e) {
            System.err.println("État du catalogue non écrit : " + e.getMessage());
        }
    }
}
