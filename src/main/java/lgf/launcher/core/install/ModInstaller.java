package lgf.launcher.core.install;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.catalog.VersionRange;
import lgf.launcher.core.io.CorruptFileBackup;
import lgf.launcher.core.io.Hashing;
import lgf.launcher.core.io.JsonFiles;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.mods.modrinth.dto.ModrinthVersion;

/**
 * Installe le jeu de mods d'un jeu dans l'instance, puis écrit le manifeste des mods posés.
 */
public class ModInstaller {

    static final String MANIFEST = ".lgf-managed-mods.json";
    // Zone de préparation, sous le dossier mods/ de l'instance.
    static final String STAGING = ".staging";

    /** Un mod installé, indexé par slug dans le manifeste. */
    public record Entry(String file, String sha512, String version, String url) {}

    private static final String SLUG_PATTERN = "[a-zA-Z0-9_-]+";
    private static final String FILE_PATTERN = "[a-zA-Z0-9_.-]+\\.jar";
    private static final String SHA512_PATTERN = "[0-9a-fA-F]{128}";
    // Identifiants fournis par l'environnement, jamais contrôlés dans les depends.
    private static final Set<String> BUILTINS = Set.of("minecraft", "java", "mixinextras");

    /**
     * Bilan d'une résolution de mise à jour : mods effectifs, mods mis à jour, mods retenus
     * à leur version et mods suivis non résolus.
     */
    public record Report(List<ModCatalog.Mod> effective, List<String> updated,
                         List<String> heldBack, List<String> unresolved) {
        /** Au moins un mod suivi n'a pas pu être interrogé. */
        public boolean outage() {
            return !unresolved.isEmpty();
        }
    }

    private final Downloader downloader;

    public ModInstaller() {
        this(new Downloader());
    }

