/*
 * Decides whether the active account may play a catalog game by matching its UUID against the
 * game's allow-list, ignoring dashes and letter case.
 */
package lgf.launcher.core.install;

import java.util.List;
import java.util.Locale;

import lgf.launcher.core.catalog.ModCatalog;

/**
 * Access check for game instances.
 * A null or empty UUID list means the game is available to everyone.
 */
public final class GameAccess {

    private GameAccess() {
    }

    public static boolean isAllowed(ModCatalog.Game game, String activeUuid) {
        List<String> allowed = game.allowedUuids();
        if (allowed == null || allowed.isEmpty()) {
            return true;
        }
        if (activeUuid == null) {
            return false;
        }
        String normalized = normalize(activeUuid);
        // Both sides are normalized the same way, so "ABCD-12" and "abcd12" both become "abcd12"
        // and match. A null entry in the list becomes an empty string.
        return allowed.stream().anyMatch(u -> normalize(u).equals(normalized));
    }

    private static String normalize(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }
}
