/*
 * Builds buttons that differ only by one CSS style class chosen from the variant, so their look
 * comes entirely from the stylesheet; the three factory methods are shortcuts to the constructor.
 */
package lgf.launcher.ui.components;

import javafx.scene.control.Button;

public class LgfButton extends Button {

    public enum Variant {
        PRIMARY,
        SECONDARY,
        DANGER
    }

    public LgfButton(String text, Variant variant) {
        super(text);
        // The switch expression has no default, so it must cover every Variant: adding a constant
        // without a case here stops compilation.
        getStyleClass().add(switch (variant) {
            case PRIMARY -> "primary-button";
            case SECONDARY -> "secondary-button";
            case DANGER -> "danger-button";
        });
    }

    public static LgfButton primary(String text) {
        return new LgfButton(text, Variant.PRIMARY);
    }

    public static LgfButton secondary(String text) {
        return new LgfButton(text, Variant.SECONDARY);
    }

    public static LgfButton danger(String text) {
        return new LgfButton(text, Variant.DANGER);
    }
}
