package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lgf.shell.fs.AppLayout;
import lgf.shell.trust.Manifest;

/**
 * Décide quelle révision du payload lancer : la révision courante si elle est lançable,
 * sinon la plus récente lançable.
 *
 * <p>Toutes les révisions sur disque sont authentifiées, puis filtrées (version minimale du
 * shell, {@code requires} contre le gate, plancher {@code minSafeRevision}, révisions fautives)
 * avant tout classement. Le seed n'est proposé que si aucune révision disque n'est lançable,
 * et seulement s'il n'est pas marqué fautif.
 */
public final class BootResolver {

    private BootResolver() {}

    public static Optional<ResolvedPayload> resolve(
        AppLayout appLayout, State state, List<PublicKey> keys, long shellProtocolVersion) throws IOException {
        return resolve(appLayout, state, keys, shellProtocolVersion, null, CapabilityGate.ALLOW_ALL);
    }

    public static Optional<ResolvedPayload> resolve(
        AppLayout appLayout,
        State state,
        List<PublicKey> keys,
        long shellProtocolVersion,
        ResolvedPayload seed
    ) throws IOException {
        return resolve(appLayout, state, keys, shellProtocolVersion, seed, CapabilityGate.ALLOW_ALL);
    }

    /** Résolution avec seed et gate de capacités. */
    public static Optional<ResolvedPayload> resolve(
        AppLayout appLayout,
        State state,
        List<PublicKey> keys,
        long shellProtocolVersion,
        ResolvedPayload seed,
        CapabilityGate gate
    ) throws IOException {
        var authentic = appLayout.payloadRevisions().stream()
            .map(revision -> PayloadValidator.authenticate(appLayout.payloadDir(revision), revision, keys)
                .map(m -> Map.entry(revision, m)))
            .flatMap(Optional::stream)
            .toList();
        long minSafeFloor = FloorPolicy.minSafeFloor(
            authentic.stream().map(e -> e.getValue().minSafeRevision()).toList());
        var bootable = authentic.stream()
            .filter(e -> e.getValue().minShellVersion() <= shellProtocolVersion)
            .filter(e -> gate.permits(e.getValue().requires()))
            .filter(e -> FloorPolicy.permittedAsFallback(e.getKey(), minSafeFloor))
            .filter(e -> !RollbackPolicy.isFaulty(state, shellProtocolVersion, e.getKey(),
                RollbackPolicy.shaSet(e.getValue())))
            .map(e -> toPayload(appLayout, e.getKey(), e.getValue()))
            .toList();
        return bootable.stream()
            .filter(p -> p.revision() == state.current())
            .findFirst()
            .or(() -> bootable.stream().max(Comparator.comparingLong(ResolvedPayload::revision)))
            .or(() -> Optional.ofNullable(seed)
                .filter(s -> RollbackPolicy.isFaulty(state, shellProtocolVersion, s.revision(),
                    RollbackPolicy.shaSet(s.manifest())) == false));
    }

    private static ResolvedPayload toPayload(AppLayout appLayout, long revision, Manifest manifest) {
        var dir = appLayout.payloadDir(revision);
        return new ResolvedPayload(dir, revision, manifest,
            manifest.jars().stream().map(j -> dir.resolve(j.name())).toList());
    }
}
