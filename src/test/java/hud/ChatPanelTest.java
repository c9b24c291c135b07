package hud;

import app.ClientHarness;
import app.assets.Assets;
import app.cache.GameApp;
import app.cache.GameSettings;
import app.listener.LoginClient;
import app.ui.CountdownBar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.GameServer;
import stubs.LoginServer;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChatPanelTest {
    private static GameServer server;
    private static LoginServer login;

    /**
     * Starts the stand-in servers, takes the game-data packs from the login server as a new game
     * does, and logs a new character into the game server; returns the game screen.
     */
    static GameScreen enterGame(String name) throws Exception {
        leaveGame(ClientHarness.start(1));
        File packs = new File(ClientHarness.stubsDir(), "packs");
        server = new GameServer(0, packs);
        login = new LoginServer(0, packs, Set.of(200), "127.0.0.1", server.getPort(), null);
        for (Runnable r : new Runnable[] {server, login}) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        }
        GameApp game = ClientHarness.start(login.getPort());
        GameSettings settings = game.settings;
        ClientHarness.onGl(() -> {
            settings.setNewCharacter(true);
            settings.setPlayerName(name);
            settings.setMaskedPassword("pw");
            LoginClient loginClient = game.getClientFactory().getLoginClient();
            loginClient.connect(settings.getLoginHost(), settings.getServerPort(), 5000);
            loginClient.sendLogin(settings.getClientVersion(), settings.getLanguage(), settings.getClientName(), settings.getPlatformCode());
            loginClient.sendGameServerConnect(200);
            return null;
        });
        int port = server.getPort();
        ClientHarness.waitFor(() -> Assets.iconLoader != null && settings.getGameServerPort() == port, 30000);
        ClientHarness.onGl(() -> {
            game.getClientFactory().getGameClient().connectToGame("127.0.0.1", port);
            return null;
        });
        GameScreen screen = ClientHarness.waitForScreen(GameScreen.class, 20000);
        // The HUD shows the stats the server sent at login, laid out on the window.
        ClientHarness.waitFor(() -> screen.getHud().healthLabel.getText().toString().equals("100/100")
                && screen.getHud().hotbarButtons[0].getWidth() > 0, 10000);
        return screen;
    }

    @AfterEach
    void logOut() throws Exception {
        leaveGame(ClientHarness.start(1));
    }

    /** Logs out of the game as the logout confirm does, back to the menu. */
    static void leaveGame(GameApp game) throws Exception {
        if (ClientHarness.onGl(() -> game.getScreen() instanceof GameScreen)) {
            ClientHarness.onGl(() -> {
                ((GameScreen) game.getScreen()).scheduleShutdown();
                return null;
            });
            ClientHarness.waitForScreen(MenuScreen.class, 10000);
        }
        if (server != null) {
            server.close();
            login.close();
            server = null;
        }
    }

    /** The first actor on the stage that matches, searched through the groups. */
    static Actor find(Group group, Predicate<Actor> match) {
        for (Actor actor : group.getChildren()) {
            if (match.test(actor)) return actor;
            Actor inner = actor instanceof Group ? find((Group) actor, match) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Screen coordinates of a point of the actor, given as fractions of its size. */
    static Vector2 onScreen(Actor actor, float fx, float fy) {
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() * fx, actor.getHeight() * fy));
        return actor.getStage().stageToScreenCoordinates(p);
    }

    /** A finger down on the actor's centre and up again, through the screen's input. */
    static void tap(Actor actor) throws Exception {
        ClientHarness.onGl(() -> {
            Vector2 p = onScreen(actor, 0.5f, 0.5f);
            InputProcessor input = Gdx.input.getInputProcessor();
            input.touchDown((int) p.x, (int) p.y, 0, 0);
            return input.touchUp((int) p.x, (int) p.y, 0, 0);
        });
    }

    @Test
    void hudShowsHealthManaAndExperienceAsSent() throws Exception {
        ChatPanel hud = enterGame("Hud").getHud();
        assertEquals("50/50", ClientHarness.onGl(() -> hud.manaLabel.getText().toString()));
        assertEquals("1", ClientHarness.onGl(() -> hud.levelLabel.getText().toString()));
        // Four hits kill the rat: 40 experience of the 100 the level needs.
        for (int i = 0; i < 4; i++) {
            hud.context.sendRangedAttack(10002);
        }
        ClientHarness.waitFor(() -> hud.xpBar.isVisible() && Math.round(hud.xpBar.getWidth()) == 42, 10000);
    }

    @Test
    void chatLinesLandInTheirTabsAndTheInputSends() throws Exception {
        GameScreen screen = enterGame("Talker");
        ChatPanel hud = screen.getHud();
        ClientHarness.onGl(() -> {
            screen.onChatMessage("[Global] Ann", "hello all");
            screen.onPrivateMessage("Bob", "psst");
            // The chat key opens the input; the typed line goes out with Enter.
            hud.openInput();
            for (char c : "hi there\r".toCharArray()) {
                screen.getStage().keyTyped(c);
            }
            return null;
        });
        // The server echoes the line it got into the local tab.
        ClientHarness.waitFor(() -> has(hud.localMessages, "Talker: hi there"), 10000);
        ClientHarness.waitFor(() -> has(hud.globalMessages, "Ann: hello all") && has(hud.privateMessages, "Bob: psst"), 5000);
        assertEquals("", ClientHarness.onGl(() -> hud.inputField.getText()));
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void aSkillKeyStartsItsCooldownBar() throws Exception {
        ChatPanel hud = enterGame("Skilled").getHud();
        // The first skill's key (Q), pressed through the window system; the server answers with the bar.
        Point centre = ClientHarness.onGl(() -> {
            Lwjgl3Window window = ((Lwjgl3Graphics) Gdx.graphics).getWindow();
            return new Point(window.getPositionX() + Gdx.graphics.getWidth() / 2, window.getPositionY() + Gdx.graphics.getHeight() / 2);
        });
        Robot robot = new Robot();
        robot.mouseMove(centre.x, centre.y);
        robot.keyPress(KeyEvent.VK_Q);
        robot.delay(100);
        robot.keyRelease(KeyEvent.VK_Q);
        ClientHarness.waitFor(() -> find(hud.skillButtons[0], CountdownBar.class::isInstance) != null && hud.skillButtons[0].isDisabled(), 10000);
    }

    @Test
    void aQuickSlotFires() throws Exception {
        GameScreen screen = enterGame("Quick");
        tap(screen.getHud().hotbarButtons[0]);
        // The stand-in answers op 17 on an empty backpack slot with a message.
        ClientHarness.waitFor(() -> find(screen.getStage().getRoot(),
                a -> a instanceof Label && ((Label) a).getText().toString().contains("empty")) != null, 10000);
    }
}
