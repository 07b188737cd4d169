/*
 * Rate-limits progress reports using nanosecond timestamps that the caller supplies.
 */
package lgf.launcher.core.install;

/**
 * Limite la fréquence des rapports de progression : un rapport n'est émis que si l'intervalle
 * minimal s'est écoulé depuis le précédent. L'instant courant est fourni par l'appelant.
 * L'état n'est pas synchronisé : chaque consommateur possède sa propre instance.
 */
public final class ProgressThrottle {

    private final long minIntervalNanos;
    private boolean hasEmitted = false;
    private long lastEmitNanos;

    public ProgressThrottle(long minIntervalMillis) {
        this.minIntervalNanos = minIntervalMillis * 1_000_000L;
    }

    /**
     * Indique si ce rapport doit être émis. Le premier rapport passe toujours.
     */
    public boolean tryEmit(long nowNanos) {
        // Comparing a difference rather than two timestamps still works if the values wrap. With
        // 100 ms, calls at 0, 50 and 100 ms return true, false, true.
        if (!hasEmitted || nowNanos - lastEmitNanos >= minIntervalNanos) {
            hasEmitted = true;
            lastEmitNanos = nowNanos;
            return true;
        }
        return false;
    }
}
