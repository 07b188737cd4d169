/*
 * Turns a tab into a sidebar button with an empty icon region above its label; clicking it writes
 * the tab id into the shared selected-page property.
 */
package lgf.launcher.ui.shell.navigation;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.layout.Region;

public class NavButton extends Button {
    private final Region icon;

    public NavButton(Tab tab, StringProperty selectedPage) {
        super(tab.label(), new Region());
        icon = (Region) getGraphic();
        icon.getStyleClass().add(tab.styleTag());
        icon.setPrefSize(28, 28);
        getStyleClass().add("nav-button");
        // The bar compares this id with the selected page to decide which button gets the active
        // style.
        setUserData(tab.id());
        setContentDisplay(ContentDisplay.TOP);
        setMaxWidth(Double.MAX_VALUE);
        setOnAction(event -> selectedPage.set(tab.id()));
    }

    public Region getIcon() {
        return icon;
    }
}
