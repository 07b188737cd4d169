/*
 * Prepares a game instance for launch on a background task. It migrates and cleans the instance
 * tree, installs or refreshes vanilla Minecraft with Fabric, and installs the matching Java
 * runtime. It then resolves and installs mods, installs packs and patches the server list. Each
 * phase reports into its own slice of one progress bar through sub(). The mod phase ends by
 * writing a gate file holding the catalog revision and a hash of the effective mod set. Failures
 * fail the returned future, except pack failures, which are reduced to an empty notice list.
 */
package lgf.launcher.core.install;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.io.Hashing;
import lgf.launcher.core.io.JsonFiles;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.runtime.MojangJreInstaller;

/** Full install flow: Mojang -> Fabric -> mods -> resource packs -> server list. */
public class GameInstaller {

    /**
     * Serialized by Gson as a JSON object with the two fields revision and selectionHash.
     */
    @SuppressWarnings("unused") // record read reflectively by Gson
    private record ModsGate(long revision, String selectionHash) {
    }

    /** Result of ensure(): the Fabric version id, the Java runtime path and user-facing notices. */
    public record LaunchTarget(String versionId, Path javaPath, List<String> notices) {
    }

    /**
     * Name of the gate file, written inside the account's instance directory.
     */
    private static final String MODS_GATE = ".mods-revision";

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    /**
     * One instance of each phase installer per GameInstaller, used from the async task in
     * ensure().
     */
    private final VanillaInstaller vanilla = new VanillaInstaller();
    private final FabricInstaller fabric = new FabricInstaller();
    private final ModInstaller modInstaller = new ModInstaller();
    private final PackInstaller packInstaller = new PackInstaller();
    private final MojangJreInstaller jre = new MojangJreInstaller();
    private final CleanupService cleanup = new CleanupService();

