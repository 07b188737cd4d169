package lgf.shell.boot;

import java.util.Optional;
import java.util.stream.Stream;

import lgf.shell.trust.Manifest;

/**
 * Bascule shell : politique de plancher anti-downgrade, détection d'update, état
 * inflight et détection de shell cassé.
 */
public final class ShellUpdatePolicy {

    private ShellUpdatePolicy() {
    }

    public record ShellDecision(State state, Optional<Manifest.LatestShell> pending) {
    }

    /**
     * Décision de bascule du shell pour le tick courant. L'état est toujours retourné
     * (potentiellement ratchet-é) afin que l'appelant le persiste.
     *
     * @param state             état courant ; jamais null
     * @param minShellVersion   plancher stamp-é sur ce tick, [0, ∞)
     * @param latestShell       dernière release shell annoncée, peut être null si absente
     * @param currentVersion    version de ce shell en cours d'exécution
     * @param mirroredRemoteFloor plancher shell annoncé précédemment dans les métadonnées CDN, [0, ∞)
     */
    public static ShellDecision decide(
            State state,
            long minShellVersion,
            Manifest.LatestShell latestShell,
            long currentVersion,
            long mirroredRemoteFloor) {
        long latestVersion = latestShell == null ? 0L : latestShell.version();

        var next = ratchetFloor(state, Math.max(minShellVersion, latestVersion));
        long floor = effectiveFloor(
            next.shell().floor(), mirroredRemoteFloor, minShellVersion, latestVersion, currentVersion);

        Optional<Manifest.LatestShell> pending = Optional.ofNullable(latestShell)
                .filter(shell -> isUpgradeTarget(next, shell.version(), currentVersion, floor));

        return new ShellDecision(next, pending);
    }

    /**
     * Plancher effectif résolu : la plus haute de ancrage local, plancher mirroré,
     * plancher shell et {@code currentVersion} du tick courant. L'ancrage {@code currentVersion}
     * empêche de retomber sous la version en cours, même si state.json est corrompu.
     */
    public static long effectiveFloor(
            long persistedFloor, long mirroredRemoteFloor, long stampedFloor, long latestShellVersion, long currentVersion) {
        return Math.max(
            Math.max(persistedFloor, mirroredRemoteFloor),
            Math.max(Math.max(stampedFloor, latestShellVersion), currentVersion));
    }

    public static boolean acceptsShell(long shellVersion, long floor) {
        return shellVersion >= floor;
    }

    public static boolean isFaulty(State state, long shellVersion) {
        return state.shell().faulty().contains(shellVersion);
    }

    public static boolean isUpgradeTarget(State state, long candidateVersion, long currentVersion, long floor) {
        return candidateVersion > currentVersion
            && acceptsShell(candidateVersion, floor)
            && !isFaulty(state, candidateVersion);
    }

    public static State ratchetFloor(State state, long observedFloor) {
        var shell = state.shell();
        if (observedFloor <= shell.floor()) {
            return state;
        }
        return state.withShell(shell.withFloor(observedFloor));
    }

    /**
     * Marque un lancement cross-shell comme inflight pour {@code targetVersion}, en
     * incrémentant le compteur d'essais s'il vise déjà cette version.
     */
    public static State markLaunching(State state, long targetVersion) {
        var priorInflight = state.shell().inflight();
        int priorAttempts = priorInflight != null && priorInflight.version() == targetVersion
            ? priorInflight.attempts()
            : 0;
        return state.withShell(state.shell().withInflight(
            new State.InflightShell(targetVersion, priorAttempts + 1)));
    }

    /**
     * Réconcilie le suivi inflight avec la version en cours d'exécution au démarrage.
     */
    public static State reconcile(State state, long currentVersion) {
        var inflight = state.shell().inflight();
        if (inflight == null) {
            return state;
        }
        if (currentVersion >= inflight.version()) {
            return recordHealthy(state, currentVersion);
        }
        // Après 3 tentatives sans succès, la version cible est marquée cassée.
        if (inflight.attempts() < 3) {
            return state;
        }
        return state.withShell(
            faulted(state.shell(), inflight.version()).withInflight(null));
    }

    /**
     * Enregistre qu'{@code currentVersion} a booté correctement : efface l'inflight qui
     * pointe vers elle et ratchette le plancher pour l'ancrer contre l'effacement de
     * state.json.
     */
    public static State recordHealthy(State state, long currentVersion) {
        var shell = state.shell();
        var inflight = shell.inflight() != null && shell.inflight().version() <= currentVersion
            ? null
            : shell.inflight();
        return state.withShell(new State.ShellState(
            Math.max(shell.floor(), currentVersion),
            inflight,
            shell.faulty().stream().filter(v -> v != currentVersion).toList()));
    }

    private static State.ShellState faulted(State.ShellState shell, long version) {
        if (shell.faulty().contains(version)) {
            return shell;
        }
        return shell.withFaulty(Stream.concat(
                shell.faulty().stream(),
                Stream.of(version))
            .toList());
    }
}
