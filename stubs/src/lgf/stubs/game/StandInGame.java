/*
 * Stands in for the game itself (served as the client jar and as the Fabric loader library): it
 * writes the arguments it was started with, its JVM arguments and the mods and packs it finds in
 * its game folder to <gameDir>/logs/latest.log and standard output, then runs until it is closed.
 * With -Dlgf.standin.crash=true, or a file named "crash" in the game folder, it exits at once with
 * code 1, like a game that crashes on start.
 */
package lgf.stubs.game;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public final class StandInGame {

    public static void main(String[] args) throws IOException, InterruptedException {
        List<String> arguments = List.of(args);
        int at = arguments.indexOf("--gameDir");
        Path gameDir = Path.of(at >= 0 && at + 1 < args.length ? args[at + 1] : ".");
        StringBuilder log = new StringBuilder("Stand-in game started\narguments: " + arguments
                + "\njvm: " + ManagementFactory.getRuntimeMXBean().getInputArguments() + "\n");
        for (String folder : List.of("mods", "resourcepacks", "shaderpacks")) {
            List<String> names = List.of();
            if (Files.isDirectory(gameDir.resolve(folder))) {
                try (Stream<Path> files = Files.list(gameDir.resolve(folder))) {
                    names = files.map(f -> f.getFileName().toString()).sorted().toList();
                }
            }
            log.append(folder).append(": ").append(names).append('\n');
        }
        boolean crash = Boolean.getBoolean("lgf.standin.crash") || Files.exists(gameDir.resolve("crash"));
        if (crash) log.append("Simulated crash on start\n");
        Files.createDirectories(gameDir.resolve("logs"));
        Files.writeString(gameDir.resolve("logs/latest.log"), log);
        System.out.print(log);
        System.out.flush();
        if (crash) System.exit(1);
        Thread.currentThread().join();
    }
}
