/*
 * A switch-style toggle. A circle graphic slides between x = -12 and x = 12 over 150 ms whenever
 * the selection changes, and its "active" style class is flipped on every change.
 */
package lgf.launcher.ui.components;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.scene.control.ToggleButton;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class LgfToggleButton extends ToggleButton {

    private final Circle thumb = new Circle(11);
    private final TranslateTransition anim = new TranslateTransition(Duration.millis(150), thumb);

    public LgfToggleButton() {
        getStyleClass().add("toggle-switch");

        setGraphic(thumb);
        thumb.getStyleClass().add("toggle-thumb");
        thumb.setTranslateX(-12);

        anim.setInterpolator(Interpolator.SPLINE(1, 0.7, 0, 0));

        selectedProperty().addListener((obs, wasOn, on) -> {
            if (thumb.getStyleClass().contains("active")) {
                thumb.getStyleClass().remove("active");
            } else {
                thumb.getStyleClass().add("active");
            }

            // Stopping first lets a quick second click send the thumb from wherever it currently
            // is toward the new target, instead of finishing the previous move.
            anim.stop();
            anim.setToX(on ? 12 : -12);
            anim.play();
        });
    }
}
