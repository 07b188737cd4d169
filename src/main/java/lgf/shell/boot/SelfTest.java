package lgf.shell.boot;

import java.net.http.HttpClient;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Auto-test runtime du shell : vérifie à l'exécution que le runtime embarque bien
 * les modules gelés, puis sonde la crypto et le client HTTP.
 */
public final class SelfTest {

    private SelfTest() {}

    public static void run() {
        verify(
                ModuleLayer.boot().modules().stream()
                        .map(Module::getName)
                        .collect(Collectors.toSet()),
                SelfTest::probeCrypto,
                SelfTest::probeHttp);
    }

    /** Vérification paramétrable — modules et probes injectables. */
    static void verify(Set<String> bootModules, Runnable cryptoProbe, Runnable httpProbe) {
        var missing = new TreeSet<>(ShellModules.FROZEN);
        missing.removeAll(bootModules);
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Modules gelés absents du runtime : " + missing);
        }
        cryptoProbe.run();
        httpProbe.run();
    }

    private static void probeCrypto() {
        try {
            KeyFactory.getInstance("Ed25519");
            Signature.getInstance("Ed25519");
            MessageDigest.getInstance("SHA-512");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Crypto Ed25519/SHA-512 indisponible dans le runtime", e);
        }
    }

    private static void probeHttp() {
        // Construction puis fermeture immédiate d'un client : vérifie que java.net.http est utilisable.
        HttpClient.newHttpClient().close();
    }
}
