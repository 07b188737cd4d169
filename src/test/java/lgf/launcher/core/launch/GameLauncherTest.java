/*
 * Covers launching in two ways. The first is a full install through GameInstaller followed by a
 * real launch, which checks the arguments the started game logs, the installed mods, the extracted
 * natives and early-crash reporting. The second builds the command from hand-written vanilla and
 * fabric version JSONs, checking rule filtering, variable substitution, inheritance, classpath
 * order and memory bounds. versions writes those JSONs and a native jar into a temporary root, and
 * command turns them into the argument list through GameLauncher.options and prepare.
 */
package lgf.launcher.core.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.install.Catalog;
import lgf.launcher.core.install.GameInstaller;
import lgf.launcher.core.install.GameInstaller.LaunchTarget;
import lgf.launcher.core.install.GameProfile;
import lgf.launcher.core.install.ProgressCallback;
import lgf.launcher.core.settings.UserSettings;
import lgf.stubs.StandIn;

class GameLauncherTest {

    /**
     * A fixed account for the command tests, where the username is all that gets checked.
     */
    private static final Account ALEX = new LegacyAccount("Alex", "0123456789abcdef0123456789abcdef", "jeton");

    /** Install then play against the stand-in; a second play is already installed; a crash on start is reported. */
    @Test
    void installThenPlayStartsTheGameAndReportsAnEarlyCrash() throws Exception {
        StandIn.shared();
        MinecraftPaths paths = MinecraftPaths.defaultPaths();
        // Removing the install marker and the version jar forces the first ensure to download the
        // version again.
        Files.deleteIfExists(paths.versions().resolve(".installed-1.21.1"));
        Files.deleteIfExists(paths.versionJar("1.21.1"));
        Account account = new LegacyAccount("Alex", UUID.randomUUID().toString().replace("-", ""), "jeton");
        ModCatalog.Game game = Catalog.catalog().game("survie").orElseThrow();
        GameProfile profile = new GameProfile(game.id(), game.displayName(), null, game.mcVersion(), null, null);
        // 1536 MB of RAM and a user JVM argument string with stray spaces and a newline, which
        // must become exactly two arguments.
        UserSettings settings = new UserSettings(null, true, 1536, " -Dlgf.test=oui\n-XX:+UseSerialGC ", false);
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        AtomicLong bytes = new AtomicLong();
        // The four-argument update carries byte counts. Only the largest done value is kept, so
        // the test can tell that sizes reached the callback.
        ProgressCallback progress = new ProgressCallback() {
            @Override
            public void update(String step, double fraction) {
                steps.add(step);
            }

            @Override
            public void update(String step, double fraction, long done, long total) {
                bytes.accumulateAndGet(done, Math::max);
            }
        };

        LaunchTarget target = new GameInstaller().ensure(profile, account.uuid(), paths, Catalog.catalog(), progress)
                .get(2, TimeUnit.MINUTES);
        assertTrue(bytes.get() > 0, "byte counts reach the caller");
        Path instance = paths.instanceDir(new InstanceRef("survie", account.uuid()));
        GameLauncher.Launched launched = GameLauncher.launch(account, game, target, paths, settings);
        try {
            String log = awaitLog(instance, launched.process());
            // The game writes its argument list to latest.log, so each check looks for
            // neighbouring arguments joined by ", ".
            assertTrue(log.contains("--username, Alex,"), log);
            assertTrue(log.contains("--quickPlayMultiplayer, play.launcher.example"), log);
            assertTrue(log.contains("--gameDir, " + instance + ","), log);
            assertTrue(log.contains("-Xmx1536M, -Dlgf.test=oui, -XX:+UseSerialGC"), log);
            try (Stream<Path> mods = Files.list(paths.modsDir(new InstanceRef("survie", account.uuid())))) {
                String names = mods.map(p -> p.getFileName().toString()).sorted().toList().toString();
                // The mods line in the log must match the sorted file names in the instance's mods
                // folder, and lgf-perf.jar must be among them.
                assertTrue(log.contains("mods: " + names) && names.contains("lgf-perf.jar"), log);
            }
            assertTrue(Files.isRegularFile(paths.nativesForVersion(target.versionId()).resolve("native-" + OsInfo.NAME + ".txt")));
            assertTrue(Files.readString(instance.resolve("logs/console.log")).contains("Stand-in game started"));
        } finally {
            // The process is destroyed even when an assert fails, then given up to ten seconds to
            // exit.
            launched.process().destroy();
            launched.process().waitFor(10, TimeUnit.SECONDS);
        }

        steps.clear();
        LaunchTarget again = new GameInstaller().ensure(profile, account.uuid(), paths, Catalog.catalog(), progress)
                .get(1, TimeUnit.MINUTES);
        assertTrue(steps.contains("Version déjà installée"), steps.toString());
        // A file named crash in the instance folder makes the next launch exit at once with code
        // 1, which earlyExit must report.
        Files.createFile(instance.resolve("crash"));
        CrashWatch.EarlyExit exit = GameLauncher.launch(account, game, again, paths, settings)
                .earlyExit().get(30, TimeUnit.SECONDS);
        assertNotNull(exit);
        assertEquals(1, exit.exitCode());
    }

