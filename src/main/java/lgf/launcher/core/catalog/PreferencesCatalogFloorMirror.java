/*
 * Keeps the catalog revision floor as a long in the user Preferences tree. Reads clamp a negative
 * stored value to zero, and writes only ever raise the stored value.
 */
package lgf.launcher.core.catalog;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Miroir (Preferences) du plancher anti-rollback du catalogue, conservé hors du dossier du launcher.
 */
public final class PreferencesCatalogFloorMirror implements CatalogFloorMirror {

    private static final String NODE_PATH = "lgf/launcher";
    private static final String KEY = "catalogFloor";

    private final Preferences node;

    public PreferencesCatalogFloorMirror() {
        this(Preferences.userRoot().node(NODE_PATH));
    }

    /**
     * Takes any Preferences node, so the fixed path used by the public constructor can be
     * replaced.
     */
    PreferencesCatalogFloorMirror(Preferences node) {
        this.node = node;
    }

    @Override
    public long readFloor() {
        return Math.max(0, node.getLong(KEY, 0));
    }

    @Override
    public void bumpTo(long revision) {
        long current = Math.max(0, node.getLong(KEY, 0));
        // A lower or equal revision is ignored, so the floor cannot move backwards through this
        // method.
        if (revision <= current) {
            return;
        }
        node.putLong(KEY, revision);
        // flush pushes the value to the backing store; if it fails the error is only logged, and
        // the new floor may exist only in memory.
        try {
            node.flush();
        } catch (BackingStoreException e) {
            System.err.println("Miroir HKCU catalogue inaccessible : " + e.getMessage());
        }
    }
}
