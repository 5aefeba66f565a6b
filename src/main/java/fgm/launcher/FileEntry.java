/*
 * Describes one client file by its path, size and digest, and decides whether a local copy matches
 * a remote one.
 */
package fgm.launcher;

import java.util.Objects;

public class FileEntry {
    private final String profile;
    private final String path;
    private final long lastModified;
    private final long created;
    private final String digest;
    private final long size;

    public FileEntry(String profile, String path, long lastModified, long created, String digest, long size) {
        this.profile = profile;
        this.path = path;
        this.lastModified = lastModified;
        this.created = created;
        this.digest = digest;
        this.size = size;
    }

    public String getPath() { return path; }

    /** With fast only the sizes are compared; without it the digests must match too. */
    public boolean isSameAs(FileEntry other, boolean fast) {
        // Example: sizes 3 and 3 match under fast. Without fast, Objects.equals lets two null
        // digests count as equal, and a null against a value does not.
        return size == other.size && (fast || Objects.equals(digest, other.digest));
    }
}
