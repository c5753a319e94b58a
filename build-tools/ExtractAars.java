/*
 * Copies the .class files held inside AARs into class folders. main walks each scope folder under
 * the AAR root, extract scans one AAR's zip entries for its jars, and unjar writes each jar's
 * classes under the chosen folder. The jars are read as streams nested inside the AAR's own stream
 * and are never unpacked to disk, so the AAR stream must stay open while an inner jar is read.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build step: Maven puts no AAR on a class path, so this copies the classes of each AAR that
 * copy-dependencies laid in {@code <aars>/<scope>/} into a class folder:
 * compile and runtime scope into the main output, test scope into the test-only folder.
 * Usage: java ExtractAars.java AARS_DIR MAIN_CLASSES TEST_CLASSES
 */
public class ExtractAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        if (!Files.isDirectory(aars)) {
            return;
        }
        try (DirectoryStream<Path> scopes = Files.newDirectoryStream(aars)) {
            for (Path scope : scopes) {
                String name = scope.getFileName().toString();
                // Only a folder named exactly test goes to the third argument; compile, runtime or
                // any other name goes to the second.
                Path target = Paths.get(name.equals("test") ? args[2] : args[1]);
                try (DirectoryStream<Path> files = Files.newDirectoryStream(scope, "*.aar")) {
                    for (Path aar : files) {
                        extract(aar, target);
                    }
                }
            }
        }
    }

    private static void extract(Path aar, Path target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The inner stream reads just the current entry's bytes from zip and is left
                    // unclosed, because closing it would close zip too.
                    unjar(new ZipInputStream(zip), target);
                }
            }
        }
    }

    private static void unjar(ZipInputStream jar, Path target) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) {
                continue;
            }
            Path out = target.resolve(e.getName()).normalize();
            // An entry named ../x.class normalises to a path outside target and is skipped.
            if (!out.startsWith(target)) {
                continue;
            }
            Files.createDirectories(out.getParent());
            // Closing this wrapper does nothing, so the jar and AAR streams stay open for their
            // next entries.
            Files.copy(new FilterInputStream(jar) {
                @Override
                public void close() {
                }
            }, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
