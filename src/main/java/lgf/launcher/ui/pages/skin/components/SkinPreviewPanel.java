/*
 * Shows one skin on a 3D model, with a name line, a variant line, an error line and the two action
 * buttons. A skin comes in either as PNG bytes or as a URL that loads in the background. In both
 * cases the image is turned into textures on a pool thread by SkinModel3D.process, and the result
 * is handed to the model on the JavaFX thread. The skinImage and capeImage fields hold the latest
 * request, and every callback compares its own image with them, so a slower, older load never
 * overwrites a newer one.
 */
package lgf.launcher.ui.pages.skin.components;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lgf.launcher.core.skin.MojangSkin;
import lgf.launcher.core.skin.SkinModels;
import lgf.launcher.ui.components.LgfButton;

/** Panneau d'aperçu du skin courant */
public class SkinPreviewPanel extends VBox {

    /**
     * Starting state before any skin is shown: empty id and state, the bundled default texture and
     * the classic variant. setVariant and setSkin copy id and state from whatever this field holds
     * at that moment.
     */
    private MojangSkin skin = new MojangSkin(
            "",
            "",
            "/skins/default/steve.png",
            "CLASSIC"
    );
    private final SkinModel3D model3D = new SkinModel3D();
    private final Label nameLabel = new Label();
    private final Label variantLabel = new Label();
    private final Label errorLabel = new Label();
    private final LgfButton applyBtn;
    private final LgfButton propertiesBtn;
    /** Latest skin and cape images asked for; an earlier one that finishes later is dropped. */
    private Image skinImage;
    private Image capeImage;

    public SkinPreviewPanel(Runnable onEdit, Runnable onApply) {
        // Eight pixels of vertical spacing between the model, the labels and the button row.
        super(8);

        getStyleClass().add("skin-preview");
        setAlignment(Pos.CENTER);

        nameLabel.getStyleClass().add("skin-name");
        variantLabel.getStyleClass().add("skin-variant");

        applyBtn = LgfButton.primary("Appliquer");
        applyBtn.setOnAction(event -> onApply.run());
        // Apply starts disabled, and nothing in this class enables it; a caller must do it through
        // getApplyBtn.
        applyBtn.setDisable(true);

        propertiesBtn = LgfButton.primary("Propriétés");
        propertiesBtn.setOnAction(event -> onEdit.run());

        HBox buttons = new HBox(8, applyBtn, propertiesBtn);
        buttons.setAlignment(Pos.CENTER);

        errorLabel.getStyleClass().add("skin-status");
        errorLabel.setWrapText(true);
        // The error line is visible and takes layout space only while it has text, so setting it
        // to "" hides it and closes the gap.
        errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());

