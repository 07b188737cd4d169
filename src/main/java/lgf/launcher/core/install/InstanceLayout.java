/*
 * Moves instance data into a per-account tree and seeds new accounts. migrate() first carries
 * renamed game directories to their new id. In every game directory it then moves each entry not
 * named like a UUID into the active account's folder, merging with anything already there. A
 * .layout marker is written only when every move succeeds; errors are printed and the work is
 * retried on the next call. seedFromSibling() copies options.txt from the most recently modified
 * other account of the same game.
 */
package lgf.launcher.core.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;

/**
 * Instance-tree maintenance for the per-account layout
 * ({@code instances/<game>/<uuid>}).
 */
public final class InstanceLayout {

    /** File marking the layout format of the instances tree. */
    static final String MARKER = ".layout";

    /**
     * Value written into the .layout marker file.
     */
    private static final String CURRENT = "2";

    /** Account directory names: UUIDs with or without dashes. */
    private static final String ACCOUNT_DIR =
            "[0-9a-fA-F]{32}|[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";

    private InstanceLayout() {
    }

    /**
     * Game-id renames: a rename must not strand a player's worlds under
     * the old slug.
     */
    static final Map<String, String> RENAMED_GAMES = Map.of("build", "dev-build");

    static boolean isRenaming(String gameId) {
        // True for either side of a rename, old slug or new.
        return RENAMED_GAMES.containsKey(gameId) || RENAMED_GAMES.containsValue(gameId);
    }

    /**
     * Migrates a pre-accounts instance tree to {@code instances/<game>/<uuid>}.
     * Idempotent and best-effort: the marker lands only when every move
     * succeeded.
     */
    public static void migrate(MinecraftPaths paths, String uuid) {
        Path instances = paths.instancesRoot();
        Path marker = instances.resolve(MARKER);
        // Without an account there is no target folder, so nothing moves and no marker is written.
        if (uuid == null || uuid.isBlank()) {
            return; // retry when an account is present
        }
        if (!Files.isDirectory(instances)) {
            // No instances directory means there is nothing to move, so the marker is written
            // straight away.
            writeMarker(marker); // nothing to migrate
            return;
        }
        // Renames run before the per-game pass, so a moved tree is migrated under its new slug in
        // the same call.
        renameGames(instances);
        boolean failed = false;
        try (Stream<Path> games = Files.list(instances)) {
            List<Path> gameRoots = games.filter(Files::isDirectory).toList();
            for (Path gameRoot : gameRoots) {
                // One failed game does not stop the others; it only withholds the marker.
                if (!migrateGame(gameRoot, uuid)) {
                    failed = true;
                }
            }
        } catch (IOException e) {
            System.err.println("Migration des instances échouée : " + e.getMessage());
            return; // retry on the next launch
        }
        if (!failed) {
            writeMarker(marker);
        }
    }

    /** Carries a renamed game's whole tree under its new slug. */
    private static void renameGames(Path instances) {
        RENAMED_GAMES.forEach((was, now) -> {
            Path source = instances.resolve(was);
            if (!Files.isDirectory(source)) {
                return;
            }
            if (moveInto(source, instances.resolve(now))) {
                System.err.println("Instance " + was + " reprise sous " + now + ".");
            }
        });
    }

    /** Moves loose legacy entries under {@code <uuid>}; already-migrated games pass. */
    private static boolean migrateGame(Path gameRoot, String uuid) {
        List<Path> legacy;
        try (Stream<Path> entries = Files.list(gameRoot)) {
            // Entries already named like a UUID (32 hex digits, or dashed 8-4-4-4-12) count as
            // migrated, including other accounts' folders.
            legacy = entries
                    .filter(p -> !p.getFileName().toString().matches(ACCOUNT_DIR))
                    .toList();
        } catch (IOException e) {
            System.err.println("Lecture de l'instance échouée ("
                    + gameRoot + ") : " + e.getMessage());
            return false;
        }
        if (legacy.isEmpty()) {
            return true; // fresh install or already migrated
        }
        Path target = gameRoot.resolve(uuid);
        try {
            Files.createDirectories(target);
        } catch (IOException e) {
            System.err.println("Création du dossier de compte échouée ("
                    + target + ") : " + e.getMessage());
            return false;
        }
        boolean ok = true;
        for (Path entry : legacy) {
            // &= keeps moving the remaining entries after a failure while still recording it.
            ok &= moveInto(entry, target.resolve(entry.getFileName().toString()));
        }
        return ok;
    }

