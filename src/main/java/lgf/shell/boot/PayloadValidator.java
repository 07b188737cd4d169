package lgf.shell.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;

import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestParser;

/**
 * Authentification d'un payload : signature Ed25519 + hash SHA-512 de chaque jar.
 * Sans manifeste valide, pas de payload.
 */
public final class PayloadValidator {

    private PayloadValidator() {}

    public static Optional<ResolvedPayload> validate(
            Path dir, long expectedRevision, List<PublicKey> keys, long shellVersion) {
        return validate(dir, expectedRevision, keys, shellVersion, CapabilityGate.ALLOW_ALL);
    }

    /**
     * Validation complète : authenticité (signature + hash), compatibilité shell ({@code minShellVersion})
     * et porte de capacités ({@code requires}).
     */
    public static Optional<ResolvedPayload> validate(
            Path dir, long expectedRevision, List<PublicKey> keys, long shellVersion, CapabilityGate gate) {
        return authenticate(dir, expectedRevision, keys)
                .filter(m -> m.minShellVersion() <= shellVersion && gate.permits(m.requires()))
                .map(m -> new ResolvedPayload(dir, expectedRevision, m,
                        m.jars().stream().map(j -> dir.resolve(j.name())).toList()));
    }

    /**
     * Authenticité seule : signature Ed25519 du manifeste puis SHA-512 de chaque jar. Ni la
     * compatibilité shell ni la porte de capacités ne sont évaluées ici.
     */
    public static Optional<Manifest> authenticate(Path dir, long expectedRevision, List<PublicKey> keys) {
        if (expectedRevision <= 0 || !Files.isDirectory(dir)) {
            return Optional.empty();
        }
        final Manifest manifest;
        try {
            manifest = ManifestParser.parseVerified(
                    Files.readAllBytes(dir.resolve("manifest.json")),
                    Files.readString(dir.resolve("manifest.sig"), StandardCharsets.UTF_8),
                    keys);
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
        if (manifest.revision() != expectedRevision) {
            return Optional.empty();
        }
        boolean jarsValid = manifest.jars().stream()
                .allMatch(j -> Hashing.matchesSha512(dir.resolve(j.name()), j.sha512()));
        return jarsValid ? Optional.of(manifest) : Optional.empty();
    }
}