    public CompletableFuture<LaunchTarget> ensure(GameProfile profile, String uuid,
                                                  MinecraftPaths paths,
                                                  ModCatalog catalog,
                                                  ProgressCallback progress) {
        // The instance key pairs the profile id with the account uuid, and every per-instance path
        // below is resolved from it.
        InstanceRef ref = new InstanceRef(profile.id(), uuid);
        // No executor is passed, so the work runs on the default async executor of
        // CompletableFuture.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Migration runs before seeding and the per-instance paths, so they resolve to
                // instances/<game>/<uuid> rather than to legacy loose entries.
                InstanceLayout.migrate(paths, ref.uuid());
                ModSelectionStore.get().adopt(ref.uuid());
                // Progress slices are: cleanup 0–5%, vanilla+Fabric 5–50%, JRE 50–75%, mods
                // 75–95%, packs 95–100%.
                cleanup.cleanup(paths, catalog, sub(progress, 0.0, 0.05));
                InstanceLayout.seedFromSibling(paths, ref);
                Files.createDirectories(paths.resourcePacksDir(ref));
                String profileId = ensureVanillaFabric(profile, paths, sub(progress, 0.05, 0.5));
                Path javaPath = ensureJre(profile, paths, sub(progress, 0.5, 0.75));
                // The loader version is read back from the installed profile id, so mods resolve
                // against the loader that was actually set up.
                List<String> notices = new ArrayList<>(ensureMods(profile, ref, paths, catalog,
                        FabricInstaller.loaderVersionOf(profileId, profile.mcVersion()),
                        sub(progress, 0.75, 0.95)));
                notices.addAll(ensurePacks(profile, ref, paths, catalog, sub(progress, 0.95, 1.0)));
                ServerListPatcher.ensure(paths, ref, catalog, profile.id());
                return new LaunchTarget(profileId, javaPath, List.copyOf(notices));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CompletionException(e);
            } catch (Exception e) {
                // Any other failure, checked or runtime, completes the future exceptionally,
                // wrapped in a CompletionException.
                throw new CompletionException(e);
            }
        });
    }

    /** Ensures the official JRE matching the instance MC version. */
    private Path ensureJre(GameProfile profile, MinecraftPaths paths, ProgressCallback progress)
            throws IOException, InterruptedException {
        return jre.install(paths, MojangJreInstaller.componentFor(paths, profile.mcVersion()), progress);
    }

    /**
     * Ensures a vanilla+fabric profile for the requested MC version is installed.
     * Installs only when no cached profile exists for that MC version; otherwise
     * only refreshes the loader.
     */
    private String ensureVanillaFabric(GameProfile profile, MinecraftPaths paths,
                                       ProgressCallback progress)
            throws IOException, InterruptedException {
        // One marker per MC version, e.g. versions/.installed-1.20.1, holding the Fabric profile
        // id last installed for it.
        Path marker = paths.versions().resolve(".installed-" + profile.mcVersion());
        if (Files.exists(marker)) {
            String cached = Files.readString(marker).strip();
            // A blank marker, or one whose version JSON is gone, falls through to a full
            // reinstall.
            if (!cached.isBlank() && Files.exists(paths.versionJson(cached))) {
                // Same MC: skip the vanilla download; just keep the loader fresh
                return refreshLoader(profile, paths, cached, marker, progress);
            }
        }
        // Vanilla and Fabric each take half of this phase's progress.
        vanilla.install(paths, profile.mcVersion(), sub(progress, 0.0, 0.5));
        String profileId = fabric.install(paths, profile.mcVersion(), sub(progress, 0.5, 1.0));
        // The marker is written only after both installs succeed, so an interrupted install is
        // redone in full on the next call.
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, profileId);
        return profileId;
    }

    /**
     * Keeps the Fabric loader current on an already-installed MC version.
     */
    private String refreshLoader(GameProfile profile, MinecraftPaths paths, String cached,
                                 Path marker, ProgressCallback progress)
            throws IOException, InterruptedException {
        String latest;
        try {
            latest = fabric.latestStableLoader(profile.mcVersion(),
                    FabricInstaller.REFRESH_TIMEOUT, 1);
        } catch (IOException e) {
            // A failed loader lookup is not fatal: the cached profile is kept and the launch goes
            // on.
            System.err.println("Loader Fabric non rafraîchi (" + profile.mcVersion()
                    + ") : " + e.getMessage());
            progress.update("Version déjà installée", 1.0);
            return cached;
        }
        // Compares against the loader version encoded in the cached profile id; when they are
        // equal, nothing is reinstalled.
        if (latest.equals(FabricInstaller.loaderVersionOf(cached, profile.mcVersion()))) {
            progress.update("Version déjà installée", 1.0);
            return cached;
        }
        // Installs the newer loader, then points the marker at the new profile id.
        String profileId = fabric.install(paths, profile.mcVersion(), latest, progress);
        Files.writeString(marker, profileId);
        return profileId;
    }

    /**
     * Selects, resolves and installs the game's mods, then writes the mods
     * gate file (catalog revision + selection hash).
     */
    private List<String> ensureMods(GameProfile profile, InstanceRef ref,
                                    MinecraftPaths paths,
                                    ModCatalog catalog,
                                    String loaderVersion,
                                    ProgressCallback progress)
            throws IOException, InterruptedException {
        // With no catalog, or no catalog entry for this game, the mod phase reports done and
        // returns no notices.
        ModCatalog.Game game = catalog == null ? null
                : catalog.game(profile.id()).orElse(null);
        if (game == null) {
            progress.update("Aucun mod", 1.0);
            return List.of();
        }
        // The selection combines the catalog's game with the account's saved mod states.
        List<ModCatalog.Mod> selection =
                ModInstaller.select(game, ModSelectionStore.get().states(ref));
        ModInstaller.validate(selection);
        // Resolution uses 85% of the mod phase's progress and installation the remaining 15%.
        ModInstaller.Report report = modInstaller.resolve(paths, ref, game, selection,
                loaderVersion, TrackedResolver.MODRINTH,
                sub(progress, 0.0, 0.85));
        modInstaller.install(paths, ref, game, report.effective(),
                sub(progress, 0.85, 1.0));
        // Written only after install succeeds. The hash covers report.effective(), the
        // post-resolution list, not the raw selection.
        writeGate(paths.instanceDir(ref).resolve(MODS_GATE),
                catalog.revision(), selectionHash(report.effective()));
        return notices(report);
    }

    /** Installs the selected resource packs and shaders from Modrinth. */
    private List<String> ensurePacks(GameProfile profile, InstanceRef ref,
                                     MinecraftPaths paths,
                                     ModCatalog catalog,
                                     ProgressCallback progress)
            throws InterruptedException {
        // Only runtime failures are swallowed here; an InterruptedException still propagates and
        // aborts ensure().
        try {
            ModCatalog.Game game = catalog == null ? null
                    : catalog.game(profile.id()).orElse(null);
            if (game == null) {
                return List.of();
            }
            return packNotices(packInstaller.ensure(paths, ref, game,
                    ModSelectionStore.get().states(ref), TrackedResolver.MODRINTH, progress));
        } catch (RuntimeException e) { // best-effort: packs never block the launch
            System.err.println("Packs et shaders ignorés pour ce lancement : " + e);
            return List.of();
        }
    }

    /** One informational line per pack outcome. */
    static List<String> packNotices(PackInstaller.Report report) {
        ArrayList<String> notices = new ArrayList<>();
        if (!report.installed().isEmpty()) {
            notices.add("Installé : " + String.join(", ", report.installed())
                    + " — à activer dans les options du jeu");
        }
        if (!report.unresolved().isEmpty()) {
            notices.add("Non téléchargé (Modrinth n'a pas répondu) : "
                    + String.join(", ", report.unresolved())
                    + " — nouvel essai au prochain lancement");
        }
        if (!report.failed().isEmpty()) {
            notices.add("Téléchargement échoué : " + String.join(", ", report.failed())
                    + " — nouvel essai au prochain lancement");
        }
        return List.copyOf(notices);
    }

    /**
     * User-facing install notices for a launch: updated mods, unresolved
     * tracked mods and held-back mods.
     */
    static List<String> notices(ModInstaller.Report report) {
        ArrayList<String> notices = new ArrayList<>();
        List<String> updated = report.updated();
        if (!updated.isEmpty()) {
            // Singular and plural wording differ, e.g. "1 mod mis à jour : x" versus "3 mods mis à
            // jour : a, b, c".
            notices.add(updated.size() == 1
                    ? "1 mod mis à jour : " + updated.getFirst()
                    : updated.size() + " mods mis à jour : " + String.join(", ", updated));
        }
        long tracked = report.effective().stream()
                .filter(ModCatalog.Mod::tracked).count();
        if (!report.unresolved().isEmpty()) {
            // When the unresolved count reaches the tracked count, one generic line replaces the
            // list. For example, 3 of 3 unresolved gives the generic line, while 1 of 3 names that
            // mod. Zero tracked mods with any unresolved also gives the generic line.
            notices.add(report.unresolved().size() >= tracked
                    ? "Modrinth injoignable : versions actuelles conservées"
                    : "Modrinth n'a pas répondu pour "
                    + String.join(", ", report.unresolved())
                    + " : versions actuelles conservées");
        }
        report.heldBack().forEach(line -> notices.add("Conservé : " + line));
        return List.copyOf(notices);
    }

    /** Hash of the effective selection (slug + jar sha), order-independent. */
    private static String selectionHash(List<ModCatalog.Mod> selection) {
        // Each mod becomes slug=lowercase-sha512. Sorting makes mod order irrelevant and
        // lowercasing makes hex case irrelevant, so the same set always yields the same hash.
        String canonical = selection.stream()
                .map(m -> m.slug() + "=" + m.file().sha512().toLowerCase(Locale.ROOT))
                .sorted().collect(Collectors.joining("\n"));
        return Hashing.sha256Hex(
                canonical.getBytes(StandardCharsets.UTF_8));
    }

    private void writeGate(Path gateFile, long revision, String selectionHash) throws IOException {
        JsonFiles.writeAtomic(gateFile, GSON.toJson(new ModsGate(revision, selectionHash)));
    }

    /** Maps a sub-phase to a portion of the global progress. */
    private static ProgressCallback sub(ProgressCallback p, double lo, double hi) {
        // Maps a phase fraction f into [lo, hi], clamping f to 0..1. Nested calls compose: f=0.5
        // in vanilla's sub(…,0.0,0.5) gives 0.25. The outer sub(…,0.05,0.5) then reports
        // 0.05+0.45×0.25 = 0.1625. Byte counts are passed on unchanged.
        return new ProgressCallback() {
            @Override
            public void update(String label, double f) {
                p.update(label, lo + (hi - lo) * Math.clamp(f, 0.0, 1.0));
            }

            @Override
            public void update(String label, double f, long bytesDone, long bytesTotal) {
                p.update(label, lo + (hi - lo) * Math.clamp(f, 0.0, 1.0), bytesDone, bytesTotal);
            }
        };
    }
}
