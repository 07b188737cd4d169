package lgf.shell.boot;

/**
 * Porte de santé : le payload signale ici que l'UI est réellement servie.
 * No-op tant qu'aucun signal n'est armé.
 */
public final class HealthBeacon {

    private static volatile HealthSignal signal;

    private HealthBeacon() {}

    public static void set(HealthSignal signal) {
        HealthBeacon.signal = signal;
    }

    /** Appelé par le payload. */
    public static void fire() {
        HealthSignal current = signal;
        if (current != null) {
            current.markHealthy();
        }
    }

    /** Désarme le signal. */
    public static void reset() {
        signal = null;
    }
}