    /**
     * Moves {@code source} to {@code dest}; a pre-existing directory
     * {@code dest} is merged recursively. Returns whether the source tree is
     * fully accounted for.
     */
    private static boolean moveInto(Path source, Path dest) {
        try {
            if (!Files.exists(dest)) {
                Files.move(source, dest);
                return true;
            }
            // If either side is a file and dest already exists, dest wins and the legacy source is
            // deleted. For example, a legacy options.txt is dropped when the account already has
            // one.
            if (!Files.isDirectory(source) || !Files.isDirectory(dest)) {
                Files.delete(source); // destination already exists; drop the legacy copy
                return true;
            }
            boolean ok = true;
            try (Stream<Path> children = Files.list(source)) {
                for (Path child : children.toList()) {
                    // When both sides are directories, the merge goes child by child. The emptied
                    // source is removed only when every child was accounted for.
                    ok &= moveInto(child, dest.resolve(child.getFileName().toString()));
                }
            }
            if (ok) {
                Files.deleteIfExists(source);
            }
            return ok;
        } catch (IOException e) {
            System.err.println("Déplacement échoué (" + source + ") : " + e.getMessage());
            return false;
        }
    }

    private static void writeMarker(Path marker) {
        if (Files.exists(marker)) {
            return; // never overwrite an existing marker
        }
        try {
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, CURRENT);
        } catch (IOException e) {
            System.err.println("Marqueur de format des instances non écrit : " + e.getMessage());
        }
    }

    /**
     * Seeds a fresh account instance's game preferences from the most recently
     * touched sibling so a new account does not start with the game's default
     * settings. Idempotent: only acts when the target has no {@code options.txt}
     * yet, and never overwrites an existing one.
     */
    static void seedFromSibling(MinecraftPaths paths, InstanceRef ref) {
        Path options = paths.instanceDir(ref).resolve("options.txt");
        if (Files.exists(options)) {
            return; // already seeded or configured
        }
        // Siblings are the other account folders of the same game.
        Path source = findSibling(paths.gameRoot(ref.gameId()), ref.uuid());
        if (source == null) {
            return;
        }
        try {
            Files.createDirectories(options.getParent());
            Files.copy(source, options);
        } catch (IOException e) {
            System.err.println("Reprise des réglages de jeu échouée ("
                    + ref.gameId() + ") : " + e.getMessage());
        }
    }

    /** The most recently modified sibling {@code options.txt}, or null. */
    private static Path findSibling(Path gameRoot, String uuid) {
        if (!Files.isDirectory(gameRoot)) {
            return null;
        }
        try (Stream<Path> dirs = Files.list(gameRoot)) {
            ArrayList<Path> candidates = new ArrayList<>();
            dirs.filter(Files::isDirectory)
                    .filter(p -> !p.getFileName().toString().equals(uuid))
                    .map(p -> p.resolve("options.txt"))
                    .filter(Files::isRegularFile)
                    .forEach(candidates::add);
            if (candidates.isEmpty()) {
                return null;
            }
            return candidates.stream()
                    .max((a, b) -> Long.compare(lastModified(a), lastModified(b)))
                    .orElse(null);
        } catch (IOException e) {
            System.err.println("Recherche des réglages existants échouée ("
                    + gameRoot + ") : " + e.getMessage());
            return null;
        }
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return Long.MIN_VALUE;
        }
    }
}
