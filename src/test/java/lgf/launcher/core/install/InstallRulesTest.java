/*
 * Unit checks of the install rules, none of which touch outside hosts. They cover mod selection by
 * policy, saved state and dependency, and tracked-version lookup with an optional any-version
 * fallback. They also cover holding back an update that breaks a dependency, the disk-space guard
 * on paths that don't exist yet, and cleanup of games that left the catalog. Mod jars are built in
 * memory and served by a map-backed Downloader.
 */
package lgf.launcher.core.install;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.catalog.ModCatalog.Policy;
import lgf.launcher.core.catalog.ModCatalog.Tracking;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.mods.modrinth.NoCompatibleVersionException;
import lgf.launcher.core.mods.modrinth.dto.ModrinthVersion;

class InstallRulesTest {

    /**
     * Every mod made here has project id "p-" plus the slug, version 1.0.0, a SHA-512 of the given
     * jar bytes, no version id and no sha1.
     */
    private static ModCatalog.Mod mod(String slug, Policy policy, Tracking tracking, String url, byte[] jar,
                                      String... deps) {
        return new ModCatalog.Mod(slug, slug, policy, ModCatalog.Source.MODRINTH, slug, "p-" + slug, null, "1.0.0",
                new ModCatalog.ModFile(url, sha512(jar), null), true, null, List.of(deps),
                tracking);
    }

    private static ModCatalog.Game game(ModCatalog.Mod... mods) {
        // A survie 1.21.1 fabric game with no packs, no shaders and no server.
        return new ModCatalog.Game("survie", "Survie", "1.21.1", "fabric", List.of(mods), List.of(), null, null, null);
    }

    @Test
    void selectionFollowsPolicyStatesAndDependencies() {
        // select never reads file contents, so an empty jar and a dummy URL are enough.
        byte[] none = new byte[0];
        ModCatalog.Game game = game(
                mod("lib", Policy.ALLOWED, Tracking.PINNED, "u", none),
                mod("perf", Policy.FORCED, Tracking.PINNED, "u", none, "lib"),
                mod("map", Policy.RECOMMENDED, Tracking.PINNED, "u", none),
                mod("zoom", Policy.ALLOWED, Tracking.PINNED, "u", none),
                mod("hud", Policy.RECOMMENDED, Tracking.PINNED, "u", none));
        var states = Map.of("perf", ModSelectionStore.Selection.DISABLED,
                "hud", ModSelectionStore.Selection.DISABLED, "zoom", ModSelectionStore.Selection.ENABLED);

        // Traced by hand: perf is forced, so its DISABLED state is ignored, and lib comes in as
        // perf's dependency. map is recommended with no saved state, and zoom is allowed and
        // enabled. hud is recommended but disabled, so it is dropped. The output keeps catalog
        // order.
        assertEquals(List.of("lib", "perf", "map", "zoom"),
                ModInstaller.select(game, states).stream().map(ModCatalog.Mod::slug).toList());
    }

    @Test
    void trackedLookupFallsBackToAnyGameVersionOnlyWhenAllowed() throws InterruptedException {
        ModrinthVersion any = new ModrinthVersion("v", "p", "1", "release", "2024", "https://x", "a.zip", "00", null);
        // This lookup fails for any non-null game version and succeeds only when asked with no
        // game version, which is the fallback path.
        TrackedResolver.VersionLookup lookup = (id, mc, loader, deadline) -> {
            if (mc != null) throw new NoCompatibleVersionException("none for " + mc);
            return any;
        };
        // Only pack:old passes the extra true that allows a fallback to any game version. Its
        // strict lookup fails and the retry without a version returns any, while pack:strict stays
        // unresolved.
        TrackedResolver.Outcome outcome = TrackedResolver.resolve(List.of(
                new TrackedResolver.Target("pack:old", "p1", "minecraft", true),
                new TrackedResolver.Target("pack:strict", "p2", "minecraft")),
                "1.21.1", lookup, Duration.ofSeconds(5), 6);

        assertEquals(Map.of("pack:old", any), outcome.latest());
        assertEquals(List.of("pack:strict"), outcome.unresolved());
    }

