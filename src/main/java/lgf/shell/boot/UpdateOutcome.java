package lgf.shell.boot;

import java.util.Optional;

import lgf.shell.trust.Manifest;

/**
 * Résultat d'une mise à jour : la révision commise, le cas échéant, et le manifeste
 * associé, chacun sous forme d'{@link Optional}.
 */
public record UpdateOutcome(Optional<Long> committedRevision, Optional<Manifest> manifest) {

    public static final UpdateOutcome EMPTY = new UpdateOutcome(Optional.empty(), Optional.empty());

    /**
     * Un manifeste sans révision commise.
     */
    public static UpdateOutcome manifestOnly(Manifest manifest) {
        return new UpdateOutcome(Optional.empty(), Optional.of(manifest));
    }
}
