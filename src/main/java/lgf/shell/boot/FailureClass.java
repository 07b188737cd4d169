package lgf.shell.boot;

import java.lang.reflect.InvocationTargetException;

/** Classe d'une panne de lancement du payload : elle décide du sort de la révision. */
public enum FailureClass {

    /** Les jars de la révision sont cassés (classe ou méthode introuvable, bytecode incompatible) : blacklist et rollback. */
    STRUCTURAL,

    /** Panne de l'environnement (bibliothèque native, carte graphique...) ou du code exécuté : état inchangé. */
    ENVIRONMENTAL;

    /**
     * Parcourt la chaîne des causes : JavaFX, par exemple, enveloppe l'erreur de
     * {@code start} dans une {@link RuntimeException}.
     */
    public static FailureClass classify(Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof UnsatisfiedLinkError) {
                return ENVIRONMENTAL;
            }
            if (t instanceof LinkageError
                    || t instanceof ReflectiveOperationException && !(t instanceof InvocationTargetException)) {
                return STRUCTURAL;
            }
        }
        return ENVIRONMENTAL;
    }
}
