package lgf.shell.boot;

import java.util.Set;

/**
 * Ensemble gelé des modules que le runtime du shell doit embarquer ; vérifié à
 * l'exécution par {@link SelfTest}.
 */
public final class ShellModules {

    public static final Set<String> FROZEN = Set.of(
            "java.base",
            "java.net.http",
            "java.desktop",
            "jdk.crypto.ec",
            "java.naming",
            "jdk.zipfs",
            "jdk.charsets",
            "jdk.localedata",
            "java.sql",
            "java.management",
            "jdk.management",
            "java.prefs",
            "java.scripting",
            "java.xml",
            "jdk.unsupported",
            "javafx.base",
            "javafx.graphics",
            "javafx.controls",
            "javafx.fxml");

    private ShellModules() {}
}
