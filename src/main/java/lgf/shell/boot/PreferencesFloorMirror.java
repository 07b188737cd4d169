/*
 * Stores the remote revision floor and the shell version floor as longs under two keys of one
 * Preferences node. Reads clamp to 0, and writes are filtered by FloorPolicy and then flushed.
 */
package lgf.shell.boot;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/** Miroir des floors via java.util.prefs. */
public final class PreferencesFloorMirror implements FloorMirror {

    /** Nœud préférences portant le miroir des floors. */
    public static final String NODE_PATH = "lgf/launcher";

    private static final String KEY = "floorRemote";
    private static final String SHELL_KEY = "shellFloor";

    private final Preferences node;

    public PreferencesFloorMirror(Preferences node) {
        this.node = node;
    }

    @Override
    public long readFloor() {
        return read(KEY);
    }

    @Override
    public void bumpTo(long revision) {
        bump(KEY, revision);
    }

    /** Floor de version du shell (anti-downgrade). */
    public long readShellFloor() {
        return read(SHELL_KEY);
    }

    public void bumpShellTo(long version) {
        bump(SHELL_KEY, version);
    }

    private long read(String key) {
        // A missing key reads as 0, and a stored negative such as -4 also reads as 0.
        return Math.max(0, node.getLong(key, 0));
    }

    private void bump(String key, long value) {
        // FloorPolicy judges the raw stored value against the new one; when it declines, nothing
        // is put or flushed.
        if (!FloorPolicy.shouldWriteMirror(node.getLong(key, 0), value)) {
            return;
        }
        node.putLong(key, value);
        try {
            node.flush();
        } catch (BackingStoreException e) {
            // A failed flush is only logged; the value already put stays in the node.
            System.err.println("Miroir HKCU inaccessible (" + key + ") : " + e.getMessage());
        }
    }
}
