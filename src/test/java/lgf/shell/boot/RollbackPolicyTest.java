/*
 * Unit tests of RollbackPolicy and FailureClass and of their effect on State and BootResolver. The
 * first test installs two signed payloads and marks revision 3 as launching. It then checks that
 * an environmental failure leaves the state untouched, while a structural one moves current back
 * to 2 and records 3 as faulty. The second test works on State values only: it counts repeated
 * launch attempts, rolls back through reconcile, matches faults by sha set and checks the
 * environment block.
 */
package lgf.shell.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.shell.fs.AppLayout;
import lgf.shell.trust.Manifest;

/** Rollback : classe de panne, blacklist, tentatives, blocage d'environnement. */
class RollbackPolicyTest {

    /**
     * An instance field, so each test gets a fresh directory.
     */
    @TempDir
    Path tmp;

    @Test
    void structuralFailureBlacklistsTheRevisionAndThePreviousKnownGoodBoots() throws Exception {
        KeyPair key = TestPayloads.newKey();
        AppLayout layout = new AppLayout(tmp);
        TestPayloads.writePayload(layout, 2, "jar-2".getBytes(StandardCharsets.UTF_8), key);
        Manifest third = TestPayloads.writePayload(layout, 3, "jar-3".getBytes(StandardCharsets.UTF_8), key);
        // Derived from the jar list of revision 3's manifest. Faulty entries are matched on this
        // value along with the two numbers.
        String shaSet = RollbackPolicy.shaSet(third);
        // The state starts at current 3 with revision 2 as known good, and is then marked as
        // launching revision 3 under the arguments 2, 3 and the sha set.
        State launching = RollbackPolicy.markLaunching(
            new State(3, 3, List.of(new State.KnownGood(2, 2)), List.of(), null), 2, 3, shaSet);

        // JavaFX enveloppe l'erreur de start : la classe se lit dans la cause.
        FailureClass environmental = FailureClass.classify(
            new RuntimeException("Exception in Application start method", new UnsatisfiedLinkError("prism")));
        // `assertSame` shows that an environmental failure returns the very same State instance,
        // so nothing is rolled back.
        assertSame(launching, RollbackPolicy.recordFailure(launching, environmental, 2, 3, shaSet));
        // An InvocationTargetException wrapping an IllegalStateException also counts as
        // environmental, while a missing Main class counts as structural.
        assertEquals(FailureClass.ENVIRONMENTAL,
            FailureClass.classify(new InvocationTargetException(new IllegalStateException())));
        assertEquals(FailureClass.STRUCTURAL, FailureClass.classify(new ClassNotFoundException("lgf.launcher.Main")));

        FailureClass structural = FailureClass.classify(
            new RuntimeException("Exception in Application start method", new NoClassDefFoundError("lgf/launcher/App")));
        // The result is committed and reloaded, so the checks below cover the on-disk round trip.
        StateStore.commit(layout, RollbackPolicy.recordFailure(launching, structural, 2, 3, shaSet));
        State failed = StateStore.load(layout);
        assertEquals(2, failed.current());
        assertEquals(List.of(new State.Faulty(2, 3, shaSet)), failed.faulty());
        assertNull(failed.inflight());
        // The resolver skips faulty revision 3 and boots known-good revision 2.
        assertEquals(2, BootResolver.resolve(layout, failed, List.of(key.getPublic()), 2).orElseThrow().revision());
    }

    @Test
    void repeatedAttemptsRollBackAndTwoFaultyRevisionsBlockTheEnvironment() {
        State installed = new State(3, 3, List.of(new State.KnownGood(2, 2)), List.of(), null);
        // After two attempts, reconcile returns an equal state, because the attempt count is still
        // below its limit.
        State twice = RollbackPolicy.markLaunching(RollbackPolicy.markLaunching(installed, 2, 3, "a"), 2, 3, "a");
        assertEquals(twice, RollbackPolicy.reconcile(twice));
        State thrice = RollbackPolicy.markLaunching(twice, 2, 3, "a");
        // Launching a different revision and sha set starts a new in-flight record at 1 attempt
        // instead of reaching a fourth.
        assertEquals(1, RollbackPolicy.markLaunching(thrice, 2, 4, "b").inflight().attempts());

        // At three attempts, reconcile rolls back to 2, clears the in-flight marker and records
        // (2, 3, "a") as faulty.
        State rolledBack = RollbackPolicy.reconcile(thrice);
        assertEquals(2, rolledBack.current());
        assertNull(rolledBack.inflight());
        assertTrue(RollbackPolicy.isFaulty(rolledBack, 2, 3, "a"));
        // The fault matches only the same sha set; another set for the same numbers is not faulty.
        assertFalse(RollbackPolicy.isFaulty(rolledBack, 2, 3, "other-cluster"));
        assertFalse(RollbackPolicy.isEnvironmentallyBlocked(rolledBack, 2));
        // A second structural failure under 2 blocks that environment but leaves 3 unaffected.
        State blocked = RollbackPolicy.recordStructuralFailure(rolledBack, 2, 2, "c");
        assertTrue(RollbackPolicy.isEnvironmentallyBlocked(blocked, 2));
        assertFalse(RollbackPolicy.isEnvironmentallyBlocked(blocked, 3));

        // Once 3 is recorded healthy, it joins the known-good list, and reconciling a later launch
        // clears the in-flight marker instead of rolling back.
        State healthyBefore = RollbackPolicy.markLaunching(RollbackPolicy.recordHealthy(installed, 2, 3), 2, 3, "a");
        assertEquals(List.of(new State.KnownGood(2, 2), new State.KnownGood(2, 3)), healthyBefore.knownGood());
        assertNull(RollbackPolicy.reconcile(healthyBefore).inflight());
    }
}
