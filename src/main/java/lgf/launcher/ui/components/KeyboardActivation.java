package lgf.launcher.ui.components;

import java.util.function.BiConsumer;

import javafx.animation.PauseTransition;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.util.Duration;

/**
 * Lets non-button nodes be activated with Enter or Space, like a Button.
 */
public final class KeyboardActivation {

    /**
     * Pseudo-classe posée brièvement quand une touche d'activation est
     * pressée, pour un feedback visuel au clavier.
     */
    public static final PseudoClass KEY_PRESSED = PseudoClass.getPseudoClass("kbd-pressed");

    /**
     * Durée pendant laquelle {@link #KEY_PRESSED} reste appliquée.
     */
    private static final Duration FLASH_DURATION = Duration.millis(120);

    private KeyboardActivation() {}

    public static boolean isActivationKey(KeyCode code) {
        // Compares by enum name so the rule can be checked with plain strings.
        return isActivationKeyName(code.name());
    }

    static boolean isActivationKeyName(String keyCodeName) {
        return "ENTER".equals(keyCodeName) || "SPACE".equals(keyCodeName);
    }

    /**
     * Bind minimal sans feedback visuel.
     */
    public static void bind(Node node, Runnable action) {
        bind(node, null, action);
    }

    /**
     * @param pseudoClassSetter callback qui pose ({@code true}) puis retire
     *                          ({@code false}) {@link #KEY_PRESSED} après
     *                          un court délai ; peut être {@code null}
     */
    public static void bind(Node node, BiConsumer<PseudoClass, Boolean> pseudoClassSetter, Runnable action) {
        // Without focus traversal the node never gets key events, so the handler would never fire.
        node.setFocusTraversable(true);
        node.setOnKeyPressed(ev -> {
            if (!isActivationKey(ev.getCode())) return;
            // Consumed before the action so parent handlers do not also react to the same key.
            ev.consume();
            if (pseudoClassSetter != null) {
                pseudoClassSetter.accept(KEY_PRESSED, true);
                // A new transition per press; rapid presses can overlap, and the first to finish
                // clears the pseudo-class early.
                PauseTransition flash = new PauseTransition(FLASH_DURATION);
                flash.setOnFinished(p -> pseudoClassSetter.accept(KEY_PRESSED, false));
                flash.play();
            }
            action.run();
        });
    }
}
