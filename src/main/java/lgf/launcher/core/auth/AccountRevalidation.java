package lgf.launcher.core.auth;

/**
 * Garde des résultats asynchrones : un résultat n'est appliqué que si le compte pour lequel
 * il a été demandé est toujours le compte actif.
 */
public final class AccountRevalidation {

    private AccountRevalidation() {}

    /** Vrai si {@code capturedUuid} est connu et égal au compte actif. */
    public static boolean stillValid(String capturedUuid, String currentUuid) {
        return capturedUuid != null && capturedUuid.equals(currentUuid);
    }
}
