/*
 * Builds a fixed-size square card that comes in three kinds. The import tile has a plus region and
 * no delete button, the default-skin card draws the head, and the saved-skin card draws the head
 * and adds a delete button. The private constructor chooses the children from the renderHead and
 * defaultCard flags. The head is drawn by copying the 8x8 face and overlay blocks of the skin
 * image onto a 64 px canvas.
 */
package lgf.launcher.ui.pages.skin.components;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import lgf.launcher.core.skin.Skin;
import lgf.launcher.ui.components.KeyboardActivation;
import lgf.launcher.ui.components.LgfButton;

/**
 * Carte de skin affichee dans la grille : trois modes (tuile d'import, skin par defaut, skin
 * importe). Le rendu prend uniquement le bloc face-avant de la tete ({@code x=8..16, y=8..16})
 * et l'overlay accessoire ({@code x=40..48, y=8..16}) par-dessus.
 *
 * <p>Le bouton X de suppression, present seulement sur les skins importes, est visible au
 * survol ou au focus.
 */
public class SkinCard extends StackPane {

    /**
     * CARD_SIZE works out to 8 * 8 + 25 = 89 px.
     */
    private static final int CARD_PADDING = 25;
    private static final int HEAD_TILE_PX = 8;
    private static final int RENDER_SCALE = 8;
    // Tete rendue (64 px) plus la marge de la carte.
    private static final int CARD_SIZE = HEAD_TILE_PX * RENDER_SCALE + CARD_PADDING;

    private final Skin skinInfo;
    private final LgfButton deleteButton;

    public static SkinCard forImport() {
        return new SkinCard(null, null, false, false);
    }

    public static SkinCard forDefaultSkin(Skin skin, Image preview) {
        return new SkinCard(skin, preview, true, true);
    }

    public static SkinCard forSavedSkin(Skin skin, Image preview) {
        return new SkinCard(skin, preview, true, false);
    }

    private SkinCard(Skin skinInfo, Image img, boolean renderHead, boolean defaultCard) {
        this.skinInfo = skinInfo;

        getStyleClass().add("skin-card");
        // Setting both the min and max size pins the card at 89x89, so the FlowPane cannot stretch
        // or shrink it.
        setMinSize(CARD_SIZE, CARD_SIZE);
        setMaxSize(CARD_SIZE, CARD_SIZE);

        if (renderHead) {
            getChildren().add(buildHeadCanvas(img));
        } else {
            Region plusImg = new Region();
            plusImg.getStyleClass().add("skin-card-import");
            getChildren().add(plusImg);
        }

        // forImport passes a null skin, so only forSavedSkin ever gets a delete button.
        if (!defaultCard && skinInfo != null) {
            deleteButton = buildDeleteButton();
            getChildren().add(deleteButton);
        } else {
            // getDeleteButton returns null for import and default cards, so callers must use it
            // only on saved-skin cards, as SavedSkinsGrid does.
            deleteButton = null;
        }
    }

    private Canvas buildHeadCanvas(Image img) {
        int size = HEAD_TILE_PX * RENDER_SCALE;
        Canvas canvas = new Canvas(size, size);
        canvas.getStyleClass().add("skin-card-canvas");

        GraphicsContext gc = canvas.getGraphicsContext2D();
        // Without smoothing, each source pixel is scaled up into a sharp square block instead of a
        // blur.
        gc.setImageSmoothing(false);

        // Face avant de la tete (x=8..16, y=8..16) dessinee en retrait, puis l'overlay
        // (x=40..48, y=8..16) sur toute la surface du canvas.
        double inset = 3;
        // With size 64 and inset 3, innerSize is 58, so the 8 px face is scaled about 7.25 times
        // and sits 3 px inside the overlay, which fills all 64 px.
        double innerSize = size - inset * 2;
        gc.drawImage(img, 8, 8, 8, 8, inset, inset, innerSize, innerSize);
        gc.drawImage(img, 40, 8, 8, 8, 0, 0, size, size);

        return canvas;
    }

    private LgfButton buildDeleteButton() {
        LgfButton btn = LgfButton.danger("X");
        btn.getStyleClass().add("skin-card-button");
        // Hiding the button through opacity keeps it in the layout and able to take keyboard
        // focus, which an invisible node could not.
        StackPane.setAlignment(btn, Pos.TOP_RIGHT);
        // Visible seulement au survol de la carte ou quand le bouton a le focus.
        btn.opacityProperty().bind(
                Bindings.when(hoverProperty().or(btn.focusedProperty()))
                        .then(1.0).otherwise(0.0));
        return btn;
    }

    public Skin getSkinInfo() { return skinInfo; }

    public Button getDeleteButton() { return deleteButton; }

    public void onActivate(Runnable action) {
        // This replaces any earlier click handler, and a click with any mouse button runs the
        // action.
        setOnMouseClicked(e -> action.run());
        KeyboardActivation.bind(this, this::pseudoClassStateChanged, action);
    }
}
