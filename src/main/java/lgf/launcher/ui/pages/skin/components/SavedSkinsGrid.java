/*
 * Shows the imported skins as a grid of cards behind a fixed import tile. The library's skin list
 * and each skin's bytes are loaded on a background thread, and the grid is then rebuilt on the
 * JavaFX thread. The constructor builds the header, the error label and the grid, then starts the
 * first reload at once. Each card passes its skin to onSelect. Its delete button passes the skin
 * id to onDelete and then reloads with the same two callbacks.
 */
package lgf.launcher.ui.pages.skin.components;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lgf.launcher.core.skin.SavedSkin;
import lgf.launcher.core.skin.SkinLibrary;

/**
 * Affiche les skins importes en grille, avec la tuile d'import en tete. Chaque skin importe
 * porte un bouton X de suppression.
 *
 * <p>Le chargement des bytes est fait hors du thread JavaFX puis la UI est mise a jour via
 * {@link Platform#runLater}.
 */
public class SavedSkinsGrid extends VBox {

    private final SkinLibrary library;
    private final SkinCard importCard;
    private final FlowPane grid = new FlowPane(8, 8);
    private final Label errorLabel = new Label();

    public SavedSkinsGrid(SkinLibrary library, Runnable onImport,
                          Consumer<SavedSkin> onSelect, Consumer<String> onDelete) {
        super(8);
        this.library = library;

        Label titleLabel = new Label("Skins import\u00e9s");
        titleLabel.getStyleClass().add("skin-section-title");
        titleLabel.setMaxWidth(Double.MAX_VALUE);

        HBox header = new HBox(10, titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        importCard = SkinCard.forImport();
        importCard.onActivate(onImport);

        grid.setAlignment(Pos.TOP_LEFT);
        grid.getChildren().add(importCard);

        errorLabel.getStyleClass().add("skin-status");
        errorLabel.setWrapText(true);
        // The label shows only while its text is non-empty, and binding managed to visible stops a
        // hidden label from taking layout space.
        errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());

        getChildren().addAll(header, errorLabel, grid);

        reload(onSelect, onDelete);
    }

    public void reload(Consumer<SavedSkin> onSelect, Consumer<String> onDelete) {
        // Listing and reading the bytes of every skin run in one async task, so any single failing
        // read fails the whole batch and no skin cards are shown.
        CompletableFuture
                .supplyAsync(() -> library.load().stream()
                        .map(s -> Map.entry(s, library.readBytes(s)))
                        .toList())
                .whenComplete((entries, err) -> Platform.runLater(() -> {
                    // Resetting to just the import tile drops the old skin cards and keeps the
                    // tile first. It runs before the error check, so a failed load still leaves
                    // the tile in place.
                    grid.getChildren().setAll(importCard);
                    if (err != null || entries == null) {
                        errorLabel.setText(
                                "Vos skins import\u00e9s n'ont pas pu \u00eatre charg\u00e9s. "
                                        + "Les fichiers sont conserv\u00e9s ; r\u00e9essayez plus tard.");
                        return;
                    }
                    errorLabel.setText("");
                    entries.forEach(e -> {
                        SkinCard card = SkinCard.forSavedSkin(e.getKey(),
                                new Image(new ByteArrayInputStream(e.getValue())));
                        card.onActivate(() -> onSelect.accept(e.getKey()));
                        card.getDeleteButton().setOnAction(event -> {
                            onDelete.accept(e.getKey().id());
                            // The reload starts only after onDelete returns, and it rebuilds the
                            // grid from whatever the library lists at that moment.
                            reload(onSelect, onDelete);
                        });
                        grid.getChildren().add(card);
                    });
                }));
    }
}
