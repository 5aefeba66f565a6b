/*
 * Holds the shared pretty-printing Gson and the current session, which Session.load may replace.
 */
package fgm.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import game.launcher.Session;

public class Json {
    public static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    public static Session session = new Session();
}
