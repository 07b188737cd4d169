/*
 * Runs DevModsGate.resolve off the JavaFX thread as a Task, for the given catalog, the owning
 * view's game id and the uuid. The view is required non-null and kept, so gameId is read when the
 * task runs rather than when it is built.
 */
package lgf.launcher.ui.pages.versions.view;

import java.util.Objects;

import javafx.concurrent.Task;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.install.DevModsGate;

class ModsViewClosure extends Task<DevModsGate.Result> {
    final ModCatalog prod;
    final String uuid;
    final ModsView view;

    ModsViewClosure(final ModsView view, final ModCatalog prod, final String uuid) {
        this.prod = prod;
        this.uuid = uuid;
        Objects.requireNonNull(view);
        this.view = view;
        super();
    }

    @Override
    protected DevModsGate.Result call() {
        // The Task's value is the gate result, read through the Task's value or success handling.
        return DevModsGate.resolve(prod, this.view.gameId, uuid);
    }
}
