/*
 * One entry of a version JSON's "libraries", read by Gson. Vanilla entries carry their downloads
 * (artifact, and for old versions per-OS native classifiers); Fabric profile entries carry only a
 * maven coordinate and a repository base url.
 */
package lgf.launcher.core.launch;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bibliothèque d'un JSON de version. */
public class Library {
    /** Coordonnée maven {@code groupe:artefact:version[:classifieur]}. */
    public String name;
    public Downloads downloads;
    /** Classifieur natif par système, ex. {@code "windows": "natives-windows-${arch}"}. */
    public Map<String, String> natives;
    public List<Rule> rules;
    /** Base du dépôt maven (profils Fabric). */
    public String url;

    public static class Downloads {
        public Artifact artifact;
        public Map<String, Artifact> classifiers;
    }

    public static class Artifact {
        /** Chemin relatif au dossier libraries. */
        public String path;
        public String url;
        public String sha1;
        public long size;
    }

    /** Vrai si les règles de la bibliothèque l'admettent sur cette plateforme. */
    public boolean isApplicable(String os, String arch) {
        return Rule.evaluate(rules, os, arch, Set.of());
    }

    /** Classifieur natif pour cette plateforme, ou null ; {@code ${arch}} devient 32 ou 64. */
    public String nativeClassifier(String os, String arch) {
        String classifier = natives == null ? null : natives.get(os);
        return classifier == null ? null : classifier.replace("${arch}", "x86".equals(arch) ? "32" : "64");
    }

    /** Chemin maven du jar ({@code g/r/p/artefact/version/artefact-version[-classifieur].jar}), ou null. */
    public String mavenPath() {
        String[] parts = name == null ? new String[0] : name.split(":");
        if (parts.length < 3) {
            return null;
        }
        String file = parts[1] + "-" + parts[2] + (parts.length > 3 ? "-" + parts[3] : "") + ".jar";
        return String.join("/", parts[0].replace('.', '/'), parts[1], parts[2], file);
    }
}
