/*
 * Brings an instance's resource packs and shaders in line with the user's selection. Selected keys
 * are gathered from the catalog, manifest entries no longer wanted are removed, and the rest are
 * resolved through TrackedResolver and downloaded when the recorded hash or the file on disk does
 * not match. The manifest, keyed by kind prefix plus slug, is the only record of what this class
 * owns: files it does not list are never touched. Unresolved versions and per-item failures only
 * show up in the Report, and the manifest is rewritten once at the end if anything changed.
 */
package lgf.launcher.core.install;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.io.CorruptFileBackup;
import lgf.launcher.core.io.Hashing;
import lgf.launcher.core.io.JsonFiles;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.mods.modrinth.dto.ModrinthVersion;

/**
 * Installe les resource packs et les shaders choisis par l'utilisateur, depuis Modrinth, dans
 * {@code resourcepacks/} et {@code shaderpacks/}.
 *
 * <p>La résolution des versions passe par {@link TrackedResolver}.
 *
 * <p>Packs et shaders sont consignés dans un manifeste persistant (sha512, fichier nommé par le
 * slug). Les contenus désélectionnés sont supprimés seulement si le fichier correspond encore au
 * sha512 consigné, et un fichier déjà à jour n'est pas retéléchargé.
 *
 * <p>Un contenu sans version compatible est signalé comme non résolu, sans bloquer l'installation.
 */
public final class PackInstaller {

    /** Manifeste des fichiers installés, à la racine de l'instance. */
    static final String MANIFEST = ".lgf-managed-packs.json";

    /**
     * Lower-case letters, digits and hyphens only, so a slug cannot carry a separator or a dot:
     * my-pack passes, while ../x and My_Pack are rejected.
     */
    private static final String SLUG_PATTERN = "[a-z0-9-]+";
    /** Un nom de fichier est composé à partir d'un slug déjà validé. */
    private static final String FILE_PATTERN = SLUG_PATTERN + "\\.zip";

    /**
     * 128 hex digits, the length of a SHA-512 digest in hex (512 bits at 4 bits per digit).
     */
    private static final String SHA512_PATTERN = "[0-9a-fA-F]{128}";
    /** Taille maximale d'une archive téléchargée (512 Mio). */
    private static final long MAX_PACK_BYTES = 512L * 1024L * 1024L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Types de contenu gérés : préfixe de clé, loader Modrinth et dossier d'instance. */
    public enum Kind {
        /**
         * The prefix namespaces keys shared with the selection states and the manifest, for
         * example pack:faithful; the loader is what TrackedResolver is asked to match.
         */
        RESOURCE_PACK("pack:", "minecraft", "resourcepack"),
        SHADER("shader:", "iris", "shader");

        private final String prefix;
        private final String loader;
        private final String modrinthPath;

        Kind(String prefix, String loader, String modrinthPath) {
            this.prefix = prefix;
            this.loader = loader;
            this.modrinthPath = modrinthPath;
        }

        public String key(ModCatalog.Pack pack) {
            return prefix + pack.slug();
        }

        public String modrinthPath() {
            return modrinthPath;
        }

        public List<ModCatalog.Pack> of(ModCatalog.Game game) {
            return this == RESOURCE_PACK ? game.resourcePacks() : game.shaders();
        }

        Path dir(MinecraftPaths paths, InstanceRef ref) {
            return this == RESOURCE_PACK ? paths.resourcePacksDir(ref) : paths.shaderPacksDir(ref);
        }

        /**
         * Returns the kind whose prefix starts the key, or null for any other key such as a mod
         * slug; the two prefixes cannot both match.
         */
        static Kind ofKey(String key) {
            for (Kind kind : values()) {
                if (key.startsWith(kind.prefix)) {
                    return kind;
                }
            }
            return null;
        }
    }

    /** Contenu installé : fichier, condensat de son archive et version Modrinth (diagnostic). */
    public record Entry(String file, String sha512, String version) {}

    /** Bilan : noms installés ; noms sans version compatible ; noms dont l'installation a échoué. */
    public record Report(List<String> installed, List<String> unresolved, List<String> failed) {
        static final Report NOTHING = new Report(List.of(), List.of(), List.of());
    }

    private record Wanted(Kind kind, ModCatalog.Pack pack) {}

    public PackInstaller() {
        this(new Downloader());
    }

    PackInstaller(Downloader downloader) {
        this.downloader = downloader;
    }

    private final Downloader downloader;

