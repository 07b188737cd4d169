package lgf.launcher.ui.pages.skin.components;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;

import lgf.launcher.core.skin.Cape;
import lgf.launcher.ui.components.KeyboardActivation;

/**
 * A selectable cape thumbnail card.
 *
 * <p>The preview shows the 10×16 region of the cape texture starting at
 * (1, 1), upscaled without image smoothing so the pixels stay crisp. A card
 * built with {@link #forNone()} shows a "no cape" label instead.</p>
 *
 * @see SkinCard
 */
public class CapeCard extends StackPane
{
    /**
     * Each texture pixel becomes a 6×6 block, so the 10×16 region fills a 60×96 canvas.
     */
    private static final int SCALE = 6;
    private static final int CONTENT_W = 10 * SCALE;
    private static final int CONTENT_H = 16 * SCALE;
    /**
     * Extra space around the content; min and max size both equal content plus padding, so the
     * card keeps a fixed 84×120 size.
     */
    private static final int PADDING = 24;

    private final Cape cape;
    /**
     * Only the "no cape" card adds this label to the scene. Cape cards still toggle its style in
     * setSelected, but it is never displayed for them.
     */
    private Label label = new Label();

    public static CapeCard forCape(Cape cape)
    {
        return new CapeCard(cape);
    }

    public static CapeCard forNone()
    {
        return new CapeCard(null);
    }

    /**
     * A null cape means the "no cape" card, and every accessor below checks for that null.
     */
    private CapeCard(Cape cape)
    {
        this.cape = cape;

        getStyleClass().addAll("skin-card", "cape-card");
        setMinSize(CONTENT_W + PADDING, CONTENT_H + PADDING);
        setMaxSize(CONTENT_W + PADDING, CONTENT_H + PADDING);

        if (cape == null)
        {
            label.setText("Aucune");
            label.getStyleClass().add("cape-card-none");
            getChildren().add(label);
        }
        else
        {
            getChildren().add(buildCanvas(cape.url()));
        }
    }

    /** Extracts and upscales the cape front face, falling back to a placeholder on error. */
    private Canvas buildCanvas(String url)
    {
        Canvas canvas = new Canvas(CONTENT_W, CONTENT_H);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setImageSmoothing(false);

        // Loads in the background, so the image may still be incomplete when this returns. The
        // checks below handle both the already-loaded case and the still-loading case.
        Image img = new Image(url, true);

        Runnable draw = () -> gc.drawImage(img,
                1, 1, 10, 16,
                0, 0, CONTENT_W, CONTENT_H);

        // A cached image can already be complete here, and then no progress change would ever
        // fire. This drawing path therefore runs immediately.
        if (img.getProgress() >= 1.0 && !img.isError())
        {
            draw.run();
        }
        else
        {
            img.progressProperty().addListener((observable, oldProgress, progress) ->
            {
                if (progress.doubleValue() >= 1.0 && !img.isError())
                {
                    draw.run();
                }
            });
        }

        // On a load error the canvas stays blank and a label is stacked over it. The canvas is not
        // removed.
        img.errorProperty().addListener((observable, oldError, error) ->
        {
            if (error)
            {
                showPreviewUnavailable();
            }
        });

        return canvas;
    }

    private void showPreviewUnavailable()
    {
        Label label = new Label("Aperçu\nindisponible");
        label.getStyleClass().add("cape-card-none");
        label.setWrapText(true);
        getChildren().add(label);
    }

    public void setSelected(boolean selected)
    {
        // Removing first keeps the "active" class from being added twice when the same state is
        // set repeatedly.
        getStyleClass().remove("active");
        label.getStyleClass().remove("active");

        if (selected)
        {
            getStyleClass().add("active");
            label.getStyleClass().add("active");
        }
    }

    public void onActivate(Runnable action)
    {
        setOnMouseClicked(event -> action.run());
        KeyboardActivation.bind(this, this::pseudoClassStateChanged, action);
    }

    /** @return the cape id, or {@code null} for the "no cape" card. */
    public String capeId()
    {
        return cape != null ? cape.id() : null;
    }

    /** @return the cape texture URL, or {@code null} for the "no cape" card. */
    public String capeUrl()
    {
        return cape != null ? cape.url() : null;
    }

}
