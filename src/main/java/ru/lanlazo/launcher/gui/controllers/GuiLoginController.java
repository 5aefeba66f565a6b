/*
 * Handles the sign-in screen: it sends the typed login and password as a form POST, then passes
 * the JSON answer to signIn, which either stores the returned tokens and opens the main screen or
 * clears the stored tokens and shows an error. The store checkbox writes its state straight into
 * the shared session settings, independent of signing in.
 */
package ru.lanlazo.launcher.gui.controllers;

import com.google.gson.JsonObject;

import fgm.launcher.Json;

import game.launcher.Account.Tokens;
import game.launcher.Session;
import game.launcher.ClientState;
import game.launcher.ApiHolder;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.tuple.ImmutablePair;

import ru.lanlazo.launcher.gui.GuiManager;
import ru.lanlazo.launcher.gui.GuiScreen;
import ru.lanlazo.launcher.obf.ObfuscationIgnore;

@ObfuscationIgnore
public class GuiLoginController extends GuiController {
    // FXML Элементы
    @FXML @ObfuscationIgnore private TextField login;
    @FXML @ObfuscationIgnore private TextField password;
    @FXML @ObfuscationIgnore private Label text;
    @FXML @ObfuscationIgnore private CheckBox buttonStore;

    public void initialize() {
        super.init();
    }
    @ObfuscationIgnore
    public void onButtonStore(ActionEvent actionEvent) {
        // The flag is written on every toggle, so it already holds the latest choice when a later
        // sign-in saves the session.
        Json.session.setStore(buttonStore.isSelected());
    }
    @ObfuscationIgnore
    public void onButtonAuth(ActionEvent actionEvent) {
        // The request is sent as a form-encoded POST with caching off, so each attempt reaches the
        // server, and the parsed answer is cast to JsonObject before signIn reads it.
        signIn((JsonObject) ApiHolder.getApi().route("auth")
                .responseType(new AuthTypeToken(this).getType())
                .body(ApiHolder.encodeForm(
                        new ImmutablePair<>("login", login.getText()),
                        new ImmutablePair<>("password", password.getText())
                ))
                .setCached(false)
                .setPost(true)
                .send()
                .execute());
    }

    /** Takes the answer of a sign-in, by login or by the start's refresh. */
    public void signIn(JsonObject object) {
        // The answer must carry a boolean "result" field; when it is true, the five token fields
        // must also be present as strings, or the Gson getters throw.
        if (object.get("result").getAsBoolean()) {
            // Every token is set before Session.save(), so the save covers them all.
            Tokens.setRefreshToken(object.get("RefreshToken").getAsString());
            Tokens.setJwt(object.get("JWT").getAsString());
            Tokens.setNickname(object.get("Nickname").getAsString());
            Tokens.setAccessToken(object.get("AccessToken").getAsString());
            Tokens.setUuid(object.get("Uuid").getAsString());
            Session.save();
            // Client state is reset before the main screen opens, so that screen starts from a
            // fresh state for the new account.
            ClientState.reset();
            GuiManager.setScreen(GuiScreen.Main);
        } else {
            // A failed sign-in overwrites every token with an empty string and saves, so tokens
            // from an earlier session are not kept.
            Tokens.setRefreshToken("");
            Tokens.setJwt("");
            Tokens.setNickname("");
            Tokens.setAccessToken("");
            Tokens.setUuid("");
            Session.save();
            this.text.setText("Неверный логин или пароль");
        }
    }
}
