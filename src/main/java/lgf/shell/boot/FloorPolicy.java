package lgf.shell.boot;

import java.util.Collection;

/**
 * Règles du plancher de révisions.
 */
public final class FloorPolicy {

    private FloorPolicy() {}

    /** Plancher imposé par les manifestes : le plus grand {@code minSafeRevision}, 0 par défaut. */
    public static long minSafeFloor(Collection<Long> minSafeRevisions) {
        return minSafeRevisions.stream().mapToLong(Long::longValue).max().orElse(0);
    }

    /** Une révision locale n'est admise en repli que si elle atteint le plancher. */
    public static boolean permittedAsFallback(long candidateRevision, long minSafeFloor) {
        return candidateRevision >= minSafeFloor;
    }

    /**
     * Plancher effectif des révisions distantes : maximum du plancher persisté, du plancher
     * miroir, de la révision du seed et de la plus haute révision disque valide.
     */
    public static long remoteFloor(
        long persistedFloor, long mirroredFloor, long seedRevision, long highestOnDiskValid) {
        return Math.max(Math.max(persistedFloor, mirroredFloor), Math.max(seedRevision, highestOnDiskValid));
    }

    /** La frontière du plancher est acceptée (convention {@code >=}). */
    public static boolean acceptsRemote(long candidateRevision, long floor) {
        return candidateRevision >= floor;
    }

    /**
     * Le miroir n'est réécrit que pour une révision strictement postérieure au plancher stocké.
     */
    public static boolean shouldWriteMirror(long storedFloor, long candidateRevision) {
        return candidateRevision > Math.max(storedFloor, 0);
    }
}
