/*
 * Builds a section whose header row shows a title, a count, a note and a chevron, and whose body
 * is attached only when the section starts open. The open state is read once, in the constructor.
 * A click or a keyboard activation only reports the opposite state to the caller, who must build a
 * new section to show the change.
 */
package lgf.launcher.ui.pages.versions.components;

import java.util.function.Consumer;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lgf.launcher.ui.components.KeyboardActivation;

/**
 * En-tête cliquable (titre + nombre + note + chevron ▾/▸) au-dessus d'un bloc de
 * contenu, affiché seulement lorsque la section est ouverte : niveau
 * <em>Catégorie</em> ou <em>Groupe</em>.
 *
 * <p>L'état ouvert/fermé est fixé à la construction ; le clic ne fait que
 * signaler le nouvel état via {@code onToggle}. La pseudo-classe {@code :open}
 * l'expose au CSS.</p>
 */
public class CollapsibleSection extends VBox {

    private static final PseudoClass OPEN = PseudoClass.getPseudoClass("open");

    /**
     * @param title       nom du groupe ou de la catégorie
     * @param count       nombre affiché dans le badge
     * @param note        description affichée à droite
     * @param sub         {@code true} pour un groupe, {@code false} pour une catégorie
     * @param startOpen   état initial
     * @param body        contenu affiché sous l'en-tête si la section est ouverte
     * @param onToggle    appelé au clic, avec le nouvel état
     */
    public CollapsibleSection(String title, String count, String note,
                              boolean sub, boolean startOpen, Node body,
                              Consumer<Boolean> onToggle) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().addAll("mod-section-title",
                sub ? "mod-group-title" : "mod-category-title");
        // Title, count and chevron keep their preferred width so a narrow row never truncates
        // them; only the note shrinks or grows.
        titleLabel.setMinWidth(Region.USE_PREF_SIZE);

        Label countLabel = new Label(count);
        countLabel.getStyleClass().add("mod-section-count");
        countLabel.setMinWidth(Region.USE_PREF_SIZE);

        // A null note becomes an empty label, so the header keeps its four cells and the growing
        // note still pushes the chevron to the right edge.
        Label noteLabel = new Label(note == null ? "" : note);
        noteLabel.getStyleClass().add("mod-section-note");
        HBox.setHgrow(noteLabel, Priority.ALWAYS);
        noteLabel.setMaxWidth(Double.MAX_VALUE);

        Label chevron = new Label(startOpen ? "▾" : "▸");
        chevron.getStyleClass().add("mod-section-chevron");
        chevron.setMinWidth(Region.USE_PREF_SIZE);

        HBox header = new HBox(10, titleLabel, countLabel, noteLabel, chevron);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setCursor(Cursor.HAND);
        header.getStyleClass().add("mod-section-header");
        header.setOnMouseClicked(e -> {
            // Sends the opposite of the constructor state. For example, a section built closed
            // reports true on every click until the caller rebuilds it.
            onToggle.accept(!startOpen);
            // Consuming the event stops the click from bubbling up to ancestor nodes.
            e.consume();
        });
        KeyboardActivation.bind(header, () -> onToggle.accept(!startOpen));

        getStyleClass().add(sub ? "mod-group" : "mod-category");
        pseudoClassStateChanged(OPEN, startOpen); // état ouvert exposé au CSS via :open
        getChildren().add(header);
        // When the section is closed, the body passed in is never added to the scene graph, so it
        // takes no space.
        if (startOpen) getChildren().add(body);
    }
}
