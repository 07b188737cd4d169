/*
 * Returns the game profiles other than the current one, comparing them by id. A null list gives an
 * empty list, and a null current profile keeps every entry.
 */
package lgf.launcher.core.install;

import java.util.List;
import java.util.Objects;

/** Helpers for choosing among game profiles. */
public final class GameChoices {

    private GameChoices() {
    }

    public static List<GameProfile> othersThan(List<GameProfile> games, GameProfile current) {
        if (games == null) {
            return List.of();
        }
        return games.stream()
                .filter(game -> !sameGame(game, current))
                .toList();
    }

    private static boolean sameGame(GameProfile a, GameProfile b) {
        // A null on either side never counts as the same game, so null entries pass the filter.
        return a != null && b != null && Objects.equals(a.id(), b.id());
    }
}