    /** {@code true} si le pack/shader est activé dans {@code states}. */
    public static boolean selected(
            Map<String, ModSelectionStore.Selection> states, Kind kind, ModCatalog.Pack pack) {
        // Only an explicit ENABLED counts: DISABLED, DEFAULT or a missing key leaves the content
        // out, so packs are opt-in.
        return states.get(kind.key(pack)) == ModSelectionStore.Selection.ENABLED;
    }

    /**
     * Expects states keyed by Kind.key. Removal of deselected content runs before resolution, so
     * those files are cleaned up even when resolving or downloading fails.
     */
    Report ensure(MinecraftPaths paths, InstanceRef ref, ModCatalog.Game game,
                  Map<String, ModSelectionStore.Selection> states, TrackedResolver.VersionLookup lookup,
                  ProgressCallback progress) throws InterruptedException {
        LinkedHashMap<String, Wanted> wanted = new LinkedHashMap<>();
        for (Kind kind : Kind.values()) {
            for (ModCatalog.Pack pack : kind.of(game)) {
                // Content with a missing or invalid slug is skipped silently and appears in none
                // of the report lists.
                if (selected(states, kind, pack) && pack.slug() != null && pack.slug().matches(SLUG_PATTERN)) {
                    wanted.put(kind.key(pack), new Wanted(kind, pack));
                }
            }
        }

        // Copied into a mutable map because readManifest may return an immutable empty one.
        LinkedHashMap<String, Entry> manifest = new LinkedHashMap<>(readManifest(paths, ref));
        if (wanted.isEmpty() && manifest.isEmpty()) {
            return Report.NOTHING;
        }
        boolean changed = removeUnwanted(paths, ref, manifest, wanted);

        progress.update("Packs et shaders", 0);
        List<TrackedResolver.Target> targets = wanted.entrySet().stream()
                .map(e -> new TrackedResolver.Target(
                        e.getKey(), e.getValue().pack().projectId(),
                        e.getValue().kind().loader, e.getValue().pack().allowOlderVersion()))
                .toList();
        TrackedResolver.Outcome outcome = TrackedResolver.resolve(
                targets, game.mcVersion(), lookup, InstallTuning.PACK_RESOLVE_DEADLINE, InstallTuning.PARALLEL_RESOLVES);

        ArrayList<String> installed = new ArrayList<>();
        ArrayList<String> failed = new ArrayList<>();
        int done = 0;
        // Only resolved keys are visited, so a wanted item with no compatible version keeps its
        // current file and manifest entry.
        for (Map.Entry<String, ModrinthVersion> e : outcome.latest().entrySet()) {
            Wanted want = wanted.get(e.getKey());
            ModrinthVersion version = e.getValue();
            // done++ reads before incrementing, so four resolved items get fractions 0, 0.25, 0.5
            // and 0.75; the final 1 comes after the loop.
            double fraction = (double) done++ / Math.max(1, outcome.latest().size());
            progress.update(want.pack().name(), fraction);
            Entry current = manifest.get(e.getKey());
            // Le slug est validé plus haut : il ne peut ni traverser le dossier ni sortir du chemin.
            String fileName = want.pack().slug() + ".zip";
            Path target = want.kind().dir(paths, ref).resolve(fileName);
            // sha512 inchangé + fichier encore en place : rien à faire.
            if (current != null
                    && version.sha512().equalsIgnoreCase(current.sha512())
                    && Files.isRegularFile(target)) {
                continue;
            }
            try {
                // If this throws, the previous manifest entry, if any, stays as it was.
                fetch(version, target, progress, want.pack().name(), fraction);
                // Ne consigne qu'une archive réellement téléchargée et vérifiée.
                manifest.put(e.getKey(),
                        new Entry(fileName, version.sha512().toLowerCase(Locale.ROOT), version.versionNumber()));
                installed.add(want.pack().name());
                changed = true;
            } catch (IOException | RuntimeException ex) {
                // Un contenu facultatif ne bloque pas le lancement ; l'échec est remonté dans le bilan.
                System.err.println("Pack non installé (" + e.getKey() + ") : " + ex);
                failed.add(want.pack().name());
            }
        }
        // Written only when a removal or a download changed the manifest.
        if (changed) {
            try {
                JsonFiles.writeAtomic(paths.instanceDir(ref).resolve(MANIFEST), GSON.toJson(manifest));
            } catch (IOException ex) {
                // Manifeste seul : l'instance reste lançable.
                System.err.println("Manifeste des packs non écrit (" + ref.gameId() + ") : " + ex.getMessage());
            }
        }
        progress.update("Packs et shaders", 1);
        List<String> unresolved = outcome.unresolved().stream()
                .map(key -> wanted.get(key).pack().name())
                .toList();
        return new Report(List.copyOf(installed), unresolved, List.copyOf(failed));
    }

