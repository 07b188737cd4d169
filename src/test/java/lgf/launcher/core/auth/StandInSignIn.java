package lgf.launcher.core.auth;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import lgf.stubs.StandIn;

/** Signs players in through the stand-in, approving the code on its page as a person would. */
public final class StandInSignIn {

    private StandInSignIn() {}

    /** Starts the stand-in and the JavaFX toolkit (once per JVM). */
    public static void start() {
        StandIn.shared();
        try {
            Platform.startup(() -> Platform.setImplicitExit(false));
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    /** Approves (or declines) the prompt's code on the stand-in's verification page. */
    static void answer(DeviceCodeFlow.Prompt prompt, String form) {
        try {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(prompt.verificationUri()))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("code=" + prompt.userCode() + "&" + form)).build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Device code, approval for {@code name}, then {@link SessionManager#addAccount}. */
    static MicrosoftAccount signIn(SessionManager session, String name) throws Exception {
        return DeviceCodeFlow.begin(prompt -> answer(prompt, "name=" + name))
                .thenCompose(session::addAccount).get(30, TimeUnit.SECONDS);
    }

    /** A signed-in account of a new session kept in a temporary folder. */
    public static MicrosoftAccount signIn(String name) throws Exception {
        start();
        return signIn(new SessionManager(Files.createTempDirectory("lgf-session").resolve("accounts.json")), name);
    }
}
