package lgf.launcher.core.skin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lgf.launcher.core.io.JsonFiles;
import lgf.shell.fs.AppPaths;

/**
 * Persistance des cooldowns Mojang (429) entre deux exécutions du launcher.
 *
 * <p>On stocke des expirations ({@link Instant}) plutôt que des durées : un cooldown de 16 min
 * vaut encore 10 min six minutes plus tard, une durée non.
 *
 * <p>Format {@code { uuid → expiration epoch-secondes }}, écrit atomiquement dans
 * {@code skin-cooldowns.json} ({@link AppPaths#root()}).
 */
public final class SkinCooldownStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private SkinCooldownStore() { }

    /** {@code <root>/skin-cooldowns.json}. */
    static Path file() {
        return AppPaths.root().resolve("skin-cooldowns.json");
    }

    /** Cooldowns encore actifs. Vide si fichier absent ou illisible (mauvais fichier = pas de pause). */
    public static Map<String, Instant> load() {
        return load(file());
    }

    static Map<String, Instant> load(Path file) {
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        try {
            Type type = new TypeToken<LinkedHashMap<String, Long>>() {}.getType();
            Map<String, Long> stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
            if (stored == null) {
                return Map.of();
            }
            long now = Instant.now().getEpochSecond();
            // Les expirations passées ne protègent plus rien — inutile de les recharger.
            LinkedHashMap<String, Instant> live = new LinkedHashMap<>();
            stored.forEach((uuid, epochSecond) -> {
                // Strict comparison: an expiry equal to now is already over and is dropped, as in
                // save.
                if (uuid != null && epochSecond != null && epochSecond > now) {
                    live.put(uuid, Instant.ofEpochSecond(epochSecond));
                }
            });
            return live;
        } catch (Exception e) {
            // Fichier corrompu/illisible : on l'ignore, le launcher doit démarrer sans
            // cette information.
            System.err.println("Cooldowns Mojang illisibles, ignorés : " + e.getMessage());
            return Map.of();
        }
    }

    /** Écriture sur virtual thread, sur une copie de l'état courant. */
    public static void saveAsync(Map<String, Instant> snapshot) {
        // The copy detaches the write from later changes to the caller's map; Map.copyOf rejects
        // null keys or values, so such entries throw here, before the thread starts.
        Map<String, Instant> detached = Map.copyOf(snapshot);
        // Fire-and-forget: two quick calls can finish in either order, so the older snapshot may
        // be the last one written.
        Thread.ofVirtual().name("skin-cooldown-store").start(() -> save(file(), detached));
    }

    static void save(Path file, Map<String, Instant> cooldowns) {
        try {
            long now = Instant.now().getEpochSecond();
            LinkedHashMap<String, Long> toStore = new LinkedHashMap<>();
            cooldowns.forEach((uuid, until) -> {
                if (uuid != null && until != null && until.getEpochSecond() > now) {
                    toStore.put(uuid, until.getEpochSecond());
                }
            });
            // When an existing file now holds only expired entries, it is still rewritten as an
            // empty map so stale cooldowns do not come back on load.
            if (toStore.isEmpty() && !Files.isRegularFile(file)) {
                return; // rien à retenir ni d'obsolète à purger — pas la peine de créer le fichier
            }
            JsonFiles.writeAtomic(file, GSON.toJson(toStore));
        } catch (Exception e) {
            // Fichier non écrit : l'appli continue sans persister ces cooldowns.
            System.err.println("Cooldowns Mojang non écrits : " + e.getMessage());
        }
    }
}
