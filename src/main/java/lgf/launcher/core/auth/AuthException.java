package lgf.launcher.core.auth;

/**
 * Échec de connexion ou de session. Le message, en français, est montré tel quel à
 * l'utilisateur par {@link lgf.launcher.core.UserErrors}.
 */
public class AuthException extends RuntimeException {

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
