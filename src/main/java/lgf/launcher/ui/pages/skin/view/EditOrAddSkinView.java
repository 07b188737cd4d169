/*
 * Form for adding a new skin from PNG bytes or editing an existing one, built by addView or
 * editView on top of one shared constructor. It drives a shared SkinPreviewPanel: picking a file,
 * a model radio button or a cape card each updates the preview at once. The form state is the
 * picked bytes and name, the model toggle group and the selected cape id. Valider passes this
 * state to the ImportHandler and then runs the return callback, while Annuler only runs the return
 * callback. In edit mode, pickedBytes and pickedName stay null unless a file is chosen, so the
 * handler may receive nulls for both.
 */
package lgf.launcher.ui.pages.skin.view;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import lgf.launcher.core.auth.MicrosoftAccount;
import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.skin.Cape;
import lgf.launcher.core.skin.SkinException;
import lgf.launcher.core.skin.SkinModels;
import lgf.launcher.ui.components.LgfButton;
import lgf.launcher.ui.pages.skin.components.CapeCard;
import lgf.launcher.ui.pages.skin.components.SkinPreviewPanel;

public class EditOrAddSkinView extends StackPane {

    /** Reçoit les bytes PNG importés, le nom du fichier, la variante et la cape sélectionnée. */
    public interface ImportHandler {
        void accept(byte[] bytes, String name, String variant, String capeId);
    }

    private final SessionManager session;
    private final SkinPreviewPanel previewPanel;
    private final ImportHandler onImport;
    private final ToggleGroup modelGroup = new ToggleGroup();
    /**
     * Null in edit mode until a file is picked. Once set, model changes redraw the preview from
     * these bytes instead of reloading the texture URL.
     */
    private byte[] pickedBytes;
    private String pickedName;
    private String selectedCapeId;

    private EditOrAddSkinView(SessionManager session,
                              SkinPreviewPanel previewPanel,
                              ImportHandler onImport,
                              Runnable returnTo,
                              byte[] initialBytes,
                              String initialName,
                              String texturePath,
                              String variant,
                              List<Cape> ownedCapes,
                              String initialCapeId) {
        this.session = session;
        this.previewPanel = previewPanel;
        this.onImport = onImport;
        this.pickedBytes = initialBytes;
        this.pickedName = initialName;
        getStyleClass().add("skin-edit-add-view");

        Label browseLabel = new Label("Fichier de skin");
        browseLabel.getStyleClass().add("skin-edit-add-view-label");

        LgfButton browseButton = LgfButton.primary("Parcourir");
        browseButton.setOnAction(event -> importSkin());
        Label modelLabel = new Label("Modèle joueur");
        modelLabel.getStyleClass().add("skin-edit-add-view-label");

        // A button starts selected when its id matches variant case-insensitively. If variant
        // matches neither, no button is selected, and validate then falls back to "classic".
        HBox modelBox = new HBox(12, buildRadioButton("classic", variant), buildRadioButton("slim", variant));
        modelBox.setAlignment(Pos.CENTER);

        Label capeLabel = new Label("Cape");
        capeLabel.getStyleClass().add("skin-edit-add-view-label");

        // Grille de sélection de cape : "Aucune" + les capes possédées
        List<CapeCard> capeCards = new ArrayList<>();
        capeCards.add(CapeCard.forNone());
        ownedCapes.forEach(c -> capeCards.add(CapeCard.forCape(c)));

        // Cards are not in a ToggleGroup. Each card's activation runs selectCape over the whole
        // list, which keeps exactly one card marked.
        capeCards.forEach(card -> card.onActivate(() -> selectCape(card, capeCards)));

        var capeGrid = new FlowPane(8, 8);
        capeGrid.setAlignment(Pos.CENTER);
        capeGrid.getChildren().addAll(capeCards);

        VBox form = new VBox(12, browseLabel, browseButton, modelLabel,
                modelBox, capeLabel, capeGrid);
        form.setAlignment(Pos.TOP_CENTER);
        // The form and the action row share the stack: the form is pinned to the top and the
        // action row to the bottom-right.
        setAlignment(form, Pos.TOP_CENTER);

        LgfButton validBtn = LgfButton.secondary("Valider");
        validBtn.getStyleClass().add("skin-edit-add-view-valid");
        validBtn.setOnAction(
                event -> validate(returnTo)
        );

        LgfButton cancelBtn = LgfButton.primary("Annuler");
        cancelBtn.setOnAction(event -> returnTo.run());

        HBox action = new HBox(12, validBtn, cancelBtn);
        // Caps the row height so it stays a bottom strip instead of stretching over the full
        // height of the stack.
        action.setMaxHeight(75);
        action.setAlignment(Pos.BOTTOM_RIGHT);
        setAlignment(action, Pos.BOTTOM_RIGHT);

        getChildren().setAll(form, action);

        // Aperçu : les bytes fournis, sinon le skin depuis texturePath
        if (initialBytes != null) {
            // With null variant, showSkinBytes detects the model from the bytes. In edit mode,
            // setSkin upper-cases the variant and reloads the texture path.
            previewPanel.showSkinBytes(initialBytes, variant, initialName);
        } else {
            previewPanel.setSkin(texturePath, variant);
        }

        // Sélectionne la cape initiale (ou "Aucune" si non fournie)
        CapeCard initialCard = capeCards.stream()
                .filter(c -> Objects.equals(c.capeId(), initialCapeId))
                .findFirst()
                .orElse(capeCards.getFirst());
        // Falls back to the first card, which is the one built by CapeCard.forNone. Running
        // selectCape here sets selectedCapeId and the cape preview even if the user never clicks a
        // card.
        selectCape(initialCard, capeCards);
    }

