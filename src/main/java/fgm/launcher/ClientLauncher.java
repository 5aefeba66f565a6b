/*
 * Launches a game client in two stages, with this class as the entry point of both. In the parent
 * process, startClient writes the profile and the session's credentials to a temporary JSON file.
 * It then starts a separate JVM from the profile's bundled java binary, running this class's main
 * with that file's path as its only argument. In that child, main reads and deletes the file,
 * watches the profile's watched directories, deletes unlisted files and compares every remote file
 * entry with its local copy. Any missing or differing file prints the entries and exits with
 * status 0; otherwise launchMinecraft starts the game inside the same JVM.
 */
package fgm.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.github.bhowell2.dirwatcher.DirWatcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class ClientLauncher {
    /**
     * JVM option placed right after the executable in the child's command; assigned in the static
     * block.
     */
    private static final String HEAP_DUMP_OPTION;
    /**
     * Mode 755 (rwxr-xr-x) as an unmodifiable set, applied to the bundled java binary on POSIX
     * systems.
     */
    private static final Set<PosixFilePermission> PERMISSIONS;

    /**
     * Builds a JVM system property argument, e.g. ("os.version", "10.0") gives
     * "-Dos.version=10.0"; the value is neither quoted nor escaped.
     */
    public static String systemProperty(String key, String value) {
        return String.format("-D%s=%s", key, value);
    }

    /**
     * Builds a double-dash program option, e.g. ("gameDir", "/tmp") gives "--gameDir=/tmp".
     */
    public static String longOption(String key, String value) {
        return String.format("--%s=%s", key, value);
    }

    /**
     * Mutates the given profile by copying the session's access token, username and uuid into it
     * before serialising. Returns the started process without waiting for it. Any throwable,
     * checked ones included, propagates unwrapped through sneakyThrow.
     */
    public static Process startClient(ClientProfile profile) {
        try {
            // The child deletes this file once it has read it, in main's finally block.
            Path profileFile = Files.createTempFile("ClientProfile", ".json");
            profile.setAccessToken(Json.session.getAccessToken());
            profile.setUsername(Json.session.getUsername());
            profile.setUuid(Json.session.getUuid());
            FileUtils.write(profileFile.toFile(), Json.gson.toJson(profile), StandardCharsets.UTF_8);
            // The executable is the java binary in the profile's version folder under the updates
            // directory; on POSIX it gets mode 755 so it can be run.
            Path executable = PathUtil.toAbsolutePath(new File(PathUtil.BASE_DIR + "/FGM/updates/" + profile.getName() + "/" + profile.getVersion() + "/bin/java").toPath());
            if (PathUtil.IS_POSIX) {
                Files.setPosixFilePermissions(executable, PERMISSIONS);
            }
            List<String> command = new LinkedList<String>();
            command.add(executable.toString());
            command.add(HEAP_DUMP_OPTION);
            // Only on Windows with an OS version starting with "10." are os.name and os.version
            // overridden for the child.
            if (JvmHelper.currentOs == OsType.WINDOWS && JvmHelper.OS_VERSION.startsWith("10.")) {
                command.add(systemProperty("os.name", "Windows 10"));
                command.add(systemProperty("os.version", "10.0"));
            }
            // "natives" is relative, so it resolves against the working directory set on the
            // builder below.
            command.add(systemProperty("java.library.path", "natives"));
            command.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
            command.add("-Dfml.ignorePatchDiscrepancies=true");
            command.add("-Dsun.java2d.noddraw=true");
            command.add("-Dsun.java2d.d3d=false");
            command.add("-Dsun.java2d.opengl=false");
            command.add("-Dsun.java2d.pmoffscreen=false");
            command.add("-Dorg.lwjgl.opengl.Display.allowSoftwareOpenGL=true");
            command.add("-XX:+UnlockExperimentalVMOptions");
            command.add("-XX:+UseG1GC");
            command.add("-XX:G1NewSizePercent=20");
            command.add("-XX:G1ReservePercent=20");
            command.add("-XX:MaxGCPauseMillis=50");
            command.add("-XX:G1HeapRegionSize=32M");
            command.add("-XX:+DisableAttachMechanism");
            // Order matters: everything before the main class name is a JVM option, and the
            // profile path after it becomes args[0] in main.
            command.add("-cp");
            command.add(PathUtil.toClassPath(ClientLauncher.class).toString());
            command.add(ClientLauncher.class.getName());
            command.add(profileFile.toString());
            final ProcessBuilder pb = new ProcessBuilder(command);
            // The child's working directory is the profile folder, so the relative paths main and
            // findJars use (Paths.get("")) resolve there.
            pb.directory(new File(PathUtil.BASE_DIR + "/FGM/updates/" + profile.getName() + "/"));
            // The child's stdout, where it prints changed file names or missing entries, goes
            // straight to this process's stdout.
            pb.inheritIO();
            final Map<String, String> env = pb.environment();
            // Blanks these variables so values inherited from the parent environment do not reach
            // the child; _JAVA_OPTIONS in particular is read by the JVM at startup.
            env.put("_JAVA_OPTS", "");
            env.put("_JAVA_OPTIONS", "");
            env.put("JAVA_OPTS", "");
            env.put("JAVA_OPTIONS", "");
            return pb.start();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Child entry point; args[0] must be the path of a profile JSON file written by startClient.
     */
    public static void main(final String[] args) throws IOException {
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        final Type TOKEN = new TypeToken<ClientProfile>() {
        }.getType();
        final Path profilePath = PathUtil.fromString(args[0]);
        ClientProfile clientProfile;
        try (Reader reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(profilePath.toFile())), StandardCharsets.UTF_8)) {
            clientProfile = gson.fromJson(reader, TOKEN);
        } finally {
            Files.delete(profilePath);
        }
        // The watcher gets its own single-thread executor, and each registered directory gets
        // another one for its callbacks.
        final DirWatcher watcher = new DirWatcher(Executors.newSingleThreadExecutor());
        // Created files, and modified files that differ from the profile, end the client.
        for (final String watchedDirName : clientProfile.getWatchedDirs()) {
            // Resolved against the working directory, not BASE_DIR as the later loops do; names
            // that are not directories are skipped.
            final File watchedDir = Paths.get("").resolve(watchedDirName).toFile();
            if (!watchedDir.isDirectory()) {
                continue;
            }
            watcher.registerDirectoryForAllKinds(watchedDir.toPath(), true, Executors.newSingleThreadExecutor(), (dir, name, kind) -> {
                if (kind.equals(StandardWatchEventKinds.ENTRY_CREATE)) {
                    // A created file resets launcher state, kills the launched process if alive,
                    // stops watching and ends the client.
                    LauncherState.updating = false;
                    if (LauncherState.launchedProcess != null && LauncherState.launchedProcess.isAlive()) {
                        LauncherState.launchedProcess.destroy();
                    }
                    LauncherState.launchedProcess = null;
                    System.out.println(name);
                    try {
                        watcher.stopWatcher();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    exit(0);
                }
                if (kind.equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
                    final File modifiedFile = dir.resolve(name).toFile();
                    // Directories and files that no longer exist are skipped, so only existing
                    // regular files are compared.
                    if (modifiedFile.isDirectory()) {
                        return;
                    }
                    if (!modifiedFile.exists()) {
                        return;
                    }
                    boolean ignore = false;
                    for (final String ignoredPath : clientProfile.getIgnoredPaths()) {
                        // Ignored paths match as substrings of the slash-normalised path, e.g.
                        // "logs/" matches "/g/updates/p/logs/latest.log".
                        if (modifiedFile.getPath().replace(File.separator, "/").contains(ignoredPath)) {
                            ignore = true;
                            break;
                        }
                    }
                    if (ignore) {
                        return;
                    }
                    // The lookup key is the second piece left after splitting the normalised path
                    // on FileCleaner's pattern, used as a regex; the entry carries zeros for both
                    // longs, null, and the file's length.
                    final FileEntry localFileEntry = new FileEntry(clientProfile.getName(), modifiedFile.getPath().replace(File.separator, "/").split(FileCleaner.splitPattern(clientProfile).replace(File.separator, "/"))[1], 0L, 0L, null, modifiedFile.length());
                    try {
                        final FileEntry remoteFileEntry = clientProfile.getRemoteFiles().get(localFileEntry.getPath());
                        // A file with no remote entry counts as changed just like one whose entry
                        // differs.
                        if (remoteFileEntry != null && remoteFileEntry.isSameAs(localFileEntry, true)) {
                            return;
                        }
                        System.out.println(modifiedFile.getPath());
                        watcher.stopWatcher();
                        exit(0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Removes files in watched directories that the profile does not list and no ignored path matches.
        for (final String watchedDirName : clientProfile.getWatchedDirs()) {
            // Built from BASE_DIR and the profile name, unlike the watcher registration above.
            final File watchedDir = new File(PathUtil.BASE_DIR + "/FGM/updates/" + clientProfile.getName() + "/" + watchedDirName);
            if (!watchedDir.isDirectory()) {
                continue;
            }
            FileUtils.listFiles(watchedDir, null, true).forEach(file -> {
                // Key is the part after "/updates/<name>/", e.g. ".../FGM/updates/p/mods/a.jar"
                // gives "mods/a.jar", matching the remote file map's keys.
                final String path = file.getPath().replace(File.separator, "/").split("/updates/" + clientProfile.getName() + "/")[1];
                if (!clientProfile.getRemoteFiles().containsKey(path) && clientProfile.getIgnoredPaths().stream().noneMatch(file.getPath().replace(File.separator, "/")::contains)) {
                    // The boolean result of delete is not checked, so a file that cannot be
                    // deleted stays silently.
                    file.delete();
                }
            });
        }
        // Collects remote entries whose local file is missing or differs. Ignored paths are
        // skipped only when the file exists, so a missing ignored file is still reported.
        final List<FileEntry> missingRemoteFiles = new ArrayList<FileEntry>();
        for (final FileEntry remoteFileEntry : clientProfile.getRemoteFiles().values()) {
            final File localFile = new File(PathUtil.BASE_DIR + "/FGM/updates/" + clientProfile.getName() + "/" + remoteFileEntry.getPath());
            if (localFile.exists()) {
                // This path is the whole normalised path with the first "./" removed, e.g.
                // "./FGM/updates/p/a.jar" becomes "FGM/updates/p/a.jar".
                final FileEntry localFileEntry = new FileEntry(clientProfile.getName(), localFile.getPath().replace(File.separator, "/").replaceFirst("\\./", ""), 0L, 0L, null, localFile.length());
                boolean ignored = false;
                for (final String ignoredPath : clientProfile.getIgnoredPaths()) {
                    if (localFile.getPath().replace(File.separator, "/").contains(ignoredPath)) {
                        ignored = true;
                        break;
                    }
                }
                if (ignored) {
                    continue;
                }
                if (remoteFileEntry.isSameAs(localFileEntry, true)) {
                    continue;
                }
                missingRemoteFiles.add(remoteFileEntry);
            } else {
                missingRemoteFiles.add(remoteFileEntry);
            }
        }
        final List<File> notFoundLocalFileEntries = new ArrayList<File>();
        // Walks the entire profile folder; every file the visitor adds to the list is then removed
        // through FileCleaner.
        Files.walkFileTree(new File(PathUtil.BASE_DIR + "/FGM/updates/" + clientProfile.getName() + "/").toPath(), new CollectFilesVisitor(notFoundLocalFileEntries));
        for (final File notFound : notFoundLocalFileEntries) {
            FileCleaner.delete(notFound);
        }
        // If anything is missing or changed, the list is printed and the process exits without
        // starting the game; otherwise the game runs in this JVM.
        if (!missingRemoteFiles.isEmpty()) {
            System.out.println(missingRemoteFiles);
            watcher.stopWatcher();
            exit(0);
        } else {
            launchMinecraft(clientProfile);
        }
    }

    /**
     * Adds the jars under "libraries" plus "minecraft.jar" to the class path through JvmHelper. It
     * then builds the launch arguments and invokes the launch wrapper's static main reflectively.
     * Failures propagate unwrapped through sneakyThrow.
     */
    public static void launchMinecraft(final ClientProfile clientProfile) {
        try {
            final URL[] urls = findJars(Paths.get(""), "libraries", "minecraft.jar");
            for (final URL url : urls) {
                JvmHelper.addUrl(url);
            }
            final List<String> args = new LinkedList<String>();
            args.add(longOption("tweakClass", "cpw.mods.fml.common.launcher.FMLTweaker"));
            args.add(longOption("username", clientProfile.getUsername()));
            // The session option is the literal string "null"; the real token is passed as
            // accessToken below.
            args.add(longOption("session", "null"));
            args.add(longOption("version", clientProfile.getGameVersion()));
            args.add(longOption("assetIndex", clientProfile.getGameVersion()));
            args.add(longOption("uuid", clientProfile.getUuid()));
            args.add(longOption("userProperties", "{\"twitch_access_token\":[\"null\"]}"));
            args.add(longOption("accessToken", clientProfile.getAccessToken()));
            args.add(longOption("gameDir", Paths.get("").toAbsolutePath().toString()));
            args.add(longOption("assetsDir", Paths.get("").resolve("assets").toAbsolutePath().toString()));
            final Class<?> launchClass = Class.forName("net.minecraft.launchwrapper.Launch");
            ClientHooks.prepare();
            // asFixedArity, together with the (Object) cast at invoke, makes the String[] arrive
            // as main's single parameter instead of being spread as varargs.
            final MethodHandle main = JvmHelper.LOOKUP.findStatic(launchClass, "main", MethodType.methodType(Void.TYPE, String[].class)).asFixedArity();
            JvmHelper.restore();
            main.invoke((Object) args.toArray(new String[0]));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Each name is resolved against baseDir. Directories contribute the jars JarCollector gathers
     * from them, and anything else, e.g. "minecraft.jar", is added as is, even if it does not
     * exist.
     */
    private static URL[] findJars(final Path baseDir, final String... paths) throws IOException {
        final Collection<Path> jars = new LinkedList<Path>();
        for (final String path : paths) {
            final Path result = baseDir.resolve(PathUtil.fromString(path));
            if (PathUtil.isDirectory(result)) {
                PathUtil.collectJars(result, new JarCollector(jars), false);
            } else {
                jars.add(result);
            }
        }
        return jars.stream().map(PathUtil::toUrl).toArray(URL[]::new);
    }

    /**
     * If System.exit throws, for instance a SecurityException under a security manager,
     * ExitHandler.handle receives the same status instead.
     */
    public static void exit(final int status) {
        try {
            System.exit(status);
        } catch (Throwable e) {
            ExitHandler.handle(status);
        }
    }

    /**
     * The unchecked cast to T is erased, so t is rethrown as-is without wrapping; the
     * RuntimeException return type only lets callers write "throw sneakyThrow(t)", and the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        // A fixed file name with no directory part, so a heap dump would land in the child's
        // working directory.
        HEAP_DUMP_OPTION = "-XX:HeapDumpPath=" + "ThisTricksIntelDriversForPerformance_javaw.exe_minecraft.exe.heapdump";
        PERMISSIONS = Collections.unmodifiableSet(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE));
    }
}
