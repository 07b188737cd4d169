/*
 * Holds a navigation entry's page id, shown label and icon style class.
 */
package lgf.launcher.ui.shell.navigation;

public record Tab(
        String id,
        String label,
        String styleTag
) {
}
