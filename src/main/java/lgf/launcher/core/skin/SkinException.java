package lgf.launcher.core.skin;

/**
 * Échec d'une opération de skin. {@link #statusCode()} porte le statut HTTP d'un refus de
 * l'API Mojang (0 sinon) ; une erreur de ce type n'a pas de cause, pour que
 * {@link lgf.launcher.core.UserErrors} lise son statut.
 */
public class SkinException extends RuntimeException {

    private final int statusCode;

    public SkinException(String message) {
        this(message, 0);
    }

    public SkinException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }

    public SkinException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    /** Statut HTTP de la réponse refusée, 0 si l'erreur n'en vient pas. */
    public int statusCode() {
        return statusCode;
    }
}
