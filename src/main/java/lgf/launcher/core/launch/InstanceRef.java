package lgf.launcher.core.launch;

/**
 * Identifiant d'une instance {@code (jeu, compte)}. Chaque segment est
 * restreint à {@code [a-zA-Z0-9_-]+} ; la validation se fait dans le
 * constructeur, quel que soit le site d'appel.
 */
public record InstanceRef(String gameId, String uuid) {

    private static final String SEGMENT = "[a-zA-Z0-9_-]+";

    public InstanceRef {
        // The pattern rules out path separators and dots, so each segment can be used as a single
        // path segment.
        if (gameId == null || !gameId.matches(SEGMENT))
            throw new IllegalArgumentException("Identifiant de jeu invalide : " + gameId);
        if (uuid == null || !uuid.matches(SEGMENT))
            throw new IllegalArgumentException("UUID de compte invalide : " + uuid);
    }

    /**
     * Référence d'instance, ou {@code null} si l'UUID manque ou est vide.
     */
    public static InstanceRef orNull(String gameId, String uuid) {
        // A blank UUID yields null, but an invalid game id still throws.
        return uuid == null || uuid.isBlank() ? null : new InstanceRef(gameId, uuid);
    }
}
