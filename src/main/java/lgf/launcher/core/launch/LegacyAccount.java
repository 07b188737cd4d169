package lgf.launcher.core.launch;

/**
 * Compte local explicite : pseudo, UUID et jeton fournis par l'appelant.
 */
public record LegacyAccount(String username, String uuid, String accessToken)
        implements Account {
}
