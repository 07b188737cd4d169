/*
 * Builds one mod row: a rounded icon, the name with an optional version, a wrapped summary, and a
 * right-hand block with a status badge and a switch. Data flows both ways. When the user flips the
 * switch, the slug and new value go to onToggle, while applyState pushes state decided elsewhere
 * back into the row without echoing it to onToggle. The slug and the lowercase search key are
 * fixed at construction for lookup and filtering.
 */
package lgf.launcher.ui.pages.versions.components;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import lgf.launcher.core.mods.ModIcons;
import lgf.launcher.ui.ExternalLinks;
import lgf.launcher.ui.components.KeyboardActivation;
import lgf.launcher.ui.components.LgfToggleButton;

/**
 * Bannière de mod : icône arrondie, nom + version, résumé, badge de statut
 * (Recommandé / Forcé / Requis) et interrupteur à droite. Une bannière
 * verrouillée désactive son interrupteur et porte la pseudo-classe
 * {@code :locked}.
 *
 * <p>Le clic sur le nom ouvre la page Modrinth du mod, sans propager le clic
 * à la bannière.</p>
 */
public class ModBanner extends HBox {

    /**
     * Used as the preferred height of both the text column and the row itself, in pixels.
     */
    private static final int HEIGHT = 100;

    // Icône de mod arrondie (15 px) insérée dans la bannière
    private static final int IMAGE_LENGTH = 86;
    // Icône de repli (icône de l'app), utilisée si l'icône du mod manque ou ne se charge pas
    private static final String FALLBACK =
            Objects.requireNonNull(ModBanner.class.getResource("/assets/icon/app-256.png")).toExternalForm();

    private static final PseudoClass LOCKED = PseudoClass.getPseudoClass("locked");
    private static final List<String> BADGE_VARIANTS = List.of(
            "mod-policy-recommended", "mod-policy-forced", "mod-policy-required");

    private final String slug;
    private final String searchKey; // minuscules du nom, matché à la recherche
    private final Label badge = new Label();
    private final LgfToggleButton toggle = new LgfToggleButton();
    /**
     * True only while applyState sets the switch, so the selection listener can tell code changes
     * from user clicks.
     */
    private boolean updating;

    public ModBanner(String slug, String modName, String summary, String iconUrl, String modrinthUrl,
                     String versionText, BiConsumer<String, Boolean> onToggle) {
        this.slug = slug;
        // Falls back to the slug when the name is null; if both are null, requireNonNullElse
        // throws NullPointerException.
        this.searchKey = Objects.requireNonNullElse(modName, slug).toLowerCase();

        // The clip has the same 86 px size as the image view, and its 15 px arcs round the icon's
        // corners.
        Rectangle clip = new Rectangle(IMAGE_LENGTH, IMAGE_LENGTH);
        clip.setArcWidth(15);
        clip.setArcHeight(15);
        ImageView imageView = new ImageView();
        imageView.setFitWidth(IMAGE_LENGTH);
        imageView.setFitHeight(IMAGE_LENGTH);
        imageView.setClip(clip);
        loadIcon(imageView, iconUrl);

        Label nameLabel = new Label(Objects.requireNonNullElse(modName, slug));
        nameLabel.getStyleClass().add("mod-banner-label-name");
        // Without a Modrinth URL the name stays plain text, with no link style, no hand cursor and
        // no click or key handler.
        if (modrinthUrl != null) {
            nameLabel.getStyleClass().add("mod-banner-link");
            nameLabel.setCursor(Cursor.HAND);
            nameLabel.setOnMouseClicked(e -> {
                ExternalLinks.open(modrinthUrl);
                e.consume(); // ne pas propager le clic à la bannière
            });
            KeyboardActivation.bind(nameLabel, () -> ExternalLinks.open(modrinthUrl));
        }

        Label summaryLabel = new Label(Objects.requireNonNullElse(summary, ""));
        summaryLabel.getStyleClass().add("mod-banner-label-description");
        summaryLabel.setWrapText(true);

        HBox titleRow = new HBox(8, nameLabel);
        titleRow.setAlignment(Pos.BASELINE_LEFT);
        // A null or blank version adds no label, so the title row holds only the name.
        if (versionText != null && !versionText.isBlank()) {
            Label versionLabel = new Label(versionText);
            versionLabel.getStyleClass().add("mod-banner-label-version");
            titleRow.getChildren().add(versionLabel);
        }

        VBox info = new VBox(titleRow, summaryLabel);
        info.setPrefHeight(HEIGHT);
        HBox.setHgrow(info, Priority.ALWAYS); // prendre l'espace restant, pousser le bloc à droite

        badge.getStyleClass().add("mod-policy-badge");

        toggle.getStyleClass().add("mod-banner-toggle");
        // Mnemonic parsing is off, so an underscore in the switch text is shown as is rather than
        // read as a shortcut marker.
        toggle.setMnemonicParsing(false);
        toggle.selectedProperty().addListener((obs, was, on) -> {
            if (!updating) onToggle.accept(slug, on); // ne pas rappeler le contrôleur lors d'actualisation programmatique
        });

        HBox badgeToggleBox = new HBox(15, badge, toggle); // grouper le badge à l'interrupteur comme une « zone de droite »
        // The 180 px minimum width keeps the badge and the switch from being squeezed by the
        // growing text column.
        badgeToggleBox.setMinWidth(180);
        badgeToggleBox.setAlignment(Pos.CENTER_RIGHT);

        setSpacing(15);
        setAlignment(Pos.CENTER_LEFT);
        setPrefHeight(HEIGHT);
        getStyleClass().add("mod-banner");
        getChildren().addAll(imageView, info, badgeToggleBox);
    }

