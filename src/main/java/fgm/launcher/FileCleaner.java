package fgm.launcher;

import java.io.File;

public class FileCleaner {
    /** The part of a path after this pattern is the file's key in the profile. */
    public static String splitPattern(ClientProfile profile) {
        // For profile TEST, ".../FGM/updates/TEST/mods/mod.txt" gives the key "mods/mod.txt".
        return "/updates/" + profile.getName() + "/";
    }

    public static void delete(File file) {
        file.delete();
    }
}
