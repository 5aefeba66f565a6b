/*
 * Backs the settings screen. FXMLLoader calls initialize once after loading, and the back action
 * returns to the main screen.
 */
package ru.lanlazo.launcher.gui.controllers;

import javafx.event.ActionEvent;

import ru.lanlazo.launcher.gui.GuiManager;
import ru.lanlazo.launcher.gui.GuiScreen;
import ru.lanlazo.launcher.obf.ObfuscationIgnore;

@ObfuscationIgnore
public class GuiSettingsController extends GuiController {
    public void initialize() {
        super.init();
    }

    @ObfuscationIgnore
    public void backAction(ActionEvent actionEvent) {
        GuiManager.setScreen(GuiScreen.Main);
    }
}
