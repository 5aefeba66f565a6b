/*
 * Runs a full client check off the FX thread, then shows the outcome in the main screen's welcome
 * label.
 */
package ru.lanlazo.launcher.gui.controllers;

import fgm.launcher.LauncherState;

import game.launcher.Account.Tokens;

import javafx.application.Platform;

import ru.lanlazo.launcher.gui.GuiManager;
import ru.lanlazo.launcher.gui.GuiScreen;

/**
 * Checks every client file against the server's digests, downloads what differs and reports on the
 * main screen.
 */
class ClientCheckThread extends Thread {
    private final GuiMainController controller;

    ClientCheckThread(GuiMainController controller, String name) {
        super(name);
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // false asks for digest comparison, so files of equal size that differ are still
            // downloaded. Concatenating with "" turns a null token into "null".
            LauncherState.update("STALZONE", Tokens.getAccessToken() + "", false);
            report("Клиент проверен");
        } catch (Exception e) {
            e.printStackTrace();
            report("Ошибка проверки клиента: " + e.getMessage());
        }
    }

    private void report(String text) {
        // The label belongs to the live scene, so the update goes through runLater. The main
        // screen is shown first so that the text is visible.
        Platform.runLater(() -> {
            GuiManager.setScreen(GuiScreen.Main);
            controller.welcome.setText(text);
        });
    }
}
