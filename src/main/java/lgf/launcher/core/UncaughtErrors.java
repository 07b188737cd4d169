/*
 * Prints uncaught exceptions to standard error, either as the default for every thread or for the
 * calling thread only; both handlers build the same text with report.
 */
package lgf.launcher.core;

/**
 * Filet ultime : toute exception non rattrapée ailleurs s'imprime sur la sortie d'erreur,
 * avec les détails fournis par {@link UserErrors}.
 */
public final class UncaughtErrors {

    private UncaughtErrors() {}

    /** Installe le gestionnaire par défaut, valable pour tous les threads. */
    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> System.err.print(report(thread, error)));
    }

    /** Installe le filet sur le thread courant. */
    public static void installOnCurrentThread() {
        Thread.currentThread().setUncaughtExceptionHandler(
                (thread, error) -> System.err.print(report(thread, error)));
    }

    static String report(Thread thread, Throwable error) {
        // A null thread is printed as "inconnu"; the report uses UserErrors details (version
        // header and full stack trace), not the translated message.
        String nom = thread != null ? thread.getName() : "inconnu";
        return "[LGF] Exception non rattrapée sur le thread « " + nom + " »\n"
                + UserErrors.describe(error).details();
    }
}
