package lgf.launcher.core.launch;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

/**
 * Détection d'un crash immédiat après le lancement du jeu. Watchdog passif :
 * observe la sortie du processus ; s'il se termine avant l'expiration d'une
 * période de grâce, on le considère comme un lancement raté, sinon il a
 * tourné normalement.
 */
public final class CrashWatch {

    /** Grâce par défaut. */
    public static final Duration DEFAULT_GRACE = Duration.ofSeconds(30);

    /** Plafond de la grâce quand le processus s'est terminé avec le code 0. */
    public static final Duration CLEAN_EXIT_GRACE = Duration.ofSeconds(5);

    private CrashWatch() {
    }

    /** Sortie prématurée : code et durée d'exécution. */
    public record EarlyExit(int exitCode, Duration uptime) {
    }

    /**
     * Observe {@code process} et rend son issue à sa terminaison : terminaison
     * dans la fenêtre de grâce effective → {@link EarlyExit} ; au-delà →
     * {@code null}.
     */
    public static CompletableFuture<EarlyExit> watch(Process process, Duration grace) {
        Instant startedAt = Instant.now();
        // Uptime is measured from the call to watch, not from when the process started.
        return process.onExit().thenApply(p -> evaluate(
                p.exitValue(), Duration.between(startedAt, Instant.now()), grace));
    }

    /**
     * Verdict pur d'une terminaison observée, isolé de la mécanique du
     * processus. Pour une sortie code 0, la grâce est plafonnée à
     * {@link #CLEAN_EXIT_GRACE}.
     */
    static EarlyExit evaluate(int exitCode, Duration uptime, Duration grace) {
        // A clean exit is only treated as a failed launch within 5 s; for example, a 20 s run
        // ending with code 0 under a 30 s grace is accepted.
        Duration effectiveGrace = exitCode == 0 && grace.compareTo(CLEAN_EXIT_GRACE) > 0
                ? CLEAN_EXIT_GRACE
                : grace;
        // An uptime exactly equal to the grace still counts as an early exit.
        return uptime.compareTo(effectiveGrace) <= 0
                ? new EarlyExit(exitCode, uptime)
                : null;
    }
}
