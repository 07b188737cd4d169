/*
 * One rule of a version JSON ({"action":"allow"|"disallow","os":{name,arch,version},
 * "features":{...}}), read by Gson. A list of rules is evaluated the way the game's launcher does:
 * no rules means "applies"; otherwise nothing applies until a matching rule allows it, and the last
 * matching rule wins.
 */
package lgf.launcher.core.launch;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Règle conditionnelle d'une bibliothèque ou d'un argument de lancement. */
public class Rule {
    public String action;
    public Os os;
    public Map<String, Boolean> features;

    /** Condition de plateforme ; {@code version} est une expression régulière sur os.version. */
    public static class Os {
        public String name;
        public String arch;
        public String version;
    }

    /** Vrai si l'élément gouverné par {@code rules} s'applique à cette plateforme et à ces features. */
    public static boolean evaluate(List<Rule> rules, String os, String arch, Set<String> enabledFeatures) {
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        boolean allowed = false;
        for (Rule rule : rules) {
            if (rule.matches(os, arch, enabledFeatures)) {
                allowed = "allow".equals(rule.action);
            }
        }
        return allowed;
    }

    private boolean matches(String currentOs, String currentArch, Set<String> enabledFeatures) {
        if (os != null && (os.name != null && !os.name.equals(currentOs)
                || os.arch != null && !os.arch.equals(currentArch)
                || os.version != null && !Pattern.compile(os.version)
                        .matcher(System.getProperty("os.version", "")).find())) {
            return false;
        }
        // A feature rule holds only when every listed feature is on (true) or off (false) as asked.
        return features == null || features.entrySet().stream()
                .allMatch(f -> enabledFeatures.contains(f.getKey()) == Boolean.TRUE.equals(f.getValue()));
    }
}
