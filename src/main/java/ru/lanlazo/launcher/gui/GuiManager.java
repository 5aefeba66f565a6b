/*
 * Runs the launcher's JavaFX window and swaps the screens shown in it. start records the stage,
 * lets Launcher.start pick the first screen, then shows the window. setScreen and getController
 * both load a screen's FXML at most once and keep the loader, so a controller and its fields keep
 * their state between visits. The calls touch a live scene, so they belong on the FX thread.
 */
package ru.lanlazo.launcher.gui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.Map;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import ru.lanlazo.launcher.Launcher;

/**
 * Owns the launcher's window. Each screen's view is loaded once and shown again when it comes back.
 */
public class GuiManager extends Application {
    private static final Map<GuiScreen, FXMLLoader> views = new EnumMap<>(GuiScreen.class);
    private static Stage stage;

    @Override
    public void start(Stage primaryStage) {
        stage = primaryStage;
        stage.setTitle("STALZONE");
        Launcher.start();
        stage.show();
    }

    public static void setScreen(GuiScreen screen) {
        Parent root = load(screen).getRoot();
        // The first screen creates the 400 by 300 scene. Later screens only swap its root, so the
        // window keeps its size.
        if (stage.getScene() == null) {
            stage.setScene(new Scene(root, 400, 300));
        } else {
            stage.getScene().setRoot(root);
        }
    }

    public static Object getController(GuiScreen screen) {
        return load(screen).getController();
    }

    private static FXMLLoader load(GuiScreen screen) {
        // A load that throws leaves no entry in the map, so the next call tries again.
        return views.computeIfAbsent(screen, key -> {
            // The enum constant's name is the file name, as in /views/Login.fxml.
            FXMLLoader loader = new FXMLLoader(GuiManager.class.getResource("/views/" + key + ".fxml"));
            try {
                loader.load();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return loader;
        });
    }
}
