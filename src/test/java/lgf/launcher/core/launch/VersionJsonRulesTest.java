/*
 * Parses one inline version JSON with Gson, with ArgumentRule's own deserializer registered. It
 * checks how argument rules, library rules, native classifiers and maven paths resolve for a given
 * OS name, architecture and feature set. Entries in the argument arrays come either as bare
 * strings or as objects with rules and a value, and the deserializer handles both forms. Library
 * and OsInfo are called directly on the parsed result.
 */
package lgf.launcher.core.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VersionJsonRulesTest {

    /**
     * Game argument 0 is a plain string, 1 is a placeholder and 2 is a demo flag gated by the
     * is_demo_user feature. The jvm arguments are gated by OS name and by arch. The libraries
     * cover allow-then-disallow, OS-only allow, and a natives map with no rules.
     */
    private static final String JSON = """
            {"id":"1.21.1","javaVersion":{"component":"java-runtime-delta","majorVersion":21},
             "arguments":{
               "game":["--username","${auth_player_name}",
                 {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"}],
               "jvm":[{"rules":[{"action":"allow","os":{"name":"osx"}}],"value":["-XstartOnFirstThread"]},
                 {"rules":[{"action":"allow","os":{"arch":"x86"}}],"value":"-Xss1M"}]},
             "libraries":[
               {"name":"org.lwjgl:lwjgl:3.3.3","rules":[{"action":"allow"},{"action":"disallow","os":{"name":"osx"}}]},
               {"name":"org.lwjgl:lwjgl:3.3.3:natives-linux","rules":[{"action":"allow","os":{"name":"linux"}}]},
               {"name":"tv.twitch:twitch-platform:5.16","natives":{"windows":"natives-windows-${arch}"}}]}
            """;

    /**
     * The deserializer is registered for ArgumentRule, the element type of arguments.game and
     * arguments.jvm, so it sees every entry of both arrays.
     */
    private static VersionManifest parse() {
        return new GsonBuilder().registerTypeAdapter(ArgumentRule.class, new ArgumentRule.Deserializer())
                .create().fromJson(JSON, VersionManifest.class);
    }

    @Test
    void argumentsFollowTheirRulesAndFeatures() {
        VersionManifest manifest = parse();
        List<ArgumentRule> game = manifest.arguments.game;
        // A bare string becomes a one-element value list.
        assertEquals(List.of("--username"), game.get(0).value);
        assertTrue(game.get(1).isApplicable("linux", "x86_64", Set.of()));
        // A feature rule matches only when its feature is in the set. With an empty set the demo
        // flag is left out; with is_demo_user it is kept.
        assertFalse(game.get(2).isApplicable("linux", "x86_64", Set.of()));
        assertTrue(game.get(2).isApplicable("linux", "x86_64", Set.of("is_demo_user")));
        List<ArgumentRule> jvm = manifest.arguments.jvm;
        // This rule tests the OS name only, so osx matches on any arch and windows does not.
        assertTrue(jvm.get(0).isApplicable("osx", "arm64", Set.of()));
        assertFalse(jvm.get(0).isApplicable("windows", "x86_64", Set.of()));
        // The arch rule compares exact names, so x86_64 does not count as x86.
        assertTrue(jvm.get(1).isApplicable("windows", "x86", Set.of()));
        assertFalse(jvm.get(1).isApplicable("windows", "x86_64", Set.of()));
        assertEquals("java-runtime-delta", manifest.javaVersion.component);
    }

    @Test
    void librariesAreSelectedByTheLastMatchingRule() {
        // Library 0 allows everything, then disallows osx; the last matching rule decides, so
        // linux is kept and osx refused. Library 2 has no rules and is kept everywhere.
        List<Library> libs = parse().libraries;
        assertTrue(libs.get(0).isApplicable("linux", "x86_64"));
        assertFalse(libs.get(0).isApplicable("osx", "arm64"));
        assertTrue(libs.get(1).isApplicable("linux", "x86_64"));
        assertFalse(libs.get(1).isApplicable("windows", "x86_64"));
        assertTrue(libs.get(2).isApplicable("osx", "arm64"));
    }

    @Test
    void nativesAndMavenPaths() {
        List<Library> libs = parse().libraries;
        // ${arch} in the natives entry becomes 32 for x86 and 64 for x86_64. An OS missing from
        // the natives map, or a library with no map, gives null.
        assertEquals("natives-windows-32", libs.get(2).nativeClassifier("windows", "x86"));
        assertEquals("natives-windows-64", libs.get(2).nativeClassifier("windows", "x86_64"));
        assertNull(libs.get(2).nativeClassifier("linux", "x86_64"));
        assertNull(libs.get(0).nativeClassifier("linux", "x86_64"));
        // The path is built from group:artifact:version[:classifier]: dots in the group become
        // slashes, and a classifier is appended to the jar name after a dash.
        assertEquals("org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3.jar", libs.get(0).mavenPath());
        assertEquals("org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-natives-linux.jar", libs.get(1).mavenPath());
        Library bare = new Library();
        // No name at all, or a name with only two parts, yields null instead of a path.
        assertNull(bare.mavenPath());
        bare.name = "only:two";
        assertNull(bare.mavenPath());
    }

    @Test
    void architecturesUseTheVersionJsonNames() {
        // Raw architecture names such as amd64, i686 and aarch64 are mapped to the names the
        // version JSON uses.
        assertEquals("x86_64", OsInfo.arch("amd64"));
        assertEquals("x86", OsInfo.arch("i686"));
        assertEquals("arm64", OsInfo.arch("aarch64"));
    }
}
