/*
 * Deletes payload revision directories that are not protected and returns the revisions actually
 * removed. Protected are the current and resolved revisions, the seed revision when positive, and
 * the newest known-good revision below current; when listing fails, nothing is deleted.
 */
package lgf.shell.boot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.DurableFiles;

/**
 * Balayage des payloads hors protections, principe de fail-open : un listing
 * impossible n'est pas une raison d'échouer.
 */
public final class PayloadGc {

    private PayloadGc() {}

    public static List<Long> sweep(AppLayout layout, State state, long resolvedRevision, long seedRevision) {
        var keep = new HashSet<Long>();
        keep.add(state.current());
        keep.add(resolvedRevision);
        // A seed revision of 0 or less means no seed, so nothing extra is protected.
        if (seedRevision > 0) {
            keep.add(seedRevision);
        }
        // Keeps the rollback target: with known-good revisions 3, 5 and 8 and current 8, revision
        // 5 is kept.
        RollbackPolicy.previousKnownGood(state, state.current()).ifPresent(keep::add);

        final List<Long> onDisk;
        try {
            onDisk = layout.payloadRevisions();
        } catch (IOException e) {
            System.err.println("GC des payloads ignoré (listing impossible) : " + e.getMessage());
            return List.of();
        }
        var removed = new ArrayList<Long>();
        for (long revision : onDisk) {
            // Only revisions whose deletion reports success are returned; a failed deletion leaves
            // the directory in place unreported.
            if (!keep.contains(revision) && DurableFiles.deleteTree(layout.payloadDir(revision))) {
                removed.add(revision);
            }
        }
        return List.copyOf(removed);
    }
}
