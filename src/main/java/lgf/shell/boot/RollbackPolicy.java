package lgf.shell.boot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;

/** Machine d'état SHELL : reconciliation attempts, blacklist, known-good, rollback. */
public final class RollbackPolicy {

    /** Tentatives sur une même révision avant rollback. */
    public static final int MAX_ATTEMPTS = 3;

    /** Révisions distinctes en échec sur une même version shell → panne d'environnement probable. */
    public static final int RECONCILE_DISTINCT_FAULTY = 2;

    private RollbackPolicy() {}

    /**
     * Point d'entrée du lancement : reconcilie la dernière tentative inachevée (promu
     * known-good, blacklisté, ou simple nouvelle tentative) puis retourne le state propre.
     */
    public static State reconcile(State state) {
        var inflight = state.inflight();
        if (inflight == null) {
            return state;
        }
        if (state.knownGood().contains(new State.KnownGood(inflight.shellVersion(), inflight.revision()))) {
            return withInflight(state, null); // déjà promu : le cluster a été prouvé vivant
        }
        if (inflight.attempts() >= MAX_ATTEMPTS) {
            return new State(
                    previousKnownGood(state, inflight.revision()).orElse(0L),
                    state.floorRemote(),
                    state.knownGood(),
                    addDistinct(state.faulty(), new State.Faulty(
                            inflight.shellVersion(), inflight.revision(), inflight.shaSet())),
                    null,
                    state.shell());
        }
        return state;
    }

    public static State markLaunching(State state, long shellVersion, long revision, String shaSet) {
        var inflight = state.inflight();
        int attempts = inflight != null
                && inflight.shellVersion() == shellVersion
                && inflight.revision() == revision
                        ? inflight.attempts() : 0;
        return withInflight(state, new State.Inflight(shellVersion, revision, attempts + 1, shaSet));
    }

    public static State recordHealthy(State state, long shellVersion, long revision) {
        return new State(
                revision,
                Math.max(state.floorRemote(), revision),
                addDistinct(state.knownGood(), new State.KnownGood(shellVersion, revision)),
                state.faulty().stream()
                        .filter(f -> f.shellVersion() != shellVersion || f.revision() != revision)
                        .toList(),
                null,
                state.shell());
    }

    /** Panne STRUCTURAL : blacklist + rollback vers la dernière known-good. */
    public static State recordStructuralFailure(State state, long shellVersion, long revision, String shaSet) {
        return new State(
                previousKnownGood(state, revision).orElse(0L),
                state.floorRemote(),
                state.knownGood(),
                addDistinct(state.faulty(), new State.Faulty(shellVersion, revision, shaSet)),
                null,
                state.shell());
    }

    public static State recordFailure(State state, FailureClass failureClass,
                                      long shellVersion, long revision, String shaSet) {
        return failureClass == FailureClass.STRUCTURAL
                ? recordStructuralFailure(state, shellVersion, revision, shaSet)
                : state;
    }

    /** Écarte les entrées faulty des autres versions shell. */
    public static State purgeStaleFaulty(State state, long shellVersion) {
        var kept = state.faulty().stream()
                .filter(f -> f.shellVersion() == shellVersion)
                .toList();
        return kept.size() == state.faulty().size()
                ? state
                : new State(state.current(), state.floorRemote(),
                        state.knownGood(), kept, state.inflight(), state.shell());
    }

    /** Dernière révision known-good strictement inférieure à {@code below}, s'il en existe une. */
    public static OptionalLong previousKnownGood(State state, long below) {
        return state.knownGood().stream()
                .mapToLong(State.KnownGood::revision)
                .filter(r -> r < below)
                .max();
    }

    /** Le triplet (shell, révision, cluster) est-il blacklisté ? */
    public static boolean isFaulty(State state, long shellVersion, long revision, String shaSet) {
        return state.faulty().stream().anyMatch(f ->
                f.shellVersion() == shellVersion
                        && f.revision() == revision
                        && f.shaSet().equals(shaSet));
    }

    /** Trop de révisions distinctes en échec sur cette version shell → panne d'environnement probable : blocage total. */
    public static boolean isEnvironmentallyBlocked(State state, long shellVersion) {
        long distinctRevisions = state.faulty().stream()
                .filter(f -> f.shellVersion() == shellVersion)
                .mapToLong(State.Faulty::revision)
                .distinct()
                .count();
        return distinctRevisions >= RECONCILE_DISTINCT_FAULTY;
    }

    /** Identité d'un cluster de jars : empreinte de la liste triée des sha512 déclarés. */
    public static String shaSet(Manifest manifest) {
        return Hashing.sha512Hex(manifest.jars().stream()
                .map(Manifest.Jar::sha512)
                .sorted()
                .collect(Collectors.joining(":"))
                .getBytes(StandardCharsets.UTF_8));
    }

    private static State withInflight(State state, State.Inflight inflight) {
        return new State(state.current(), state.floorRemote(),
                state.knownGood(), state.faulty(), inflight, state.shell());
    }

    private static <T> List<T> addDistinct(List<T> list, T element) {
        if (list.contains(element)) {
            return list;
        }
        var copy = new ArrayList<>(list);
        copy.add(element);
        return List.copyOf(copy);
    }
}
