package lgf.launcher.ui.pages.home.components;

import javafx.animation.Animation;
import javafx.animation.ScaleTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import lgf.launcher.core.install.GameProfile;
import lgf.launcher.ui.components.GameIconImage;
import lgf.launcher.ui.components.KeyboardActivation;

public class VersionBanner extends HBox {

    /** Dimensions du bandeau. */
    public static final double VERSION_BANNER_WIDTH = 220;
    public static final double VERSION_BANNER_HEIGHT = 60;
    private static final double ICON_SIZE = 44;
    private static final double CHEVRON_WIDTH = 10;
    private static final double CHEVRON_HEIGHT = 20;
    private GameProfile linkGameProfile;
    private final Label name;
    private final ImageView icon = new ImageView();
    private final Region seeMoreChevron = new Region();
    private final ScaleTransition animation;

    public VersionBanner(GameProfile gameProfile, boolean selected) {
        setMaxSize(VERSION_BANNER_WIDTH, VERSION_BANNER_HEIGHT);
        setPrefSize(VERSION_BANNER_WIDTH, VERSION_BANNER_HEIGHT);
        setSpacing(5);
        this.linkGameProfile = gameProfile;
        // 50 ms scale on the X axis only; a negative X scale mirrors the chevron to show the
        // collapsed state.
        this.animation = new ScaleTransition(Duration.millis(50), seeMoreChevron);

        seeMoreChevron.getStyleClass().add("home-version-chevron");
        seeMoreChevron.setVisible(selected);
        // Rotated 90 degrees, so flipping X scale flips the chevron vertically on screen.
        seeMoreChevron.setRotate(90);
        seeMoreChevron.setMinSize(CHEVRON_WIDTH, CHEVRON_HEIGHT);
        seeMoreChevron.setPrefSize(CHEVRON_WIDTH, CHEVRON_HEIGHT);
        seeMoreChevron.setMaxSize(CHEVRON_WIDTH, CHEVRON_HEIGHT);

        // A null profile shows an empty label and no icon, see loadIcon.
        name = new Label(linkGameProfile != null ? linkGameProfile.displayName() : "");
        name.getStyleClass().add("home-version-banner-label");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        setAlignment(Pos.CENTER_RIGHT);
        getStyleClass().add(selected ? "home-selected-version-banner" : "home-version-banner");

        icon.setFitWidth(ICON_SIZE);
        icon.setFitHeight(ICON_SIZE);
        loadIcon();

        getChildren().addAll(icon, name, spacer, seeMoreChevron);
    }

    /** Recharge le label et l'icône depuis {@link #linkGameProfile}. */
    public void refresh() {
        name.setText(linkGameProfile != null ? linkGameProfile.displayName() : "");
        loadIcon();
    }

    private void loadIcon() {
        if (linkGameProfile == null) {
            icon.setImage(null);
            return;
        }
        GameIconImage.load(icon, linkGameProfile, ICON_SIZE);
    }

    /** Affiche ou masque le chevron « dérouler » de ce bandeau. */
    public void setExpandable(boolean expandable) {
        seeMoreChevron.setVisible(expandable);
    }

    public void toggle() {
        // A mid-animation toggle reverses that run; stopping avoids overlapping runs.
        double current = state();
        animation.stop();
        animation.setFromX(current);
        animation.setToX(-current);
        animation.play();
    }

    /**
     * Amène le chevron dans l'état voulu (échelle X positive = déplié, négative = replié), en jouant
     * l'animation {@link #toggle} seulement si l'état change.
     */
    public void setExpanded(boolean expanded) {
        double target = expanded ? 1 : -1;
        if (state() == target) {
            return;
        }
        // The state is compared by sign only, so calls with the state already reached or under way
        // do nothing.
        toggle();
    }

    /**
     * 1 (déplié) ou -1 (replié) : la cible de l'animation en cours, sinon le signe de l'échelle
     * du chevron (zéro compte comme déplié).
     */
    private double state() {
        return animation.getStatus() == Animation.Status.RUNNING ? animation.getToX()
                : seeMoreChevron.getScaleX() >= 0 ? 1 : -1;
    }

    /** Déclenche {@code action} au clic sur ce bandeau ou à son activation au clavier. */
    public void onActivate(Runnable action) {
        setOnMouseClicked(e -> action.run());
        KeyboardActivation.bind(this, this::pseudoClassStateChanged, action);
    }

    public GameProfile getLinkGameProfile() {
        return linkGameProfile;
    }

    public void setLinkGameProfile(GameProfile linkGameProfile) {
        // Only stores the profile; call refresh to update the label and icon.
        this.linkGameProfile = linkGameProfile;
    }
}