    private static String awaitLog(Path instance, Process process) throws Exception {
        // Waits up to 300 times 100 ms, so 30 seconds, while the process lives. The wait ends once
        // latest.log reaches the shaderpacks line. Otherwise it fails with the console log
        // attached.
        Path log = instance.resolve("logs/latest.log");
        for (int i = 0; i < 300 && process.isAlive(); i++) {
            if (Files.exists(log) && Files.readString(log).contains("shaderpacks:")) return Files.readString(log);
            Thread.sleep(100);
        }
        throw new AssertionError("no game log; console: " + Files.readString(instance.resolve("logs/console.log")));
    }

    // ---- the command built from hand-written version JSONs

    private static MinecraftPaths versions(Path root) throws IOException {
        MinecraftPaths paths = new MinecraftPaths(root);
        // A real OS name that isn't the current one, so rules naming it must reject their argument
        // or library.
        String other = OsInfo.NAME.equals("windows") ? "linux" : "windows";
        // The vanilla JSON holds a demo flag and a quick-play pair, each behind a feature rule. It
        // also holds a -Dother argument and a library allowed only on the other OS, plus a native
        // library picked by the current OS name through its classifier.
        write(paths.versionJson("1.21.1"), """
                {"id":"1.21.1","mainClass":"vanilla.Main","assetIndex":{"id":"17"},
                 "arguments":{
                   "game":["--username","${auth_player_name}","--assetIndex","${assets_index_name}",
                     {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},
                     {"rules":[{"action":"allow","features":{"is_quick_play_multiplayer":true}}],
                      "value":["--quickPlayMultiplayer","${quickPlayMultiplayer}"]}],
                   "jvm":[{"rules":[{"action":"allow","os":{"name":"OTHER"}}],"value":"-Dother"},
                     "-Djava.library.path=${natives_directory}","-cp","${classpath}"]},
                 "libraries":[
                   {"name":"a:vanilla:1","downloads":{"artifact":{"path":"a/vanilla.jar"}}},
                   {"name":"a:other:1","downloads":{"artifact":{"path":"a/other.jar"}},
                    "rules":[{"action":"allow","os":{"name":"OTHER"}}]},
                   {"name":"a:nat:1","natives":{"OS":"natives-OS"},
                    "downloads":{"classifiers":{"natives-OS":{"path":"a/nat.jar"}}}}]}
                """.replace("OTHER", other).replace("OS", OsInfo.NAME));
        // The fabric JSON inherits from 1.21.1, brings its own main class and -Dfabric, and adds a
        // library known only by maven coordinates and a repository URL.
        write(paths.versionJson("fabric"), """
                {"id":"fabric","inheritsFrom":"1.21.1","mainClass":"fabric.Main",
                 "arguments":{"game":[],"jvm":["-Dfabric"]},
                 "libraries":[{"name":"net.fabricmc:loader:2","url":"https://maven.example/"}]}
                """);
        Files.createDirectories(paths.libraries().resolve("a"));
        // The native jar holds a manifest and one library file, so the checks can see what
        // extraction keeps and what it skips.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(paths.libraries().resolve("a/nat.jar")))) {
            for (String name : List.of("META-INF/MANIFEST.MF", "lib/native.so")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
            }
        }
        return paths;
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Builds the full command for a "fabric" target with a fixed Java path, using the given
     * server, RAM and user JVM arguments.
     */
    private static List<String> command(MinecraftPaths paths, String server, int ramMb, String jvmArgs)
            throws IOException {
        ModCatalog.Game game = new ModCatalog.Game("survie", "Survie", "1.21.1", "fabric", List.of(), List.of(),
                server, null, null);
        LaunchTarget target = new LaunchTarget("fabric", Path.of("/jre/bin/java"), List.of());
        return GameLauncher.prepare(paths, GameLauncher.options(ALEX, game, target, paths,
                new UserSettings(null, true, ramMb, jvmArgs, false)));
    }

