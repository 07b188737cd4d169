/*
 * Custom window title bar showing the launcher icon and name, with minimise and close buttons.
 * Pressing and dragging anywhere on it moves the stage through WindowDrag. Both buttons delegate
 * to WindowVisibility, so minimising may hide the window to the tray and closing quits the whole
 * application.
 */
package lgf.launcher.ui.shell;

import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import lgf.launcher.ui.components.LgfButton;

public class TitleBar extends BorderPane {
    public TitleBar(final Stage stage) {
        getStyleClass().add("title-bar");
        setPrefHeight(60);

        final WindowDrag drag = new WindowDrag();
        // Records how far the pointer is from the stage's top-left corner.
        setOnMousePressed(e -> drag.press(e.getScreenX(), e.getScreenY(), stage.getX(), stage.getY()));
        setOnMouseDragged(e -> {
            // The new stage corner keeps that recorded offset from the pointer.
            final double[] to = drag.drag(e.getScreenX(), e.getScreenY(), stage.getX(), stage.getY());
            stage.setX(to[0]);
            stage.setY(to[1]);
        });
        // Clears the anchor, so the next drag measures a fresh offset.
        setOnMouseReleased(_ -> drag.release());

        final Label title = new Label("LGF Launcher");
        title.getStyleClass().add("title-bar-label");

        // A missing icon resource fails at construction instead of showing an empty image.
        final ImageView cube = new ImageView(new Image(Objects
                .requireNonNull(getClass().getResource("/assets/icon/cube-40.png"))
                .toExternalForm()));

        final HBox branding = new HBox(8, cube, title);
        branding.setAlignment(Pos.CENTER_LEFT);

        final LgfButton minimize = LgfButton.primary("—");
        minimize.getStyleClass().add("title-bar-button");
        // May hide the stage to the tray instead of iconifying it, depending on platform and
        // settings.
        minimize.setOnAction(_ -> WindowVisibility.minimize(stage));

        final LgfButton close = LgfButton.danger("✕");
        close.getStyleClass().addAll("title-bar-button", "close");
        // Exits the application rather than just closing the window.
        close.setOnAction(_ -> WindowVisibility.quit(stage));

        final HBox buttons = new HBox(minimize, close);
        buttons.getStyleClass().add("title-bar-buttons");

        BorderPane.setAlignment(branding, Pos.CENTER_LEFT);

        setLeft(branding);
        setRight(buttons);
    }
}
