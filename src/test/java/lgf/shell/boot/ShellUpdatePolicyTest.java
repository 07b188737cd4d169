/*
 * Tests of ShellUpdatePolicy, which counts shell launch attempts in `State.ShellState` and decides
 * whether a newer shell is offered or only the floor is raised.
 */
package lgf.shell.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import lgf.shell.trust.Manifest;

class ShellUpdatePolicyTest {

    @Test
    void reconcilePromotesTheRunningShellOrMarksTheTargetFaultyAfterThreeAttempts() {
        // After two launches targeting shell 3 while shell 2 runs, reconcile leaves the state
        // unchanged.
        State twice = ShellUpdatePolicy.markLaunching(ShellUpdatePolicy.markLaunching(State.EMPTY, 3), 3);
        assertEquals(twice, ShellUpdatePolicy.reconcile(twice, 2));
        State thrice = ShellUpdatePolicy.markLaunching(twice, 3);
        // After the third launch, still on 2, target 3 becomes faulty and the in-flight record is
        // dropped. If 3 is running, it becomes the floor and nothing is faulty.
        assertEquals(new State.ShellState(0, null, List.of(3L)), ShellUpdatePolicy.reconcile(thrice, 2).shell());
        assertEquals(new State.ShellState(3, null, List.of()), ShellUpdatePolicy.reconcile(thrice, 3).shell());
    }

    @Test
    void decideOffersOnlyANewerNonFaultyShellAtOrAboveTheFloor() {
        var latest = new Manifest.LatestShell(3, "https://downloads.launcher.example/s.exe", "0".repeat(64), 10);
        State faulty = State.EMPTY.withShell(new State.ShellState(0, null, List.of(3L)));
        // Nothing is pending when the fourth argument already equals the latest version 3, when 3
        // is faulty, or when the fifth argument is 4, above 3.
        assertTrue(ShellUpdatePolicy.decide(State.EMPTY, 2, latest, 3, 0).pending().isEmpty());
        assertTrue(ShellUpdatePolicy.decide(faulty, 2, latest, 2, 0).pending().isEmpty());
        assertTrue(ShellUpdatePolicy.decide(State.EMPTY, 2, latest, 2, 4).pending().isEmpty());
        // A second argument of 4 offers nothing but raises the stored floor to 4.
        var raised = ShellUpdatePolicy.decide(State.EMPTY, 4, latest, 2, 0);
        assertTrue(raised.pending().isEmpty());
        assertEquals(4, raised.state().shell().floor());
    }
}
