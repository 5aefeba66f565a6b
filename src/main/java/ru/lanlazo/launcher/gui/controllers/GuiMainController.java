/*
 * Drives the main screen: play, logout, settings and client-check actions switch screens through
 * GuiManager, and play and logout run only while LauncherState.ready is false. Logout clears all
 * five tokens and saves the session before returning to the login screen. Two cached images give
 * the logout icon its hover effect.
 */
package ru.lanlazo.launcher.gui.controllers;

import fgm.launcher.LauncherState;

import game.launcher.Account.Tokens;
import game.launcher.Session;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import ru.lanlazo.launcher.gui.GuiManager;
import ru.lanlazo.launcher.gui.GuiScreen;
import ru.lanlazo.launcher.obf.ObfuscationIgnore;

@ObfuscationIgnore
public class GuiMainController extends GuiController {
    // FXML Элементы
    @FXML @ObfuscationIgnore Label welcome;
    @FXML @ObfuscationIgnore Button settings;
    @FXML @ObfuscationIgnore private ImageView logout;

    private Image defaultLogoutImage;
    private Image hoverLogoutImage;

    public void initialize() {
        super.init();
        // The image set by the screen layout is kept so the exit handler can restore it after a
        // hover.
        defaultLogoutImage = logout.getImage();
        hoverLogoutImage = new Image("/images/buttonLogoutHover.png");
    }

    @ObfuscationIgnore
    public void playAction(ActionEvent actionEvent) {
        // The Update screen is shown before the launch starts, so progress appears while it runs.
        if (!LauncherState.ready) {
            GuiManager.setScreen(GuiScreen.Update);
            // Concatenating with an empty string passes the token as a String; a null token would
            // be sent as the text "null".
            LauncherState.launch("STALZONE", Tokens.getAccessToken()+"");
        }
    }

    @ObfuscationIgnore
    public void logoutAction(Event event) {
        if (!LauncherState.ready) {
            Tokens.setRefreshToken("");
            Tokens.setJwt("");
            Tokens.setNickname("");
            Tokens.setAccessToken("");
            Tokens.setUuid("");
            // Saving after clearing makes the logout persist, so the next start does not reuse the
            // old tokens.
            Session.save();
            GuiManager.setScreen(GuiScreen.Login);
        }
    }

    @ObfuscationIgnore
    public void settingsAction(ActionEvent actionEvent) {
        GuiManager.setScreen(GuiScreen.Settings);
    }

    @ObfuscationIgnore
    public void checkClientAction(ActionEvent event) {
        GuiManager.setScreen(GuiScreen.Update);
        // The check runs on its own thread after the screen switch, so the handler returns without
        // waiting for it.
        new ClientCheckThread(this, "clientCheckThread").start();
    }

    @ObfuscationIgnore
    public void onButtonLogoutEntered(Event event) {
        logout.setImage(hoverLogoutImage);
    }

    @ObfuscationIgnore
    public void onButtonLogoutExited(Event event) {
        logout.setImage(defaultLogoutImage);
    }
}
