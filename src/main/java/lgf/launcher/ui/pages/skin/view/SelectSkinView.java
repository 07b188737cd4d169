/*
 * Scrollable page listing the library's saved skins above the built-in default skins, with a
 * status label at the bottom. It only arranges the layout: the grids receive the callbacks passed
 * to the constructor, and importing, applying and deleting happen in those callbacks.
 */
package lgf.launcher.ui.pages.skin.view;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

import lgf.launcher.core.skin.DefaultSkin;
import lgf.launcher.core.skin.SavedSkin;
import lgf.launcher.core.skin.SkinLibrary;
import lgf.launcher.ui.components.LgfScrollPane;
import lgf.launcher.ui.pages.skin.components.DefaultSkinsGrid;
import lgf.launcher.ui.pages.skin.components.SavedSkinsGrid;

/** Vue de sélection de skin — affiche la bibliothèque de skins et les skins par défaut */
public class SelectSkinView extends LgfScrollPane {

    /**
     * Nine built-in skins, each with a display name, a bundled resource path and a lowercase
     * variant, unlike the upper-case form used by MojangSkin.
     */
    private static final List<DefaultSkin> DEFAULT_SKINS = List.of(
            new DefaultSkin("Steve", "/skins/default/steve.png", "classic"),
            new DefaultSkin("Alex", "/skins/default/alex.png", "slim"),
            new DefaultSkin("Ari", "/skins/default/ari.png", "classic"),
            new DefaultSkin("Efe", "/skins/default/efe.png", "slim"),
            new DefaultSkin("Kai", "/skins/default/kai.png", "classic"),
            new DefaultSkin("Makena", "/skins/default/makena.png", "slim"),
            new DefaultSkin("Noor", "/skins/default/noor.png", "slim"),
            new DefaultSkin("Sunny", "/skins/default/sunny.png", "classic"),
            new DefaultSkin("Zuri", "/skins/default/zuri.png", "classic")
    );

    public SelectSkinView(Label statusLabel,
                          SkinLibrary library,
                          Runnable importSkinFromDisk,
                          Consumer<SavedSkin> applySaved,
                          Consumer<String> deleteSaved,
                          Consumer<DefaultSkin> applyDefault) {
        super();
        // No horizontal scrolling: fitToWidth makes the content follow the viewport width, and
        // fitToHeight stretches it to the viewport height when it is shorter.
        setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        setFitToWidth(true);
        setFitToHeight(true);
        getStyleClass().add("select-skin");

        var savedGrid = new SavedSkinsGrid(library, importSkinFromDisk, applySaved, deleteSaved);
        var defaultGrid = new DefaultSkinsGrid(DEFAULT_SKINS, applyDefault);

        // The label comes from the caller, who keeps the reference to update its text later. Only
        // its style and wrapping are set here.
        statusLabel.getStyleClass().add("skin-type-title");
        statusLabel.setWrapText(true);

        // Saved skins come first, then the default skins, then the status label, with 20 pixels
        // between them.
        VBox skinList = new VBox(20, savedGrid, defaultGrid, statusLabel);
        skinList.setAlignment(Pos.TOP_LEFT);
        skinList.getStyleClass().add("skin-select-list");
        setContent(skinList);
    }

}
