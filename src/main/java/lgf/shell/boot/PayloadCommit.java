package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.List;

import lgf.shell.fs.AppLayout;
import lgf.shell.trust.Manifest;

/**
 * Committer atomique : déplacement atomique du payload stagé vers son répertoire de
 * révision, puis bascule de la révision courante dans l'état ({@link StateStore#commit}).
 *
 * <p>Le candidat est validé <em>avant</em> toute mutation ; une révision déjà matérialisée
 * n'est jamais écrasée.
 */
public final class PayloadCommit {

    private PayloadCommit() {}

    /**
     * Commit atomique : {@code stagedDir} validé → répertoire de la révision → bascule
     * de la révision courante.
     */
    public static ResolvedPayload commit(
        AppLayout appLayout,
        Path stagedDir,
        long revision,
        List<PublicKey> publicKeys,
        long shellProtocolVersion) throws IOException {
        if (revision <= 0) {
            throw new IllegalArgumentException("révision invalide : " + revision);
        }
        // Validation avant toute mutation.
        ResolvedPayload staged = PayloadValidator.validate(stagedDir, revision, publicKeys, shellProtocolVersion)
            .orElseThrow(() -> new IllegalStateException(
                "payload stagé invalide pour la révision " + revision));

        Path target = appLayout.payloadDir(revision);
        if (Files.exists(target)) {
            // Matérialisé → immuable, jamais écrasé ; le retour passe par activate().
            throw new IllegalStateException(
                "révision déjà matérialisée (immuable), utiliser activate : " + target);
        }
        Files.createDirectories(target.getParent());
        try {
            Files.move(stagedDir, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            throw new IOException("ATOMIC_MOVE du payload non supporté vers " + target, e);
        }
        // Bascule de la révision courante.
        State after = StateStore.load(appLayout);
        StateStore.commit(appLayout, flipCurrent(after, revision));

        return new ResolvedPayload(target, revision, staged.manifest(),
            staged.manifest().jars().stream().map(j -> target.resolve(j.name())).toList());
    }

    /**
     * Rebascule sur une révision déjà matérialisée : aucune copie, seule la révision
     * courante de l'état change. Validation complète contre le shell courant.
     */
    public static ResolvedPayload activate(
        AppLayout appLayout,
        long revision,
        List<PublicKey> publicKeys,
        long shellProtocolVersion) throws IOException {
        if (revision <= 0) {
            throw new IllegalArgumentException("révision invalide : " + revision);
        }
        ResolvedPayload resolved = PayloadValidator
            .validate(appLayout.payloadDir(revision), revision, publicKeys, shellProtocolVersion)
            .orElseThrow(() -> new IllegalStateException(
                "révision absente ou invalide : " + revision));
        // Bascule de la révision courante.
        State after = StateStore.load(appLayout);
        StateStore.commit(appLayout, flipCurrent(after, revision));
        return resolved;
    }

    /**
     * Nouvel état pointant sur {@code revision} ; plancher distant, {@code knownGood},
     * {@code faulty} et shell sont repris, {@code inflight} est remis à {@code null}.
     */
    private static State flipCurrent(State previous, long revision) {
        return new State(revision, previous.floorRemote(), previous.knownGood(),
            previous.faulty(), null, previous.shell());
    }
}
