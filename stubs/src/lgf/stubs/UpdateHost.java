/*
 * Stands in for the shell's update server (the default lgf.update.url, https://downloads.example/launcher/):
 * manifest.json describing one payload jar that it also serves, and manifest.json.sig, an Ed25519
 * signature made with a key pair created at start. Only the shell's pinned keys are trusted, so the
 * shell refuses this manifest by its signature and boots what it has.
 */
package lgf.stubs;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

final class UpdateHost {

    private static final String BASE = "https://downloads.example/launcher/";

    private UpdateHost() {
    }

    static void install() throws Exception {
        byte[] jar = zip(GameHosts.class);
        byte[] manifest = StandIn.json(StandIn.obj("schema", 1, "revision", 2, "displayVersion", "2.2",
                "generatedAt", "2026-12-01T00:00:00Z", "minSafeRevision", 0, "minShellVersion", 2,
                "requires", StandIn.obj("minJreFeature", 25, "javafxVersion", "25",
                        "javafxModules", List.of("javafx.controls"), "jdkModules", List.of(), "nativeGrants", List.of()),
                "jars", List.of(StandIn.obj("name", "launcher.jar", "url", BASE + "payload-2/launcher.jar",
                        "sha512", StandIn.hex("SHA-512", jar), "size", jar.length))));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        signer.update("lgf-launcher-manifest-v1\n".getBytes(StandardCharsets.UTF_8));
        signer.update(manifest);
        StandIn.FILES.put(BASE + "payload-2/launcher.jar", jar);
        StandIn.FILES.put(BASE + "manifest.json", manifest);
        StandIn.FILES.put(BASE + "manifest.json.sig", StandIn.text(Base64.getEncoder().encodeToString(signer.sign())));
    }

    /** A jar holding one class of the stand-in's own, as the payload's bytes. */
    private static byte[] zip(Class<?> type) throws Exception {
        String entry = type.getName().replace('.', '/') + ".class";
        try (var in = type.getClassLoader().getResourceAsStream(entry)) {
            return StandIn.zip(java.util.Map.of(entry, in.readAllBytes()));
        }
    }
}
