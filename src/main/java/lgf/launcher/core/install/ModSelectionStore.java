/*
 * Keeps each user's per-mod choice for every instance in memory, keyed by account uuid, then game
 * id, then slug, and mirrors the whole map to one JSON file. The constructor loads the file once.
 * Reads return copies under the instance lock, and every setState or legacy adoption rewrites the
 * full file. A file in the old unversioned format is held aside until adopt hands it to one
 * account. If the file exists but cannot be read, the store works in memory only and refuses every
 * write, so the file on disk survives.
 */
package lgf.launcher.core.install;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lgf.launcher.core.io.CorruptFileBackup;
import lgf.launcher.core.io.JsonFiles;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;

/** Sélection des mods par instance, persistée dans {@code mod-selection.json}. */
public final class ModSelectionStore {

    /** État d'un mod pour une instance. */
    public enum Selection {
        /**
         * DEFAULT is never stored: setState removes the slug instead, and state returns DEFAULT
         * for any slug without an entry.
         */
        DEFAULT,
        /** Mod activé par l'utilisateur. */
        ENABLED,
        /** Mod désactivé par l'utilisateur. */
        DISABLED
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Format du fichier : les sélections sont isolées par compte puis par instance. */
    private static final int VERSION = 2;

    private final Path file;

    /**
     * Account uuid, then game id, then slug, guarded by the instance lock; setState prunes empty
     * inner maps so no empty objects are written.
     */
    private final Map<String, Map<String, Map<String, Selection>>> byAccount;
    /** Fichier de l'ancien format (sans version) en attente d'adoption lorsqu'un compte devient disponible. */
    private Map<String, Map<String, Selection>> pendingLegacy;

    /** Fichier illisible au chargement : toute écriture serait destructrice. */
    private final boolean readFailed;
    /** Une écriture a déjà échoué, donc l'état mémoire ne reflète peut-être pas le disque. */
    private volatile boolean writeFailed;

    /**
     * Holder idiom: the shared store, and with it the file read, is created on the first call to
     * get, and class initialisation runs that creation only once even across threads.
     */
    private static final class Holder {
        private static final ModSelectionStore INSTANCE =
                new ModSelectionStore(MinecraftPaths.defaultPaths().root().resolve("mod-selection.json"));
    }

    /** Instance unique partagée, stockée sous le dossier racine par défaut. */
    public static ModSelectionStore get() {
        return Holder.INSTANCE;
    }

    /**
     * legacy is null when no old-format file was found, and an empty map when one was found but
     * held nothing.
     */
    private record Loaded(
            Map<String, Map<String, Map<String, Selection>>> byAccount,
            Map<String, Map<String, Selection>> legacy,
            boolean readFailed) {}

    /**
     * Loading happens here, so readFailed is fixed for the whole life of the object.
     */
    ModSelectionStore(Path file) {
        this.file = file;
        Loaded loaded = load();
        this.byAccount = loaded.byAccount();
        this.pendingLegacy = loaded.legacy();
        this.readFailed = loaded.readFailed();
    }

    /** État sauvegardé d'un mod pour l'instance de ce {@code ref} (isolé par compte). */
    public synchronized Selection state(InstanceRef ref, String slug) {
        return states(ref).getOrDefault(slug, Selection.DEFAULT);
    }

    /** Copie isolée des sélections sauvegardées pour le compte/instance. */
    public synchronized Map<String, Selection> states(InstanceRef ref) {
        if (ref == null) {
            return Map.of();
        }
        // Map.copyOf gives an unmodifiable snapshot, which callers can keep after the lock is
        // released without seeing later changes.
        return Map.copyOf(byAccount
                .getOrDefault(ref.uuid(), Map.of())
                .getOrDefault(ref.gameId(), Map.of()));
    }

    /** {@code true} si le fichier est présent mais n'a pas pu être lu. */
    public boolean isReadOnly() {
        return readFailed;
    }

    /** {@code true} dès qu'un choix ne peut pas être conservé sur le disque. */
    public boolean isPersistenceBroken() {
        return readFailed || writeFailed;
    }

    /** Rattache une sélection héritée au premier compte réellement chargé. */
    public synchronized void adopt(String uuid) {
        // Only the first non-blank uuid receives the legacy data, because adoptLegacy clears it on
        // its first run.
        if (uuid == null || uuid.isBlank()) {
            return;
        }
        adoptLegacy(uuid);
    }

