/*
 * Models one entry of a version JSON argument list: optional rules plus the raw argument values.
 * The Deserializer accepts a bare string, which becomes a single value with no rules. It also
 * accepts an object whose value is either a string or an array. isApplicable passes the rules to
 * Rule.evaluate.
 */
package lgf.launcher.core.launch;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

public class ArgumentRule {
    public List<Rule> rules;
    /** Valeurs brutes du JSON — peut contenir des variables ${...} à résoudre. */
    public List<String> value;

    /**
     * Retourne true si l'argument contrôlé par cette règle doit être inclus.
     * {@code enabledFeatures} : features des arguments conditionnels
     * (is_demo_user, has_custom_resolution, quick_play_*…).
     */
    public boolean isApplicable(String currentOs, String currentArch, Set<String> enabledFeatures) {
        return Rule.evaluate(rules, currentOs, currentArch, enabledFeatures);
    }

    public static class Deserializer implements JsonDeserializer<ArgumentRule> {
        private static final Type RULE_LIST = new TypeToken<List<Rule>>() {
        }.getType();
        private static final Type STRING_LIST = new TypeToken<List<String>>() {
        }.getType();

        @Override
        public ArgumentRule deserialize(JsonElement json,
                Type type,
                JsonDeserializationContext ctx) {
            // A bare string has no rules, so rules stays null.
            if (json.isJsonPrimitive()) {
                ArgumentRule r = new ArgumentRule();
                r.value = List.of(json.getAsString());
                return r;
            }
            JsonObject obj = json.getAsJsonObject();
            ArgumentRule r = new ArgumentRule();
            // Absent rules stay null rather than becoming an empty list; an absent value leaves
            // value null.
            r.rules = obj.has("rules") ? ctx.deserialize(obj.get("rules"), RULE_LIST) : null;
            if (obj.has("value")) {
                JsonElement val = obj.get("value");
                // A single string value is wrapped in a one-element list.
                r.value = val.isJsonArray()
                        ? ctx.deserialize(val, STRING_LIST)
                        : List.of(val.getAsString());
            }
            return r;
        }
    }
}
