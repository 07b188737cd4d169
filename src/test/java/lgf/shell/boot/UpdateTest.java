/*
 * Tests of the update paths. RemoteUpdater fetches a signed manifest and its jar from a local
 * server into staging and commits a payload revision. ShellUpdater downloads a setup file, checks
 * its SHA-256 and passes it to an installer callback. PayloadGc removes old payload folders, and
 * purgeStaging empties staging. Servers are stopped in `finally` so a failed assertion still frees
 * the port.
 */
package lgf.shell.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.shell.fs.AppLayout;
import lgf.shell.trust.Manifest;

/** Mise à jour distante du payload, mise à jour du shell, GC et purge du staging. */
class UpdateTest {

    /**
     * Served as the jar and hashed into the revision-7 manifest.
     */
    private static final byte[] JAR = "launcher-7".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path tmp;

    @Test
    void remoteUpdateIsStagedCheckedAndCommittedOnlyForTheTrustedKey() throws Exception {
        KeyPair key = TestPayloads.newKey();
        byte[] manifest = TestPayloads.manifest(7, JAR, "");
        // The map is mutable and concurrent because the jar is replaced later while the server is
        // running; `Map.of` would reject that.
        Map<String, byte[]> files = new ConcurrentHashMap<>(Map.of("/launcher/manifest.json", manifest,
            "/launcher/manifest.json.sig", TestPayloads.sign(manifest, key.getPrivate()).getBytes(StandardCharsets.US_ASCII),
            "/jars/launcher.jar", JAR));
        HttpServer server = TestPayloads.serve(files);
        try {
            AppLayout refused = new AppLayout(tmp.resolve("refused"));
            // An updater that trusts an unrelated key gets the EMPTY outcome and writes no
            // revision-7 folder.
            assertEquals(UpdateOutcome.EMPTY,
                updater(server, TestPayloads.newKey().getPublic()).tryUpdate(refused, State.EMPTY, 0));
            assertFalse(Files.exists(refused.payloadDir(7)));

            AppLayout layout = new AppLayout(tmp.resolve("root"));
            // With the signing key trusted, revision 7 is committed: the jar bytes match, current
            // becomes 7 and the folder authenticates.
            UpdateOutcome outcome = updater(server, key.getPublic()).tryUpdate(layout, State.EMPTY, 0);
            assertEquals(Optional.of(7L), outcome.committedRevision());
            assertArrayEquals(JAR, Files.readAllBytes(layout.payloadDir(7).resolve("launcher.jar")));
            assertEquals(7, StateStore.load(layout).current());
            assertTrue(PayloadValidator.authenticate(layout.payloadDir(7), 7, List.of(key.getPublic())).isPresent());

            files.put("/jars/launcher.jar", "launcher-X".getBytes(StandardCharsets.UTF_8)); // même taille, autre sha512
            // The replaced jar fails its sha512 check, so nothing is committed and the staging
            // root is left empty.
            AppLayout tampered = new AppLayout(tmp.resolve("tampered"));
            assertEquals(Optional.empty(),
                updater(server, key.getPublic()).tryUpdate(tampered, State.EMPTY, 0).committedRevision());
            assertFalse(Files.exists(tampered.payloadDir(7)));
            assertEquals(List.of(), entries(tampered.stagingRoot()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void shellUpdateIsDecidedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        byte[] setup = "setup-3".getBytes(StandardCharsets.UTF_8);
        String url = "https://downloads.launcher.example/launcher/setup/LGF-Launcher-Setup.exe";
        // The expected digest is the hex SHA-256 of the setup bytes, and the size is their length.
        var latest = new Manifest.LatestShell(3, url,
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(setup)), setup.length);
        // Latest shell 3 is pending for these arguments.
        var decision = ShellUpdatePolicy.decide(State.EMPTY, 2, latest, 2, 0);
        assertEquals(Optional.of(latest), decision.pending());

        HttpServer server = TestPayloads.serve(Map.of("/launcher/setup/LGF-Launcher-Setup.exe", setup));
        try {
            var handed = new AtomicReference<Path>();
            var pid = new AtomicLong();
            // The installer callback records the file and pid instead of running anything. The
            // mapper keeps the URL path and swaps the public host prefix for the local server.
            ShellUpdater updater = new ShellUpdater(HttpClient.newHttpClient(), (exe, command, shellPid) -> {
                handed.set(exe);
                pid.set(shellPid);
            }, u -> URI.create(TestPayloads.base(server) + u.substring("https://downloads.launcher.example".length())));
            AppLayout layout = new AppLayout(tmp);
            assertTrue(Bootstrap.runShellUpdate(updater, layout, decision.state(), latest, 10_000));
            assertArrayEquals(setup, Files.readAllBytes(handed.get()));
            // The pid handed to the installer is this test's own process.
            assertEquals(ProcessHandle.current().pid(), pid.get());
            State state = StateStore.load(layout);
            // One launch attempt toward shell 3 is recorded, and the floor is set to 3.
            assertEquals(new State.InflightShell(3, 1), state.shell().inflight());
            assertEquals(3, state.shell().floor());

            // Staging is purged first so the empty check below covers only the corrupt download.
            RemoteUpdater.purgeStaging(layout);
            var corrupt = new Manifest.LatestShell(3, url, "0".repeat(64), setup.length);
            // The expected digest does not match the served bytes, so `download` returns empty and
            // leaves nothing in staging.
            assertEquals(Optional.empty(), updater.download(layout, corrupt));
            assertEquals(List.of(), entries(layout.stagingRoot()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void gcKeepsCurrentResolvedSeedAndPreviousKnownGoodThenStagingIsPurged() throws Exception {
        AppLayout layout = new AppLayout(tmp);
        // Creates revisions 1 through 6, each with a `lib` subfolder.
        for (long revision = 1; revision <= 6; revision++) {
            Files.createDirectories(layout.payloadDir(revision).resolve("lib"));
        }
        // An orphaned staging entry for the purge to remove.
        Files.createDirectories(layout.stagingRoot().resolve("payload-9-1-orphan"));
        State state = new State(5, 5, List.of(new State.KnownGood(2, 2), new State.KnownGood(2, 5)), List.of(), null);
        // With current 5, known-good entries 2 and 5, and the arguments 4 and 3, the sweep deletes
        // 6 and then 1, and returns them in that order.
        assertEquals(List.of(6L, 1L), PayloadGc.sweep(layout, state, 4, 3));
        // The remaining revisions are listed highest first.
        assertEquals(List.of(5L, 4L, 3L, 2L), layout.payloadRevisions());
        RemoteUpdater.purgeStaging(layout);
        assertEquals(List.of(), entries(layout.stagingRoot()));
    }

    /**
     * The manifest is fetched from `/launcher/` and each jar from `/jars/<name>`, with only `key`
     * trusted. The floor lives only in this in-memory FloorMirror, starting at 0.
     */
    private static RemoteUpdater updater(HttpServer server, PublicKey key) {
        String base = TestPayloads.base(server);
        HttpClient http = HttpClient.newHttpClient();
        return new RemoteUpdater(new RemoteManifestFetcher(http, URI.create(base + "/launcher/")),
            new JarStager(http, jar -> URI.create(base + "/jars/" + jar.name())),
            List.of(key), 2, CapabilityGate.ALLOW_ALL, new FloorMirror() {
                private long floor;

                @Override
                public long readFloor() {
                    return floor;
                }

                @Override
                public void bumpTo(long revision) {
                    floor = revision;
                }
            });
    }

    /**
     * A missing directory counts as empty, so the staging checks hold whether or not the root was
     * ever created.
     */
    private static List<Path> entries(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // `Files.list` holds an open directory handle, so the stream is closed by
        // try-with-resources.
        try (Stream<Path> list = Files.list(dir)) {
            return list.toList();
        }
    }
}
