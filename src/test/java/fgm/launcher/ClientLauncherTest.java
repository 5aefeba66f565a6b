/*
 * Tests ClientLauncher against a throwaway client folder named TEST under the launcher's updates
 * folder. client() rebuilds that folder and its profile. run() starts ClientLauncher.main in a
 * child JVM with a thirty-second kill timer, and gameLine() reads the child's output for the
 * game's start line. Every test calls client() first, so what an earlier test left behind doesn't
 * carry over.
 */
package fgm.launcher;

import static org.junit.jupiter.api.Assertions.*;

import game.launcher.Account.Tokens;
import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.concurrent.*;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The client process, in a child JVM, since it ends its JVM with System.exit. */
class ClientLauncherTest {
    /**
     * The same place LauncherState.update writes files for a client named TEST.
     */
    static final Path CLIENT = Paths.get(PathUtil.BASE_DIR, "FGM/updates/TEST");

    // A client folder with the game stand-in as minecraft.jar, and its profile.
    static ClientProfile client() throws Exception {
        // Starts from nothing, so files left by an earlier run can't change the results.
        FileUtils.deleteDirectory(CLIENT.toFile());
        // mods/old holds no file, and one test expects it gone after cleaning.
        Files.createDirectories(CLIENT.resolve("mods/old"));
        Files.writeString(CLIENT.resolve("mods/mod.txt"), "mod");
        // Not listed in remoteFiles, so the cleaning is expected to delete it.
        Files.writeString(CLIENT.resolve("mods/unlisted.txt"), "unlisted");
        // Packs the compiled test classes under net into minecraft.jar with the JDK's jar tool.
        // run drops test-classes from the class path, so the child can load those classes only
        // from this jar.
        ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "cf", CLIENT + "/minecraft.jar", "-C", "target/test-classes", "net");
        // Gson's lenient parsing accepts the unquoted names and single quotes. minecraft.jar gets
        // its real size so a size check passes, and mod.txt's size 3 matches the three bytes of
        // "mod".
        return Json.gson.fromJson(String.format("{name: TEST, version: jvm, username: player, uuid: uuid-1, accessToken: token-1, watchedDirs: [mods], remoteFiles: {"
                + "'mods/mod.txt': {path: 'mods/mod.txt', size: 3}, minecraft.jar: {path: minecraft.jar, size: %d}}}", Files.size(CLIENT.resolve("minecraft.jar"))), ClientProfile.class);
    }

    // Runs ClientLauncher.main as startClient's child does, on the test's class path less the game stand-in.
    static Process run(ClientProfile profile) throws Exception {
        // The profile reaches the child as the path of a JSON file, its one argument.
        Path profileFile = Files.createTempFile("ClientProfile", ".json");
        Files.writeString(profileFile, Json.gson.toJson(profile));
        // Example: target/classes:target/test-classes:junit.jar becomes target/classes:junit.jar.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("test-classes")).collect(Collectors.joining(File.pathSeparator));
        // The child's working folder is the client folder.
        Process client = new ProcessBuilder("java", "-cp", classPath, ClientLauncher.class.getName(), profileFile.toString()).directory(CLIENT.toFile()).start();
        // A child that never ends is killed after thirty seconds, so a hung client can't stall the
        // build.
        CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS).execute(client::destroyForcibly);
        return client;
    }

    static String gameLine(Process client) throws IOException {
        // Blocks until a line starting with "Game started" appears or the child closes its output.
        // Returns empty when the game never started.
        return new BufferedReader(new InputStreamReader(client.getInputStream())).lines().filter(line -> line.startsWith("Game started")).findFirst().orElse("");
    }

    @Test
    void startClientRunsProfileJvmWithSessionInClientFolder() throws Exception {
        ClientProfile profile = client();
        // A fake java, placed where startClient is expected to find the profile's JVM. It records
        // the working folder, the arguments and the last argument's file into started.txt. The
        // empty for loop leaves $last set to the final argument.
        FileUtils.writeStringToFile(CLIENT.resolve("jvm/bin/java").toFile(), "#!/bin/sh\n{ pwd; echo \"$@\"; for last; do :; done; cat \"$last\"; } > started.txt\n", "UTF-8");
        // Sets the shared session's token, which the test then looks for in the profile file
        // handed to the child.
        Tokens.setAccessToken("session-token");
        assertEquals(0, ClientLauncher.startClient(profile).waitFor());
        String started = Files.readString(CLIENT.resolve("started.txt"));
        // pwd wrote the first line, so the child must run in the client folder.
        assertTrue(started.startsWith(CLIENT + "\n"));
        // The child runs ClientLauncher from the same jar or folder the launcher's own classes
        // came from.
        assertTrue(started.contains(" -cp " + PathUtil.toClassPath(ClientLauncher.class) + " fgm.launcher.ClientLauncher "));
        // Gson's pretty printing writes "key": "value" with a space, and this match relies on it.
        assertTrue(started.contains("\"accessToken\": \"session-token\""));
    }

    @Test
    void missingFileExitsWithoutGameAfterCleaning() throws Exception {
        ClientProfile profile = client();
        // A listed file that doesn't exist locally. The child is expected to clean up and exit 0
        // without starting the game.
        profile.getRemoteFiles().put("mods/missing.txt", new FileEntry("TEST", "mods/missing.txt", 0L, 0L, null, 1L));
        // Keeps mods/own.txt although it is not listed, so ignored paths are expected to match by
        // prefix.
        profile.getIgnoredPaths().add("mods/own");
        Files.writeString(CLIENT.resolve("mods/own.txt"), "own");
        Process client = run(profile);
        // gameLine returns only once the child closes its output, so it also waits for the child
        // to end.
        assertEquals("", gameLine(client));
        assertEquals(0, client.waitFor());
        assertFalse(Files.exists(CLIENT.resolve("mods/unlisted.txt")));
        assertFalse(Files.exists(CLIENT.resolve("mods/old")));
        assertTrue(Files.exists(CLIENT.resolve("mods/mod.txt")) && Files.exists(CLIENT.resolve("mods/own.txt")));
    }

    @Test
    void matchingFilesStartGameThatEndsWhenWatchedFileChangesOrIsCreated() throws Exception {
        Process client = run(client());
        // The game's argument line must carry the profile's player values and the client folder as
        // gameDir.
        assertTrue(gameLine(client).matches(".* --username=player .* --uuid=uuid-1 .* --accessToken=token-1 --gameDir=" + CLIENT + " .*"));
        // Changing a file in a watched folder is expected to end the client within twenty seconds.
        Files.writeString(CLIENT.resolve("mods/mod.txt"), "changed");
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        // A second client on a rebuilt folder. Reading its game line waits until the game has
        // started, before the folder changes.
        gameLine(client = run(client()));
        // Creating a folder inside the watched folder is expected to end this client too.
        Files.createDirectory(CLIENT.resolve("mods/new"));
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
    }
}
