package lgf.launcher.core.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lgf.shell.boot.ShellVersion;

/**
 * Version du launcher affichée à l'utilisateur.
 *
 * <p>La forme est {@code <shell>.<payload>}, par exemple {@code 4.101} : la version du shell
 * d'abord, puis la propriété {@code payloadRevision} lue dans {@code version.properties}.
 */
public final class LauncherVersion {

    private LauncherVersion() {
    }

    /**
     * Version complète {@code <shell>.<payload>}, par exemple {@code 4.101}.
     *
     * <p>Une partie absente ou illisible vaut {@code ?}.
     */
    public static String display() {
        return shell() + "." + payload();
    }

    private static String shell() {
        try {
            return Long.toString(ShellVersion.current());
        } catch (LinkageError horsPayload) {
            return "?";
        }
    }

    private static String payload() {
        // try-with-resources accepts a null resource; the null check below handles a missing file.
        try (InputStream in = LauncherVersion.class.getResourceAsStream("/version.properties")) {
            if (in == null) {
                return "?";
            }
            Properties props = new Properties();
            props.load(in);
            // A missing key gives "?", so display can be "?.?" when both parts are missing.
            return props.getProperty("payloadRevision", "?");
        } catch (IOException illisible) {
            return "?";
        }
    }
}
