package ru.lanlazo.launcher.gui;

/**
 * Names the launcher's screens; each name matches its FXML file under /views.
 */
public enum GuiScreen {
    Login, Main, Update, Settings, Migrate
}
