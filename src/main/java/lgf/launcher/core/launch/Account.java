package lgf.launcher.core.launch;

public interface Account {
    String uuid();

    String username();

    String accessToken();

    /** Type transmis à --userType (msa par défaut). */
    default String userType() {
        // Used for the user_type launch variable when the account does not override it.
        return "msa";
    }

    /** clientId du compte — vide par défaut. */
    default String clientId() {
        return "";
    }
}
