package lgf.shell.trust;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

/**
 * Clés publiques Ed25519 épinglées dans le binaire, utilisées pour vérifier la
 * signature des manifestes.
 */
public final class ManifestKeys {

    private static final List<String> PINNED = List.of(
            "MCowBQYDK2VwAyEA+4A9H8ygIRmVKIGU1ByJvYLWTm0CcHDUe/NteIfes4o=",
            "MCowBQYDK2VwAyEAEKzcs1zgMHlhJeazekXQTlSNX4jvUflbnZSiWL+fvy0=");

    /** Clés épinglées décodées (X.509, Base64). */
    public static final List<PublicKey> PUBKEYS = PINNED.stream().map(ManifestKeys::decode).toList();

    private ManifestKeys() {
    }

    private static PublicKey decode(String x509Base64) {
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(x509Base64)));
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e); // clé épinglée invalide
        }
    }
}
