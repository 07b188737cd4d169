/*
 * Fetches a signed remote manifest and, when its revision qualifies, either adopts a matching
 * payload directory already on disk or downloads the payload into a unique staging directory and
 * commits it. tryUpdate stops early when rollback state blocks this shell version, then verifies
 * the manifest signature against the keys. It next checks eligibility: newer than current,
 * supported shell version, accepted by the floor policy, allowed by the capability gate and not
 * blacklisted. The outcome carries a committed revision only on success, and the manifest whenever
 * its signature verified.
 */
package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.DurableFiles;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestParser;

/**
 * Orchestrateur d'auto-update : manifeste signé distant → éligibilité →
 * adoption d'une révision déjà présente ou staging complet → commit.
 * Tout échec est journalisé et renvoie un résultat sans révision commitée.
 */
public final class RemoteUpdater {

    /** Marge d'espace disque ajoutée au total déclaré des jars. */
    private static final long SPACE_MARGIN_BYTES = 64L * 1024 * 1024;

    private final RemoteManifestFetcher fetcher;
    private final JarStager stager;
    private final List<PublicKey> keys;
    private final long shellVersion;
    private final CapabilityGate gate;
    private final FloorMirror mirror;

    public RemoteUpdater(RemoteManifestFetcher fetcher, JarStager stager, List<PublicKey> keys,
                         long shellVersion, CapabilityGate gate, FloorMirror mirror) {
        this.fetcher = fetcher;
        this.stager = stager;
        // This is an immutable copy, and a null key fails here rather than during verification.
        this.keys = List.copyOf(keys);
        this.shellVersion = shellVersion;
        this.gate = gate;
        this.mirror = mirror;
    }

    public UpdateOutcome tryUpdate(AppLayout layout, State state, long seedRevision) {
        // Stops before any network call when this shell version's faulty entries span 2 or more
        // distinct revisions, for example when revisions 7 and 9 both failed.
        if (RollbackPolicy.isEnvironmentallyBlocked(state, shellVersion)) {
            return UpdateOutcome.EMPTY;
        }
        var fetched = fetcher.fetch().orElse(null);
        if (fetched == null) {
            return UpdateOutcome.EMPTY;
        }
        final Manifest manifest;
        try {
            manifest = ManifestParser.parseVerified(
                    fetched.manifestBytes(), fetched.signatureBase64(), keys);
        } catch (RuntimeException e) {
            System.err.println("Manifeste de mise à jour rejeté (signature/format) : " + e.getMessage());
            return UpdateOutcome.EMPTY;
        }
        try {
            if (!eligible(layout, state, manifest, seedRevision)) {
                return UpdateOutcome.manifestOnly(manifest);
            }
            // Only the directory's existence picks the path; adoptExisting still validates its
            // contents before activating.
            var committed = Files.exists(layout.payloadDir(manifest.revision()))
                    ? adoptExisting(layout, manifest)
                    : stageAndCommit(layout, manifest, fetched);
            return new UpdateOutcome(committed, Optional.of(manifest));
        } catch (IOException | RuntimeException e) {
            System.err.println("Mise à jour de la révision " + manifest.revision()
                    + " abandonnée : " + e.getMessage());
            // Once the signature has verified, the manifest is reported even when adoption or
            // staging fails.
            return UpdateOutcome.manifestOnly(manifest);
        }
    }

    private boolean eligible(AppLayout layout, State state, Manifest manifest, long seedRevision)
            throws IOException {
        long revision = manifest.revision();
        // The revision must be strictly newer: with current 12, a manifest for revision 12 is not
        // eligible.
        if (revision <= state.current() || manifest.minShellVersion() > shellVersion) {
            return false;
        }
        // The floor combines the stored floor, the mirrored floor, the seed revision and the first
        // authentic revision on disk.
        long floor = FloorPolicy.remoteFloor(
                state.floorRemote(), mirror.readFloor(), seedRevision, highestOnDisk(layout));
        // The blacklist match includes the jar hash set, so the same revision republished with
        // different jar hashes is not blocked by an older entry.
        return FloorPolicy.acceptsRemote(revision, floor)
                && gate.permits(manifest.requires())
                && !RollbackPolicy.isFaulty(state, shellVersion, revision, RollbackPolicy.shaSet(manifest));
    }

    /**
     * La révision est déjà sur le disque : on l'adopte après l'avoir validée à fond —
     * jamais d'adoption aveugle.
     */
    private Optional<Long> adoptExisting(AppLayout layout, Manifest manifest) throws IOException {
        long revision = manifest.revision();
        var resolved = PayloadValidator.validate(layout.payloadDir(revision), revision, keys, shellVersion, gate);
        if (resolved.isEmpty()) {
            System.err.println("Révision " + revision + " présente mais invalide, non adoptée");
            return Optional.empty();
        }
        PayloadCommit.activate(layout, revision, keys, shellVersion);
        System.err.println("Mise à jour adoptée (révision déjà stagée) : " + revision);
        return Optional.of(revision);
    }

    /** Téléchargement complet du payload puis commit ; le staging est supprimé en cas d'échec. */
    private Optional<Long> stageAndCommit(
            AppLayout layout, Manifest manifest, RemoteManifestFetcher.Fetched fetched) throws IOException {
        long revision = manifest.revision();
        // Declared jar sizes plus 64 MiB: jars of 30 MiB and 10 MiB need 104 MiB of usable space.
        long required = manifest.jars().stream().mapToLong(Manifest.Jar::size).sum() + SPACE_MARGIN_BYTES;
        if (DurableFiles.usableSpace(layout.stagingRoot()) < required) {
            System.err.println("Espace disque insuffisant pour la révision " + revision);
            return Optional.empty();
        }
        // Revision, process id and a random UUID give each attempt its own directory, so
        // concurrent processes or retries never share one.
        Path staging = layout.stagingRoot()
                .resolve("payload-" + revision + "-" + ProcessHandle.current().pid() + "-" + UUID.randomUUID());
        try {
            stager.stage(staging, manifest, fetched.manifestBytes(), fetched.signatureBase64());
            PayloadCommit.commit(layout, staging, revision, keys, shellVersion);
            System.err.println("Mise à jour appliquée : révision " + revision);
            return Optional.of(revision);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            DurableFiles.deleteTree(staging);
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            System.err.println("Staging/commit de la révision " + revision + " échoué : " + e.getMessage());
            // Removes the partly written staging directory after a failed download or commit.
            DurableFiles.deleteTree(staging);
            return Optional.empty();
        }
    }

    /** Première révision présente ET authentique sur le disque, 0 sinon. */
    private long highestOnDisk(AppLayout layout) throws IOException {
        // Returns the first revision, in listing order, whose directory authenticates (signature
        // and hashes only, with no shell or gate check), or 0 if none does.
        return layout.payloadRevisions().stream()
                .filter(r -> PayloadValidator.authenticate(layout.payloadDir(r), r, keys).isPresent())
                .findFirst().orElse(0L);
    }

    /** Supprime tout le contenu du répertoire de staging ; un échec est seulement journalisé. */
    public static void purgeStaging(AppLayout layout) {
        Path root = layout.stagingRoot();
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> entries = Files.list(root)) {
            // Each entry is deleted on its own; deleteTree's result is ignored, so entries that
            // cannot be deleted are left silently.
            entries.forEach(DurableFiles::deleteTree);
        } catch (IOException e) {
            System.err.println("Purge du staging échouée : " + e.getMessage());
        }
    }
}