        getChildren().addAll(model3D, nameLabel, variantLabel, errorLabel, buttons);
    }

    /**
     * Prévisualise des bytes PNG, avec la variante donnée ou détectée depuis l'image.
     * Les textures sont préparées via {@link SkinModel3D#process} hors du thread JavaFX.
     */
    public void showSkinBytes(byte[] bytes, String variant, String name) {
        // An image built from a byte stream is decoded synchronously, so it is complete when
        // variant detection reads it on the next lines.
        var img = new Image(new java.io.ByteArrayInputStream(bytes));
        skinImage = img;
        // An explicit variant wins and is matched case-insensitively: "CLASSIC" and "classic" both
        // give classic, and any other non-null value gives slim. With null, the variant is
        // detected from the pixels.
        boolean classic = variant != null
                ? "classic".equalsIgnoreCase(variant)
                : "classic".equals(SkinModels.detect(img));
        nameLabel.setText(name != null ? name : "");
        variantLabel.setText("Variante : " + (classic ? "Classic" : "Slim"));
        // supplyAsync without an executor runs the texture work on the common ForkJoin pool. The
        // result goes back through runLater because the scene graph may only change on the JavaFX
        // thread. The identity check drops the result if a later call or clear has replaced
        // skinImage meanwhile.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> SkinModel3D.process(img))
                .thenAccept(textures -> Platform.runLater(() -> {
                    if (img == skinImage) model3D.setSkin(textures, classic);
                }));
    }

    /** Affiche un skin depuis son URL */
    public void showSkin(MojangSkin skin, Runnable onError) {
        // Only the URL is passed to render, with no forced variant, so the variant shown is
        // detected from the loaded image rather than taken from skin.variant().
        this.skin = new MojangSkin(skin.id(), skin.state(), skin.url(), skin.variant());
        render(skin.url(), null, onError);
    }

    public void setVariant(String variant){
        // Keeps the current texture URL and reloads it with the forced variant. A null variant
        // throws at toUpperCase.
        skin = new MojangSkin(skin.id(), skin.state(), skin.url(), variant.toUpperCase());
        render(skin.url(), "classic".equalsIgnoreCase(variant), SkinPreviewPanel::logError);
    }

    public void setSkin(MojangSkin skin) {
        setSkin(skin.url(), skin.variant());
    }

    public void setSkin(String texturePath, String variant) {
        // Replaces the texture and variant but keeps the id and state of the skin previously held.
        // Load failures are only logged.
        skin = new MojangSkin(skin.id(), skin.state(), texturePath, variant.toUpperCase());
        render(texturePath, "classic".equalsIgnoreCase(variant), SkinPreviewPanel::logError);
    }

    public Button getApplyBtn() {
        return applyBtn;
    }

    public Button getPropertiesBtn() {
        return propertiesBtn;
    }

    /** Superpose l'image de cape depuis une URL. */
    public void showCape(String capeUrl) {
        // The true flag loads in the background, so the image is usually not finished when the
        // next lines run.
        Image img = new Image(capeUrl, true);
        capeImage = img;

        Runnable apply = () -> {
            if (!img.isError() && img == capeImage) model3D.setCape(img);
        };

        // Checks the current state first, because an image that is already complete fires no
        // further progress change and a listener alone would never apply it.
        if (img.getProgress() >= 1.0 && !img.isError()) {
            apply.run();
        } else {
            img.progressProperty().addListener((obs, oldProgress, progress) -> {
                if (progress.doubleValue() >= 1.0 && !img.isError()) {
                    apply.run();
                }
            });
        }
    }

    public void clearCape() {
        // Nulling the field makes any pending cape load fail its identity check, so the cape
        // cannot reappear after being cleared.
        capeImage = null;
        model3D.clearCape();
    }

    /** Vide l'aperçu (aucun skin) */
    public void clear() {
        // Nulling both fields discards loads still in flight. The error line is left unchanged.
        skinImage = null;
        capeImage = null;
        model3D.clear();
        nameLabel.setText("");
        variantLabel.setText("");
    }

    /**
     * forcedClassic is a Boolean so it can hold three states: true or false forces the variant,
     * and null means detect it from the image once loaded.
     */
    private void render(String url, Boolean forcedClassic, Runnable onError) {
        Image img = new Image(url, true);
        skinImage = img;
        // Hides any error left by a previous load before the new one starts.
        errorLabel.setText("");

        Runnable apply = () -> {
            // A newer render, showSkinBytes or clear has replaced this image, so its result is
            // ignored.
            if (img != skinImage) return;
            boolean classic = forcedClassic != null
                    ? forcedClassic
                    : "classic".equals(SkinModels.detect(img));
            variantLabel.setText("Variante : " + (classic ? "Classic" : "Slim"));
                java.util.concurrent.CompletableFuture.supplyAsync(() -> SkinModel3D.process(img))
                        .thenAccept(textures -> Platform.runLater(() -> {
                            if (img == skinImage) model3D.setSkin(textures, classic);
                        }));
        };

        if (img.getProgress() >= 1.0 && !img.isError()) {
            apply.run();
        } else {
            img.progressProperty().addListener((obs, oldProgress, progress) -> {
                if (progress.doubleValue() >= 1.0 && !img.isError()) {
                    apply.run();
                }
            });
        }
        // The error listener is registered separately from the progress one. The progress listener
        // skips errored images, so this is the only path that reports a failure, and only for the
        // current image.
        img.errorProperty().addListener((obs, oldError, hasError) -> {
            if (!hasError || img != skinImage) {
                return;
            }

            errorLabel.setText("Impossible de charger l'aperçu du skin.");
            onError.run();
        });
    }

    /**
     * Default failure callback for setVariant and setSkin; it writes only to standard error.
     */
    private static void logError() {
        System.err.println("Couldn't modify skin preview");
    }
}
