/*
 * Path helpers built on java.nio. They find a class's code location, from which the launcher's
 * base folder is derived, turn paths into URLs and walk a folder for jars.
 */
package fgm.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

public class PathUtil {
    /**
     * True where the default file system supports the "posix" attribute view.
     */
    public static final boolean IS_POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    // The folder that holds the launcher's jar; the client JVM runs from the same jar and so finds the same one.
    public static final String BASE_DIR = toAbsolutePath(toClassPath(PathUtil.class)).getParent().toString();

    /**
     * Absolute, with . and .. segments removed; symbolic links are not resolved.
     */
    public static Path toAbsolutePath(Path path) { return path.toAbsolutePath().normalize(); }
    public static Path fromString(String path) { return Paths.get(path); }
    public static boolean isDirectory(Path path) { return Files.isDirectory(path); }

    public static URL toUrl(Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The jar or folder that the class was loaded from. */
    public static Path toClassPath(Class<?> clazz) {
        try {
            // The code source location is a URL. Going through a URI turns escapes such as %20
            // back into plain characters. A location that is not a valid URI becomes an
            // IllegalStateException.
            return Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void collectJars(Path dir, JarCollector collector, boolean followLinks) throws IOException {
        // Integer.MAX_VALUE sets no depth limit. With followLinks, links to folders are walked
        // into as well.
        Files.walkFileTree(dir, followLinks ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, collector);
    }
}
