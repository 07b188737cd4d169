package lgf.launcher.ui.components;

import java.net.URL;
import java.nio.file.Path;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import lgf.launcher.core.install.GameProfile;
import lgf.launcher.core.install.IconStore;

/**
 * Charge l'icône d'un profil dans une {@link ImageView}, de façon réactive.
 *
 * <p>Source primaire : l'icône du cache local ({@link IconStore}). Si elle
 * n'y est pas, ou si son chargement échoue, on bascule automatiquement sur
 * l'icône classpath du profil, à défaut sur l'icône de l'application.
 */
public final class GameIconImage {

    /**
     * Decoding at twice the display size keeps icons sharp on HiDPI screens; a targetSize of 48
     * decodes to 96x96 px.
     */
    private static final double HIDPI_DECODE = 2.0;

    private GameIconImage() {}

    /**
     * @param view       l'image view à peupler ; aucune contrainte de taille préalable
     * @param profile    profil avec `iconSha` (cache primaire) et optionnel `iconImagePath`
     * @param targetSize taille d'affichage cible en px CSS
     */
    public static void load(ImageView view, GameProfile profile, double targetSize) {
        // Size and viewport are reset on every call, so a reused view drops any crop or size left
        // by an earlier image.
        view.setFitWidth(targetSize);
        view.setFitHeight(targetSize);
        view.setPreserveRatio(true);
        view.setViewport(null);

        Path cached = profile.iconSha() != null ? IconStore.cachedFile(profile.iconSha()) : null;
        if (cached != null) {
            // Background loading means a missing or corrupt cache file shows up only later,
            // through the error property, not as an exception here.
            Image img = new Image(
                    cached.toUri().toString(),
                    targetSize * HIDPI_DECODE, targetSize * HIDPI_DECODE,
                    true, true, true);
            // The fallback replaces the image in the same view once an asynchronous load error is
            // flagged, unless the view has moved on to another image meanwhile.
            img.errorProperty().addListener((o, was, isErr) -> {
                if (isErr && view.getImage() == img) loadClasspathFallback(view, profile, targetSize);
            });
            view.setImage(img);
        } else {
            loadClasspathFallback(view, profile, targetSize);
        }
    }

    private static void loadClasspathFallback(ImageView view, GameProfile profile, double targetSize) {
        URL url = classpathIcon(profile);
        // The application icon is the last resort; this assumes that resource is always bundled,
        // otherwise url stays null.
        if (url == null) url = GameIconImage.class.getResource("/assets/icon/app-256.png");
        // Synchronous load: classpath resources are local, so no error listener is attached here.
        view.setImage(new Image(url.toExternalForm(),
                targetSize * HIDPI_DECODE, targetSize * HIDPI_DECODE,
                true, true));
    }

    private static URL classpathIcon(GameProfile p) {
        String path = p == null ? null : p.iconImagePath();
        if (path == null) return null;
        // Whitelist : on n'accepte que des paths vers le bundle d'icônes de
        // version, pour éviter tout traversal (`..`) ou icône arbitraire du
        // resource root. Si la whitelist ne match pas, fallback sur l'icône
        // de l'application.
        if (!path.matches("/assets/version/icon/[a-zA-Z0-9_-]+\\.png")) return null;
        return GameIconImage.class.getResource(path);
    }
}
