package umich.mgrid.authorization;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;

/** Writes the system files that the code reads, and puts back what was there before. */
class EtcFiles {

    private static final Map<Path, byte[]> saved = new LinkedHashMap<>();

    static void write(String file, String... lines) throws IOException {
        Path path = Paths.get(file);
        if (!saved.containsKey(path))
            saved.put(path, Files.exists(path) ? Files.readAllBytes(path) : null);
        Files.write(path, Arrays.asList(lines));
    }

    static void restore() throws IOException {
        for (Map.Entry<Path, byte[]> entry : saved.entrySet()) {
            if (entry.getValue() == null)
                Files.deleteIfExists(entry.getKey());
            else
                Files.write(entry.getKey(), entry.getValue());
        }
        saved.clear();
    }

    /** The absolute path of a file in the project. */
    static String project(String file) {
        return new File(file).getAbsolutePath();
    }

    /** For a test class: /etc/mgrid.properties names the sample policy, and is put back after. */
    static ExternalResource samplePolicy() {
        return new ExternalResource() {
            protected void before() throws IOException {
                write("/etc/mgrid.properties", "Auth.PolicyFiles=" + project("etc/policy.xml"));
            }

            protected void after() {
                try {
                    restore();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
