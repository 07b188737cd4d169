/*
 * Finds and checks the seed payload bundled with the installation. locate derives app/seed from
 * the parent of the jpackage.app-path property. resolve parses seed-manifest.json without any
 * signature, rejects it if it needs a newer shell, and returns a payload only when every listed
 * jar matches its declared SHA-512. A missing directory, an unreadable or malformed manifest, or a
 * hash mismatch gives an empty result.
 */
package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestParser;

/** Lecture du payload seed et de son manifeste dédié. Le seed n'est pas signé : chaque jar est vérifié contre le SHA-512 de son manifeste. */
public final class SeedSource {

    private static final String SEED_MANIFEST = "seed-manifest.json";

    private SeedSource() {}

    /** {@code app/seed/} sous la racine de l'installation, déduite de {@code jpackage.app-path}. */
    public static Optional<Path> locate() {
        return locate(System.getProperty("jpackage.app-path"));
    }

    public static Optional<Path> locate(String appPath) {
        if (appPath == null || appPath.isBlank()) {
            return Optional.empty();
        }
        // A relative app path is made absolute first: /opt/App/bin/App gives parent /opt/App/bin
        // and seed /opt/App/bin/app/seed; a path with no parent yields empty.
        var parent = Path.of(appPath).toAbsolutePath().getParent();
        if (parent == null) {
            return Optional.empty();
        }
        var seed = parent.resolve("app").resolve("seed");
        return Files.isDirectory(seed) ? Optional.of(seed) : Optional.empty();
    }

    public static Optional<ResolvedPayload> resolve(Path seedDir, long shellVersion) {
        if (seedDir == null || !Files.isDirectory(seedDir)) {
            return Optional.empty();
        }
        final Manifest manifest;
        try {
            manifest = ManifestParser.parseSeedManifest(
                    Files.readAllBytes(seedDir.resolve(SEED_MANIFEST)));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
        // For example, a seed manifest requiring shell version 5 is refused on shell version 4.
        if (manifest.minShellVersion() > shellVersion) {
            return Optional.empty();
        }
        var classpath = manifest.jars().stream()
                .map(j -> seedDir.resolve(j.name()))
                .toList();
        // An empty jar list passes allMatch, giving an empty classpath.
        boolean valid = manifest.jars().stream()
                .allMatch(j -> Hashing.matchesSha512(seedDir.resolve(j.name()), j.sha512()));
        // The revision comes from the seed manifest itself; no expected revision is compared.
        return valid
                ? Optional.of(new ResolvedPayload(seedDir, manifest.revision(), manifest, classpath))
                : Optional.empty();
    }
}
