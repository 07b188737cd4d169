package lgf.launcher.core.launch;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClasspathBuilder {

    /**
     * Construit la chaîne classpath : libraries + client JAR,
     * jointes par le séparateur de chemin JVM.
     */
    public static String build(List<Path> libraryPaths, Path clientJar) {
        // The client JAR always comes last, after every library, in the order given.
        return Stream.concat(libraryPaths.stream(), Stream.of(clientJar))
                .map(Path::toString)
                .collect(Collectors.joining(File.pathSeparator));
    }
}
