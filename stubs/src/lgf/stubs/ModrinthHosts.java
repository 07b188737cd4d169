/*
 * Stands in for Modrinth (API v3 at api.modrinth.com: /v3/projects?ids=[...] and
 * /v3/project/<id|slug>/version filtered by the loaders and game_versions sent; files and icons at
 * cdn.modrinth.com) and for the wsrv.nl image proxy (returns the stand-in's own image named by url=).
 * Each project has a version for 1.21.1 and an older one for 1.20.1; the mod jars carry a
 * fabric.mod.json, the pack and the shader are zips, all built deterministically here.
 */
package lgf.stubs;

import static lgf.stubs.StandIn.obj;
import static lgf.stubs.StandIn.send;
import static lgf.stubs.StandIn.text;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

final class ModrinthHosts {

    private record Project(String id, String slug, String name, String summary, String type, String loader,
            String dependency) {
    }

    private record Version(String projectId, List<String> loaders, List<String> gameVersions, Map<String, Object> json) {
    }

    private static final List<Project> PROJECTS = List.of(
            new Project("Pf7kQ2aZ", "lgf-perf", "Perf Boost", "Rend le jeu plus fluide.", "mod", "fabric", "Lb8nE4dW"),
            new Project("Mp3xW9bY", "lgf-map", "Mini Carte", "Une petite carte dans un coin de l'écran.", "mod", "fabric", null),
            new Project("Zm5tR1cX", "lgf-zoom", "Zoom", "Zoomer comme avec une longue-vue.", "mod", "fabric", null),
            new Project("Lb8nE4dW", "lgf-lib", "LGF Lib", "Bibliothèque commune des mods LGF.", "mod", "fabric", null),
            new Project("Pk2sT6eV", "lgf-pack", "Pack Clair", "Des textures claires et nettes.", "resourcepack", "minecraft", null),
            new Project("Sh9uY3fU", "lgf-shader", "Ombres Douces", "Des ombres douces pour Iris.", "shader", "iris", null));
    /** Game version, version number, publication date; newest first. */
    private static final List<List<String>> RELEASES = List.of(
            List.of("1.21.1", "1.2.0", "2024-09-01T10:00:00Z"), List.of("1.20.1", "1.1.0", "2023-07-01T10:00:00Z"));
    static final String CDN = "https://cdn.modrinth.com/data/";

    private final List<Version> versions = new ArrayList<>();
    private final Map<String, Map<String, Object>> projects = new LinkedHashMap<>();

    private ModrinthHosts() throws IOException {
        for (Project p : PROJECTS) {
            List<String> versionIds = new ArrayList<>();
            for (List<String> release : RELEASES) {
                String mc = release.get(0);
                String number = release.get(1);
                String versionId = p.id().substring(0, 5) + mc.replace(".", "").substring(0, 3);
                String fileName = p.slug() + "-" + number + (p.type().equals("mod") ? ".jar" : ".zip");
                byte[] file = StandIn.zip(content(p, mc, number));
                String url = CDN + p.id() + "/versions/" + versionId + "/" + fileName;
                StandIn.FILES.put(url, file);
                versionIds.add(versionId);
                versions.add(new Version(p.id(), List.of(p.loader()), List.of(mc), obj(
                        "id", versionId, "project_id", p.id(), "name", p.name() + " " + number,
                        "version_number", number, "version_type", "release", "date_published", release.get(2),
                        "loaders", List.of(p.loader()), "game_versions", List.of(mc),
                        "dependencies", p.dependency() == null ? List.of()
                                : List.of(obj("project_id", p.dependency(), "dependency_type", "required")),
                        "files", List.of(obj("hashes", obj("sha512", StandIn.hex("SHA-512", file),
                                "sha1", StandIn.hex("SHA-1", file)), "url", url, "filename", fileName,
                                "primary", true, "size", file.length)))));
            }
            String icon = CDN + p.id() + "/icon.png";
            StandIn.FILES.put(icon, png(p.id().hashCode()));
            // Project objects carry only these fields, far fewer than the public v3 project
            // object, and versions likewise keep only the fields built above.
            projects.put(p.id(), obj("id", p.id(), "slug", p.slug(), "project_types", List.of(p.type()),
                    "name", p.name(), "summary", p.summary(), "icon_url", icon, "loaders", List.of(p.loader()),
                    "game_versions", RELEASES.stream().map(r -> r.get(0)).sorted().toList(), "versions", versionIds));
        }
    }

