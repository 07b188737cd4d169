/*
 * Lays out the launcher sidebar as a vertical stack: four top buttons, a growing spacer, then the
 * settings button pinned to the bottom. Every button shares one selected-page property. Any change
 * to it, whether from a click or from outside through the exposed property, restyles the buttons
 * so only the matching one carries the active class.
 */
package lgf.launcher.ui.shell.navigation;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class NavigationBar extends VBox {
    private static final List<Tab> TOP_TABS = List.of(
            new Tab("home", "Accueil", "nav-icon-home"),
            new Tab("skin", "Skin", "nav-icon-skin"),
            new Tab("versions", "Jeux", "nav-icon-version"),
            new Tab("profile", "Comptes", "nav-icon-account")
    );

    private static final Tab BOTTOM_TAB =
            new Tab("settings", "Réglages", "nav-icon-settings");

    /**
     * Starts on the first top tab, so the home button is active before any click.
     */
    private final StringProperty selectedPage =
            new SimpleStringProperty(TOP_TABS.getFirst().id());

    public NavigationBar() {
        getStyleClass().add("nav-bar");
        setPrefWidth(120);

        TOP_TABS.stream().map(tab -> new NavButton(tab, selectedPage)).forEach(getChildren()::add);

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        getChildren().add(spacer);
        getChildren().add(new NavButton(BOTTOM_TAB, selectedPage));

        // The listener only fires on later changes, so the initial page is applied by hand right
        // after.
        selectedPage.addListener((observable, oldPage, newPage) -> updateActive(newPage));
        updateActive(selectedPage.get());
    }

    public StringProperty selectedPageProperty() {
        return selectedPage;
    }

    private void updateActive(String page) {
        getChildren().stream()
                .filter(NavButton.class::isInstance)
                .map(NavButton.class::cast)
                .forEach(b -> {
                    boolean active = page.equals(b.getUserData());
                    // Removing before adding keeps each button at most one active class, and an
                    // unmatched page leaves no button active.
                    b.getStyleClass().remove("active");
                    b.getIcon().getStyleClass().remove("active");
                    if (active) {
                        b.getStyleClass().add("active");
                        b.getIcon().getStyleClass().add("active");
                    }
                });
    }
}