    ModInstaller(Downloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Refuse une sélection dont un mod n'a pas de sha512 ou dont le slug sort de l'alphabet attendu.
     */
    static void validate(List<ModCatalog.Mod> selection) throws IOException {
        for (ModCatalog.Mod mod : selection) {
            if (mod.file() == null || mod.file().sha512() == null || mod.file().sha512().isBlank()) {
                throw new IOException("Mod sans sha512 : " + mod.slug());
            }
            if (mod.slug() == null || !mod.slug().matches(SLUG_PATTERN)) {
                throw new IOException("Slug invalide : " + mod.slug());
            }
        }
    }

    /** Nom du jar posé dans mods/, dérivé du slug. */
    static String jarName(ModCatalog.Mod mod) {
        return mod.slug() + ".jar";
    }

    /**
     * Sélection des mods à installer pour un jeu : racines actives et leurs dépendances
     * transitives, dans l'ordre du catalogue.
     */
    static List<ModCatalog.Mod> select(ModCatalog.Game game, Map<String, ModSelectionStore.Selection> states) {
        return resolve(game, activeRoots(game, states));
    }

    /**
     * Racines activées : forced toujours, recommended sauf désactivation explicite, allowed
     * uniquement sur activation explicite.
     */
    public static Set<String> activeRoots(ModCatalog.Game game, Map<String, ModSelectionStore.Selection> states) {
        return game.mods().stream()
                .filter(mod -> switch (mod.policy()) {
                    case FORCED -> true;
                    case RECOMMENDED ->
                            states.getOrDefault(mod.slug(), ModSelectionStore.Selection.DEFAULT)
                                    != ModSelectionStore.Selection.DISABLED;
                    case ALLOWED ->
                            states.getOrDefault(mod.slug(), ModSelectionStore.Selection.DEFAULT)
                                    == ModSelectionStore.Selection.ENABLED;
                })
                .map(ModCatalog.Mod::slug)
                .collect(Collectors.toSet());
    }

    /**
     * Dépendances transitives des racines, dans l'ordre du catalogue et dédoublonnées.
     */
    public static List<ModCatalog.Mod> resolve(ModCatalog.Game game, Set<String> roots) {
        Map<String, ModCatalog.Mod> bySlug = game.mods().stream()
                .collect(Collectors.toMap(ModCatalog.Mod::slug, m -> m, (existing, replacement) -> existing, LinkedHashMap::new));
        ArrayDeque<String> pending = new ArrayDeque<>(roots);
        Set<String> kept = new LinkedHashSet<>();
        while (!pending.isEmpty()) {
            String slug = pending.poll();
            // A slug already kept is skipped, which stops dependency cycles and duplicates.
            if (!kept.add(slug)) continue;
            ModCatalog.Mod mod = bySlug.get(slug);
            // A dependency slug absent from the catalogue is kept in the set but produces no mod,
            // since the final list is filtered against the catalogue.
            if (mod != null) pending.addAll(mod.dependencies());
        }
        // The result follows catalogue order, not discovery order.
        return game.mods().stream().filter(mod -> kept.contains(mod.slug())).toList();
    }

    /**
     * Phase de résolution, sans installation dans mods/. Les mods suivis sont comparés à leur
     * dernière version ; un candidat est téléchargé dans la zone de préparation puis vérifié contre
     * le loader et les autres mods. Un candidat en conflit est replié sur le jar installé ou, à
     * défaut, sur la version du catalogue.
     *
     * @param loaderVersion loader installé, ou `null` pour ne pas contrôler les `depends`
     *                      portant sur `fabricloader`.
     * @param lookup        source des dernières versions des mods suivis.
     */
    Report resolve(MinecraftPaths paths, InstanceRef ref, ModCatalog.Game game,
                   List<ModCatalog.Mod> selection, String loaderVersion,
                   TrackedResolver.VersionLookup lookup, ProgressCallback progress)
            throws IOException, InterruptedException {
        Path modsDir = paths.modsDir(ref);
        Path staging = modsDir.resolve(STAGING);
        Files.createDirectories(staging);

        // Le manifeste donne la version et l'URL des jars installés hors catalogue.
        Map<String, Entry> manifest = readManifest(paths, ref);

        List<ModCatalog.Mod> tracked = selection.stream().filter(ModCatalog.Mod::tracked).toList();
        TrackedResolver.Outcome outcome;
        if (tracked.isEmpty()) {
            outcome = new TrackedResolver.Outcome(Map.of(), List.of());
        } else {
            progress.update("Recherche des dernières versions…", 0);
            outcome = TrackedResolver.resolve(game, tracked, lookup, InstallTuning.MODRINTH_RESOLVE_DEADLINE,
                    InstallTuning.PARALLEL_RESOLVES);
        }

        // Mod suivi : un jar déjà à la dernière version est gardé, sinon la dernière version devient candidate.
        // Sans réponse, on garde le jar installé, à défaut la version du catalogue.
        LinkedHashMap<String, Choice> choices = new LinkedHashMap<>();
        for (ModCatalog.Mod mod : selection) {
            if (!mod.tracked()) {
                choices.put(mod.slug(), Choice.settled(mod, true));
                continue;
            }
            ModCatalog.Mod installed = installed(modsDir, manifest, mod);
            ModrinthVersion candidate = outcome.latest().get(mod.slug());
            // Comparison is case-insensitive because manifest and catalogue hashes may differ in
            // case; the manifest stores them lowercased.
            if (candidate != null && installed != null
                    && installed.file().sha512().equalsIgnoreCase(candidate.sha512())) {
                choices.put(mod.slug(), Choice.settled(installed, false));
            } else if (candidate != null && installed == null
                    && mod.file().sha512().equalsIgnoreCase(candidate.sha512())) {
                // La version du catalogue est déjà la dernière.
                choices.put(mod.slug(), Choice.settled(mod, true));
            } else if (candidate != null) {
                // The installed mod is kept inside the fresh choice so that a conflict can fall
                // back to it rather than to the catalogue version.
                choices.put(mod.slug(), Choice.fresh(withVersion(mod, candidate), installed));
            } else if (installed != null) {
                choices.put(mod.slug(), Choice.settled(installed, false));
            } else {
                choices.put(mod.slug(), Choice.settled(mod, true));
            }
        }
        stageMissing(modsDir, staging, choices.values().stream().map(Choice::mod).toList(), progress);

        // Contrôle des candidats : un repli change l'index, on recommence jusqu'à ce que
        // chaque candidat soit valide ou replié.
        List<String> heldBack = new ArrayList<>();
        String loader = loaderVersion == null ? "" : loaderVersion;
        boolean settled = false;
        while (!settled) {
            settled = true;
            Map<String, Provided> index = providedIndex(modsDir, staging, choices);
            for (Map.Entry<String, Choice> entry : choices.entrySet()) {
                Choice choice = entry.getValue();
                if (!choice.fresh()) continue;
                // A fallback can change what the index provides, so one change invalidates every
                // check made in this pass; the loop breaks and rebuilds the index instead of
                // continuing with stale data. Each pass turns exactly one fresh choice into a
                // settled one, so the loop ends after at most as many passes as there are fresh
                // candidates.
                String reason = unsatisfied(choice.mod(), jarFor(modsDir, staging, choice.mod()),
                        index, loader, choices, modsDir, staging);
                if (reason == null) continue;
                Choice fallback = choice.installed() != null
                        ? Choice.settled(choice.installed(), false)
                        : Choice.settled(original(selection, entry.getKey()), true);
                heldBack.add(choice.mod().name() + " " + describe(choice.mod().version())
                        + " gardé en " + describe(fallback.mod().version()) + " (" + reason + ")");
                // The rejected candidate's staged jar is deleted so that jarFor and providedIndex
                // fall back to the jar in mods/ or to the fallback's staged download, not the
                // refused version.
                Files.deleteIfExists(staging.resolve(jarName(choice.mod())));
                // The fallback's jar is staged now, so the next pass's index sees what it provides.
                stageMissing(modsDir, staging, List.of(fallback.mod()), progress);
                entry.setValue(fallback);
                settled = false;
                break;
            }
        }

        // Sélection effective = mods d'origine, tracked remplacés par la version tenue, ordre stable.

        // Every mod of the selection has a choice, so get never returns null here; the order stays
        // that of the selection, not of the choices map.
        List<ModCatalog.Mod> effective = selection.stream()
                .map(m -> choices.get(m.slug()).mod()).toList();
        // Only fresh choices that replaced an installed jar count as updates; a fresh candidate
        // with nothing installed counts as a first install.
        List<String> updated = choices.values().stream()
                .filter(c -> c.fresh() && c.installed() != null)
                .map(c -> c.mod().name()).toList();
        // Slugs non résolus traduits en noms de mods.
        List<String> unresolved = outcome.unresolved().stream().map(slug -> original(selection, slug).name()).toList();
        return new Report(effective, updated, List.copyOf(heldBack), unresolved);
    }

    /**
     * Phase d'installation : télécharge les jars encore manquants, déplace les jars préparés dans
     * mods/ et écrit le manifeste.
     */
    Map<String, Entry> install(MinecraftPaths paths, InstanceRef ref,
                               ModCatalog.Game game, List<ModCatalog.Mod> effective,
                               ProgressCallback progress) throws IOException, InterruptedException {

        Path modsDir = paths.modsDir(ref);
        Path staging = modsDir.resolve(STAGING);
        Files.createDirectories(modsDir);

        LinkedHashMap<String, Entry> manifest = new LinkedHashMap<>();
        try {
            // Les jars absents ou invalides, dans mods/ comme en préparation, sont téléchargés.
            stageMissing(modsDir, staging, effective, progress);

            for (ModCatalog.Mod mod : effective) {
                Path target = modsDir.resolve(jarName(mod));
                Path staged = staging.resolve(jarName(mod));
                // A valid staged jar takes priority over whatever is in mods/; otherwise the jar
                // already in mods/ must match, or the whole install fails.
                if (Files.exists(staged) && Hashing.matches(staged, "SHA-512", mod.file().sha512())) {
                    move(staged, target);
                } else if (!Hashing.matches(target, "SHA-512", mod.file().sha512())) {
                    throw new IOException("Mod absent après préparation : " + mod.slug());
                }
                // The hash is stored lowercase to keep it in line with entries read back by
                // toEntry, which lowercases too.
                manifest.put(mod.slug(), new Entry(jarName(mod), mod.file().sha512().toLowerCase(Locale.ROOT),
                        mod.version(), mod.file().url()));
            }
        } finally {
            // Le manifeste décrit les jars déjà posés, même après un échec ; une erreur d'écriture est seulement signalée.
            try {
                // Entries are added only after their jar is in place, so after a failure the
                // manifest lists exactly the jars already moved.
                writeManifest(paths, ref, manifest);
            } catch (IOException e) {
                System.err.println("Écriture du manifeste échouée (" + game.id() + ") : " + e.getMessage());
            }
            // Staging is cleared after the manifest is written, whether the install succeeded or
            // not, so leftover candidates never survive into the next run.
            clearStaging(staging);
        }
        progress.update("Mods installés", 1.0);
        return manifest;
    }

    /**
     * Choix d'un mod : soit un candidat {@code fresh} (dernière version, avec le mod installé pour
     * repli), soit une version tranchée. {@code reference} signale la version du catalogue.
     */
    private record Choice(ModCatalog.Mod mod, boolean fresh, ModCatalog.Mod installed, boolean reference) {
        static Choice fresh(ModCatalog.Mod candidate, ModCatalog.Mod installed) {
            return new Choice(candidate, true, installed, false);
        }

        static Choice settled(ModCatalog.Mod mod, boolean reference) {
            return new Choice(mod, false, null, reference);
        }
    }

    /**
     * Mod tel qu'installé dans mods/, ou null sans jar lisible. Un jar conforme au catalogue rend le mod du catalogue.
     * Sinon la version et l'URL viennent du manifeste si son sha512 y correspond, à défaut des métadonnées du jar et du catalogue.
     */
    private static ModCatalog.Mod installed(Path modsDir, Map<String, Entry> manifest, ModCatalog.Mod mod) {
        Path jar = modsDir.resolve(jarName(mod));
        if (!Files.isRegularFile(jar)) {
            return null;
        }
        final String sha512;
        try {
            sha512 = Hashing.hashHex(jar, "SHA-512");
        } catch (IOException | IllegalStateException unreadable) {
            return null;
        }
        // A jar identical to the catalogue version is reported as the catalogue mod itself,
        // keeping its catalogue version and URL.
        if (sha512.equalsIgnoreCase(mod.file().sha512())) {
            return mod;
        }
        Entry entry = manifest.get(mod.slug());
        // Seul un jar dont le sha512 correspond au manifeste en reprend la version et l'URL.
        boolean known = entry != null && sha512.equalsIgnoreCase(entry.sha512());
        // Without a matching manifest entry, the version comes from the jar's own metadata, and
        // the URL falls back to the catalogue's.
        String version = known && entry.version() != null ? entry.version() : FabricModJson.read(jar).version();
        String url = known && entry.url() != null ? entry.url() : mod.file().url();
        // The sha1 is left null because only the sha512 of the jar on disk is known here.
        return withFile(mod, new ModCatalog.ModFile(url, sha512, null), mod.versionId(), version);
    }

    private static ModCatalog.Mod withVersion(ModCatalog.Mod mod, ModrinthVersion candidate) {
        return withFile(mod, new ModCatalog.ModFile(candidate.url(), candidate.sha512(), candidate.sha1()),
                candidate.id(), candidate.versionNumber());
    }

    private static ModCatalog.Mod withFile(ModCatalog.Mod m, ModCatalog.ModFile file,
                                           String versionId, String version) {
        return new ModCatalog.Mod(m.slug(), m.name(), m.policy(), m.source(), m.modId(),
                m.projectId(), versionId, version, file, m.visible(),
                m.kind(), m.dependencies(), m.tracking());
    }

    private static ModCatalog.Mod original(List<ModCatalog.Mod> selection, String slug) {
        return selection.stream().filter(m -> m.slug().equals(slug)).findFirst().orElseThrow();
    }

    private static String describe(String version) {
        return version == null ? "(version inconnue)" : version;
    }

    private static String specs(List<String> anyOf) {
        return anyOf.isEmpty() ? "*" : String.join(" ou ", anyOf);
    }

    /** Mod identifié comme fournisseur d'un identifiant ; sert à vérifier les {@code depends} d'un autre mod. */
    private record Provided(String slug, String version) {}

    private static Path jarFor(Path modsDir, Path staging, ModCatalog.Mod mod) {
        Path staged = staging.resolve(jarName(mod));
        // A staged jar, when present, shadows the one in mods/, so checks always look at the
        // version about to be installed.
        return Files.exists(staged) ? staged : modsDir.resolve(jarName(mod));
    }

    private static Map<String, Provided> providedIndex(Path modsDir, Path staging, Map<String, Choice> choices) {
        Map<String, Provided> index = new HashMap<>();
        choices.values().forEach(choice -> {
            FabricModJson meta = FabricModJson.read(jarFor(modsDir, staging, choice.mod()));
            // Premier fournisseur rencontré gagne.
            meta.provided().forEach((id, version) ->
                    index.putIfAbsent(id, new Provided(choice.mod().slug(), version)));
            // Fabric API est aussi indexé sous l'identifiant `fabric`.
            if ("fabric-api".equals(meta.id()) && meta.provided().containsKey("fabric-api")) {
                // The alias is registered only when the jar also provides fabric-api itself, and
                // never overrides an existing "fabric" provider.
                index.putIfAbsent("fabric", new Provided(choice.mod().slug(),
                        meta.provided().get("fabric-api")));
            }
        });
        return index;
    }

    /**
     * Premier {@code depends} ou {@code breaks} insatisfait du candidat, ou null s'il tient.
     */
    private static String unsatisfied(ModCatalog.Mod candidate, Path jar, Map<String, Provided> index,
                                      String loaderVersion, Map<String, Choice> choices,
                                      Path modsDir, Path staging) {
        FabricModJson meta = FabricModJson.read(jar);

        for (Map.Entry<String, List<String>> dep : meta.depends().entrySet()) {
            String id = dep.getKey();
            // Builtin ids are never checked, whatever version range they carry.
            if (BUILTINS.contains(id)) continue;
            if ("fabricloader".equals(id)) {
                // Loader inconnu (chaîne vide) : pas de contrôle.
                if (!loaderVersion.isBlank() && !VersionRange.satisfies(loaderVersion, dep.getValue())) {
                    return "exige Fabric Loader " + specs(dep.getValue()) + ", installé " + loaderVersion;
                }
                continue;
            }
            Provided provided = index.get(id);
            if (provided == null) {
                return "dépendance « " + id + " » absente du jeu";
            }
            // Une dépendance fournie par le candidat lui-même est satisfaite.
            if (provided.slug().equals(candidate.slug())) continue;
            if (!VersionRange.satisfies(provided.version(), dep.getValue())) {
                return "exige « " + id + " " + specs(dep.getValue()) + " », " + provided.slug()
                        + " fournit " + describe(provided.version());
            }
        }

        // `breaks` du candidat contre les identifiants fournis par les autres mods.
        for (Map.Entry<String, List<String>> brk : meta.breaks().entrySet()) {
            Provided provided = index.get(brk.getKey());
            if (provided != null && !provided.slug().equals(candidate.slug())
                    && VersionRange.satisfies(provided.version(), brk.getValue())) {
                return "incompatible avec " + provided.slug() + " " + describe(provided.version());
            }
        }

        // `breaks` des autres mods contre ce que fournit le candidat.
        Map<String, String> brings = meta.provided();
        for (Choice other : choices.values()) {
            // The candidate's own breaks were handled above; only other mods' breaks are checked
            // against what the candidate provides.
            if (other.mod().slug().equals(candidate.slug())) continue;
            FabricModJson otherMeta = FabricModJson.read(jarFor(modsDir, staging, other.mod()));
            for (Map.Entry<String, List<String>> brk : otherMeta.breaks().entrySet()) {
                String version = brings.get(brk.getKey());
                if (version != null && VersionRange.satisfies(version, brk.getValue())) {
                    return other.mod().slug() + " refuse « " + brk.getKey() + " " + specs(brk.getValue()) + " »";
                }
            }
        }

        return null;
    }

    /**
     * Télécharge dans la zone de préparation les jars absents, au plus 4 à la fois,
     * chaque téléchargement dans un fil virtuel.
     */
    private void stageMissing(Path modsDir, Path staging, List<ModCatalog.Mod> mods, ProgressCallback progress)
            throws IOException, InterruptedException {
        // A mod counts as missing only if neither mods/ nor staging holds a jar with the expected
        // sha512, so a corrupt jar in either place is downloaded again.
        List<ModCatalog.Mod> missing = mods.stream()
                .filter(m -> !Hashing.matches(modsDir.resolve(jarName(m)), "SHA-512", m.file().sha512())
                        && !Hashing.matches(staging.resolve(jarName(m)), "SHA-512", m.file().sha512()))
                .toList();
        if (missing.isEmpty()) return;
        Files.createDirectories(staging);

        AtomicInteger done = new AtomicInteger();
        // The permit is taken inside each virtual thread, so all tasks start at once but at most 4
        // downloads run together.
        Semaphore permits = new Semaphore(InstallTuning.PARALLEL_DOWNLOADS);
        progress.update("Téléchargement mods… (0/" + missing.size() + ")", 0d);

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            for (ModCatalog.Mod mod : missing) {
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        permits.acquire();
                        try {
                            downloader.downloadFile(URI.create(mod.file().url()), staging.resolve(jarName(mod)),
                                    mod.file().sha512(), mod.file().sha1());
                        } finally {
                            permits.release();
                        }
                        // The counter is atomic because completions come from concurrent threads;
                        // the progress fraction goes from 1/n up to 1.0.
                        int n = done.incrementAndGet();
                        progress.update("Téléchargement mods… (" + n + "/" + missing.size() + ") " + mod.name(),
                                (double) n / missing.size());
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before wrapping, so the cause can be
                        // unwrapped below and rethrown as InterruptedException.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(e);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }, executor));
            }
            try {
                CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get();
            } catch (ExecutionException e) {
                // On the first failure the other futures are cancelled; closing the executor still
                // waits for tasks already running.
                futures.forEach(f -> f.cancel(true));
                Throwable cause = e.getCause();
                // Wrapped exceptions are unwrapped so callers see the original IOException or
                // InterruptedException rather than the wrapper.
                if (cause instanceof UncheckedIOException uio) throw uio.getCause();
                if (cause instanceof IllegalStateException ise && ise.getCause() instanceof InterruptedException ie) {
                    throw ie;
                }
                throw new IOException("Téléchargement des mods échoué", cause);
            }
        }
    }

