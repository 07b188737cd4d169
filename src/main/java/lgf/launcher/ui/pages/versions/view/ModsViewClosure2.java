/*
 * Fetches Modrinth project details for a list of ids as a JavaFX Task, so the network call stays
 * off the UI thread.
 */
package lgf.launcher.ui.pages.versions.view;

import java.util.List;
import java.util.Objects;

import javafx.concurrent.Task;

import lgf.launcher.core.mods.modrinth.ModrinthClient;
import lgf.launcher.core.mods.modrinth.dto.ModrinthProject;

class ModsViewClosure2 extends Task<List<ModrinthProject>> {
    final List ids;

    ModsViewClosure2(final ModsView view, final List ids) {
        this.ids = ids;
        // The view is only checked for null; the task never stores it.
        Objects.requireNonNull(view);
        super();
    }

    @Override
    protected List<ModrinthProject> call() throws Exception {
        return ModrinthClient.getProjects(this.ids);
    }
}
