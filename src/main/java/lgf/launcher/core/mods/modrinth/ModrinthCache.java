/*
 * Keeps a JSON file of Modrinth project metadata keyed by project id, so it survives restarts.
 * load reads the whole map and turns a missing or unreadable file into an empty map. merge reloads
 * the current file, overlays the new projects by id and rewrites the file through
 * JsonFiles.writeAtomic. The public methods resolve the path on every call; the path-taking
 * overloads run the same logic on any file.
 */
package lgf.launcher.core.mods.modrinth;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lgf.launcher.core.io.JsonFiles;
import lgf.launcher.core.mods.modrinth.dto.ModrinthProject;
import lgf.shell.fs.AppPaths;

/** Cache disque des projets Modrinth, dans cache/modrinth-projects.json. */
public final class ModrinthCache {

    /**
     * Snake_case field naming, the same as the client's, so a record field such as iconUrl is
     * stored as icon_url.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private ModrinthCache() {}

    /** Emplacement du cache. */
    static Path file() {
        return AppPaths.root().resolve("cache").resolve("modrinth-projects.json");
    }

    /** Cache courant, indexé par id de projet. Table vide si absent ou illisible. */
    public static Map<String, ModrinthProject> load() {
        return load(file());
    }

    /** Fusionne {@code fresh} dans le cache existant, clé par clé. Ne jette jamais. */
    public static void merge(Collection<ModrinthProject> fresh) {
        merge(file(), fresh);
    }

    static Map<String, ModrinthProject> load(Path file) {
        // Map.of() is immutable, so callers of load must copy the map before modifying it, as
        // merge does.
        if (!Files.isRegularFile(file)) return Map.of();
        try {
            Type type = new TypeToken<LinkedHashMap<String, ModrinthProject>>() {}.getType();
            Map<String, ModrinthProject> cached =
                    GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
            // fromJson yields null for an empty file, which is also treated as an empty cache.
            return cached == null ? Map.of() : cached;
        } catch (Exception e) {
            System.err.println("Cache Modrinth illisible, ignoré : " + e.getMessage());
            return Map.of();
        }
    }

    /** Réécrit le fichier atomiquement ; préserve les entrées déjà mises en cache. */
    static void merge(Path file, Collection<ModrinthProject> fresh) {
        // With nothing to add, the file is not rewritten.
        if (fresh == null || fresh.isEmpty()) return;

        // Copied into a mutable map because load may return an immutable one; an id already
        // present keeps its position and only its value is replaced.
        LinkedHashMap<String, ModrinthProject> merged = new LinkedHashMap<>(load(file));
        // Projects without an id are dropped; if fresh holds the same id twice, the later one
        // wins.
        fresh.stream().filter(p -> p != null && p.id() != null)
             .forEach(p -> merged.put(p.id(), p));
        try {
            // A failed write is only logged, which is why merge never throws to its caller.
            JsonFiles.writeAtomic(file, GSON.toJson(merged));
        } catch (Exception e) {
            System.err.println("Cache Modrinth non écrit : " + e.getMessage());
        }
    }
}
