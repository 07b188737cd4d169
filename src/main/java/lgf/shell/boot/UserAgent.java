package lgf.shell.boot;

/**
 * User-Agent envoyé sur les requêtes du shell, incluant la version du shell.
 */
public final class UserAgent {

    public static final String VALUE = "LGF-Launcher-Shell/" + ShellVersion.current();

    private UserAgent() {}
}
