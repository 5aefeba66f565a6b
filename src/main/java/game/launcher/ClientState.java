/*
 * Clears the launcher's launch flags and the process once a client has ended or failed to start.
 */
package game.launcher;

import fgm.launcher.LauncherState;

public class ClientState {
    public static void reset() {
        LauncherState.ready = false;
        LauncherState.updating = false;
        LauncherState.launchedProcess = null;
    }
}
