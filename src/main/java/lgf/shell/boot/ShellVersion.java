package lgf.shell.boot;

/**
 * Version du shell Java, portée par le shell lui-même et non par le manifeste signé.
 */
public final class ShellVersion {

    /** Incrémenter à chaque release. */
    public static final long CURRENT = 2;

    private ShellVersion() {}

    public static long current() {
        return CURRENT;
    }
}
