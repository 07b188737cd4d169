package lgf.launcher.ui.components;

import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import lgf.launcher.core.image.SquareCrop;
import lgf.launcher.core.install.BannerStore;
import lgf.launcher.core.install.GameProfile;

/**
 * Affichage uniforme des bannières ET des logos, avec un fallback commun :
 *
 * <ol>
 *   <li>Logo versionné {@code /assets/version/logo/<id>.png} (décodé en 2×,
 *       via {@link #loadLogo}) ;</li>
 *   <li>bannière téléchargée si son SHA-512 est en cache ;</li>
 *   <li>image classpath {@code bannerImagePath} ; à défaut l'icône 256.</li>
 * </ol>
 */
public final class GameBannerImage {

  /**
   * These objects are identity keys in the view's properties map. Being private, no other code can
   * collide with them.
   */
  private static final Object CROP_LISTENER_INSTALLED = new Object();
  private static final Object CROP_ENABLED = new Object();

  private GameBannerImage() {}

  /**
   * Charge la bannière dans la {@code view}, décodée en taille fixe.
   *
   * @param decodeWidth largeur de décodage en pixels.
   * @param decodeHeight hauteur de décodage en pixels.
   */
  public static void load(
      ImageView view, GameProfile profile, double decodeWidth, double decodeHeight) {
    Path cached =
        profile.bannerSha() != null ? BannerStore.cachedFile(profile.bannerSha()) : null;
    if (cached != null) {
      // (true, true, true) : preserveRatio, smooth, backgroundLoading.
      Image bannerImg =
          new Image(cached.toUri().toString(), decodeWidth, decodeHeight, true, true, true);
      // Fallback défensif : fichier en cache illisible → basculer sur l'image
      // classpath AVEC les mêmes dimensions de décodage.
      bannerImg.errorProperty().addListener((obs, oldErr, isErr) -> {
        // The fallback replaces the image, which fires the crop listener again, so a cropped view
        // stays square after a decode error. A view that already shows another image keeps it.
        if (isErr && view.getImage() == bannerImg) {
          loadClasspathFallback(view, profile, decodeWidth, decodeHeight);
        }
      });
      view.setImage(bannerImg);
    } else {
      loadClasspathFallback(view, profile, decodeWidth, decodeHeight);
    }
  }

  private static void loadClasspathFallback(
      ImageView view, GameProfile profile, double decodeWidth, double decodeHeight) {
    view.setImage(
        new Image(
            Objects.requireNonNullElse(
                    GameBannerImage.class.getResource(profile.bannerImagePath()),
                    GameBannerImage.class.getResource("/assets/icon/app-256.png"))
                .toExternalForm(),
            decodeWidth,
            decodeHeight,
            true,
            true));
  }

  /** Ressource classpath du logo d'un jeu, si elle existe et que l'id est valide. */
  private static URL logoResource(GameProfile profile) {
    String id = profile == null ? null : profile.id();
    // Only ids made of letters, digits, '_' and '-' reach the resource path, which keeps '/' and
    // '..' out of it.
    if (id == null || !id.matches("[a-zA-Z0-9_-]+")) return null;
    return GameBannerImage.class.getResource("/assets/version/logo/" + id + ".png");
  }

  /**
   * Charge le logo (décodé en 2×, ajusté sur {@code targetSize}²) ; sans logo,
   * délègue à {@link #loadSquareCropped} pour afficher la découpe centrale
   * carrée de la bannière.
   */
  public static void loadLogo(ImageView view, GameProfile profile, double targetSize) {
    URL logo = logoResource(profile);
    if (logo == null) {
      // Logo absent → bannière découpée en 1:1.
      loadSquareCropped(view, profile, targetSize, 2);
    } else {
      // Logo → remplit simplement la case. Effacement explicite de toute
      // découpe antérieure.
      view.setFitWidth(targetSize);
      view.setFitHeight(targetSize);
      // Setting this flag before setImage makes applyCrop skip the logo. Nulling the viewport
      // removes a square left by an earlier banner on a reused view.
      view.getProperties().put(CROP_ENABLED, Boolean.FALSE);
      view.setViewport(null);
      view.setImage(new Image(logo.toExternalForm(), targetSize * 2, targetSize * 2, true, true));
    }
  }

  /**
   * Charge la bannière (ou son fallback classpath) et la **découpe au carré**
   * au centre : `viewport` JavaFX = un rectangle source de côté
   * {@code min(w, h)} pour que la bannière remplisse la case
   * {@code targetSize × targetSize} sans distorsion.
   *
   * <p>Décodage à {@code targetSize × decodeMargin} pour garder une marge de
   * netteté.
   *
   * <p>Le viewport est appliqué à chaque changement d'image, via un
   * `imageProperty` listener installé une seule fois sur la vue.
   */
  public static void loadSquareCropped(
      ImageView view, GameProfile profile, double targetSize, double decodeMargin) {
    view.setFitWidth(targetSize);
    view.setFitHeight(targetSize);
    // The flag is set before load, because load's setImage fires the listener, which reads it
    // right away.
    view.getProperties().put(CROP_ENABLED, Boolean.TRUE);
    // putIfAbsent installs the listener only the first time, so reusing the view for many profiles
    // does not stack listeners.
    if (view.getProperties().putIfAbsent(CROP_LISTENER_INSTALLED, Boolean.TRUE) == null) {
      view.imageProperty()
          .addListener((obs, oldImg, newImg) -> applyCrop(view, newImg));
    }
    load(view, profile, targetSize * decodeMargin, targetSize * decodeMargin);
  }

  // applique le viewport carré si l'image a des dimensions connues.
  // Les listeners `widthProperty`/`heightProperty` sur l'Image couvrent les
  // cas où les dimensions arrivent après coup (chargement en arrière-plan).
  private static void applyCrop(ImageView view, Image image) {
    if (image == null) return;
    // The flag is read at change time, so a view switched back to logo mode ignores images that
    // arrive later.
    if (!Boolean.TRUE.equals(view.getProperties().get(CROP_ENABLED))) return;
    Runnable apply = () -> {
      // Width and height listeners stay attached to old images. This identity check stops a
      // late-loading earlier image from changing the viewport of its replacement.
      if (view.getImage() != image) return; // image remplacée entre-temps
      double w = image.getWidth();
      double h = image.getHeight();
      // With background loading, the size is 0 until decoding ends. The width and height listeners
      // retry once it is known.
      if (w <= 0 || h <= 0) return;
      SquareCrop.Rect rect = SquareCrop.centered(w, h);
      view.setViewport(new Rectangle2D(rect.x(), rect.y(), rect.size(), rect.size()));
    };
    apply.run();
    image.widthProperty().addListener((obs, o, n) -> apply.run());
    image.heightProperty().addListener((obs, o, n) -> apply.run());
  }
}
