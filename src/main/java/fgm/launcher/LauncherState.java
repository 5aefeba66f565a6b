package fgm.launcher;

import game.launcher.ApiHolder;
import game.launcher.ClientState;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import ru.lanlazo.launcher.gui.GuiManager;
import ru.lanlazo.launcher.gui.GuiScreen;

public class LauncherState {
    // From a launch until the client process ends.
    public static volatile boolean ready;
    public static volatile boolean updating;
    public static volatile Process launchedProcess;

    /** Updates the client and starts it off the FX thread, then shows the main screen again. */
    public static void launch(String name, String accessToken) {
        // Set before the thread starts, so the flag is already up when this returns.
        ready = true;
        new Thread(() -> {
            try {
                (launchedProcess = ClientLauncher.startClient(update(name, accessToken, true))).onExit().thenRun(ClientState::reset);
            } catch (Exception e) {
                e.printStackTrace();
                ClientState.reset();
            }
            // Runs once the client has started or failed, not when it ends.
            Platform.runLater(() -> GuiManager.setScreen(GuiScreen.Main));
        }, "launchThread").start();
    }

    /**
     * Asks the server for the client's profile and downloads each listed file that is missing or not
     * the same; fast compares sizes only, otherwise digests too.
     */
    public static ClientProfile update(String name, String accessToken, boolean fast) throws IOException {
        updating = true;
        try {
            ClientProfile profile = (ClientProfile) ApiHolder.getApi().route("profile").responseType(ClientProfile.class)
                    .body(ApiHolder.encodeForm(new ImmutablePair<>("name", name), new ImmutablePair<>("accessToken", accessToken)))
                    .setCached(false).setPost(true).send().execute();
            for (FileEntry remote : profile.getRemoteFiles().values()) {
                final File local = new File(PathUtil.BASE_DIR + "/FGM/updates/" + name + "/" + remote.getPath());
                // !isFile comes first, so a CRC32 is never read from a missing file. The server's
                // digest must be the decimal CRC32. With fast, a 3-byte local file matches a
                // 3-byte remote one whatever its content.
                if (!local.isFile() || !remote.isSameAs(new FileEntry(name, remote.getPath(), 0L, 0L, fast ? null : String.valueOf(FileUtils.checksumCRC32(local)), local.length()), fast)) {
                    // Expects the base URL to end in "/", as the default does. Parent folders are
                    // created as needed.
                    FileUtils.copyURLToFile(new URL(ApiHolder.getApi().getBaseUrl() + "updates/" + name + "/" + remote.getPath()), local);
                }
            }
            return profile;
        } finally {
            updating = false;
        }
    }
}
