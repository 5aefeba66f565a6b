package fgm.launcher;

public class ClientHooks {
    /** The game's threads load their classes through the system class loader, which now holds the game's jars. */
    public static void prepare() {
        // Threads started afterwards inherit this loader; threads already running keep theirs.
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }
}
