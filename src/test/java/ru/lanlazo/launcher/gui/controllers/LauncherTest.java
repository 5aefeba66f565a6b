/*
 * Drives the real launcher window against a local LauncherServer, going through the FX thread.
 * start() clears the saved FGM folder, points launcher.api at port 18080 and opens the window once
 * for all tests. fx() runs code on the FX thread and waits up to thirty seconds, node() finds a
 * control by id in the current scene, and await() polls a condition. Tests share one window and
 * one session, so most first log in or set the screen they need.
 */
package ru.lanlazo.launcher.gui.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import fgm.launcher.*;
import game.launcher.*;
import game.launcher.Account.Tokens;
import java.io.File;
import java.nio.file.*;
import java.util.concurrent.*;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.image.*;
import javafx.stage.Stage;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.*;
import ru.lanlazo.launcher.Launcher;
import ru.lanlazo.launcher.gui.*;
import webserver.LauncherServer;

class LauncherTest {
    /**
     * Where Session.save writes, under the launcher's base folder.
     */
    static final File SESSION = new File(PathUtil.BASE_DIR, "FGM/session.json");
    /**
     * A mod file the server lists for the STALZONE client.
     */
    static final Path MOD = Paths.get(PathUtil.BASE_DIR, "FGM/updates/STALZONE/mods/example-mod.txt");
    static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        // Removes the whole FGM folder, both saved session and downloaded clients, so every run
        // starts signed out with nothing downloaded.
        FileUtils.deleteDirectory(SESSION.getParentFile());
        // Set before any request. ApiHolder reads the property on each call, so it talks to the
        // test server.
        System.setProperty("launcher.api", "http://localhost:18080/");
        LauncherServer.main(new String[]{"18080"});
        // Starts the JavaFX toolkit without an Application; the empty runnable has nothing to do
        // on start.
        Platform.startup(() -> { });
        // Builds the window on the FX thread, as JavaFX requires for a Stage.
        fx(() -> new GuiManager().start(stage = new Stage()));
    }

    static <T> T fx(Callable<T> task) throws Exception {
        // runLater returns at once. The FutureTask lets the test thread wait for the result and
        // receive any exception wrapped in an ExecutionException, or a TimeoutException after 30
        // seconds.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(30, TimeUnit.SECONDS);
    }

    static void fx(Runnable task) throws Exception {
        // Executors.callable wraps the Runnable to return null, so both forms share one path.
        fx(Executors.callable(task));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) throws Exception {
        // lookup searches the current scene by CSS id and gives null when the shown screen lacks
        // the node; tests use this to tell which screen is up.
        return (T) fx(() -> stage.getScene().lookup("#" + id));
    }

    static void click(String id) throws Exception {
        ButtonBase button = node(id);
        // fire runs the button's action as a click would, and for a CheckBox it also toggles the
        // selection.
        fx(button::fire);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms, up to 3000 times, about fifteen seconds. It then asserts once more, so
        // a timeout fails on the condition's last value.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }

    static void login(String password, boolean remember) throws Exception {
        fx(() -> GuiManager.setScreen(GuiScreen.Login));
        TextField login = node("login"), passwordField = node("password");
        fx(() -> { login.setText("player"); passwordField.setText(password); });
        // Clicks the remember box only when its state differs, because the Login view is loaded
        // once and keeps the choice between tests.
        if (((CheckBox) node("buttonStore")).isSelected() != remember) {
            click("buttonStore");
        }
        click("auth");
    }

    static String savedRefreshToken() throws Exception {
        // Reads the file rather than Json.session, to check what was actually saved.
        return Json.gson.fromJson(Files.readString(SESSION.toPath()), Session.class).getRefreshToken();
    }

    @Test
    void windowOpensOnLogin() throws Exception {
        // With no saved file, start should fall back to the login screen.
        SESSION.delete();
        // Calls start again on the same stage, reusing the cached views.
        fx(() -> new GuiManager().start(stage));
        assertTrue(stage.isShowing() && node("login") != null);
    }

    @Test
    void settingsAndBack() throws Exception {
        fx(() -> GuiManager.setScreen(GuiScreen.Main));
        click("settings");
        click("back");
        // Back on the main screen, the settings button is in the scene again.
        assertNotNull(node("settings"));
    }

    @Test
    void logoutHoverSwapsAndRestoresImage() throws Exception {
        fx(() -> GuiManager.setScreen(GuiScreen.Main));
        ImageView logout = node("logout");
        Image first = logout.getImage();
        // Calls the hover handlers directly with no event, instead of moving a mouse.
        fx(() -> logout.getOnMouseEntered().handle(null));
        assertNotSame(first, logout.getImage());
        fx(() -> logout.getOnMouseExited().handle(null));
        // assertSame checks that leaving restores the very first Image object.
        assertSame(first, logout.getImage());
    }

    @Test
    void loginOpensMainAndWrongPasswordClearsTokens() throws Exception {
        login("secret", false);
        assertNotNull(node("play"));
        // After a login, the saved file holds the same refresh token as memory.
        assertEquals(Json.session.getRefreshToken(), savedRefreshToken());
        assertTrue(Files.readString(SESSION.toPath()).contains(Json.session.getAccessToken()));
        login("wrong", false);
        assertEquals("Неверный логин или пароль", ((Label) node("text")).getText());
        // A failed login also clears the saved refresh token.
        assertEquals("", savedRefreshToken());
    }

    @Test
    void logoutShowsLoginAfterRestartToo() throws Exception {
        login("secret", true);
        ImageView logout = node("logout");
        // Invokes the logout click handler directly.
        fx(() -> logout.getOnMouseClicked().handle(null));
        assertNotNull(node("login"));
        assertEquals("", savedRefreshToken());
        // A fresh start after logout has no refresh token to use, so it must stay on login.
        fx(Launcher::start);
        assertNotNull(node("login"));
    }

    @Test
    void restartSignsBackInOnlyWhenRemembered() throws Exception {
        login("secret", true);
        // With remember ticked, the restart signs back in through the refresh route and lands on
        // main, where play is.
        fx(Launcher::start);
        assertNotNull(node("play"));
        login("secret", false);
        // Without remember, the same restart stays on login.
        fx(Launcher::start);
        assertNotNull(node("login"));
    }

    @Test
    void migrateOptionStartsOnMigrate() throws Exception {
        // A second server on 18081 runs with the migrate option. launcher.api points at it only
        // for this start and is then set back, so later tests use 18080.
        LauncherServer.main(new String[]{"18081", "migrate"});
        System.setProperty("launcher.api", "http://localhost:18081/");
        fx(Launcher::start);
        System.setProperty("launcher.api", "http://localhost:18080/");
        // The download button is taken as the sign that the migrate screen is up.
        assertNotNull(node("download"));
    }

    @Test
    void cachedRequestAnswersFromCacheAndOtherThan2xxThrows() {
        // Calls the auth route directly with a fixed form body; cached decides whether ApiHolder's
        // cache may answer.
        java.util.function.Function<Boolean, Object> auth = cached -> ApiHolder.getApi().route("auth").responseType(JsonObject.class)
                .body("login=player&password=secret").setPost(true).setCached(cached).send().execute();
        Object first = auth.apply(true);
        // A cached second call returns an equal object parsed from the stored body.
        assertEquals(first, auth.apply(true));
        // An uncached call reaches the server again and is expected to get a different answer.
        assertNotEquals(first, auth.apply(false));
        // An unknown route answers with a status outside 2xx, and join wraps the resulting
        // IllegalStateException in a CompletionException.
        assertThrows(CompletionException.class, () -> ApiHolder.getApi().route("nothing").responseType(JsonObject.class).send().execute());
    }

    @Test
    void playUpdatesFilesAndStartsClient() throws Exception {
        login("secret", false);
        click("play");
        assertNotNull(node("progress"));
        // Waits until the client process exists or the launch has given up.
        await(() -> LauncherState.launchedProcess != null || !LauncherState.ready);
        assertNotNull(LauncherState.launchedProcess);
        // MOD's parent is mods, so resolving jvm/bin/java as its sibling points at the client's
        // downloaded java.
        assertTrue(Files.exists(MOD.getParent().resolveSibling("jvm/bin/java")));
        // ready drops back to false once the client process ends and ClientState.reset runs.
        await(() -> !LauncherState.ready);
    }

    @Test
    void checkRepairsSameSizeChange() throws Exception {
        login("secret", false);
        Label welcome = node("welcome");
        for (int run = 0; run < 2; run++) {
            // The first check downloads the client; the second repairs the changed file.
            fx(() -> welcome.setText(""));
            click("check");
            await(() -> fx(() -> !welcome.getText().isEmpty()));
            assertEquals("Клиент проверен", welcome.getText());
            // Each check leaves the file as the server has it.
            assertEquals("Stand-in mod file.\n", Files.readString(MOD));
            // The new text has the same 19 bytes of length as the old, so only a digest check
            // notices the change.
            Files.writeString(MOD, "Changed! mod file.\n");
        }
    }

    @Test
    void refusedTokenShowsMainNotReady() throws Exception {
        login("secret", false);
        // The server is expected to refuse this token, so the update fails.
        Tokens.setAccessToken("refused");
        click("play");
        // A failed launch resets the state and returns to main, where play is found again.
        await(() -> !LauncherState.ready && fx(() -> stage.getScene().lookup("#play") != null));
    }
}
