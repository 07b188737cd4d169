package lgf.launcher.ui.components;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * Le {@link ScrollPane} du launcher : porte la classe {@code lgf-scroll-pane}, qui lui retire
 * le fond et le cadre du thème par défaut pour laisser voir la page.
 */
public class LgfScrollPane extends ScrollPane {

    public LgfScrollPane() {
        getStyleClass().add("lgf-scroll-pane");
    }

    public LgfScrollPane(Node content) {
        super(content);
        getStyleClass().add("lgf-scroll-pane");
    }
}
