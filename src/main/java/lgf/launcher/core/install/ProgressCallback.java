/*
 * Lets install steps report a label and a fraction; byte counts are optional and are dropped
 * unless an implementation overrides the four-argument overload.
 */
package lgf.launcher.core.install;

/**
 * Reçoit l'état d'avancement d'une opération d'installation : un libellé d'étape et une fraction
 * dans {@code [0,1]}.
 */
@FunctionalInterface
public interface ProgressCallback {

    /** Rapport synthétique : libellé et fraction. */
    void update(String step, double fraction);

    /** Surcharge avec octets : par défaut, délègue à la surcharge synthétique. */
    default void update(String step, double fraction, long bytesDone, long bytesTotal) {
        update(step, fraction);
    }

    /** Callback qui ignore tout. */
    static ProgressCallback noop() {
        // Drops every report, for callers that show no progress.
        return (s, f) -> {};
    }
}
