package lgf.launcher.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import lgf.launcher.core.auth.DeviceCodeFlow;
import lgf.launcher.core.auth.MicrosoftAccount;
import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.auth.StandInSignIn;

/**
 * Drives the real pages on the JavaFX thread (under Xvfb in CI) and reads what the user sees:
 * the text of the visible nodes that carry a style class.
 */
public final class Ui {

    private Ui() {}

    /** Runs {@code action} on the JavaFX thread and returns its result. */
    public static <T> T fx(Callable<T> action) throws Exception {
        StandInSignIn.start();
        var result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    public static void run(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** Waits (20 s at most) until {@code condition}, read on the JavaFX thread, holds. */
    public static void until(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for: " + what);
            Thread.sleep(50);
        }
    }

    /** Shows {@code page} in a window with the launcher's style sheets, as the shell does. */
    public static <T extends Region> T show(T page) {
        Scene scene = new Scene(page, 1100, 760);
        scene.getStylesheets().addAll(Ui.class.getResource("/assets/theme/style.css").toExternalForm(),
                Ui.class.getResource("/assets/theme/lgf/css/palette.css").toExternalForm());
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.show();
        return page;
    }

    /** Every node under {@code root}, root included. */
    public static Stream<Node> all(Node root) {
        return root instanceof Parent p
                ? Stream.concat(Stream.of(root), p.getChildrenUnmodifiable().stream().flatMap(Ui::all))
                : Stream.of(root);
    }

    /** Whether the node and all its ancestors are visible. */
    public static boolean seen(Node node) {
        return node.isVisible() && (node.getParent() == null || seen(node.getParent()));
    }

    /** The visible nodes under {@code root} carrying {@code styleClass}. */
    public static List<Node> nodes(Node root, String styleClass) {
        return all(root).filter(n -> n.getStyleClass().contains(styleClass) && seen(n)).toList();
    }

    /** Texts of the visible labels and buttons under {@code root} carrying {@code styleClass}. */
    public static List<String> texts(Node root, String styleClass) {
        return nodes(root, styleClass).stream().map(n -> ((Labeled) n).getText()).toList();
    }

    /** The visible node with {@code styleClass} that holds a label reading {@code text}. */
    public static Node holding(Node root, String styleClass, String text) {
        return nodes(root, styleClass).stream()
                .filter(n -> all(n).anyMatch(c -> c instanceof Labeled l && text.equals(l.getText())))
                .findFirst().orElseThrow(() -> new AssertionError("no " + styleClass + " with " + text));
    }

    /** Clicks a node: a button fires, any other node gets a primary click. */
    public static void click(Node node) {
        if (node instanceof ButtonBase button) {
            button.fire();
            return;
        }
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** Approves a device code on the stand-in's verification page for the player {@code name}. */
    public static void approve(String userCode, String name) {
        try {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://www.microsoft.com/link"))
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString("code=" + userCode + "&name=" + name)).build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs {@code name} in to the launcher's session, which makes it the current account. */
    public static MicrosoftAccount signIn(String name) throws Exception {
        StandInSignIn.start();
        return DeviceCodeFlow.begin(prompt -> approve(prompt.userCode(), name))
                .thenCompose(SessionManager.get()::addAccount).get(30, TimeUnit.SECONDS);
    }
}
