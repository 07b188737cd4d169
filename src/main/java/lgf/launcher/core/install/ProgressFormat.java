/*
 * Turns byte counts into the megabyte counter shown while downloading.
 */
package lgf.launcher.core.install;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Met en forme les tailles de téléchargement pour l'écran de progression (« 12 / 47 Mo (25 %) »).
 */
public final class ProgressFormat {

    private static final long MB = 1024L * 1024L;

    private ProgressFormat() {}

    /**
     * Compteur de téléchargement : {@code "done / total Mo (pour-cent %)"}. Sans taille connue (total
     * nul ou négatif), seuls les octets déjà reçus sont affichés. Arrondi au Mo le plus proche.
     */
    public static String megabytes(long bytesDone, long bytesTotal) {
        String done = formatMb(Math.max(0, bytesDone));
        if (bytesTotal <= 0) {
            return done + " Mo";
        }
        String total = formatMb(bytesTotal);
        // A negative received count counts as zero. For example, 25 MiB of 100 MiB gives 25 / 100
        // Mo (25 %), and a count above the total gives more than 100 %.
        long percent = Math.round(100.0 * Math.max(0, bytesDone) / bytesTotal);
        return done + " / " + total + " Mo (" + percent + " %)";
    }

    private static String formatMb(long bytes) {
        // Divides by 1,048,576 and rounds, so 1.5 MiB shows as 2; French grouping separates
        // thousands.
        long mb = Math.round(bytes / (double) MB);
        return NumberFormat.getIntegerInstance(Locale.FRANCE).format(mb);
    }
}