    private RadioButton buildRadioButton(String variantId, String currentVariant) {
        RadioButton btn = new RadioButton("classic".equals(variantId) ? "Classic" : "Slim");
        btn.setId(variantId);
        btn.setToggleGroup(modelGroup);
        // Case-insensitive, so an upper-cased variant such as "CLASSIC" still preselects the
        // "classic" button.
        btn.setSelected(variantId.equalsIgnoreCase(currentVariant));
        // With picked bytes, the preview is decoded again with this variant forced. Otherwise
        // setVariant reloads the current texture URL.
        btn.setOnAction(event -> {
            if (pickedBytes != null) {
                previewPanel.showSkinBytes(pickedBytes, variantId, pickedName);
            } else {
                previewPanel.setVariant(variantId);
            }
        });
        btn.getStyleClass().add("skin-model-button");
        return btn;
    }

    private void selectCape(CapeCard selected, List<CapeCard> cards) {
        cards.forEach(c -> c.setSelected(c == selected));
        selectedCapeId = selected.capeId();
        // A card with no URL removes the cape from the preview instead of showing one.
        if (selected.capeUrl() != null) {
            previewPanel.showCape(selected.capeUrl());
        } else {
            previewPanel.clearCape();
        }
    }

    private void importSkin() {
        // Import réservé aux comptes Microsoft
        if (!(session.currentAccountProperty().get() instanceof MicrosoftAccount)) return;

        var fc = new FileChooser();
        fc.setTitle("Choisir un skin PNG");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Skin PNG", "*.png"));
        // getScene() must be non-null, so this only works while the view is attached to a shown
        // scene.
        var file = fc.showOpenDialog(getScene().getWindow());
        if (file == null) return;
        try {
            pickedBytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // When reading fails, pickedBytes is not assigned, so the previous bytes and name stay
            // in place and the exception propagates out of the button handler.
            throw new SkinException("lecture du skin échouée", e);
        }
        // Strips one trailing, case-sensitive ".png": "steve.png" gives "steve", while "steve.PNG"
        // stays unchanged.
        pickedName = file.getName().replaceFirst("\\.png$", "");

        // The detected variant also selects the matching radio button. setSelected fires no action
        // event, so the preview is drawn only once, by the call below.
        String variant = SkinModels.detect(pickedBytes);
        modelGroup.getToggles().stream()
                .filter(t -> variant.equalsIgnoreCase(((RadioButton) t).getId()))
                .findFirst()
                .ifPresent(t -> t.setSelected(true));

        previewPanel.showSkinBytes(pickedBytes, variant, pickedName);
    }

    /** Mode ajout depuis des bytes PNG. */
    public static EditOrAddSkinView addView(SessionManager session,
                                            SkinPreviewPanel previewPanel,
                                            ImportHandler onImport,
                                            Runnable returnTo,
                                            byte[] bytes,
                                            String name,
                                            String variant,
                                            List<Cape> ownedCapes) {
        // Add mode: no texture path and no initial cape, so the "Aucune" card ends up selected
        // unless a card id equals null.
        return new EditOrAddSkinView(session, previewPanel, onImport, returnTo, bytes, name, null, variant, ownedCapes, null);
    }

    /** Mode édition depuis le chemin de texture d'un skin. */
    public static EditOrAddSkinView editView(SessionManager session,
                                             SkinPreviewPanel previewPanel,
                                             ImportHandler onImport,
                                             Runnable returnTo,
                                             String texturePath,
                                             String variant,
                                             List<Cape> ownedCapes,
                                             String initialCapeId) {
        // Edit mode: no initial bytes, so the preview loads texturePath and validation sends null
        // bytes unless a file is picked.
        return new EditOrAddSkinView(session, previewPanel, onImport, returnTo, null, null, texturePath, variant, ownedCapes, initialCapeId);
    }

    private void validate(Runnable returnTo) {
        // The radio ids are the lowercase "classic" and "slim". With no toggle selected, "classic"
        // is sent.
        String variant = modelGroup.getSelectedToggle() instanceof RadioButton r ? r.getId() : "classic";
        onImport.accept(pickedBytes, pickedName, variant, selectedCapeId);
        returnTo.run();
    }
}
