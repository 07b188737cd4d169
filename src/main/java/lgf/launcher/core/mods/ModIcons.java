/*
 * Builds the display URL for a catalog icon by routing it through a public image-transcoding
 * proxy, which serves a square PNG thumbnail while the original icon URL is left untouched.
 */
package lgf.launcher.core.mods;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Normalise les icônes du catalogue pour l'affichage.
 *
 * <p>Toute icône passe par un transcodeur PNG (wsrv.nl), côté affichage uniquement :
 * l'URL d'origine n'est pas modifiée, seule la vignette servie à l'UI est convertie.</p>
 */
public final class ModIcons {

    /** Taille de sortie demandée au transcodeur. */
    private static final int SIZE = 96;

    private ModIcons() {}

    /**
     * @param iconUrl l'icône d'origine du catalogue
     * @return l'URL du même visuel converti en PNG de {@value #SIZE} pixels de côté
     */
    public static String pngProxy(String iconUrl) {
        // The source URL is percent-encoded so its own ? and & characters stay inside the url
        // parameter; the result always ends with &output=png&w=96&h=96.
        return "https://wsrv.nl/?url=" + URLEncoder.encode(iconUrl, StandardCharsets.UTF_8)
                + "&output=png&w=" + SIZE + "&h=" + SIZE;
    }
}
