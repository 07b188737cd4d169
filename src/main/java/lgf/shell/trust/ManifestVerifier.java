package lgf.shell.trust;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/**
 * Vérifie la signature Ed25519 des octets bruts du manifeste : elle est acceptée si au
 * moins une des clés données la valide. Les octets signés sont précédés d'un préfixe
 * de domaine.
 */
public final class ManifestVerifier {

    private static final byte[] DOMAIN = "lgf-launcher-manifest-v1\n".getBytes(StandardCharsets.UTF_8);

    private ManifestVerifier() {
    }

    /** Raccourci : vérifie contre les clés épinglées dans le binaire. */
    public static void verify(byte[] manifestBytes, String signatureBase64) {
        verify(manifestBytes, signatureBase64, ManifestKeys.PUBKEYS);
    }

    /** @throws SecurityException si aucune clé du jeu ne valide la signature */
    public static void verify(byte[] manifestBytes, String signatureBase64, List<PublicKey> keys) {
        byte[] signature = decode(signatureBase64);
        if (keys.stream().noneMatch(k -> matches(manifestBytes, signature, k))) {
            throw new SecurityException("Signature du manifeste invalide");
        }
    }

    private static boolean matches(byte[] manifestBytes, byte[] signature, PublicKey key) {
        try {
            Signature ed = Signature.getInstance("Ed25519");
            ed.initVerify(key);
            ed.update(DOMAIN);
            ed.update(manifestBytes);
            return ed.verify(signature);
        } catch (GeneralSecurityException e) {
            // une clé inutilisable ne valide rien
            return false;
        }
    }

    private static byte[] decode(String signatureBase64) {
        if (signatureBase64 == null) {
            throw new SecurityException("Signature du manifeste absente");
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(signatureBase64.strip());
        } catch (IllegalArgumentException e) {
            throw new SecurityException("Signature du manifeste illisible", e);
        }
        if (raw.length != 64) {
            throw new SecurityException("Signature du manifeste de longueur invalide: " + raw.length);
        }
        return raw;
    }
}
