/*
 * Shows the migrate screen, whose button opens a fixed download link. openLink tries the platform
 * browser through Desktop first and only falls back to an OS-specific shell command when browsing
 * is unsupported. Any failure is printed and swallowed, so callers get no result or error back.
 */
package ru.lanlazo.launcher.gui.controllers;

import java.awt.Desktop;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import ru.lanlazo.launcher.obf.ObfuscationIgnore;

@ObfuscationIgnore
public class GuiMigrateController extends GuiController {
    // FXML Элементы
    @FXML @ObfuscationIgnore Label welcome;

    public void initialize() {
        super.init();
    }

    @ObfuscationIgnore
    public void playAction(ActionEvent actionEvent) {
        openLink("https://downloads.example/stalzone_setup.exe");
    }

    public static void openLink(String url) {
        try {
            // Desktop.browse is tried first; the shell commands are only a fallback when it can't
            // browse.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                // Команды для различных операционных систем
                String os = System.getProperty("os.name").toLowerCase();
                Runtime runtime = Runtime.getRuntime();

                if (os.contains("win")) {
                    runtime.exec("rundll32 url.dll,FileProtocolHandler " + url);
                } else if (os.contains("mac")) {
                    runtime.exec("open " + url);
                } else if (os.contains("nix") || os.contains("nux")) {
                    runtime.exec("xdg-open " + url);
                } else {
                    System.err.println("Операционная система не поддерживается для данного метода открытия ссылки.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
