/*
 * Drives GameInstaller.ensure end to end for one fabric game, three times in a row. The first run
 * installs the version jar and JSON, assets, a Java runtime, the selected mods, a resource pack, a
 * shader pack and servers.dat. The second run with the same inputs must find everything in place
 * and report no notices. The third swaps in a mod whose expected hash belongs to another file, so
 * the download check has to fail. Selections are kept in the shared ModSelectionStore under the
 * instance's random uuid, so every run starts from a fresh instance folder.
 */
package lgf.launcher.core.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.catalog.ModCatalog.Kind;
import lgf.launcher.core.catalog.ModCatalog.Policy;
import lgf.launcher.core.catalog.ModCatalog.Tracking;
import lgf.launcher.core.io.Hashing;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.mods.modrinth.ModrinthClient;
import lgf.launcher.core.mods.modrinth.dto.ModrinthVersion;
import lgf.launcher.core.nbt.NbtCompound;
import lgf.launcher.core.nbt.NbtIO;
import lgf.stubs.StandIn;

/** The install half: GameInstaller.ensure against the stand-in of the outside hosts. */
class GameInstallerTest {

    private static ModrinthVersion version(String projectId, String mc) throws Exception {
        // Asks Modrinth for the newest fabric version of a project for the given game version,
        // allowing ten seconds.
        return ModrinthClient.latestVersion(projectId, mc, "fabric", Duration.ofSeconds(10));
    }

    /**
     * Builds a Modrinth mod whose version id, number and file (url, sha512, sha1) all come from v.
     * The mod id is the slug with dashes turned into underscores, for example lgf-zoom becomes
     * lgf_zoom.
     */
    private static ModCatalog.Mod mod(String slug, String projectId, Policy policy, Tracking tracking,
                                      ModrinthVersion v, Kind kind, String... deps) {
        return new ModCatalog.Mod(slug, slug, policy, ModCatalog.Source.MODRINTH, slug.replace('-', '_'),
                projectId, v.id(), v.versionNumber(), new ModCatalog.ModFile(v.url(), v.sha512(), v.sha1()), true,
                kind, List.of(deps), tracking);
    }

    private static ModCatalog catalog(List<ModCatalog.Mod> mods) {
        // A single game, survie on 1.21.1 fabric, with a server address, one resource pack and one
        // shader pack. The pack and shader are offered by Modrinth project id.
        return new ModCatalog(1, 1, "2025-01-01T00:00:00Z", List.of(new ModCatalog.Game("survie", "Survie",
                "1.21.1", "fabric", mods, List.of(), "play.launcher.example", null, null,
                List.of(new ModCatalog.Pack("lgf-pack", "Pack Clair", "Pk2sT6eV")),
                List.of(new ModCatalog.Pack("lgf-shader", "Ombres Douces", "Sh9uY3fU")))));
    }