    @Test
    void commandKeepsWhatTheRulesAllowAndResolvesEveryVariable(@TempDir Path root) throws IOException {
        MinecraftPaths paths = versions(root);
        List<String> cmd = command(paths, "play.example", 4096, "");
        Path natives = paths.nativesForVersion("fabric");
        // Expected order: java, then the memory flags, then the parent's JVM arguments, then the
        // child's -Dfabric, then the child's main class and the game arguments. The classpath
        // starts with the fabric loader, whose coordinates map to
        // net/fabricmc/loader/2/loader-2.jar. The vanilla library and the 1.21.1 jar come next,
        // while other.jar and the native jar are left out. --demo is dropped because its feature
        // is off.
        assertEquals(List.of("/jre/bin/java", "-Xms512M", "-Xmx4096M",
                "-Djava.library.path=" + natives, "-cp",
                String.join(File.pathSeparator, root.resolve("libraries/net/fabricmc/loader/2/loader-2.jar").toString(),
                        root.resolve("libraries/a/vanilla.jar").toString(), paths.versionJar("1.21.1").toString()),
                "-Dfabric", "fabric.Main", "--username", "Alex", "--assetIndex", "17",
                "--quickPlayMultiplayer", "play.example"), cmd);
        // The native file is extracted into the natives folder, and META-INF is not.
        assertTrue(Files.isRegularFile(natives.resolve("lib/native.so")));
        assertFalse(Files.exists(natives.resolve("META-INF")));

        // A blank server turns quick play off, so the command ends with --assetIndex followed by
        // its value.
        List<String> offline = command(paths, " ", 4096, "");
        assertFalse(offline.contains("--quickPlayMultiplayer"), offline.toString());
        assertEquals("--assetIndex", offline.get(offline.size() - 2));
    }

    @Test
    void memoryIsBoundedAndUserJvmArgumentsComeFirst(@TempDir Path root) throws IOException {
        MinecraftPaths paths = versions(root);
        // With 256 MB, -Xms equals -Xmx at 256, while 4096 MB gave -Xms512M. The user arguments
        // are trimmed, split on whitespace and placed before the version's own JVM arguments.
        assertEquals(List.of("-Xms256M", "-Xmx256M", "-XX:+UseG1GC", "-Dfile.encoding=UTF-8", "-Djava.library.path="
                        + paths.nativesForVersion("fabric")),
                command(paths, null, 256, "  -XX:+UseG1GC\n -Dfile.encoding=UTF-8 ").subList(1, 6));
    }
}
