/*
 * Tests SessionManager and DeviceCodeFlow against the local StandIn server, with StandInSignIn
 * approving or declining codes. Persistence is checked by loading a second SessionManager on the
 * same accounts.json and comparing it with the first. SessionManager state is read on the JavaFX
 * thread through fx, after queued updates have run. Asynchronous steps such as polling, cancelling
 * and token renewal are awaited with bounded waits, so a failure shows up as a timeout instead of
 * a hang.
 */
package lgf.launcher.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.launcher.core.UserErrors;

class SessionManagerTest {

    /**
     * Each test gets a fresh folder, so accounts.json starts absent.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        // fx and reloaded queue work with Platform.runLater, which needs the toolkit started
        // first.
        StandInSignIn.start();
    }

    /** Reads a value on the JavaFX thread, after the updates already queued there. */
    private static <T> T fx(Supplier<T> read) throws Exception {
        var value = new CompletableFuture<T>();
        Platform.runLater(() -> value.complete(read.get()));
        // The ten-second limit makes a stuck JavaFX thread fail the test instead of hanging it.
        return value.get(10, TimeUnit.SECONDS);
    }

    private SessionManager reloaded(Path file) throws Exception {
        var session = new SessionManager(file);
        var loaded = new CountDownLatch(1);
        Platform.runLater(() -> {
            // The bootstrapping flag must still be true here, and the listener is added in the
            // same runnable. This way its change cannot happen unnoticed between the check and the
            // registration.
            session.bootstrap();
            assertTrue(session.bootstrappingProperty().get());
            session.bootstrappingProperty().addListener((o, was, is) -> loaded.countDown());
        });
        // The wait ends at the first change of the bootstrapping flag, when the saved accounts are
        // loaded.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        return session;
    }

    @Test
    void deviceCodeSignInIsSavedMadeCurrentAndReloaded() throws Exception {
        Path file = dir.resolve("accounts.json");
        var session = new SessionManager(file);
        MicrosoftAccount alice = StandInSignIn.signIn(session, "Alice");

        assertEquals("Alice", alice.username());
        // The UUID is 32 lowercase hex digits with no dashes.
        assertTrue(alice.uuid().matches("[0-9a-f]{32}"));
        assertEquals(List.of(alice), fx(session::accounts));
        assertEquals(alice, fx(() -> session.currentAccountProperty().get()));

        // A second manager on the same file proves both the account and the current choice were
        // written.
        var again = reloaded(file);
        assertEquals(List.of(alice), fx(again::accounts));
        assertEquals(alice.uuid(), fx(again::currentUuid));
    }

    @Test
    void cancelStopsThePolling() throws Exception {
        var prompted = new CountDownLatch(1);
        // The prompt handler only signals and never approves, so the flow keeps polling until it
        // is cancelled.
        var flow = DeviceCodeFlow.begin(prompt -> prompted.countDown());
        assertTrue(prompted.await(10, TimeUnit.SECONDS));
        flow.cancel(true);
        long until = System.currentTimeMillis() + 5000;
        // The thread list is checked every 50 ms for up to 5 s, until no thread named
        // "lgf-device-code" is left.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("lgf-device-code"))) {
            assertTrue(System.currentTimeMillis() < until, "polling still running after cancel");
            Thread.sleep(50);
        }
        // A cancelled flow makes get throw CancellationException, which must be classed as a
        // cancellation.
        assertTrue(UserErrors.isCancellation(assertThrowsCause(flow)));
    }

    @Test
    void declinedCodeFailsWithItsMessage() throws Exception {
        // The "decline=1" form makes the server decline, and its message must reach the user
        // unchanged.
        var flow = DeviceCodeFlow.begin(prompt -> StandInSignIn.answer(prompt, "decline=1"));
        assertEquals("Connexion refusée sur la page Microsoft.",
                UserErrors.describe(assertThrowsCause(flow)).message());
    }

    @Test
    void selectAndRemoveFollowTheChoice() throws Exception {
        Path file = dir.resolve("accounts.json");
        var session = new SessionManager(file);
        MicrosoftAccount bob = StandInSignIn.signIn(session, "Bob");
        MicrosoftAccount carl = StandInSignIn.signIn(session, "Carl");
        // The account signed in last becomes the current one.
        assertEquals(carl.uuid(), fx(session::currentUuid));

        // Waiting on the returned future ensures the choice is saved before the file is reloaded.
        session.selectAccount(bob.uuid()).get(10, TimeUnit.SECONDS);
        assertEquals(bob.uuid(), fx(session::currentUuid));
        assertEquals(bob.uuid(), fx(reloaded(file)::currentUuid));

        session.removeAccount(bob.uuid()).get(10, TimeUnit.SECONDS);
        assertEquals(List.of(carl), fx(session::accounts));
        // Removing the current account falls back to the one that remains.
        assertEquals(carl.uuid(), fx(session::currentUuid));
        assertEquals(List.of(carl), fx(reloaded(file)::accounts));
    }

    @Test
    void expiredGameTokenIsRenewedAtStart() throws Exception {
        Path file = dir.resolve("accounts.json");
        MicrosoftAccount dana = StandInSignIn.signIn(new SessionManager(file), "Dana");
        // The expiry is set to 0 by a text replacement that depends on the saved file using
        // exactly "expiresAt": followed by one space.
        Files.writeString(file, Files.readString(file).replace("\"expiresAt\": " + dana.expiresAt(), "\"expiresAt\": 0"));

        var session = reloaded(file);
        long until = System.currentTimeMillis() + 10_000;
        MicrosoftAccount current;
        // Polls for up to ten seconds until renewal replaces the current account with a non-zero
        // expiry.
        while ((current = (MicrosoftAccount) fx(() -> session.currentAccountProperty().get())).expiresAt() == 0) {
            assertTrue(System.currentTimeMillis() < until, "token not renewed");
            Thread.sleep(50);
        }
        assertNotEquals(dana.accessToken(), current.accessToken());
        assertTrue(current.expiresAt() > Instant.now().getEpochSecond());
        // Renewal must also rewrite the file, not only the in-memory account.
        assertFalse(Files.readString(file).contains("\"expiresAt\": 0"));
    }

    @Test
    void revalidationNeedsTheSameKnownAccount() {
        assertTrue(AccountRevalidation.stillValid("a1", "a1"));
        assertFalse(AccountRevalidation.stillValid("a1", "b2"));
        // Two nulls are not counted as the same account.
        assertFalse(AccountRevalidation.stillValid(null, null));
    }

    /**
     * Returns the wrapper itself: ExecutionException for a failure, CancellationException for a
     * cancel. The callers must therefore see through it. Success or a timeout fails the test.
     */
    private static Throwable assertThrowsCause(CompletableFuture<?> flow) {
        try {
            flow.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException | java.util.concurrent.CancellationException e) {
            return e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("the flow succeeded");
    }
}
