package lgf.shell.boot;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watchdog utilisé comme filet de sécurité contre les blocages au boot. Si le
 * watchdog n'est pas désarmé dans {@code timeoutMillis}, il exécute l'action de
 * timeout une seule fois.
 */
public final class Watchdog {

    private final long timeoutMillis;
    private final Runnable onTimeout;
    private final AtomicBoolean settled = new AtomicBoolean(false);
    private volatile Thread thread;

    public Watchdog(long timeoutMillis, Runnable onTimeout) {
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeout positif requis : " + timeoutMillis);
        }
        this.timeoutMillis = timeoutMillis;
        this.onTimeout = onTimeout;
    }

    /**
     * Watchdog réel pour la production : termine abruptement le processus avec
     * {@code exitCode} sur timeout.
     */
    public static Watchdog halting(long timeoutMillis, int exitCode) {
        return new Watchdog(
                timeoutMillis,
                () -> Runtime.getRuntime().halt(exitCode));
    }

    /**
     * Démarre le watchdog sur un thread démon.
     */
    public void arm() {
        Thread t = new Thread(this::run, "lgf-shell-watchdog");
        t.setDaemon(true);
        this.thread = t;
        t.start();
    }

    /** Le lancement est devenu sain : le watchdog est désarmé. */
    public void markHealthy() {
        disarm();
    }

    /**
     * Annule le timer s'il ne s'est pas encore déclenché.
     */
    public void disarm() {
        if (settled.compareAndSet(false, true)) {
            Thread t = thread;
            if (t != null) {
                t.interrupt();
            }
        }
    }

    private void run() {
        try {
            Thread.sleep(timeoutMillis);
        } catch (InterruptedException e) {
            // Interrompu par disarm : rien à faire.
            return;
        }
        if (settled.compareAndSet(false, true)) {
            onTimeout.run();
        }
    }
}
