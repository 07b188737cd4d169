/*
 * A version JSON as the game services publish it (and a Fabric loader profile, which names its
 * vanilla parent in inheritsFrom), read by Gson with ArgumentRule.Deserializer registered. The
 * installers read the downloads; launching reads mainClass, the arguments and the libraries.
 */
package lgf.launcher.core.launch;

import java.util.List;

/** JSON de version ({@code versions/<id>/<id>.json}). */
public class VersionManifest {
    public String id;
    /** Version parente d'un profil (loader Fabric), sinon null. */
    public String inheritsFrom;
    public String mainClass;
    public Arguments arguments;
    public List<Library> libraries;
    public Downloads downloads;
    public AssetIndex assetIndex;
    public JavaVersion javaVersion;

    public static class Arguments {
        public List<ArgumentRule> game;
        public List<ArgumentRule> jvm;
    }

    public static class Downloads {
        public Download client;
    }

    public static class Download {
        public String url;
        public String sha1;
        public long size;
    }

    public static class AssetIndex {
        public String id;
        public String url;
        public String sha1;
        /** Taille de l'index seul. */
        public long size;
        /** Taille cumulée des objets d'assets. */
        public long totalSize;
    }

    /** Runtime Java demandé, ex. {@code java-runtime-delta} / 21. */
    public static class JavaVersion {
        public String component;
        public int majorVersion;
    }
}