    /** Enregistre la sélection d'un mod (une valeur {@code DEFAULT} supprime l'entrée). */
    public synchronized void setState(InstanceRef ref, String slug, Selection selection) {
        if (ref == null) {
            return;
        }
        Map<String, Map<String, Selection>> perAccount =
                byAccount.computeIfAbsent(ref.uuid(), key -> new TreeMap<>());
        Map<String, Selection> perGame = perAccount.computeIfAbsent(ref.gameId(), key -> new TreeMap<>());
        if (selection == null || selection == Selection.DEFAULT) {
            perGame.remove(slug);
        } else {
            perGame.put(slug, selection);
        }
        // Empty maps are dropped bottom-up: clearing the last slug of game g removes g, and then
        // the account if g was its only game.
        if (perGame.isEmpty()) {
            perAccount.remove(ref.gameId());
        }
        if (perAccount.isEmpty()) {
            byAccount.remove(ref.uuid());
        }
        save();
    }

    private void adoptLegacy(String uuid) {
        if (pendingLegacy == null) {
            return;
        }
        Map<String, Map<String, Selection>> legacy = pendingLegacy;
        // Cleared before the empty check so the legacy data is consumed exactly once, even when it
        // held nothing.
        pendingLegacy = null;
        if (legacy.isEmpty()) {
            return;
        }
        Map<String, Map<String, Selection>> perAccount =
                byAccount.computeIfAbsent(uuid, key -> new TreeMap<>());
        // putIfAbsent merges whole games, not slugs: if the account has game a with {x: ENABLED}
        // and legacy has a with {y: DISABLED} plus game b, then a keeps only x and b is added.
        legacy.forEach(perAccount::putIfAbsent);
        save();
    }

    private Loaded load() {
        final String json;
        try {
            if (!Files.exists(file)) {
                return new Loaded(new HashMap<>(), null, false);
            }
            json = Files.readString(file);
        } catch (IOException e) {
            System.err.println("Sélection de mods illisible pour cette session (le fichier reste intact) : "
                    + e.getMessage());
            return new Loaded(new HashMap<>(), null, true);
        }
        try {
            if (json.isBlank()) {
                return new Loaded(new HashMap<>(), null, false);
            }
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root == null) {
                return new Loaded(new HashMap<>(), null, false);
            }
            // Only the presence of version selects the format; its value is never compared with
            // VERSION.
            if (!root.has("version")) {
                // Ancien format sans version : adopté par le premier compte chargé.
                Map<String, Map<String, Selection>> legacy = GSON.fromJson(
                        json, new TypeToken<Map<String, Map<String, Selection>>>() {}.getType());
                return new Loaded(new HashMap<>(), legacy != null ? legacy : Map.of(), false);
            }
            Map<String, Map<String, Map<String, Selection>>> accounts = GSON.fromJson(
                    root.get("accounts"),
                    new TypeToken<Map<String, Map<String, Map<String, Selection>>>>() {}.getType());
            // Copied into a HashMap so the outer map can always be added to; a missing accounts
            // member ends as an empty map.
            return new Loaded(accounts != null ? new HashMap<>(accounts) : new HashMap<>(), null, false);
        } catch (RuntimeException e) {
            // Any runtime parse error, such as malformed JSON or a wrongly shaped accounts member,
            // is treated as corruption: the store starts empty and writes stay allowed.
            System.err.println("Sélection de mods illisible (" + file + ") : " + e);
            CorruptFileBackup.backup(file);
            return new Loaded(new HashMap<>(), null, false);
        }
    }

    private void save() {
        // Every write goes through this guard, which is what keeps an unreadable file intact.
        if (readFailed) {
            // Le fichier existe mais n'a pas pu être lu : il NE doit PAS être écrasé.
            System.err.println("Sélection de mods non enregistrée : le fichier existant n'a pas pu être lu, "
                    + "l'écraser le détruirait.");
            return;
        }
        JsonObject root = new JsonObject();
        // Always the versioned layout, so a legacy file is replaced by the new format on its first
        // save.
        root.addProperty("version", VERSION);
        root.add("accounts", GSON.toJsonTree(byAccount));
        try {
            JsonFiles.writeAtomic(file, GSON.toJson(root));
            // Clearing writeFailed on success lets isPersistenceBroken recover after a transient
            // failure.
            writeFailed = false;
        } catch (IOException e) {
            System.err.println("Échec d'enregistrement de la sélection de mods : " + e.getMessage());
            writeFailed = true;
        }
    }
}