    @Test
    void trackedUpdateBreakingADependencyIsHeldBack(@TempDir Path dir) throws Exception {
        // Each jar holds just a fabric.mod.json with its id, version and optional depends. The
        // dependency check below reads these.
        byte[] lib = modJar("{\"id\":\"lgf_lib\",\"version\":\"1.0.0\"}");
        byte[] perf1 = modJar("{\"id\":\"lgf_perf\",\"version\":\"1.0.0\",\"depends\":{\"lgf_lib\":\">=1.0.0\"}}");
        byte[] perf2 = modJar("{\"id\":\"lgf_perf\",\"version\":\"2.0.0\",\"depends\":{\"lgf_lib\":\">=2.0.0\"}}");
        byte[] zoom1 = modJar("{\"id\":\"lgf_zoom\",\"version\":\"1.0.0\"}");
        byte[] zoom2 = modJar("{\"id\":\"lgf_zoom\",\"version\":\"2.0.0\",\"depends\":{\"fabricloader\":\">=0.15\"}}");
        Map<String, byte[]> served = Map.of("https://x/lib", lib, "https://x/perf1", perf1,
                "https://x/perf2", perf2, "https://x/zoom1", zoom1, "https://x/zoom2", zoom2);
        // Writes the mapped bytes for each URL and ignores the expected hashes.
        Downloader local = new Downloader() {
            @Override
            public void downloadFile(URI uri, Path target, String sha512, String sha1) throws IOException {
                Files.createDirectories(target.getParent());
                Files.write(target, served.get(uri.toString()));
            }
        };
        List<ModCatalog.Mod> selection = List.of(
                mod("lgf-lib", Policy.FORCED, Tracking.PINNED, "https://x/lib", lib),
                mod("lgf-perf", Policy.FORCED, Tracking.LATEST, "https://x/perf1", perf1, "lgf-lib"),
                mod("lgf-zoom", Policy.FORCED, Tracking.LATEST, "https://x/zoom1", zoom1));
        // The lookup offers a 2.0.0 file for every tracked project: perf2 for lgf-perf, zoom2 for
        // anything else.
        TrackedResolver.VersionLookup lookup = (id, mc, loader, deadline) -> {
            String url = id.equals("p-lgf-perf") ? "https://x/perf2" : "https://x/zoom2";
            return new ModrinthVersion("v2", id, "2.0.0", "release", "2025", url, "f.jar",
                    sha512(served.get(url)), null);
        };
        MinecraftPaths paths = new MinecraftPaths(dir);
        InstanceRef ref = new InstanceRef("survie", "0123456789abcdef0123456789abcdef");

        ModInstaller.Report report = new ModInstaller(local).resolve(paths, ref, game(), selection, "0.16.9",
                lookup, ProgressCallback.noop());

        // lib is pinned and stays at 1.0.0. perf 2.0.0 needs lgf_lib >=2.0.0, but lib provides
        // 1.0.0, so perf is kept at 1.0.0. zoom 2.0.0 only needs fabricloader >=0.15, which loader
        // 0.16.9 satisfies, so it updates.
        assertEquals(List.of("1.0.0", "1.0.0", "2.0.0"),
                report.effective().stream().map(ModCatalog.Mod::version).toList());
        assertEquals(List.of("lgf-perf 2.0.0 gardé en 1.0.0 (exige « lgf_lib >=2.0.0 », lgf-lib fournit 1.0.0)"),
                report.heldBack());
    }

    @Test
    void diskSpaceGuardCountsTheMarginOnTheNearestExistingFolder(@TempDir Path dir) {
        // notYet doesn't exist yet, so the guard has to measure free space on the nearest existing
        // folder, here dir. Half of Long.MAX_VALUE bytes exceeds any real disk, while a single
        // byte fits.
        Path notYet = dir.resolve("versions/1.21.1");
        InsufficientDiskSpaceException e = assertThrows(InsufficientDiskSpaceException.class,
                () -> DiskSpaceGuard.check(Map.of(notYet, Long.MAX_VALUE / 2, dir.resolve("assets"), 1L)));
        assertTrue(e.getMessage().contains("Mo requis"), e.getMessage());
        assertDoesNotThrow(() -> DiskSpaceGuard.check(Map.of(notYet, 1L)));
    }

    @Test
    void cleanupDropsGamesLeftOutOfTheCatalogButNotRenamedOnes(@TempDir Path dir) throws Exception {
        MinecraftPaths paths = new MinecraftPaths(dir);
        // Three game roots, each with one player folder containing a save.
        for (String game : List.of("survie", "ancien", "dev-build")) {
            Files.createDirectories(paths.gameRoot(game).resolve("0123456789abcdef0123456789abcdef/saves/w"));
        }
        ModCatalog catalog = new ModCatalog(1, 1, "2025-01-01T00:00:00Z", List.of(game()));

        // The catalog only lists survie. ancien is deleted, while dev-build is left in place even
        // though it is absent too.
        new CleanupService().cleanup(paths, catalog, ProgressCallback.noop());

        assertTrue(Files.isDirectory(paths.gameRoot("survie")));
        assertTrue(Files.isDirectory(paths.gameRoot("dev-build")));
        assertFalse(Files.exists(paths.gameRoot("ancien")));
    }

    private static String sha512(byte[] data) {
        // Lower-case hex of the SHA-512 digest. Every JVM must provide SHA-512, so the catch only
        // rethrows as unchecked.
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] modJar(String fabricModJson) throws IOException {
        // A jar is a zip, so a one-entry zip holding fabric.mod.json in UTF-8 is enough for the
        // installer to read mod metadata.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(fabricModJson.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
