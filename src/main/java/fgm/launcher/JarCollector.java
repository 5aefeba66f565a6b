/*
 * During a file tree walk, gathers every file whose path ends in .jar into the caller's
 * collection, and never stops the walk.
 */
package fgm.launcher;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;

public class JarCollector extends SimpleFileVisitor<Path> {
    private final Collection<Path> jars;

    public JarCollector(Collection<Path> jars) {
        this.jars = jars;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        // The test is on the whole path string and is case-sensitive, so "A.JAR" is skipped.
        if (file.toString().endsWith(".jar")) {
            jars.add(file);
        }
        return FileVisitResult.CONTINUE;
    }
}
