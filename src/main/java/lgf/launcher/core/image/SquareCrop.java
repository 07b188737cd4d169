package lgf.launcher.core.image;

/**
 * Découpe centrale carrée — logique pure (sans JavaFX, donc testable sans
 * toolkit). On cale un rectangle centré de côté {@code min(w,h)} au sein de
 * l'image décodée.
 */
public final class SquareCrop {

  private SquareCrop() {}

  /**
   * Rectangle source exact pour découper le carré central : origine
   * ({@code x}, {@code y}) et côté {@code size} dans l'image décodée.
   */
  public record Rect(double x, double y, double size) {}

  /** Calcule la découpe centrale carrée pour une image décodée {@code w×h}. */
  public static Rect centered(double decodedWidth, double decodedHeight) {
    // The side is the shorter dimension, so the square always fits inside the image. For a
    // 1920×1080 image: size 1080, x 420, y 0.
    double size = Math.min(decodedWidth, decodedHeight);
    // Half the surplus on each side keeps the square centred. The result can be fractional, e.g.
    // 0.5 for a 101×100 image.
    double x = (decodedWidth - size) / 2.0;
    double y = (decodedHeight - size) / 2.0;
    return new Rect(x, y, size);
  }
}
