package lgf.launcher.core.catalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;

import lgf.launcher.core.io.JsonFiles;
import lgf.shell.trust.ManifestVerifier;

/**
 * Cache du dernier catalogue adopté : les octets signés exacts et leur signature, revérifiés et
 * reparsés à chaque lecture.
 */
public final class CatalogCache {

    private final Path bytesFile;
    private final Path signatureFile;
    private final List<PublicKey> keys;

    public CatalogCache(Path catalogDir, List<PublicKey> keys) {
        this.bytesFile = catalogDir.resolve("catalog.json");
        this.signatureFile = catalogDir.resolve("catalog.json.sig");
        this.keys = List.copyOf(keys);
    }

    /** Le catalogue en cache, s'il est présent, signé par une des clés et lisible. */
    public Optional<VerifiedCatalog> load() {
        if (!Files.isRegularFile(bytesFile) || !Files.isRegularFile(signatureFile)) {
            return Optional.empty();
        }
        try {
            byte[] bytes = Files.readAllBytes(bytesFile);
            String signature = Files.readString(signatureFile);
            ManifestVerifier.verify(bytes, signature, keys);
            return Optional.of(new VerifiedCatalog(bytes, signature, CatalogParser.parse(bytes)));
        } catch (IOException | RuntimeException e) {
            System.err.println("Cache catalogue ignoré : " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Les octets d'abord, la signature ensuite : une écriture interrompue laisse un cache qui ne
     * se vérifie plus, donc ignoré.
     */
    void store(byte[] bytes, String signature) throws IOException {
        JsonFiles.writeAtomic(bytesFile, bytes);
        JsonFiles.writeAtomic(signatureFile, signature);
    }
}
