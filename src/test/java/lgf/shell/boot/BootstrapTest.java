/*
 * End-to-end boot tests. Once per class, the shell classes are copied out of the test build, a
 * small `lgf.launcher.Main` is compiled against them and packed into a jar, and a loopback HTTP
 * server serves a manifest signed with a freshly generated key. Each `boot` call starts Bootstrap
 * in a child JVM with its own `user.home` and preferences root, so each test's persisted state
 * stays under its own home folder. Tests then check the exit code, the captured stdout and stderr,
 * and the State reloaded through StateStore. The last test calls BootResolver in-process while
 * holding UpdateLock.
 */
package lgf.shell.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.shell.fs.AppLayout;
import lgf.shell.trust.ManifestKeys;

/**
 * Le shell tel que l'utilisateur le lance : {@code Bootstrap.main} dans une JVM fille (JavaFX et
 * jdk.crypto.ec dans la couche de boot, exigés par SelfTest), avec un {@code lgf.launcher.Main}
 * compilé ici qui signale sa santé comme le vrai launcher.
 */
class BootstrapTest {

    /** Le payload reste en vie jusqu'à l'écriture de l'état sain, comme le vrai launcher. */
    private static final String MAIN = """
        package lgf.launcher;
        public class Main {
            public static void main(String[] args) throws InterruptedException {
                System.out.println("payload " + String.join(",", args) + " " + Main.class.getClassLoader().getName());
                lgf.shell.boot.HealthBeacon.fire();
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("lgf-shell-healthy")) t.join();
                }
            }
        }
        """;

    @TempDir
    static Path tmp;
    /**
     * The parent of the compiled classes root; its `lib` folder becomes the child JVM's module
     * path.
     */
    private static Path build;
    private static Path shellClassPath;
    private static Path payloadClasses;
    /**
     * A jar whose single entry is the compiled Main. It is reused as the seed jar and hashed into
     * the served manifest.
     */
    private static byte[] launcherJar;
    private static HttpServer updates;

