/*
 * A downloaded file whose digest differs from the one its source announced. As an IOException it
 * is retried by Downloader like a network failure, then reported to the user by UserErrors.
 */
package lgf.launcher.core.install;

import java.io.IOException;

/** Fichier téléchargé dont l'empreinte ne correspond pas à celle attendue. */
public class CorruptDownloadException extends IOException {
    public CorruptDownloadException(String message) {
        super(message);
    }
}