    /** Télécharge l'archive zip en vérifiant son SHA-512. */
    private void fetch(ModrinthVersion version, Path target, ProgressCallback progress, String label,
                       double fraction) throws IOException, InterruptedException {
        String name = version.fileName();
        // The saved name is always slug.zip whatever Modrinth calls the file; this check only
        // rejects non-zip files, and the IOException puts the item in the failed list.
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IOException("le fichier Modrinth n'est pas une archive zip : " + name);
        }
        downloader.download(
                URI.create(version.url()), target, "SHA-512", version.sha512(), MAX_PACK_BYTES,
                progress, label, fraction);
    }

    /**
     * Supprime les contenus qui ne sont plus sélectionnés. Le fichier n'est supprimé que s'il
     * correspond encore à son sha512 : un fichier absent ou remplacé à la main est laissé en place,
     * et l'entrée du manifeste disparaît. Un échec de suppression garde l'entrée.
     */
    private static boolean removeUnwanted(
            MinecraftPaths paths, InstanceRef ref, Map<String, Entry> manifest, Map<String, Wanted> wanted) {
        boolean changed = false;
        Iterator<Map.Entry<String, Entry>> it = manifest.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entry> e = it.next();
            // Still wanted: kept even when its version goes unresolved this time.
            if (wanted.containsKey(e.getKey())) {
                continue;
            }
            // An entry with no recognised kind cannot be located on disk, so it is dropped from
            // the manifest without touching any file.
            Kind kind = Kind.ofKey(e.getKey());
            if (kind != null) {
                Path file = kind.dir(paths, ref).resolve(e.getValue().file());
                try {
                    // Deleting only on a hash match leaves a file the user replaced by hand, or
                    // one already gone, in place while its entry is forgotten.
                    if (Files.isRegularFile(file) && Hashing.matches(file, "SHA-512", e.getValue().sha512())) {
                        Files.delete(file);
                    }
                } catch (IOException ex) {
                    System.err.println("Pack non retiré (" + e.getKey() + ") : " + ex.getMessage());
                    // A failed delete keeps the entry, so the removal is tried again on the next
                    // call.
                    continue;
                }
            }
            it.remove();
            changed = true;
        }
        return changed;
    }

    /** Manifeste tolérant : un JSON défectueux repart à zéro sans bloquer le lancement. */
    public static Map<String, Entry> readManifest(MinecraftPaths paths, InstanceRef ref) {
        Path path = paths.instanceDir(ref).resolve(MANIFEST);
        try {
            if (!Files.exists(path)) {
                return Map.of();
            }
            String json = Files.readString(path);
            if (json.isBlank()) {
                return Map.of();
            }
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root == null) {
                return Map.of();
            }
            LinkedHashMap<String, Entry> loaded = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                Entry entry = e.getValue().isJsonObject() ? GSON.fromJson(e.getValue(), Entry.class) : null;
                // All or nothing: one bad entry discards the whole manifest, so ensure treats
                // every wanted item as new and downloads it again, while managed files no longer
                // wanted stay on disk untracked. The checks also guarantee that every stored file
                // name is slug.zip.
                if (Kind.ofKey(e.getKey()) == null
                        || entry == null
                        || entry.file() == null
                        || !entry.file().matches(FILE_PATTERN)
                        || entry.sha512() == null
                        || !entry.sha512().matches(SHA512_PATTERN)) {
                    // Entrée corrompue : le manifeste entier est mis de côté et ignoré.
                    System.err.println("Manifeste des packs invalide (" + ref.gameId()
                            + ") : entrée " + e.getKey());
                    CorruptFileBackup.backup(path);
                    return Map.of();
                }
                loaded.put(e.getKey(), entry);
            }
            // The JSON object's order is kept, which fixes the order in which removals run.
            return loaded;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            // JSON défectueux, ou racine qui n'est pas un objet.
            System.err.println("Manifeste des packs illisible (" + ref.gameId() + ") : " + e.getMessage());
            CorruptFileBackup.backup(path);
            return Map.of();
        }
    }
}
