/*
 * Holds one client's profile as Gson reads it from JSON. It carries the client's names, the
 * player's session values, the folders to watch, the paths to ignore and the files the server
 * lists.
 */
package fgm.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientProfile {
    private String name;
    private String version;
    private String gameVersion;
    private String username;
    private String uuid;
    private String accessToken;
    private List<String> watchedDirs = new ArrayList<>();
    private List<String> ignoredPaths = new ArrayList<>();
    /**
     * Keyed by the path relative to the client folder, as in "mods/mod.txt", and each entry
     * repeats that path.
     */
    private Map<String, FileEntry> remoteFiles = new HashMap<>();

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getGameVersion() { return gameVersion; }
    public String getUsername() { return username; }
    public String getUuid() { return uuid; }
    public String getAccessToken() { return accessToken; }
    /**
     * The getters hand out the live lists and map, so a caller's additions change the profile
     * itself.
     */
    public List<String> getWatchedDirs() { return watchedDirs; }
    public List<String> getIgnoredPaths() { return ignoredPaths; }
    public Map<String, FileEntry> getRemoteFiles() { return remoteFiles; }

    public void setUsername(String username) { this.username = username; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
}
