package fgm.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Collects the folders that hold no file, deepest first, so that deleting them in order leaves none.
 */
public class CollectFilesVisitor extends SimpleFileVisitor<Path> {
    private final List<File> emptyDirs;

    public CollectFilesVisitor(List<File> emptyDirs) {
        this.emptyDirs = emptyDirs;
    }

    /**
     * Runs after the folder's children, so inner folders are added before their parent. listFiles
     * recurses, so a folder holding only empty folders counts as empty too.
     */
    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
        if (FileUtils.listFiles(dir.toFile(), null, true).isEmpty()) {
            emptyDirs.add(dir.toFile());
        }
        return FileVisitResult.CONTINUE;
    }
}
