package ru.lanlazo.launcher;

import com.google.gson.JsonObject;

import fgm.launcher.Json;

import game.launcher.ApiHolder;
import game.launcher.Session;

import javafx.application.Application;

import org.apache.commons.lang3.tuple.ImmutablePair;

import ru.lanlazo.launcher.gui.GuiManager;
import ru.lanlazo.launcher.gui.GuiScreen;
import ru.lanlazo.launcher.gui.controllers.GuiLoginController;

public class Launcher {
    public static void main(String[] args) {
        Application.launch(GuiManager.class, args);
    }

    /**
     * Reads the saved session and shows the first screen: Migrate when the server says so, Main when a
     * remembered session signs back in, else Login.
     */
    public static void start() {
        Session.load();
        // Shown first so the window has a scene even when the server can't be reached.
        GuiManager.setScreen(GuiScreen.Login);
        try {
            // The migrate answer wins over a remembered session. A missing "result" throws
            // NullPointerException, which is caught below.
            if (((JsonObject) ApiHolder.getApi().route("migrate").responseType(JsonObject.class).setCached(false).send().execute()).get("result").getAsBoolean()) {
                GuiManager.setScreen(GuiScreen.Migrate);
            } else if (Json.session.isStore() && !Json.session.getRefreshToken().isEmpty()) {
                ((GuiLoginController) GuiManager.getController(GuiScreen.Login)).signIn((JsonObject) ApiHolder.getApi().route("refresh").responseType(JsonObject.class)
                        .body(ApiHolder.encodeForm(new ImmutablePair<>("RefreshToken", Json.session.getRefreshToken())))
                        .setCached(false).setPost(true).send().execute());
            }
        } catch (RuntimeException e) {
            // A server that can't be reached asks for no migration and signs nobody back in.
            e.printStackTrace();
        }
    }
}
