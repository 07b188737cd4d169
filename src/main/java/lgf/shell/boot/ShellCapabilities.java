package lgf.shell.boot;

import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lgf.shell.trust.Manifest;

/**
 * Empreinte de capacités du shell courant, sondée dans le runtime réel : feature du JRE,
 * version de JavaFX (lue dans le descripteur du module {@code javafx.graphics}), modules
 * JavaFX et JDK présents, grants natifs accordables. Sert de {@link CapabilityGate}.
 */
public record ShellCapabilities(
        int jreFeature,
        int javafxFeature,
        Set<String> javafxModules,
        Set<String> jdkModules,
        Set<String> nativeGrants) {

    private static final Pattern LEADING_INT = Pattern.compile("\\d+");

    /** Grants natifs que le shell sait accorder. */
    private static final Set<String> NATIVE_GRANTS = Set.of("javafx.graphics");

    public ShellCapabilities {
        javafxModules = Set.copyOf(javafxModules);
        jdkModules = Set.copyOf(jdkModules);
        nativeGrants = Set.copyOf(nativeGrants);
    }

    public static ShellCapabilities detect() {
        Set<String> modules = ModuleLayer.boot().modules().stream()
                .map(Module::getName).collect(Collectors.toSet());
        return new ShellCapabilities(
                Runtime.version().feature(),
                detectJavafxFeature(),
                modules.stream().filter(n -> n.startsWith("javafx.")).collect(Collectors.toSet()),
                modules.stream().filter(n -> !n.startsWith("javafx.")).collect(Collectors.toSet()),
                NATIVE_GRANTS);
    }

    /** Évaluation déclarative : chaque exigence du payload est comparée à la capacité réelle. */
    public boolean permits(Manifest.Requires requires) {
        return requires.minJreFeature() <= jreFeature
                && featureOf(requires.javafxVersion()) <= javafxFeature
                && javafxModules.containsAll(requires.javafxModules())
                && jdkModules.containsAll(requires.jdkModules()) // refus, jamais de faux positif
                && nativeGrants.containsAll(requires.nativeGrants()); // idem
    }

    /** Vue fonctionnelle injectable dans la chaîne de validation du boot. */
    public CapabilityGate gate() {
        return this::permits;
    }

    private static int detectJavafxFeature() {
        // Jamais hardcodée : la version de JavaFX est lue dans le runtime.
        return ModuleLayer.boot().findModule("javafx.graphics")
                .flatMap(m -> m.getDescriptor().version())
                .map(v -> featureOf(v.toString()))
                // Repli sur la feature du JRE si le module ou sa version est absent.
                .orElse(Runtime.version().feature());
    }

    /** "24.0.2-9" → 24. Un préfixe illisible vaut MAX_VALUE → exigence infranchissable → refus DUR. */
    private static int featureOf(String version) {
        var matcher = LEADING_INT.matcher(version);
        if (!matcher.lookingAt()) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(matcher.group());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