    @Test
    void ensureInstallsEverythingThenOnlyRefreshesAndReportsACorruptDownload() throws Exception {
        StandIn.shared();
        MinecraftPaths paths = MinecraftPaths.defaultPaths();
        // Deleting the install marker makes the first ensure perform a full version install
        // instead of reporting it as done.
        Files.deleteIfExists(paths.versions().resolve(".installed-1.21.1"));
        String uuid = UUID.randomUUID().toString().replace("-", "");
        InstanceRef ref = new InstanceRef("survie", uuid);
        // lgf-perf is listed below with its 1.20.1 file but tracks LATEST. The jar installed on
        // disk must therefore hash to this 1.21.1 version, which is checked further down.
        ModrinthVersion perfLatest = version("Pf7kQ2aZ", "1.21.1");
        ModCatalog.Mod zoom = mod("lgf-zoom", "Zm5tR1cX", Policy.ALLOWED, Tracking.PINNED,
                version("Zm5tR1cX", "1.21.1"), null);
        // Expected jars follow from the rules: lgf-lib is pulled in as lgf-perf's dependency,
        // lgf-perf is forced, lgf-map is recommended but disabled, and lgf-zoom is allowed and
        // enabled. The result is lib, perf and zoom.
        List<ModCatalog.Mod> mods = List.of(
                mod("lgf-lib", "Lb8nE4dW", Policy.ALLOWED, Tracking.PINNED, version("Lb8nE4dW", "1.21.1"), Kind.LIBRARY),
                mod("lgf-perf", "Pf7kQ2aZ", Policy.FORCED, Tracking.LATEST, version("Pf7kQ2aZ", "1.20.1"), null,
                        "lgf-lib"),
                mod("lgf-map", "Mp3xW9bY", Policy.RECOMMENDED, Tracking.PINNED, version("Mp3xW9bY", "1.21.1"), null),
                zoom);
        ModSelectionStore store = ModSelectionStore.get();
        store.setState(ref, "lgf-map", ModSelectionStore.Selection.DISABLED);
        store.setState(ref, "lgf-zoom", ModSelectionStore.Selection.ENABLED);
        // Packs and shaders are stored in the same store as mods, under the keys "pack:" and
        // "shader:" followed by the slug.
        store.setState(ref, "pack:lgf-pack", ModSelectionStore.Selection.ENABLED);
        store.setState(ref, "shader:lgf-shader", ModSelectionStore.Selection.ENABLED);
        GameProfile profile = new GameProfile("survie", "Survie", null, "1.21.1", null, null);
        // The list is synchronized in case the installer reports progress from worker threads.
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        ProgressCallback progress = (step, fraction) -> steps.add(step);

        GameInstaller.LaunchTarget first = new GameInstaller()
                .ensure(profile, uuid, paths, catalog(mods), progress).get(2, TimeUnit.MINUTES);

        assertEquals("fabric-loader-0.16.9-1.21.1", first.versionId());
        assertTrue(Files.isRegularFile(paths.versionJar("1.21.1")));
        assertTrue(Files.isRegularFile(paths.versionJson(first.versionId())));
        assertTrue(Files.isDirectory(paths.assets().resolve("objects")));
        assertEquals(paths.root().resolve("runtime/java-runtime-delta/bin/java"), first.javaPath());
        assertTrue(Files.isExecutable(first.javaPath()));
        try (Stream<Path> jars = Files.list(paths.modsDir(ref))) {
            assertEquals(List.of("lgf-lib.jar", "lgf-perf.jar", "lgf-zoom.jar"),
                    jars.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).sorted().toList());
        }
        assertEquals(perfLatest.sha512(), Hashing.hashHex(paths.modsDir(ref).resolve("lgf-perf.jar"), "SHA-512"));
        assertTrue(Files.isRegularFile(paths.resourcePacksDir(ref).resolve("lgf-pack.zip")));
        assertTrue(Files.isRegularFile(paths.shaderPacksDir(ref).resolve("lgf-shader.zip")));
        // The only notice this run produces names the resource pack. The message is included so a
        // failing assert shows every notice.
        assertEquals(1, first.notices().size());
        assertTrue(first.notices().getFirst().contains("Pack Clair"), first.notices().toString());
        // servers.dat is read back as NBT; its first entry must carry the game's server address.
        List<?> servers = (List<?>) NbtIO.read(paths.instanceDir(ref).resolve("servers.dat")).get("servers");
        assertEquals("play.launcher.example", ((NbtCompound) servers.getFirst()).get("ip"));

        steps.clear();
        GameInstaller.LaunchTarget second = new GameInstaller()
                .ensure(profile, uuid, paths, catalog(mods), progress).get(1, TimeUnit.MINUTES);
        // The rerun must return the same version and Java path with an empty notice list. The
        // progress steps must say the version was already installed.
        assertEquals(new GameInstaller.LaunchTarget(first.versionId(), first.javaPath(), List.of()), second);
        assertTrue(steps.contains("Version déjà installée"), steps.toString());

        // lgf-zoom's URL paired with lgf-perf's SHA-512 gives a download that can never match its
        // expected hash. The expected sha1 is null, so only SHA-512 is compared.
        ModCatalog.Mod corrupt = new ModCatalog.Mod("lgf-zoom", "lgf-zoom", Policy.ALLOWED, zoom.source(),
                zoom.modId(), zoom.projectId(), zoom.versionId(), zoom.version(),
                new ModCatalog.ModFile(zoom.file().url(), perfLatest.sha512(), null), true, null, List.of(),
                Tracking.PINNED);
        ExecutionException failure = assertThrows(ExecutionException.class, () -> new GameInstaller()
                .ensure(profile, uuid, paths, catalog(List.of(mods.get(0), mods.get(1), mods.get(2), corrupt)),
                        progress).get(1, TimeUnit.MINUTES));
        // ensure fails through its future, so the real cause is read from the ExecutionException.
        assertInstanceOf(CorruptDownloadException.class, failure.getCause());
    }
}
