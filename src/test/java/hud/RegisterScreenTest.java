/*
 * Checks the register form from the client's side: one test shows that a valid form hands the new
 * character over to the game server, and the other that each wrong field gets its own popup and
 * sends nothing. Before each test a plain server socket on a free port acts as the game server, a
 * login server offering world 200 points the client at that port, and a client is started against
 * the login server. Nothing is ever written back on the game-server socket; GameLogin.accept reads
 * only the first frame, and its SocketTimeoutException is the proof that no login arrived.
 */
package hud;

import app.ClientHarness;
import app.cache.GameApp;
import app.ui.UiHelper;

import app.assets.Assets;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.LoginServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegisterScreenTest {
    private ServerSocket gameServer;
    private LoginServer login;
    private GameApp game;

    @BeforeEach
    void start() throws Exception {
        // Port 0 picks a free port; that port is what the login server hands to the client.
        gameServer = new ServerSocket(0);
        login = LoginFlow.loginServer(gameServer.getLocalPort(), null, 200);
        game = ClientHarness.start(login.getPort());
    }

    @AfterEach
    void stop() throws Exception {
        // The client's login connection is dropped before the servers it talks to are closed.
        ClientHarness.onGl(() -> {
            game.getClientFactory().getLoginClient().disconnect();
            return null;
        });
        login.close();
        gameServer.close();
    }

    /** Menu, New game, Enter on the vocation choice: the register form, once the login server has sent the game-server address. */
    private Stage openRegisterForm() throws Exception {
        ClientHarness.onGl(() -> {
            game.setScreen(new MenuScreen(game));
            return null;
        });
        LoginFlow.settle(MenuScreen.class);
        ClientHarness.onGl(() -> {
            LoginFlow.tap(LoginFlow.label(LoginFlow.stage(game), Assets.translate(game.settings.getLanguage(), "id_new_game")));
            return null;
        });
        LoginFlow.settle(VocationScreen.class);
        // Enter on the vocation screen accepts the choice shown and moves on to the register form.
        ClientHarness.onGl(() -> LoginFlow.stage(game).keyDown(Input.Keys.ENTER));
        LoginFlow.settle(RegisterScreen.class);
        // Waits up to 30 seconds for the client to store our socket's port, that is, until the
        // login server's hand-over has reached the settings.
        ClientHarness.waitFor(() -> game.settings.getGameServerPort() == gameServer.getLocalPort(), 30000);
        return LoginFlow.stage(game);
    }

    private void submit(Stage stage, String name, String password, String repeat, String world) throws Exception {
        ClientHarness.onGl(() -> {
            // Visible fields come back in tree order, so the form must show at least four, in the
            // order name, password, repeat and world.
            List<TextField> f = LoginFlow.fields(stage);
            f.get(0).setText(name);
            f.get(1).setText(password);
            f.get(2).setText(repeat);
            f.get(3).setText(world);
            // Focus goes to the world field so that Enter is handled as a press inside the form.
            stage.setKeyboardFocus(f.get(3));
            return stage.keyDown(Input.Keys.ENTER);
        });
    }

    @Test
    void newGameReachesTheFormAndAValidFormHandsOverToTheGameServer() throws Exception {
        Stage stage = openRegisterForm();
        // The game-server address alone does not log in: the form has not been sent.
        assertThrows(SocketTimeoutException.class, () -> LoginFlow.GameLogin.accept(gameServer, 1000));

        submit(stage, "hero", "secret1", "secret1", "200");
        LoginFlow.GameLogin sent = LoginFlow.GameLogin.accept(gameServer, 10000);
        assertTrue(sent.newCharacter());
        // The typed "hero" arrives as "Hero", with its first letter in upper case.
        assertEquals("Hero", sent.name());
        // The password travels as UiHelper.xorWithKey of the typed text, not as typed.
        assertEquals(UiHelper.xorWithKey("secret1"), sent.password());
        assertEquals(200, sent.world());
        // Class and gender are sent as stored in the settings, and the class id lies between 1 and
        // 3.
        assertEquals(game.settings.getClassId(), sent.classId());
        assertEquals(game.settings.getGender(), sent.gender());
        assertTrue(sent.classId() >= 1 && sent.classId() <= 3);
        // One Enter in a field sends the form once: no second login follows.
        assertThrows(SocketTimeoutException.class, () -> LoginFlow.GameLogin.accept(gameServer, 1000));
    }

    @Test
    void aWrongFieldShowsItsMessage() throws Exception {
        Stage stage = openRegisterForm();
        String lang = game.settings.getLanguage();
        // Each bad field must bring up its own message: popupText joins the popup's word labels,
        // so the joined text must equal the whole translation.
        submit(stage, "", "secret1", "secret1", "200");
        ClientHarness.waitFor(() -> LoginFlow.popupText().equals(Assets.translate(lang, "id_name_empty")), 5000);
        submit(stage, "hero", "secret1", "secret2", "200");
        ClientHarness.waitFor(() -> LoginFlow.popupText().equals(Assets.translate(lang, "id_password_not_equal")), 5000);
        submit(stage, "hero", "secret1", "secret1", "two");
        ClientHarness.waitFor(() -> LoginFlow.popupText().equals(Assets.translate(lang, "id_invalid_world")), 5000);
        // After all three refusals, no login has reached the game server.
        assertThrows(SocketTimeoutException.class, () -> LoginFlow.GameLogin.accept(gameServer, 500));
    }
}
