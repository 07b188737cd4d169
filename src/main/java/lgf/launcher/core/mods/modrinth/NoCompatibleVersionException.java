/*
 * Signals a real absence of matching versions; as an IOException, it is also caught by generic
 * IOException handlers.
 */
package lgf.launcher.core.mods.modrinth;

import java.io.IOException;

/**
 * Le projet existe mais n'a aucune version pour le couple loader/version demandé.
 */
public class NoCompatibleVersionException extends IOException {
    public NoCompatibleVersionException(String message) { super(message); }
}
