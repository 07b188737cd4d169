package lgf.launcher.core.catalog;

/** Le canal de développement ne peut pas servir ce jeu : hors ligne, jeu absent, compte non autorisé. */
public class DevChannelException extends RuntimeException {

    public DevChannelException(String message) {
        super(message);
    }

    public DevChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
