/*
 * Stores the signed-in player's tokens and the remember-me choice as JSON in FGM/session.json
 * under the launcher's folder, using the shared Gson.
 */
package game.launcher;

import fgm.launcher.Json;
import fgm.launcher.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class Session {
    private static final File FILE = new File(PathUtil.BASE_DIR + "/FGM/session.json");

    /**
     * These start as empty strings, so callers such as Launcher.start can test isEmpty straight
     * after a fresh Session.
     */
    String refreshToken = "";
    String jwt = "";
    String username = "";
    String accessToken = "";
    String uuid = "";
    // "Remember me": the start signs back in only when it was ticked.
    private boolean store;

    public String getRefreshToken() { return refreshToken; }
    public String getUsername() { return username; }
    public String getAccessToken() { return accessToken; }
    public String getUuid() { return uuid; }
    public boolean isStore() { return store; }
    public void setStore(boolean store) { this.store = store; }

    public static void save() {
        try {
            // Writes whatever Json.session holds at the time. FileUtils.write creates the missing
            // parent folders.
            FileUtils.write(FILE, Json.gson.toJson(Json.session), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void load() {
        try {
            // With no file, the current session is left as it is.
            if (FILE.exists()) {
                // Replaces the shared instance rather than filling it, so code still holding the
                // old Session sees the old values.
                Json.session = Json.gson.fromJson(FileUtils.readFileToString(FILE, StandardCharsets.UTF_8), Session.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
