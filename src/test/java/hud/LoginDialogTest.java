/*
 * Checks the login dialog reached from a saved character: packs downloaded and installed, a second
 * login that installs nothing, Cancel closing the session, a refused world's error and a message
 * of the day that waits for OK. A plain ServerSocket acts as the game server, so a test can accept
 * the client's game login and read it through LoginFlow.GameLogin. logIn adds a "Tester" entry and
 * goes from the menu to the character screen, types the password and presses Enter. stop
 * disconnects, removes the Tester entries, saves the settings and closes the sockets.
 */
package hud;

import app.ClientHarness;
import app.assets.Assets;
import app.cache.ConfigManager;
import app.cache.ConfigManager.SavedCharacter;
import app.cache.GameApp;
import app.listener.LoginClient;
import app.ui.UiHelper;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.LoginServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginDialogTest {
    private ServerSocket gameServer;
    private LoginServer login;
    private GameApp game;

    @BeforeEach
    void peer() throws IOException {
        // A fresh free port for each test, given to the login server as the game server's address.
        gameServer = new ServerSocket(0);
    }

    @AfterEach
    void stop() throws Exception {
        ClientHarness.onGl(() -> {
            game.getClientFactory().getLoginClient().disconnect();
            game.settings.getSavedCharacters().removeIf(c -> c.name.equals("Tester"));
            ConfigManager.saveSettings(game.settings);
            return null;
        });
        // The cancel test uses its own silent socket and never sets login.
        if (login != null) {
            login.close();
        }
        gameServer.close();
    }

    private String text(String key) {
        return Assets.translate(game.settings.getLanguage(), key);
    }

    /** Menu, the saved character, its password, Enter: the login dialog. */
    private Stage logIn(int world) throws Exception {
        ClientHarness.onGl(() -> {
            // The entry is saved without a password, so logIn types it on the character screen.
            game.settings.addSavedCharacter(new SavedCharacter("1.6", "Tester", "", world, 1, "0", "none", "none", "never"));
            game.setScreen(new MenuScreen(game));
            return null;
        });
        LoginFlow.settle(MenuScreen.class);
        ClientHarness.onGl(() -> {
            LoginFlow.tap(LoginFlow.label(LoginFlow.stage(game), "Tester  " + text("id_world") + " " + world));
            return null;
        });
        LoginFlow.settle(CharacterScreen.class);
        ClientHarness.onGl(() -> {
            Stage stage = LoginFlow.stage(game);
            LoginFlow.fields(stage).get(0).setText("secret1");
            return stage.keyDown(Input.Keys.ENTER);
        });
        LoginFlow.settle(LoginDialog.class);
        return LoginFlow.stage(game);
    }

    private static void tapLabel(Stage stage, String text) throws Exception {
        ClientHarness.onGl(() -> {
            LoginFlow.tap(LoginFlow.label(stage, text));
            return null;
        });
    }

    private static Map<String, Long> installed(File dir, Map<String, Long> files) {
        // listFiles gives null for a path that is not a readable directory, so such a path adds
        // nothing.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    installed(f, files);
                } else {
                    // Only files are recorded, keyed by path, with their modification times.
                    files.put(f.getPath(), f.lastModified());
                }
            }
        }
        return files;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                // Children go first, so each directory is empty when it is deleted.
                delete(c);
            }
        }
        f.delete();
    }

    @Test
    void aSavedCharacterDownloadsThePacksOnceAndReachesTheGameServer() throws Exception {
        login = LoginFlow.loginServer(gameServer.getLocalPort(), null, 200);
        game = ClientHarness.start(login.getPort());
        // The client's private baseDir is the install directory; it is wiped so every pack has to
        // download.
        Field base = LoginClient.class.getDeclaredField("baseDir");
        base.setAccessible(true);
        File data = (File) base.get(game.getClientFactory().getLoginClient());
        ClientHarness.onGl(() -> {
            delete(data);
            return data.mkdirs();
        });

        Stage stage = logIn(200);
        LoginFlow.GameLogin sent = LoginFlow.GameLogin.accept(gameServer, 60000);
        assertFalse(sent.newCharacter());
        assertEquals("Tester", sent.name());
        // The game login carries the password as UiHelper.xorWithKey of the typed text.
        assertEquals(UiHelper.xorWithKey("secret1"), sent.password());
        assertEquals(200, sent.world());
        List<ProgressBar> bars = new ArrayList<>();
        ClientHarness.onGl(() -> {
            LoginFlow.collect(stage.getRoot(), ProgressBar.class, bars);
            return null;
        });
        // A value above zero shows that download progress reached the dialog's bar.
        assertTrue(bars.get(0).getValue() > 0);

        // Every pack of the stand-in is installed with its marker, and the loaders hold the packs' ids.
        File[] packs = new File(ClientHarness.stubsDir(), "packs").listFiles(File::isDirectory);
        for (File pack : packs) {
            File copy = new File(data, pack.getName());
            assertTrue(new File(copy, ".complete").isFile(), pack.getName());
            // Each installed copy has exactly one file more than its source: the .complete marker.
            assertEquals(installed(pack, new TreeMap<>()).size() + 1, installed(copy, new TreeMap<>()).size(), pack.getName());
        }
        assertTrue(new File(data, "packs.properties").isFile());
        assertTrue(ClientHarness.onGl(() -> Assets.itemLoader.getItem(2049) != null
            && Assets.tileLoader.getTile(2561) != null && Assets.tileLoader.getTile(2562) != null));

        // A second login finds every pack current and installs nothing.
        Map<String, Long> first = new TreeMap<>();
        for (File pack : packs) {
            installed(new File(data, pack.getName()), first);
        }
        // Over a second passes, so a file rewritten by the second login would get a new
        // modification time even where times are kept to the second.
        Thread.sleep(1100);
        ClientHarness.onGl(() -> {
            game.getClientFactory().getLoginClient().disconnect();
            // Removing Tester lets the next logIn add its entry afresh rather than a second time.
            game.settings.getSavedCharacters().removeIf(c -> c.name.equals("Tester"));
            return null;
        });
        logIn(200);
        assertEquals(200, LoginFlow.GameLogin.accept(gameServer, 30000).world());
        Map<String, Long> second = new TreeMap<>();
        for (File pack : packs) {
            installed(new File(data, pack.getName()), second);
        }
        // Equal maps mean the same files with unchanged modification times.
        assertEquals(first, second);
    }

    @Test
    void cancelDisconnectsAndReturnsToTheMenu() throws Exception {
        // The silent socket accepts but never answers, so the dialog stays waiting until Cancel.
        try (ServerSocket silent = new ServerSocket(0)) {
            game = ClientHarness.start(silent.getLocalPort());
            Stage stage = logIn(200);
            Socket session = silent.accept();
            tapLabel(stage, text("id_cancel"));
            ClientHarness.waitForScreen(MenuScreen.class, 5000);
            session.setSoTimeout(5000);
            InputStream in = session.getInputStream();
            // read returns -1 once the client closes the session; if it does not close within 5 s,
            // the timeout throws and the test fails.
            while (in.read() >= 0) {
                // the hello and world request, then the end of the session
            }
        }
    }

    @Test
    void aWorldTheServerRefusesShowsTheError() throws Exception {
        login = LoginFlow.loginServer(gameServer.getLocalPort(), null, 200);
        game = ClientHarness.start(login.getPort());
        // The login server serves world 200 only, so 201 is refused.
        Stage stage = logIn(201);
        ClientHarness.waitFor(() -> LoginFlow.label(stage, "World 201 is not served here.") != null, 10000);
        assertTrue(ClientHarness.onGl(() -> LoginFlow.label(stage, text("id_cancel")) != null));
    }

    @Test
    void theMessageOfTheDayWaitsForOk() throws Exception {
        login = LoginFlow.loginServer(gameServer.getLocalPort(), "Hello from the stand-in.", 200);
        game = ClientHarness.start(login.getPort());
        // The stored news id and text are kept, then cleared, and restored in the finally block,
        // so the test leaves them as it found them.
        int lastId = ConfigManager.getLastNewsId();
        String lastText = ConfigManager.getLastNewsText();
        try {
            ConfigManager.saveLastNews(game.settings, 0, "");
            Stage stage = logIn(200);
            ClientHarness.waitFor(() -> LoginFlow.label(stage, "Hello from the stand-in.") != null
                && LoginFlow.label(stage, text("id_ok")) != null, 10000);
            tapLabel(stage, text("id_ok"));
            // The game login arrives only after OK is tapped.
            assertEquals(200, LoginFlow.GameLogin.accept(gameServer, 30000).world());
        } finally {
            ConfigManager.saveLastNews(game.settings, lastId, lastText);
        }
    }
}
