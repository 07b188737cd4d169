/*
 * Starts an installed game. It reads the version JSON that GameInstaller.ensure left (the Fabric
 * profile) and the versions it inherits from, keeps the libraries and arguments whose rules apply
 * to this platform, extracts the native libraries, builds the command from LaunchOptions (account,
 * instance folder, Java runtime, RAM and JVM arguments of the settings, server address), starts it
 * in the instance folder with its output in logs/console.log, and watches it with CrashWatch.
 */
package lgf.launcher.core.launch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.install.GameInstaller.LaunchTarget;
import lgf.launcher.core.settings.UserSettings;
import lgf.launcher.core.version.LauncherVersion;

/** Lancement du jeu installé d'une instance {@code (jeu, compte)}. */
public final class GameLauncher {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ArgumentRule.class, new ArgumentRule.Deserializer()).create();

    private GameLauncher() {
    }

    /** Jeu lancé : son processus et le verdict de {@link CrashWatch} ({@code null} s'il a tenu). */
    public record Launched(Process process, CompletableFuture<CrashWatch.EarlyExit> earlyExit) {
    }

    /** Lance {@code target} (rendu par {@code GameInstaller.ensure}) dans l'instance du compte. */
    public static Launched launch(Account account, ModCatalog.Game game, LaunchTarget target,
                                  MinecraftPaths paths, UserSettings settings) throws IOException {
        LaunchOptions opts = options(account, game, target, paths, settings);
        Path logs = opts.gameDir().resolve("logs");
        Files.createDirectories(logs);
        Process process = new ProcessBuilder(prepare(paths, opts))
                .directory(opts.gameDir().toFile())
                .redirectErrorStream(true)
                .redirectOutput(logs.resolve("console.log").toFile())
                .start();
        return new Launched(process, CrashWatch.watch(process, CrashWatch.DEFAULT_GRACE));
    }

    /** Message montré quand le jeu s'arrête pendant la période de grâce. */
    public static String earlyExitMessage(CrashWatch.EarlyExit exit) {
        return "Le jeu s'est arrêté juste après son lancement (code " + exit.exitCode()
                + "). Le dossier des journaux va s'ouvrir.";
    }

    static LaunchOptions options(Account account, ModCatalog.Game game, LaunchTarget target,
                                 MinecraftPaths paths, UserSettings settings) {
        String args = settings.extraJvmArgs().strip();
        return LaunchOptions.builder(account, target.versionId())
                .gameDir(paths.instanceDir(new InstanceRef(game.id(), account.uuid())))
                .javaPath(target.javaPath())
                .memoryMaxMb(settings.ramMaxMb())
                // The setting is one free text; the JVM wants one argument per word.
                .extraJvmArgs(args.isEmpty() ? List.of() : List.of(args.split("\\s+")))
                .launcherVersion(LauncherVersion.display())
                .quickPlayMultiplayer(game.serverAddress())
                .build();
    }

    /**
     * Commande de lancement : java, mémoire, arguments JVM de l'utilisateur puis du JSON, classe
     * principale, arguments du jeu. Extrait au passage les natives dans
     * {@code paths.nativesForVersion(versionId)}.
     */
    static List<String> prepare(MinecraftPaths paths, LaunchOptions opts) throws IOException {
        // The profile first, then the versions it inherits from (a Fabric profile names vanilla).
        List<VersionManifest> chain = new ArrayList<>();
        String base = opts.versionId();
        for (String id = base; id != null; id = chain.getLast().inheritsFrom) {
            base = id;
            chain.add(GSON.fromJson(Files.readString(paths.versionJson(id)), VersionManifest.class));
        }
        // The profile's libraries come before its parent's; the client jar comes last.
        List<Path> libraries = new ArrayList<>();
        Path natives = paths.nativesForVersion(opts.versionId());
        String mainClass = null, assetIndex = null;
        for (VersionManifest version : chain) {
            if (mainClass == null) mainClass = version.mainClass;
            if (assetIndex == null && version.assetIndex != null) assetIndex = version.assetIndex.id;
            for (Library lib : version.libraries == null ? List.<Library>of() : version.libraries) {
                if (!lib.isApplicable(OsInfo.NAME, OsInfo.ARCH)) continue;
                // Vanilla entries name their jar; Fabric entries only their maven coordinate.
                String path = lib.downloads == null ? lib.mavenPath()
                        : lib.downloads.artifact == null ? null : lib.downloads.artifact.path;
                if (path != null) libraries.add(paths.libraries().resolve(path));
                String classifier = lib.nativeClassifier(OsInfo.NAME, OsInfo.ARCH);
                if (classifier != null && lib.downloads != null && lib.downloads.classifiers != null
                        && lib.downloads.classifiers.get(classifier) != null) {
                    extract(paths.libraries().resolve(lib.downloads.classifiers.get(classifier).path), natives);
                }
            }
        }
        String classpath = ClasspathBuilder.build(libraries, paths.versionJar(base));
        ArgumentResolver resolver = ArgumentResolver.ofWithAssetIndex(paths, opts, classpath, assetIndex);
        Set<String> features = opts.quickPlayMultiplayer() == null ? Set.of() : Set.of("is_quick_play_multiplayer");

        List<String> command = new ArrayList<>();
        command.add(opts.javaPath() != null ? opts.javaPath().toString() : JavaExecutable.forGame());
        command.add("-Xms" + opts.memoryMinMb() + "M");
        command.add("-Xmx" + opts.memoryMaxMb() + "M");
        command.addAll(opts.extraJvmArgs());
        // Arguments run from the parent version to the profile, which adds its own after.
        for (VersionManifest version : chain.reversed()) {
            if (version.arguments != null) addArguments(command, version.arguments.jvm, resolver, features);
        }
        command.add(mainClass);
        for (VersionManifest version : chain.reversed()) {
            if (version.arguments != null) addArguments(command, version.arguments.game, resolver, features);
        }
        return command;
    }

    private static void addArguments(List<String> command, List<ArgumentRule> arguments,
                                     ArgumentResolver resolver, Set<String> features) {
        if (arguments == null) return;
        for (ArgumentRule argument : arguments) {
            if (argument.value != null && argument.isApplicable(OsInfo.NAME, OsInfo.ARCH, features)) {
                argument.value.stream().map(resolver::resolve).forEach(command::add);
            }
        }
    }

    /** Copie les fichiers d'un jar natif dans {@code target}, sans son META-INF. */
    private static void extract(Path jar, Path target) throws IOException {
        try (InputStream in = Files.newInputStream(jar); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path file = target.resolve(entry.getName());
                Files.createDirectories(file.getParent());
                Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
