package lgf.launcher.ui.pages.skin.components;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lgf.launcher.core.skin.DefaultSkin;

/**
 * Builds the "skins par défaut" section header and its grid of {@link
 * SkinCard}s.
 *
 * <p>Takes the list of available {@link DefaultSkin}s and a selection
 * callback. Owns only the grid composition; {@link SkinCard} owns the
 * individual card look.</p>
 *
 * @see SkinCard
 */
public class DefaultSkinsGrid extends VBox
{
    /**
     * Cards are added in list order. An empty list gives a header with an empty grid.
     */
    public DefaultSkinsGrid(
            List<DefaultSkin> defaults,
            Consumer<DefaultSkin> onSelect)
    {
        super(8);

        Label titleLabel = new Label("Skins par défaut");
        titleLabel.getStyleClass().add("skin-section-title");
        // Lets the title take the full header width instead of shrinking to fit its text.
        titleLabel.setMaxWidth(Double.MAX_VALUE);

        HBox header = new HBox(10, titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        FlowPane grid = new FlowPane(8, 8);
        grid.setAlignment(Pos.TOP_LEFT);

        defaults.stream()
                .map(skin -> buildCard(skin, onSelect))
                .forEach(grid.getChildren()::add);

        setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(header, grid);
    }

    private SkinCard buildCard(DefaultSkin skin, Consumer<DefaultSkin> onSelect)
    {
        // Fails right away with a NullPointerException if the skin's resource path is not on the
        // classpath. The failure happens here, not later inside Image.
        SkinCard card = SkinCard.forDefaultSkin(skin, new Image(
                Objects.requireNonNull(getClass().getResource(skin.resourcePath())).toExternalForm()));

        card.onActivate(() -> onSelect.accept(skin));
        return card;
    }
}
