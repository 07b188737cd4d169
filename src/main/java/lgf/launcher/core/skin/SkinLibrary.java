/*
 * Keeps PNG skins in one directory together with a JSON index of SavedSkin entries. Nothing is
 * cached in memory: add and remove each reload the index from disk, change the list and rewrite
 * the whole index through save. I/O errors reach callers as SkinException.
 */
package lgf.launcher.core.skin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lgf.launcher.core.io.JsonFiles;

/**
 * Bibliothèque locale de skins, indexée par un fichier {@code skins.json}.
 */
public class SkinLibrary {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path dir;
    private final Path indexFile;

    public SkinLibrary(Path dir) {
        this.dir = dir;
        this.indexFile = dir.resolve("skins.json");
    }

    /** Liste tous les skins sauvés. Renvoie une liste vide si l'index n'existe pas encore. */
    public List<SavedSkin> load() {
        try {
            if (!Files.exists(indexFile)) {
                return List.of();
            }
            String json = Files.readString(indexFile);
            if (json.isBlank()) {
                return List.of();
            }
            // A file containing only the JSON literal null gives a null array, handled just below.
            SavedSkin[] arr = GSON.fromJson(json, SavedSkin[].class);
            // The list returned cannot be modified, so add and remove copy it into an ArrayList
            // first.
            return arr != null ? List.of(arr) : List.of();
        } catch (IOException e) {
            throw new SkinException("library load failed", e);
        }
    }

    /** Ajoute un skin à la bibliothèque. */
    public SavedSkin add(byte[] bytes, String name, String variant, String capeId) {
        try {
            Files.createDirectories(dir);
            // The random UUID is both the entry id and the PNG file name, so two skins with the
            // same name never overwrite each other.
            String id = UUID.randomUUID().toString();
            String filename = id + ".png";

            Path pngPath = dir.resolve(filename);
            Files.write(pngPath, bytes);

            try {
                SavedSkin skin = new SavedSkin(id, name, variant, filename, capeId);
                List<SavedSkin> current = new ArrayList<>(load());
                current.add(skin);
                save(current);
                return skin;
            } catch (IOException e) {
                // If the index cannot be written, the PNG just written is deleted so it is not
                // left without an index entry; the error is then wrapped by the outer catch.
                Files.deleteIfExists(pngPath);
                throw e;
            }
        } catch (IOException e) {
            throw new SkinException("library add failed", e);
        }
    }

    public void remove(String id) {
        try {
            List<SavedSkin> current = new ArrayList<>(load());
            SavedSkin target = current.stream()
                    .filter(s -> s.id().equals(id))
                    .findFirst()
                    .orElse(null);
            // An unknown id changes nothing.
            if (target == null) {
                return;
            }

            current.remove(target);
            // The index is rewritten before the PNG is deleted, so the index never lists a skin
            // whose file is already gone.
            save(current);

            Files.deleteIfExists(dir.resolve(target.filename()));
        } catch (IOException e) {
            throw new SkinException("library remove failed", e);
        }
    }

    public byte[] readBytes(SavedSkin skin) {
        try {
            return Files.readAllBytes(dir.resolve(skin.filename()));
        } catch (IOException e) {
            throw new SkinException("library read failed", e);
        }
    }

    /** Écrit atomiquement l'index. */
    private void save(List<SavedSkin> list) throws IOException {
        JsonFiles.writeAtomic(indexFile, GSON.toJson(list));
    }
}
