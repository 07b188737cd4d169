/*
 * Stands in for the game's download hosts: the version manifest and version JSONs
 * (launchermeta/piston-meta.mojang.com), the client jar and runtime files (piston-data.mojang.com),
 * the libraries (libraries.minecraft.net), the asset index and objects
 * (resources.download.minecraft.net), the Java runtime index and component manifest, and Fabric
 * (meta.fabricmc.net, maven.fabricmc.net). The client jar and the Fabric loader library are both the
 * stand-in game; the runtime is a tree whose bin/java hands on to this machine's java. Every
 * hash and size is computed from the bytes served.
 */
package lgf.stubs;

import static lgf.stubs.StandIn.obj;
import static lgf.stubs.StandIn.serve;
import static lgf.stubs.StandIn.text;
import static lgf.stubs.StandIn.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GameHosts {

    static final String META = "https://piston-meta.mojang.com/";
    static final String DATA = "https://piston-data.mojang.com/v1/objects/";
    static final String LIBRARIES = "https://libraries.minecraft.net/";
    static final String FABRIC_META = "https://meta.fabricmc.net/v2/versions/loader/";
    static final String FABRIC_MAVEN = "https://maven.fabricmc.net/";
    static final String RUNTIME = "java-runtime-delta";
    static final String MAIN_CLASS = "lgf.stubs.game.StandInGame";
    /** Fabric loaders, newest first; the first stable one is 0.16.9. */
    static final List<Map<String, Object>> LOADERS = List.of(obj("version", "0.16.10", "stable", false),
            obj("version", "0.16.9", "stable", true), obj("version", "0.16.8", "stable", true));

    private GameHosts() {
    }

    static void install() throws IOException {
        byte[] game;
        try (InputStream in = StandIn.class.getResourceAsStream("game/StandInGame.class")) {
            game = zip(Map.of("lgf/stubs/game/StandInGame.class", in.readAllBytes()));
        }
        runtime();
        // The manifest lists only these two releases, whereas the public version manifest lists
        // every release and snapshot.
        List<Object> versions = List.of(version("1.21.1", "17", "2024-08-08T12:24:45+00:00", true, game),
                version("1.20.1", "5", "2023-06-12T13:25:51+00:00", false, game));
        serve(META + "mc/game/version_manifest_v2.json", StandIn.json(obj(
                "latest", obj("release", "1.21.1", "snapshot", "1.21.1"), "versions", versions)));

        for (String mc : List.of("1.21.1", "1.20.1")) {
            // Each entry carries only its loader object; the public Fabric meta also gives each
            // entry an intermediary and a launcherMeta object.
            serve(FABRIC_META + mc, StandIn.json(LOADERS.stream().map(l -> obj("loader", obj("separator", ".",
                    "maven", "net.fabricmc:fabric-loader:" + l.get("version"), "version", l.get("version"),
                    "stable", l.get("stable")))).toList()));
            for (Map<String, Object> loader : LOADERS) {
                String v = (String) loader.get("version");
                serve(FABRIC_META + mc + "/" + v + "/profile/json", StandIn.json(obj(
                        "id", "fabric-loader-" + v + "-" + mc, "inheritsFrom", mc, "type", "release",
                        "mainClass", MAIN_CLASS,
                        "arguments", obj("game", List.of(), "jvm", List.of("-DFabricMcEmu= net.minecraft.client.main.Main ")),
                        "libraries", List.of(
                                fabricLibrary("net.fabricmc:intermediary:" + mc, zip(Map.of("mappings/mappings.tiny",
                                        text("tiny\t2\t0\tofficial\tintermediary\n")))),
                                fabricLibrary("net.fabricmc:fabric-loader:" + v, game)))));
            }
        }
    }

    /** Serves a version's JSON, client, libraries and assets; returns its manifest entry. */
    private static Map<String, Object> version(String id, String assetsId, String time, boolean full, byte[] game) {
        List<Object> libraries = new ArrayList<>();
        libraries.add(library("lgf.stubs:stand-in-util:1.0", null, Map.of("util.txt", text("stand-in library"))));
        for (String os : List.of("linux", "windows", "osx")) {
            // Modern natives: one library per platform, kept or dropped by its os rule.
            libraries.add(library("lgf.stubs:stand-in-platform:1.0:natives-" + os,
                    List.of(obj("action", "allow", "os", obj("name", os))), Map.of("platform-" + os + ".txt", text(os))));
        }
        if (full) {
            // Older style: a "natives" map naming a classifier per os, with the classifier jars.
            Map<String, Object> classifiers = new LinkedHashMap<>();
            Map<String, Object> natives = new LinkedHashMap<>();
            for (String os : List.of("linux", "windows", "osx")) {
                natives.put(os, "natives-" + os);
                String path = "lgf/stubs/stand-in-native/1.0/stand-in-native-1.0-natives-" + os + ".jar";
                Map<String, Object> artifact = serve(LIBRARIES + path, zip(Map.of("native-" + os + ".txt", text(os))));
                artifact.put("path", path);
                classifiers.put("natives-" + os, artifact);
            }
            libraries.add(obj("name", "lgf.stubs:stand-in-native:1.0", "downloads", obj("classifiers", classifiers),
                    "natives", natives));
        }

        Map<String, Object> objects = new LinkedHashMap<>();
        long totalSize = 0;
        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("minecraft/lang/fr_fr.json", text("{\"menu.singleplayer\":\"Solo\",\"menu.multiplayer\":\"Multijoueur\"}"));
        assets.put("pack.mcmeta", text("{\"pack\":{\"description\":\"Ressources " + id + "\",\"pack_format\":"
                + (full ? 34 : 15) + "}}"));
        if (full) assets.put("minecraft/sounds/ambient/cave/cave1.ogg", text("OggS stand-in cave sound"));
        for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
            String hash = StandIn.hex("SHA-1", asset.getValue());
            serve("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, asset.getValue());
            objects.put(asset.getKey(), obj("hash", hash, "size", asset.getValue().length));
            totalSize += asset.getValue().length;
        }
        byte[] index = StandIn.json(obj("objects", objects));
        Map<String, Object> assetIndex = obj("id", assetsId);
        assetIndex.putAll(serve(META + "v1/packages/" + StandIn.hex("SHA-1", index) + "/" + assetsId + ".json", index));
        assetIndex.put("totalSize", totalSize);

        // The version JSON has no logging section and offers only the client download, unlike the
        // public ones, which also carry server and mappings downloads; its javaVersion asks for
        // the running JVM's major version under java-runtime-delta, where the public 1.20.1 JSON
        // asks for 17 under java-runtime-gamma and the 1.21.1 one for 21.
        byte[] json = StandIn.json(obj(
                "arguments", obj(
                        "game", List.of("--username", "${auth_player_name}", "--version", "${version_name}",
                                "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                                "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                                "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
                                "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}",
                                rule(obj("features", obj("is_demo_user", true)), "--demo"),
                                rule(obj("features", obj("has_custom_resolution", true)),
                                        List.of("--width", "${resolution_width}", "--height", "${resolution_height}")),
                                rule(obj("features", obj("is_quick_play_multiplayer", true)),
                                        List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}"))),
                        "jvm", List.of(
                                rule(obj("os", obj("name", "osx")), List.of("-XstartOnFirstThread")),
                                rule(obj("os", obj("arch", "x86")), "-Xss1M"),
                                "-Djava.library.path=${natives_directory}",
                                "-Dminecraft.launcher.brand=${launcher_name}",
                                "-Dminecraft.launcher.version=${launcher_version}",
                                "-cp", "${classpath}")),
                "assetIndex", assetIndex, "assets", assetsId,
                "downloads", obj("client", serve(DATA + StandIn.hex("SHA-1", game) + "/client.jar", game)),
                "id", id,
                "javaVersion", obj("component", RUNTIME, "majorVersion", Runtime.version().feature()),
                "libraries", libraries, "mainClass", MAIN_CLASS, "minimumLauncherVersion", 21,
                "releaseTime", time, "time", time, "type", "release"));
        Map<String, Object> entry = obj("id", id, "type", "release");
        entry.putAll(serve(META + "v1/packages/" + StandIn.hex("SHA-1", json) + "/" + id + ".json", json));
        entry.remove("size");
        entry.put("time", time);
        entry.put("releaseTime", time);
        return entry;
    }

    private static Map<String, Object> rule(Map<String, Object> condition, Object value) {
        Map<String, Object> allow = obj("action", "allow");
        allow.putAll(condition);
        return obj("rules", List.of(allow), "value", value);
    }

    /** A library of the version JSON, its jar served at its maven path; {@code rules} may be null. */
    private static Map<String, Object> library(String name, List<Object> rules, Map<String, byte[]> entries) {
        String path = mavenPath(name);
        Map<String, Object> artifact = obj("path", path);
        artifact.putAll(serve(LIBRARIES + path, zip(entries)));
        Map<String, Object> library = obj("downloads", obj("artifact", artifact), "name", name);
        if (rules != null) library.put("rules", rules);
        return library;
    }

    private static Map<String, Object> fabricLibrary(String name, byte[] jar) {
        Map<String, Object> described = serve(FABRIC_MAVEN + mavenPath(name), jar);
        return obj("name", name, "url", FABRIC_MAVEN, "sha1", described.get("sha1"), "size", described.get("size"));
    }

    /** "g.h:a:v[:c]" → "g/h/a/v/a-v[-c].jar". */
    private static String mavenPath(String name) {
        String[] p = name.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2]
                + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    /**
     * The runtime index (all.json, as the public index lays it out: platform → component → [entry])
     * and the component manifest (path → directory, or file with its raw download).
     */
    private static void runtime() {
        String java = "#!/bin/sh\n# stand-in runtime: hands on to this machine's java\nexec '"
                + System.getProperty("java.home") + "/bin/java' \"$@\"\n";
        Map<String, Object> files = new LinkedHashMap<>();
        files.put("bin", obj("type", "directory"));
        files.put("bin/java", runtimeFile(text(java), true));
        files.put("lib", obj("type", "directory"));
        files.put("release", runtimeFile(text("JAVA_VERSION=\"" + Runtime.version() + "\"\n"), false));
        byte[] manifest = StandIn.json(obj("files", files));
        Map<String, Object> entry = obj("availability", obj("group", 1, "progress", 100),
                "manifest", serve(META + "v1/packages/" + StandIn.hex("SHA-1", manifest) + "/manifest.json", manifest),
                "version", obj("name", Runtime.version().toString(), "released", "2024-04-23T09:41:16+00:00"));
        Map<String, Object> index = new LinkedHashMap<>();
        for (String platform : List.of("linux", "linux-i386", "mac-os", "mac-os-arm64", "windows-arm64", "windows-x64", "windows-x86")) {
            // bin/java is a shell script: Windows gets no runtime from the stand-in.
            index.put(platform, obj(RUNTIME, platform.startsWith("windows") ? List.of() : List.of(entry)));
        }
        serve(META + "v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json", StandIn.json(index));
    }

    /**
     * Files offer only a raw download; the public runtime manifests also give most files an lzma
     * download beside it.
     */
    private static Map<String, Object> runtimeFile(byte[] data, boolean executable) {
        return obj("type", "file", "executable", executable,
                "downloads", obj("raw", serve(DATA + StandIn.hex("SHA-1", data) + "/" + (executable ? "java" : "release"), data)));
    }
}
