package fgm.launcher;

public class ExitHandler {
    /** Ends the JVM with the status even where System.exit was refused. */
    public static void handle(int status) {
        // halt skips shutdown hooks, so nothing registered there runs.
        Runtime.getRuntime().halt(status);
    }
}