    /**
     * Slug Modrinth du mod.
     */
    public String slug() { return slug; }

    /**
     * Retourne si l'interrupteur est actuellement activé.
     */
    public boolean isSelected() { return toggle.isSelected(); }

    /**
     * Retourne si cette bannière correspond à la requête de recherche donnée (minuscules) : une requête vide correspond à toutes les bannières, sinon elle est cherchée dans le nom du mod.
     */
    public boolean matches(String query) {
        // The query must already be lowercase, because only the key is lowered. For example, with
        // a mod named "Abc" the key is "abc", so "ab" matches but "Ab" does not.
        return query.isEmpty() || searchKey.contains(query);
    }

    /**
     * Applique l'état donné à cette bannière.
     *
     * @param selected  si l'interrupteur est activé
     * @param locked    si l'interrupteur est verrouillé
     * @param badgeText texte du badge de statut
     * @param badgeStyle    classe de style supplémentaire du badge ({@code mod-policy-required}, {@code mod-policy-forced} …), ou {@code null} pour laisser le badge neutre
     */
    public void applyState(boolean selected, boolean locked, String badgeText, String badgeStyle) {
        // The listener fires only when the value actually changes. The flag covers that call and
        // is cleared right after, so later user clicks reach onToggle again.
        updating = true;
        toggle.setSelected(selected);
        updating = false;
        // Verrouillé : interrupteur désactivé et pseudo-classe :locked pour le CSS
        toggle.setDisable(locked);
        pseudoClassStateChanged(LOCKED, locked);

        badge.getStyleClass().removeAll(BADGE_VARIANTS); // vider l'ancien état du badge avant d'y ajouter le nouveau
        badge.setText(badgeText);
        // For example, going from forced to neutral removes mod-policy-forced above and, with a
        // null style, adds nothing back.
        if (badgeStyle != null) badge.getStyleClass().add(badgeStyle);
    }

    /**
     * Charge l'icône du mod en arrière-plan, ou l'icône de repli si elle manque ou échoue.
     */
    private void loadIcon(ImageView view, String iconUrl) {
        if (iconUrl == null || iconUrl.isBlank()) {
            view.setImage(new Image(FALLBACK));
            return;
        }
        // Loads in the background (second argument true) from the address given by
        // ModIcons.pngProxy, and the view shows the image once it is ready.
        Image image = new Image(ModIcons.pngProxy(iconUrl), true);
        image.errorProperty().addListener((obs, was, error) -> {
            // Only an error swaps in the fallback app icon; a successful load leaves the view
            // showing the mod's icon.
            if (error) view.setImage(new Image(FALLBACK));
        });
        view.setImage(image);
    }
}