    static void install(BiConsumer<String, HttpHandler> register) throws IOException {
        ModrinthHosts hosts = new ModrinthHosts();
        register.accept("api.modrinth.com", hosts::api);
        register.accept("wsrv.nl", ModrinthHosts::proxy);
    }

    /** What a file holds: a fabric.mod.json for a mod, pack.mcmeta for a pack, a properties file for a shader. */
    private static Map<String, byte[]> content(Project p, String mc, String number) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        switch (p.type()) {
            case "mod" -> {
                Map<String, Object> depends = obj("fabricloader", ">=0.16.0", "minecraft", mc);
                PROJECTS.stream().filter(d -> d.id().equals(p.dependency()))
                        .forEach(d -> depends.put(modId(d), ">=1.0.0"));
                entries.put("fabric.mod.json", StandIn.json(obj("schemaVersion", 1, "id", modId(p),
                        "version", number, "name", p.name(), "environment", "client", "depends", depends)));
            }
            case "resourcepack" -> entries.put("pack.mcmeta", StandIn.json(obj("pack", obj(
                    "pack_format", mc.equals("1.21.1") ? 34 : 15, "description", p.name() + " " + number))));
            default -> entries.put("shaders/shaders.properties", text("# " + p.name() + " " + number + "\nshadowMapResolution=1024\n"));
        }
        return entries;
    }

    private static String modId(Project p) {
        return p.slug().replace('-', '_');
    }

    /** GET /v3/projects?ids=[...] and /v3/project/<id|slug>/version[?loaders=[...]&game_versions=[...]]. */
    private void api(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        Map<String, String> query = StandIn.query(ex);
        if (path.length == 3 && path[2].equals("projects") && query.containsKey("ids")) {
            List<String> ids = Arrays.asList(StandIn.GSON.fromJson(query.get("ids"), String[].class));
            send(ex, 200, "application/json", StandIn.json(projects.values().stream()
                    .filter(p -> ids.contains(p.get("id")) || ids.contains(p.get("slug"))).toList()));
            return;
        }
        Map<String, Object> project = path.length == 5 && path[2].equals("project") && path[4].equals("version")
                ? projects.values().stream().filter(p -> path[3].equals(p.get("id")) || path[3].equals(p.get("slug")))
                        .findFirst().orElse(null)
                : null;
        if (project == null) {
            send(ex, 404, "application/json", StandIn.json(obj("error", "not_found",
                    "description", "the requested route does not exist")));
            return;
        }
        List<String> loaders = filter(query.get("loaders"));
        List<String> gameVersions = filter(query.get("game_versions"));
        send(ex, 200, "application/json", StandIn.json(versions.stream()
                .filter(v -> v.projectId().equals(project.get("id")))
                .filter(v -> loaders == null || v.loaders().stream().anyMatch(loaders::contains))
                .filter(v -> gameVersions == null || v.gameVersions().stream().anyMatch(gameVersions::contains))
                .map(Version::json).toList()));
    }

    private static List<String> filter(String jsonArray) {
        return jsonArray == null ? null : Arrays.asList(StandIn.GSON.fromJson(jsonArray, String[].class));
    }

    /** GET /?url=<image>&output=png&w=..&h=..: the stand-in's own image (its icons are PNG already). */
    private static void proxy(HttpExchange ex) throws IOException {
        byte[] image = StandIn.FILES.get(StandIn.query(ex).getOrDefault("url", ""));
        if (image == null) send(ex, 404, "text/plain", text("image not found"));
        else send(ex, 200, "image/png", image);
    }

    /** A 96x96 icon of one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
