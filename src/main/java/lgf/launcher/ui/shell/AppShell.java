/*
 * Lays out the main window: title bar on top, navigation on the left, and the page area in the
 * centre. The page area follows the navigation bar's selected-page property, so picking an entry
 * swaps the page shown.
 */
package lgf.launcher.ui.shell;

import java.util.function.Consumer;

import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import lgf.launcher.ui.shell.navigation.NavigationBar;

public class AppShell extends BorderPane {
    private static final double CORNER_RADIUS = 12.0;

    public AppShell(final Stage stage, final Consumer<String> applyStyle) {
        getStyleClass().add("app-shell");

        final NavigationBar navigation = new NavigationBar();
        final ContentArea content = new ContentArea(navigation.selectedPageProperty(), applyStyle);

        setTop(new TitleBar(stage));
        setLeft(navigation);
        setCenter(content);

        // Clip arcs are diameters, so twice the 12 px radius gives 24. Binding to the shell's size
        // keeps the corners rounded as it resizes.
        final Rectangle clip = new Rectangle();
        clip.setArcWidth(CORNER_RADIUS * 2);
        clip.setArcHeight(CORNER_RADIUS * 2);
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
    }
}