    private static void move(Path staged, Path target) throws IOException {
        try {
            // An atomic move is tried first so mods/ never holds a half-written jar;
            // REPLACE_EXISTING overwrites the previous version.
            Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // The fallback move keeps replacement but loses atomicity, for filesystems that don't
            // support it.
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void clearStaging(Path staging) {
        // Only regular entries are expected; deleting the directory fails if a subdirectory
        // remains, and that error is only reported.
        if (!Files.isDirectory(staging)) return;
        // Un échec de nettoyage est seulement signalé.
        try (Stream<Path> files = Files.list(staging)) {
            files.forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    System.err.println("Nettoyage de la zone de préparation échoué (" + p + ") : " + e.getMessage());
                }
            });
            Files.deleteIfExists(staging);
        } catch (IOException e) {
            System.err.println("Nettoyage de la zone de préparation échoué (" + staging + ") : " + e.getMessage());
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static void writeManifest(MinecraftPaths paths, InstanceRef ref, Map<String, Entry> manifest)
            throws IOException {
        JsonFiles.writeAtomic(paths.instanceDir(ref).resolve(MANIFEST), GSON.toJson(manifest));
    }

    public static Map<String, Entry> readManifest(MinecraftPaths paths, InstanceRef ref) {
        String gameId = ref.gameId();
        Path path = paths.instanceDir(ref).resolve(MANIFEST);
        try {
            // A missing, blank or null-root manifest reads as empty without being backed up; only
            // malformed content triggers a backup.
            if (!Files.exists(path)) return Map.of();
            String json = Files.readString(path);
            if (json.isBlank()) return Map.of();
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root == null) return Map.of();

            // Une entrée est soit un simple nom de jar, soit un objet complet.
            // Une entrée invalide fait sauvegarder le fichier et rend un manifeste vide.
            LinkedHashMap<String, Entry> loaded = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                Entry entry = toEntry(e.getValue());
                // One bad key or entry rejects the whole file, so a partly valid manifest is never
                // used.
                if (e.getKey() == null || !e.getKey().matches(SLUG_PATTERN) || entry == null) {
                    System.err.println("Manifeste de mods invalide (" + gameId + ") : entrée " + e.getKey());
                    CorruptFileBackup.backup(path);
                    return Map.of();
                }
                loaded.put(e.getKey(), entry);
            }
            return loaded;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            System.err.println("Manifeste de mods illisible (" + gameId + ") : " + e.getMessage());
            CorruptFileBackup.backup(path);
            return Map.of();
        }
    }

    /**
     * Entrée du manifeste, {@code null} si inexploitable. Une entrée texte n'est qu'un nom de jar.
     */
    private static Entry toEntry(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String file = value.getAsString();
            // A plain string entry only gives the jar name; with no sha512 it can never match an
            // installed jar, so its version and URL are never reused.
            return file.matches(FILE_PATTERN) ? new Entry(file, null, null, null) : null;
        }
        if (!value.isJsonObject()) return null;
        JsonObject obj = value.getAsJsonObject();
        String file = str(obj, "file");
        if (file == null || !file.matches(FILE_PATTERN)) return null;
        // Un champ facultatif invalide rend l'entrée inexploitable.
        String sha512 = str(obj, "sha512");
        // A sha512 must be exactly 128 hex characters; it is lowercased below for case-free
        // comparison.
        if (sha512 != null && !sha512.matches(SHA512_PATTERN)) return null;
        // Seules les URL https sont acceptées.
        String url = str(obj, "url");
        if (url != null && !url.startsWith("https://")) return null;
        return new Entry(file, sha512 == null ? null : sha512.toLowerCase(Locale.ROOT),
                str(obj, "version"), url);
    }

    private static String str(JsonObject obj, String key) {
        // Anything other than a JSON string, including numbers or null, reads as absent.
        JsonElement el = obj.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()
                ? el.getAsString() : null;
    }
}
