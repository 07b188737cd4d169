package lgf.launcher.ui.pages.settings.components;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import lgf.launcher.ui.components.KeyboardActivation;

/**
 * Aperçu fidèle d'un thème : capture réelle en fond, mockup en overlay.
 *
 * <p>Le {@link Node} reste compact (clip arrondi, taille fixe) ; l'image source est scalée à
 * {@code 2 × WIDTH} (≈ {@code 480×270}) pour rester nette sur écrans HiDPI sans avoir besoin de
 * connaître le ratio device au runtime.</p>
 *
 * <p>L'apparence est entièrement pilotée par des classes CSS :</p>
 * <ul>
 *   <li>{@code .theme-banner-nav}, {@code .theme-banner-card}, {@code .theme-banner-button},
 *       {@code .theme-banner-line} — barres colorées mimant l'étiquette et les boutons du
 *       thème.</li>
 *   <li>{@code .theme-banner-name} — libellé sous le cadre.</li>
 * </ul>
 *
 * <p>Activation par {@link #onActivate(Runnable)} : clic souris ou activation clavier.</p>
 */
public class ThemeBanner extends StackPane {

    /** Largeur logique annoncée au layout. La source est chargée à {@code 2 × WIDTH}. */
    private static final double WIDTH = 240;
    /**
     * 240 × 9 / 16 = 135, which gives the 16:9 frame that the background crop also targets.
     */
    private static final double HEIGHT = WIDTH * 9 / 16;

    private static final double CORNER_RADIUS = 12;

    public ThemeBanner(String themeName, String label) {
        setId(themeName);
        getStyleClass().addAll("root", "content", "theme-banner");

        // Plaque la palette de ce thème sur le bandeau : une stylesheet par thème (palette.css)
        // pour que les couleurs prennent la valeur du thème représenté.
        getStylesheets().add(Objects.requireNonNull(
                getClass().getResource("/assets/theme/" + themeName + "/css/palette.css")).toExternalForm());

        // Min and max are both set to the same size, so the layout cannot stretch or shrink the
        // banner away from 240×135.
        setMinSize(WIDTH, HEIGHT);
        setMaxSize(WIDTH, HEIGHT);

        // The arc values are twice the radius because JavaFX arcs are diameters: 24 gives 12 px
        // rounded corners.
        Rectangle clip = new Rectangle(WIDTH, HEIGHT);
        clip.setArcWidth(CORNER_RADIUS * 2);
        clip.setArcHeight(CORNER_RADIUS * 2);
        StackPane inner = new StackPane(background(themeName), mockup(label));
        inner.setMinSize(WIDTH, HEIGHT);
        inner.setMaxSize(WIDTH, HEIGHT);
        inner.setClip(clip);
        getChildren().add(inner);
    }

    /** Câble le clic souris et l'activation clavier sur {@code action}. */
    public void onActivate(Runnable action) {
        setOnMouseClicked(e -> action.run());
        // Keyboard activation calls the same action as a mouse click. Calling onActivate again
        // replaces the mouse handler.
        KeyboardActivation.bind(this, this::pseudoClassStateChanged, action);
    }

    private ImageView background(String themeName) {
        // Source chargée à 2× pour rester nette sur écrans HiDPI.
        Image image = new Image(Objects.requireNonNull(
                getClass().getResource("/assets/theme/" + themeName + "/background.png")).toExternalForm(),
                WIDTH * 2, HEIGHT * 2, true, true);
        ImageView view = new ImageView(image);
        view.setFitWidth(WIDTH);
        view.setFitHeight(HEIGHT);

        // Centre-crop manuel : on préserve le ratio 16/9 et on coupe le trop-plein. ImageView
        // n'a pas d'équivalent CSS `background-size: cover`.
        double targetRatio = (double) 16 / 9;
        double w = image.getWidth();
        double h = image.getHeight();
        // A wider image has equal strips cut from left and right. For example, 480×240 keeps a
        // 426.7 px wide window starting at x = 26.7. A taller image has equal strips cut from top
        // and bottom instead.
        if (w / h > targetRatio) {
            double viewportWidth = h * targetRatio;
            view.setViewport(new Rectangle2D((w - viewportWidth) / 2, 0, viewportWidth, h));
        } else {
            double viewportHeight = w / targetRatio;
            view.setViewport(new Rectangle2D(0, (h - viewportHeight) / 2, w, viewportHeight));
        }
        return view;
    }

    /**
     * Mockup en overlay : nav à gauche, carte au centre, libellé dessous. Les classes CSS
     * pilotent fond, arrondi et couleur du texte ; le code n'ajoute rien que du layout pur.
     */
    private BorderPane mockup(String label) {
        // Nav : trois pastilles, la première en accent pour signaler l'onglet actif.
        Region activeDot = dot("theme-banner-dot", "accent");
        VBox nav = new VBox(8, activeDot, dot("theme-banner-dot"), dot("theme-banner-dot"));
        nav.getStyleClass().add("theme-banner-nav");
        nav.setAlignment(Pos.TOP_CENTER);
        nav.setPadding(new Insets(10, 0, 0, 0));
        nav.setPrefWidth(26);

        // Carte : deux lignes de texte + bouton de largeur fixe.
        Region button = new Region();
        button.getStyleClass().add("theme-banner-button");
        button.setMinWidth(56);
        button.setMaxWidth(56);
        VBox card = new VBox(6, line(64), line(44), button);
        card.getStyleClass().add("theme-banner-card");
        card.setPadding(new Insets(9));
        // Uses the preferred size as the maximum, so the BorderPane centre keeps the card at its
        // content size instead of filling the frame.
        card.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        // Libellé sous le cadre, centré.
        Label name = new Label(label);
        name.getStyleClass().add("theme-banner-name");
        name.setMaxWidth(Double.MAX_VALUE);
        name.setAlignment(Pos.CENTER);

        BorderPane mock = new BorderPane();
        mock.setLeft(nav);
        mock.setCenter(card);
        mock.setBottom(name);
        return mock;
    }

    /** Pastille : taille et fond portés par les classes CSS. */
    private static Region dot(String... styleClasses) {
        Region r = new Region();
        r.getStyleClass().addAll(styleClasses);
        return r;
    }

    /** Ligne de texte simulée : largeur fixe, hauteur portée par {@code .theme-banner-line}. */
    private static Region line(double width) {
        Region r = new Region();
        r.getStyleClass().add("theme-banner-line");
        r.setMinWidth(width);
        r.setMaxWidth(width);
        return r;
    }
}
