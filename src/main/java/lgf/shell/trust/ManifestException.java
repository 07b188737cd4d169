package lgf.shell.trust;

/**
 * Manifeste rejeté : JSON illisible, champ manquant, inattendu ou hors bornes.
 */
public class ManifestException extends RuntimeException {

    public ManifestException(String message) {
        super(message);
    }

    public ManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}