    @BeforeAll
    static void buildShellAndPayload() throws Exception {
        // The root directory that Bootstrap's class was loaded from, converted from a URL to a
        // Path.
        Path classes = Path.of(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        build = classes.getParent();
        // Seul lgf.shell.** : le chargeur du payload délègue d'abord au shell.
        shellClassPath = tmp.resolve("shell");
        // `Files.walk` yields each directory before its contents, so each target directory exists
        // before files are copied into it.
        try (Stream<Path> files = Files.walk(classes.resolve("lgf/shell"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Relativizing against the classes root keeps the package path, so
                // `lgf/shell/boot/Bootstrap.class` lands at the same relative place.
                Path target = shellClassPath.resolve(classes.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target);
                }
            }
        }
        Path source = Files.createDirectories(tmp.resolve("src/lgf/launcher")).resolve("Main.java");
        Files.writeString(source, MAIN);
        payloadClasses = tmp.resolve("payload");
        // Main calls HealthBeacon, so it is compiled against the copied shell classes. The null
        // arguments use the default streams, and a return value of 0 means compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", payloadClasses.toString(), "-cp", shellClassPath.toString(), source.toString()));
        launcherJar = TestPayloads.jar("lgf/launcher/Main.class",
            Files.readAllBytes(payloadClasses.resolve("lgf/launcher/Main.class")));
        // Manifeste signé par une clé que le shell n'épingle pas : refusé, le boot continue.
        byte[] manifest = TestPayloads.manifest(9, launcherJar, "");
        // `updateUrl` points the child at `/launcher/` on this server, where the manifest and its
        // signature are served at these two paths.
        updates = TestPayloads.serve(Map.of("/launcher/manifest.json", manifest, "/launcher/manifest.json.sig",
            TestPayloads.sign(manifest, TestPayloads.newKey().getPrivate()).getBytes(StandardCharsets.US_ASCII)));
    }

    @AfterAll
    static void stopServer() {
        // Stops the server immediately, with a delay of 0.
        updates.stop(0);
    }

    @Test
    void devBootRunsTheFolderPayloadWithoutTouchingTheDiskModel() throws Exception {
        Path home = tmp.resolve("dev");
        // Only the dev payload property is passed and no update URL, so the shell boots the
        // compiled folder directly.
        Run run = boot(home, "-Dlgf.dev.payload=" + payloadClasses);
        assertEquals(0, run.exit(), run.err());
        // "arg1" is the argument forwarded by Bootstrap, and "lgf-payload" is the name of the
        // class loader that defined Main, so Main ran in the payload loader.
        assertTrue(run.out().contains("payload arg1 lgf-payload"), run.out());
        // The dev boot must not create the app directory under this home.
        assertFalse(Files.exists(layout(home).appDir()));
    }

    @Test
    void managedBootRunsTheSeedAndRecordsItHealthy() throws Exception {
        Path home = tmp.resolve("seeded");
        // A seed of revision 5 is written into the app folder next to the app path given below.
        // That path is where this boot looks for it.
        TestPayloads.writeSeed(tmp.resolve("install/app/seed"), 5, launcherJar);
        Run run = boot(home, "-Djpackage.app-path=" + tmp.resolve("install/LGF-Launcher"), updateUrl());
        assertEquals(0, run.exit(), run.err());
        assertTrue(run.out().contains("payload arg1 lgf-payload"), run.out());
        // The manifest signed with the unpinned key is rejected, yet the boot still exits 0 by
        // running the seed.
        assertTrue(run.err().contains("Signature du manifeste invalide"), run.err());
        State state = StateStore.load(layout(home));
        assertEquals(5, state.current());
        // After the health beacon fires, revision 5 is recorded as known good and no launch is
        // left in flight.
        assertEquals(List.of(new State.KnownGood(2, 5)), state.knownGood());
        assertNull(state.inflight());
    }

    @Test
    void seedThatFailsToLoadIsBlacklistedThenNothingIsBootable() throws Exception {
        Path home = tmp.resolve("broken");
        // This seed jar holds only a README, so loading `lgf.launcher.Main` fails.
        TestPayloads.writeSeed(tmp.resolve("broken-install/app/seed"), 4,
            TestPayloads.jar("README.txt", "sans Main".getBytes(StandardCharsets.UTF_8)));
        String appPath = "-Djpackage.app-path=" + tmp.resolve("broken-install/LGF-Launcher");
        Run first = boot(home, appPath, updateUrl());
        assertNotEquals(0, first.exit());
        assertTrue(first.err().contains("ClassNotFoundException: lgf.launcher.Main"), first.err());
        // The failed launch is recorded with revision 4 as the first faulty entry, and the
        // in-flight marker is cleared.
        State state = StateStore.load(layout(home));
        assertEquals(4, state.faulty().getFirst().revision());
        assertNull(state.inflight());
        // The second boot has only the blacklisted seed, so it exits non-zero with the "aucune
        // version" message.
        Run second = boot(home, appPath, updateUrl());
        assertNotEquals(0, second.exit());
        assertTrue(second.err().contains("aucune version"), second.err());
    }

    @Test
    void installedRevisionSignedWithTheTestKeyIsPreferredUnderTheLock() throws Exception {
        AppLayout layout = new AppLayout(tmp.resolve("installed"));
        KeyPair key = TestPayloads.newKey();
        // While this lock is held, a second `tryAcquire` on the same layout returns empty.
        try (UpdateLock lock = UpdateLock.tryAcquire(layout).orElseThrow()) {
            assertTrue(UpdateLock.tryAcquire(layout).isEmpty()); // un second lancement est dégradé
            TestPayloads.writePayload(layout, 3, "jar-3".getBytes(StandardCharsets.UTF_8), key);
            // The seed is revision 1 and sits outside the layout, so the installed revision 3 is
            // the only other candidate.
            ResolvedPayload seed = SeedSource.resolve(
                TestPayloads.writeSeed(tmp.resolve("installed-seed"), 1, launcherJar), 2).orElseThrow();
            // When the test key is trusted, installed revision 3 wins over seed 1. With the
            // shell's own pinned keys, revision 3 does not authenticate and the resolver falls
            // back to seed 1.
            assertEquals(3, BootResolver.resolve(layout, State.EMPTY, List.of(key.getPublic()), 2, seed,
                CapabilityGate.ALLOW_ALL).orElseThrow().revision());
            assertEquals(1, BootResolver.resolve(layout, State.EMPTY, ManifestKeys.PUBKEYS, 2, seed,
                CapabilityGate.ALLOW_ALL).orElseThrow().revision());
        }
    }

    private record Run(int exit, String out, String err) {}

    private static AppLayout layout(Path home) {
        return new AppLayout(home.resolve(".lgf-launcher")); // AppPaths.root() sous Linux
    }

    private static String updateUrl() {
        // The base ends in `/launcher/`, the folder under which the manifest paths are served.
        return "-Dlgf.update.url=" + TestPayloads.base(updates) + "/launcher/";
    }

    private static Run boot(Path home, String... properties) throws Exception {
        // JavaFX modules come from `build/lib`, and `jdk.crypto.ec` is added. The class path is
        // only the shell copy, so payload classes reach the child only through the shell. The home
        // and preference roots are redirected so the child's state lands under `home`.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "--module-path", build.resolve("lib").toString(),
            "--add-modules", "javafx.controls,javafx.fxml,jdk.crypto.ec",
            "-cp", shellClassPath.toString(),
            "-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + home.resolve("prefs"),
            "-Djava.awt.headless=true"));
        // The test's properties go before the main class so they act as JVM options. "arg1" after
        // it is a program argument that the payload echoes.
        command.addAll(List.of(properties));
        command.addAll(List.of("lgf.shell.boot.Bootstrap", "arg1"));
        // Output goes to files rather than pipes, so a child that writes a lot cannot stall on a
        // full pipe buffer while the test waits.
        Path out = Files.createTempFile(tmp, "out", ".txt");
        Path err = Files.createTempFile(tmp, "err", ".txt");
        Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // The child has 60 seconds. On timeout it is killed and the test fails with whatever it
        // wrote to stderr.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("Bootstrap n'a pas rendu la main : " + Files.readString(err));
        }
        // Both streams are decoded as UTF-8 after the process has exited.
        return new Run(process.exitValue(), new String(Files.readAllBytes(out), StandardCharsets.UTF_8),
            new String(Files.readAllBytes(err), StandardCharsets.UTF_8));
    }
}
