package lgf.launcher.core.skin;

import java.io.ByteArrayInputStream;
import java.util.stream.IntStream;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

/** Modèles de skin Minecraft : {@link #CLASSIC} (Steve, bras 4 px) et {@link #SLIM} (Alex, bras 3 px). */
public final class SkinModels {

    public static final String CLASSIC = "classic";
    public static final String SLIM = "slim";

    private SkinModels() {}

    /** Détecte le modèle d'un skin depuis ses octets PNG, via un seul décodage. */
    public static String detect(byte[] png) {
        return detect(new Image(new ByteArrayInputStream(png)));
    }

    /**
     * Classique si l'une des zones que seul un bras de 4 px occupe contient un pixel
     * opaque, slim sinon. Une image illisible ou plus petite que 64x64 vaut classique.
     */
    public static String detect(Image skin) {
        PixelReader reader = skin.getPixelReader();
        // A null reader means the image did not decode; that case and undersized images fall back
        // to classic.
        if (reader == null || skin.getWidth() < 64 || skin.getHeight() < 64) {
            return CLASSIC;
        }
        // Each 2-px-wide strip lies just past a slim arm's 3-px width, e.g. x 50-51 on rows 16-19
        // next to the right arm's top faces; a 4-px arm paints there, a slim one leaves it
        // transparent.
        boolean classic = anyOpaque(reader, 50, 16, 2, 4) || anyOpaque(reader, 54, 20, 2, 12)
                || anyOpaque(reader, 42, 48, 2, 4) || anyOpaque(reader, 46, 52, 2, 12);
        return classic ? CLASSIC : SLIM;
    }

    private static boolean anyOpaque(PixelReader reader, int x, int y, int w, int h) {
        return IntStream.range(y, y + h)
                .anyMatch(py -> IntStream.range(x, x + w)
                        .anyMatch(px -> reader.getArgb(px, py) >>> 24 != 0));
    }
}
