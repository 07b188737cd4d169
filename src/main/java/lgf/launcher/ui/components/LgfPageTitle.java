/*
 * A label tagged with the "page-title" style class for stylesheet styling.
 */
package lgf.launcher.ui.components;

import javafx.scene.control.Label;

public class LgfPageTitle extends Label {

    public LgfPageTitle(String text) {
        super(text);
        getStyleClass().add("page-title");
    }
}
