package net.minecraft.launchwrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the game's launch class, shipped as the client's minecraft.jar: prints the arguments it
 * got, then runs until its standard input gives a line or ends, as the game runs until its window is
 * closed.
 */
public class Launch {
    public static void main(String[] args) throws IOException {
        System.out.println("Game started: " + String.join(" ", args));
        // Unlike the real Launch, which starts the game through its tweak classes, this stub only
        // waits here for a line or end of input.
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.exit(0);
    }
}
