package lgf.shell.boot;

import java.util.List;

/**
 * Suivi d'état persistant entre les runs ; c'est ce qui donne au launcher la mémoire nécessaire pour la marche arrière, l'auto-réparation et le suivi des traces.
 *
 * @param knownGood   versions connues stables
 * @param floorRemote plancher distant ; référence de la borne anti-downgrade
 * @param shell       état de bascule du shell : plancher, inflight et versions connues cassées
 */
public record State(
        long current,
        long floorRemote,
        List<KnownGood> knownGood,
        List<Faulty> faulty,
        Inflight inflight,
        ShellState shell) {

    public State {
        knownGood = List.copyOf(knownGood);
        faulty = List.copyOf(faulty);
        if (shell == null) shell = ShellState.EMPTY;
    }

    /** Construction sans état shell. */
    public State(long current, long floorRemote, List<KnownGood> knownGood, List<Faulty> faulty, Inflight inflight) {
        this(current, floorRemote, knownGood, faulty, inflight, ShellState.EMPTY);
    }

    /** Construction minimale avec repli vide sur tous les champs par défaut. */
    public State(long current) {
        this(current, 0, List.of(), List.of(), null);
    }

    /**
     * Repli vide.
     */
    public static final State EMPTY = new State(0);

    public State withShell(ShellState newShell) {
        return new State(current, floorRemote, knownGood, faulty, inflight, newShell);
    }

    /**
     * Enregistrement d'un jeu connu stable.
     */
    public record KnownGood(long shellVersion, long revision) {}

    /**
     * Enregistrement d'un jeu connu defectueux.
     */
    public record Faulty(long shellVersion, long revision, String shaSet) {}

    /**
     * Enregistrement de la tentative actuelle en vol.
     */
    public record Inflight(long shellVersion, long revision, int attempts, String shaSet) {}

    public record ShellState(long floor, InflightShell inflight, List<Long> faulty) {
        public ShellState {
            faulty = List.copyOf(faulty);
        }

        public static final ShellState EMPTY = new ShellState(0, null, List.of());

        public ShellState withFloor(long newFloor) {
            return new ShellState(newFloor, inflight, faulty);
        }

        public ShellState withInflight(InflightShell newInflight) {
            return new ShellState(floor, newInflight, faulty);
        }

        public ShellState withFaulty(List<Long> newFaulty) {
            return new ShellState(floor, inflight, newFaulty);
        }
    }

    public record InflightShell(long version, int attempts) {}
}
