/*
 * Runs the real client end to end against the stubs GameServer and LoginServer, each on a free
 * port and its own daemon thread, and checks game jobs through user input: creating and logging in
 * characters, walking, clicking, chat, hotkeys, looking, NPC talk, quests, combat, death, pickup,
 * the outfit shop and a lost connection. Keys go in through the window's GLFW key callback,
 * reached by reflection; clicks go to the input processor at a projected tile centre; taps and
 * drags go straight to the stage. Checks read settings, text gathered from the visible actor tree,
 * and private fields by reflection, with every UI touch on the GL thread. Each test begins with
 * newCharacter, and stop disposes both clients and closes both servers.
 */
package hud;

import app.ClientHarness;
import app.assets.Assets;
import app.cache.ConfigManager;
import app.cache.GameApp;
import app.listener.Context;
import app.listener.EntityView;
import app.ui.MessagePopup;
import app.ui.OutfitShop;
import app.ui.UiHelper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.GameServer;
import stubs.LoginServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The game jobs as a user does them: the real client against the stand-in login and game servers. */
class GameScreenTest {
    /**
     * GLFW key codes for the arrow keys, Q and M, passed raw to the window's key callback rather
     * than as libGDX Input.Keys values.
     */
    private static final int RIGHT = 262;
    private static final int LEFT = 263;
    private static final int DOWN = 264;
    private static final int UP = 265;
    private static final int Q = 81;
    private static final int M = 77;
    private GameServer server;
    private LoginServer login;
    private GameApp game;

    @BeforeEach
    void start() throws Exception {
        File packs = new File(ClientHarness.stubsDir(), "packs");
        server = new GameServer(0, packs);
        // Port 0 takes any free port; the login server is given world 200 and the game server's
        // address to hand to the client.
        login = new LoginServer(0, packs, Set.of(200), "127.0.0.1", server.getPort(), null);
        daemon(server);
        daemon(login);
        game = ClientHarness.start(login.getPort());
        // A user begins at the menu, once the start has loaded the game data it holds.
        ClientHarness.waitForScreen(MenuScreen.class, 20000);
    }

    @AfterEach
    void stop() throws Exception {
        ClientHarness.onGl(() -> {
            // Both client connections go down on the GL thread before the servers close, and the
            // saved characters are cleared so the next test's menu starts without them.
            game.getClientFactory().getGameClient().dispose();
            game.getClientFactory().getLoginClient().disconnect();
            game.settings.clearSavedCharacters();
            game.setScreen(new MenuScreen(game));
            return null;
        });
        login.close();
        server.close();
    }

    @Test
    void aNewCharacterEntersTheWorldAndASavedOneLogsIn() throws Exception {
        GameScreen screen = newCharacter("Alice");
        // A new character starts on the tile (108, 110).
        assertEquals(108, game.settings.getPlayerX());
        assertEquals(110, game.settings.getPlayerY());
        // The renderer's private layerThreeId is read by reflection.
        assertEquals(1793, field(GameScreen.getPlayerRenderer(screen), "layerThreeId"));
        logOut();
        // After a restart the menu lists it, with the first vocation card's class and gender.
        ConfigManager.SavedCharacter saved = restart("Alice");
        assertEquals("1", saved.vocation);
        assertEquals("1", saved.gender);
        // lastLogin must hold a four-digit year, two-digit month and day, then hours and minutes.
        assertTrue(saved.lastLogin.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The saved entry logs in again with its password through the menu.
        assertNotNull(savedCharacter("Alice", "secret1"));
    }

    @Test
    void aKeptPasswordIsFilledInAndAskedForAgainAfterAFailure() throws Exception {
        newCharacter("Keeper");
        logOut();
        Stage first = fromTheMenu("Keeper");
        ClientHarness.onGl(() -> {
            fields(first).get(0).setText("wrong1");
            List<CheckBox> keep = new ArrayList<>();
            // The first check box on the character screen is the keep-password option, ticked
            // before the wrong password is sent.
            collect(first.getRoot(), CheckBox.class, keep);
            tap(keep.get(0));
            return first.keyDown(Input.Keys.ENTER);
        });
        ClientHarness.waitFor(() -> shows("Wrong password for Keeper."), 30000);
        // Refused, the kept password is suspended: asked for again, then kept again.
        Stage again = fromTheMenu("Keeper");
        // After the refusal the field comes up empty instead of holding the kept password.
        assertEquals("", ClientHarness.onGl(() -> fields(again).get(0).getText()));
        ClientHarness.onGl(() -> {
            fields(again).get(0).setText("secret1");
            return again.keyDown(Input.Keys.ENTER);
        });
        inTheWorld();
        logOut();
        // The kept password is stored as UiHelper.xorWithKey of the typed text, not as the text
        // itself.
        assertEquals(UiHelper.xorWithKey("secret1"), restart("Keeper").password);
        Stage kept = fromTheMenu("Keeper");
        // Enter alone logs in, because the kept password fills the field.
        ClientHarness.onGl(() -> kept.keyDown(Input.Keys.ENTER));
        inTheWorld();
    }

    @Test
    void theKeysWalkAndTheWallStops() throws Exception {
        newCharacter("Walker");
        // Holding right for 4.5 s moves the player from x 108 to 111; the wall at 112 stops it and
        // its look text appears.
        press(RIGHT, 4500);
        assertEquals(111, game.settings.getPlayerX());
        ClientHarness.waitFor(() -> shows("stone wall. (112, 110, 7)"), 5000);
    }

    @Test
    void aClickedTileIsWalkedTo() throws Exception {
        newCharacter("Clicker");
        // Button 0 on tile (108, 107), three tiles north of the start, makes the player walk
        // there.
        click(108, 107, 0);
        ClientHarness.waitFor(() -> game.settings.getPlayerY() == 107, 8000);
    }

    @Test
    void aPrivateLineReachesOnlyItsRecipientAndAGlobalLineEveryone() throws Exception {
        GameScreen screen = newCharacter("Alice");
        ChatPanel hud = screen.getHud();
        // Bob and Carol are logged in on plain sockets at the start tile, so they receive chat as
        // other players.
        try (Socket bob = peer("Bob"); Socket carol = peer("Carol")) {
            // The private tab takes the recipient's name first, then the line for Bob alone.
            ClientHarness.onGl(() -> {
                hud.openInput();
                return null;
            });
            ClientHarness.onGl(() -> tap(hud.privateButton));
            // Each "\r" ends an entry: first the recipient's name, then the line itself.
            type(screen, "Bob\rpsst Bob\r");
            ClientHarness.onGl(() -> tap(hud.globalButton));
            type(screen, "hello all\r");
            ClientHarness.onGl(() -> tap(hud.guildButton));
            type(screen, "guild news\r");
            // Bob's frames are read in order from one stream, so the whisper must be read first;
            // read after it, awaitChat with op 24 would meet the whisper and fail.
            assertEquals("psst Bob", awaitChat(bob, 27, "Alice"));
            assertEquals("hello all", awaitChat(bob, 24, "[Global] Alice"));
            assertEquals("guild news", awaitChat(bob, 24, "[Guild] Alice"));
            assertEquals("guild news", awaitChat(carol, 24, "[Guild] Alice"));
            ClientHarness.waitFor(() -> String.join(" ", hud.globalMessages).contains("Alice: hello all")
                    && String.join(" ", hud.guildMessages).contains("Alice: guild news"), 5000);
            // The private line came back to its sender's private tab alone; the guild line is not public.
            assertTrue(ClientHarness.onGl(() -> String.join(" ", hud.privateMessages)).contains("Alice: psst Bob"));
            // The private text must be absent from the local, global and guild tabs alike.
            assertFalse(ClientHarness.onGl(() -> String.join(" ", hud.localMessages) + hud.globalMessages + hud.guildMessages).contains("psst"));
            assertFalse(ClientHarness.onGl(() -> String.join(" ", hud.localMessages)).contains("guild news"));
        }
    }

    @Test
    void aHotkeyActsOncePerPress() throws Exception {
        GameScreen screen = newCharacter("Mapper");
        // M held over several frames opens the minimap once; the next press shuts it.
        key(M, 1);
        // Five checks 50 ms apart while M is still down: the minimap stays open, so a held key
        // toggles once.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            assertTrue(ClientHarness.onGl(() -> screen.getHud().isExpanded()));
        }
        // Releasing M, then a full press, closes it.
        key(M, 0);
        press(M, 300);
        assertFalse(ClientHarness.onGl(() -> screen.getHud().isExpanded()));
    }

    @Test
    void lookingAtATileShowsItsText() throws Exception {
        newCharacter("Looker");
        click(112, 110, 0);
        ClientHarness.waitFor(() -> shows("You see a stone wall. (112, 110, 7)"), 8000);
    }

    @Test
    void lookingAtTheItemShowsItsInformation() throws Exception {
        newCharacter("Viewer");
        // Look requests carry offsets in the view, which is centred on the player at (108, 110).
        ClientHarness.onGl(() -> {
            // Offsets are taken from the view's top-left tile; if the view were 15 tiles wide, x
            // would be 109 - (108 - 7) = 8.
            context().sendLookTile(109 - (108 - game.settings.getTilesWide() / 2), 108 - (110 - game.settings.getTilesHigh() / 2));
            return null;
        });
        ClientHarness.waitFor(() -> shows("Small pouch") && shows("A small leather pouch lies on the ground."), 8000);
    }

    @Test
    void talkingToTheNpcShowsItsOptions() throws Exception {
        newCharacter("Talker");
        // The NPC stands at (106, 110); inTheWorld waits for it before any test goes on.
        click(106, 110, 0);
        ClientHarness.waitFor(() -> MessagePopup.current != null && shows("Where is your shop?"), 5000);
    }

    @Test
    void theQuestTargetReachesTheScreenAndItsPanelShowsOnlyWithTheQuestIndicator() throws Exception {
        GameScreen screen = newCharacter("Seeker");
        // The same quest question is asked with the quest indicator off, then on.
        for (boolean indicator : new boolean[] {false, true}) {
            game.settings.setQuestIndicator(indicator);
            click(106, 110, 0);
            ClientHarness.waitFor(() -> MessagePopup.current != null && shows("Any news?"), 5000);
            Thread.sleep(500);
            choose("Any news?");
            // The private cursorCell reaching (111, 112, 7) shows that the quest target got to the
            // screen.
            ClientHarness.waitFor(() -> new app.listener.ActionEvent(111, 112, 7).equals(field(screen, "cursorCell")), 5000);
            Thread.sleep(300);
            // The coordinate text shows only when the indicator is on.
            assertEquals(indicator, shows("111, 112, 7"));
            // Escape closes the NPC window before the next round.
            ClientHarness.onGl(() -> screen.getStage().keyDown(Input.Keys.ESCAPE));
            Thread.sleep(300);
        }
    }

    @Test
    void attackingTheCreatureLowersItsHealthAndGivesExperience() throws Exception {
        GameScreen screen = newCharacter("Fighter");
        // The rat is looked up at (110, 112) before the player moves.
        EntityView rat = ClientHarness.onGl(() -> GameScreen.findEntityAt(screen, new app.listener.ActionEvent(110, 112, 7)));
        assertNotNull(rat);
        // Walked next to the rat, the attack skill's key (Q) hits it once per cooldown.
        for (int key : new int[] {DOWN, DOWN, RIGHT}) {
            press(key, 150);
            Thread.sleep(700);
        }
        press(Q, 100);
        // One hit leaves the rat's private primaryRatio at 0.75.
        ClientHarness.waitFor(() -> field(rat, "primaryRatio").equals(0.75f), 5000);
        // Three more presses, 3 s apart, each wait out the skill's cooldown.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(3000);
            press(Q, 100);
        }
        ClientHarness.waitFor(() -> shows("gained 40 experience"), 5000);
        press(67, 100);
        ClientHarness.waitFor(() -> shows("experience 40"), 5000);
    }

    @Test
    void aPlayerBittenToDeathIsSentBackToTheMenu() throws Exception {
        newCharacter("Victim");
        // Next to the rat, which bites until the health is gone.
        for (int key : new int[] {DOWN, DOWN, RIGHT}) {
            press(key, 150);
            Thread.sleep(700);
        }
        ClientHarness.waitFor(() -> shows(Assets.translate(game.settings.getLanguage(), "id_you_died")), 60000);
        // OK on the death notice leads back to the menu.
        ClientHarness.onGl(() -> tap(label(Assets.translate(game.settings.getLanguage(), "id_ok"))));
        ClientHarness.waitForScreen(MenuScreen.class, 10000);
    }

    @Test
    void theItemIsTaken() throws Exception {
        GameScreen screen = newCharacter("Taker");
        // The item with id 2049 must be on tile (109, 108, 7) before the click.
        ClientHarness.waitFor(() -> screen.findTile(109, 108, 7).getItemId() == 2049, 5000);
        click(109, 108, 0);
        ClientHarness.waitFor(() -> shows("You put the small pouch into your backpack."), 8000);
        // After the pickup the tile's item id is 0.
        assertEquals(0, (int) ClientHarness.onGl(() -> screen.findTile(109, 108, 7).getItemId()));
    }

    @Test
    void theShopOpensAndTheOutfitIsKeptAfterTheNextLogin() throws Exception {
        // The smallest window the client allows (a window manager holds it there; Xvfb has none).
        int[] size = ClientHarness.onGl(() -> new int[] {Gdx.graphics.getWidth(), Gdx.graphics.getHeight()});
        ClientHarness.onGl(() -> Gdx.graphics.setWindowedMode(800, 600));
        try {
            newCharacter("Dresser");
            // This path walks the player onto the shop's tile, and OutfitShop.current is set once
            // the shop opens.
            for (int key : new int[] {UP, LEFT, LEFT, LEFT, LEFT, DOWN}) {
                press(key, 150);
                Thread.sleep(700);
            }
            ClientHarness.waitFor(() -> OutfitShop.current != null, 5000);
            // Hair: its second style, then the second colour, which dyes the hair; Escape goes back to the categories.
            ClientHarness.onGl(() -> tap(label(Assets.translate(game.settings.getLanguage(), "id_hair"))));
            Thread.sleep(300);
            // The hair styles form a grid of two cells; the second is tapped, then the second of
            // five colours.
            ClientHarness.onGl(() -> tap(cells(2).get(1)));
            Thread.sleep(300);
            ClientHarness.onGl(() -> tap(cells(5).get(1)));
            Thread.sleep(300);
            ClientHarness.onGl(() -> ((StageProvider) game.getScreen()).getStage().keyDown(Input.Keys.ESCAPE));
            Thread.sleep(300);
            // The category list is dragged up until "Body" shows, then tapped.
            ClientHarness.onGl(() -> drag(label(Assets.translate(game.settings.getLanguage(), "id_hair")), 200));
            Thread.sleep(500);
            ClientHarness.onGl(() -> tap(label(Assets.translate(game.settings.getLanguage(), "id_body"))));
            // The second body offered is none at all.
            Thread.sleep(300);
            ClientHarness.onGl(() -> tap(cells(2).get(1)));
            Thread.sleep(300);
            ClientHarness.onGl(() -> tap(label(Assets.translate(game.settings.getLanguage(), "id_save"))));
            ClientHarness.waitFor(() -> shows("Your new outfit suits you."), 5000);
            logOut();
            GameScreen again = savedCharacter("Dresser", "secret1");
            // After a fresh login the body layer is 0 and both colours are as saved, read from the
            // renderer's private fields.
            assertEquals(0, field(GameScreen.getPlayerRenderer(again), "layerThreeId"));
            assertEquals(0xFF00, field(GameScreen.getPlayerRenderer(again), "colorTwoRgb"));
            assertEquals(0xC0C0, field(GameScreen.getPlayerRenderer(again), "colorOneRgb"));
        } finally {
            ClientHarness.onGl(() -> Gdx.graphics.setWindowedMode(size[0], size[1]));
        }
    }

    @Test
    void aClosedServerShowsTheConnectionLostNotice() throws Exception {
        newCharacter("Lost");
        // Closing the game server under a logged-in client must bring up the connection-lost
        // notice within 10 s.
        server.close();
        String lost = Assets.translate(game.settings.getLanguage(), "id_connection_to_game_server_lost");
        ClientHarness.waitFor(() -> shows(lost), 10000);
    }

    /** New game, Enter on the vocation, the register form filled and sent: the game screen with the map around the player. */
    private GameScreen newCharacter(String name) throws Exception {
        ClientHarness.onGl(() -> {
            // The vocation screen gets the game client as its context and the login client.
            game.setScreen(new VocationScreen(game, context(), game.getClientFactory().getLoginClient()));
            return null;
        });
        ClientHarness.waitForScreen(VocationScreen.class, 5000);
        // The pause lets the new screen finish appearing before Enter is sent.
        Thread.sleep(600);
        ClientHarness.onGl(() -> ((StageProvider) game.getScreen()).getStage().keyDown(Input.Keys.ENTER));
        ClientHarness.waitForScreen(RegisterScreen.class, 10000);
        // The register form is sent only once the client's settings hold the game server's port,
        // which reaches it during the login exchange.
        ClientHarness.waitFor(() -> game.settings.getGameServerPort() == server.getPort(), 30000);
        Thread.sleep(600);
        ClientHarness.onGl(() -> {
            Stage stage = ((StageProvider) game.getScreen()).getStage();
            // Register fields in tree order: name, password, password repeated.
            List<TextField> f = fields(stage);
            f.get(0).setText(name);
            f.get(1).setText("secret1");
            f.get(2).setText("secret1");
            return stage.keyDown(Input.Keys.ENTER);
        });
        return inTheWorld();
    }

    private GameScreen savedCharacter(String name, String password) throws Exception {
        Stage stage = fromTheMenu(name);
        ClientHarness.onGl(() -> {
            fields(stage).get(0).setText(password);
            return stage.keyDown(Input.Keys.ENTER);
        });
        return inTheWorld();
    }

    /** The saved character's entry in the menu, tapped: its login screen. */
    private Stage fromTheMenu(String name) throws Exception {
        ClientHarness.onGl(() -> {
            game.setScreen(new MenuScreen(game));
            return null;
        });
        LoginFlow.settle(MenuScreen.class);
        ClientHarness.onGl(() -> {
            // The menu entry for world 200, as the character was saved under it.
            LoginFlow.tap(LoginFlow.label(LoginFlow.stage(game), name + "  " + Assets.translate(game.settings.getLanguage(), "id_world") + " 200"));
            return null;
        });
        LoginFlow.settle(CharacterScreen.class);
        return LoginFlow.stage(game);
    }

    /** The settings as a restarted client reads them; returns the saved character's entry. */
    private ConfigManager.SavedCharacter restart(String name) throws Exception {
        return ClientHarness.onGl(() -> {
            // Reloads the saved settings into game.settings; if no entry matches the name and
            // world, indexOfCharacter's result makes the get fail.
            ConfigManager.loadSettings(game.settings);
            return game.settings.getSavedCharacters().get(ConfigManager.indexOfCharacter(game.settings, name, 200));
        });
    }

    private GameScreen inTheWorld() throws Exception {
        // Waits for the game screen, then for the start tile and the NPC at (106, 110), so both
        // map and entities have arrived.
        GameScreen screen = ClientHarness.waitForScreen(GameScreen.class, 30000);
        ClientHarness.waitFor(() -> screen.findTile(108, 110, 7) != null && GameScreen.findEntityAt(screen, new app.listener.ActionEvent(106, 110, 7)) != null, 10000);
        Thread.sleep(500);
        return screen;
    }

    /** Logout as the game screen does it, back to the menu. */
    private void logOut() throws Exception {
        ClientHarness.onGl(() -> {
            // Disposing the game client ends the session as the game screen's logout does.
            context().dispose();
            game.setScreen(new MenuScreen(game));
            return null;
        });
        Thread.sleep(300);
    }

    private Context context() {
        return game.getClientFactory().getGameClient();
    }

    /** A key held for a while, as the window's key callback reports it. */
    private static void press(int glfwKey, long holdMs) throws Exception {
        // The 100 ms after release keeps one press apart from the next.
        key(glfwKey, 1);
        Thread.sleep(holdMs);
        key(glfwKey, 0);
        Thread.sleep(100);
    }

    private static void key(int glfwKey, int action) throws Exception {
        ClientHarness.onGl(() -> {
            // Calls the private GLFW key callback of libGDX's Lwjgl3 input with the window handle,
            // the key, scancode 0, the action (1 press, 0 release) and no modifiers.
            Method callback = Gdx.input.getClass().getDeclaredMethod("keyCallback", long.class, int.class, int.class, int.class, int.class);
            callback.setAccessible(true);
            return callback.invoke(Gdx.input, ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle(), glfwKey, 0, action, 0);
        });
    }

    /** A click on the middle of a map tile, through the window's input processor. */
    private void click(int x, int y, int button) throws Exception {
        ClientHarness.onGl(() -> {
            GameScreen screen = (GameScreen) game.getScreen();
            Viewport vp = GameScreen.viewportOf(screen);
            float size = game.settings.getBlockSize();
            // The tile's centre in world units is projected to window pixels; with a block size of
            // 32, x 108 becomes 108.5 × 32 = 3472 before projection.
            Vector3 p = GameScreen.cameraOf(screen).project(new Vector3((x + 0.5f) * size, (y + 0.5f) * size, 0),
                    vp.getScreenX(), vp.getScreenY(), vp.getScreenWidth(), vp.getScreenHeight());
            int sx = (int) p.x;
            // project counts y up from the bottom, but touch events count it down from the top, so
            // y is flipped against the window height.
            int sy = Gdx.graphics.getHeight() - (int) p.y;
            Gdx.input.getInputProcessor().touchDown(sx, sy, 0, button);
            return Gdx.input.getInputProcessor().touchUp(sx, sy, 0, button);
        });
    }

    /** True when the visible labels of the current screen, read together, hold the text. */
    private boolean shows(String text) {
        // Only visible actors are gathered; the texts are joined with spaces and whitespace
        // collapsed, so text wrapped over lines or split over labels still matches.
        List<Label> labels = new ArrayList<>();
        collect(((StageProvider) game.getScreen()).getStage().getRoot(), Label.class, labels);
        StringBuilder all = new StringBuilder();
        for (Label l : labels) {
            all.append(' ').append(l.getText());
        }
        return all.toString().replaceAll("\\s+", " ").contains(text);
    }

    private Label label(String text) {
        List<Label> labels = new ArrayList<>();
        collect(((StageProvider) game.getScreen()).getStage().getRoot(), Label.class, labels);
        // Returns the first label in tree order whose whole text matches exactly.
        for (Label l : labels) {
            if (l.getText().toString().equals(text)) {
                return l;
            }
        }
        throw new AssertionError("no label " + text);
    }

    /** An NPC's option scrolled into view in its list, then tapped. */
    private void choose(String option) throws Exception {
        ClientHarness.onGl(() -> {
            // The label sits in a row whose grandparent is the scroll pane; the test depends on
            // that nesting.
            Actor row = label(option).getParent();
            com.badlogic.gdx.scenes.scene2d.ui.ScrollPane pane = (com.badlogic.gdx.scenes.scene2d.ui.ScrollPane) row.getParent().getParent();
            // Scrolls so the row sits in the middle of the visible area; updateVisualScroll
            // applies it at once, without the pane's smooth scroll.
            pane.setScrollY(pane.getMaxY() - row.getY() + (pane.getScrollHeight() - row.getHeight()) / 2);
            pane.updateVisualScroll();
            return null;
        });
        Thread.sleep(200);
        ClientHarness.onGl(() -> tap(label(option)));
    }

    /** The shop's grid of styles or colours with this many cells: a table of square buttons only. */
    private List<com.badlogic.gdx.scenes.scene2d.ui.Button> cells(int count) {
        List<com.badlogic.gdx.scenes.scene2d.ui.Table> tables = new ArrayList<>();
        collect(((StageProvider) game.getScreen()).getStage().getRoot(), com.badlogic.gdx.scenes.scene2d.ui.Table.class, tables);
        for (com.badlogic.gdx.scenes.scene2d.ui.Table t : tables) {
            List<com.badlogic.gdx.scenes.scene2d.ui.Button> cells = new ArrayList<>();
            for (Actor a : t.getChildren()) {
                if (a instanceof com.badlogic.gdx.scenes.scene2d.ui.Button b) {
                    cells.add(b);
                }
            }
            // A table counts only when all its children are buttons and there are exactly count of
            // them; the first in tree order wins.
            if (cells.size() == count && t.getChildren().size == count) {
                return cells;
            }
        }
        throw new AssertionError("no grid of " + count);
    }

    /** Keys typed into the focused chat input. */
    private static void type(GameScreen screen, String keys) throws Exception {
        ClientHarness.onGl(() -> {
            for (char c : keys.toCharArray()) {
                // Each character goes to the stage as typed; "\r" submits the entry.
                screen.getStage().keyTyped(c);
            }
            return null;
        });
    }

    private static List<TextField> fields(Stage stage) {
        List<TextField> out = new ArrayList<>();
        collect(stage.getRoot(), TextField.class, out);
        return out;
    }

    private static <A extends Actor> void collect(Actor actor, Class<A> type, List<A> out) {
        // A hidden actor's whole subtree is skipped, not just the actor itself.
        if (!actor.isVisible()) {
            return;
        }
        if (type.isInstance(actor)) {
            out.add(type.cast(actor));
        }
        if (actor instanceof com.badlogic.gdx.scenes.scene2d.Group group) {
            for (Actor child : group.getChildren()) {
                collect(child, type, out);
            }
        }
    }

    private static boolean tap(Actor actor) {
        return drag(actor, 0);
    }

    /** A press on the middle of the actor, moved up by dy screen pixels, and a release. */
    private static boolean drag(Actor actor, int dy) {
        Stage stage = actor.getStage();
        // The actor's centre goes from local to stage to screen coordinates, where y grows
        // downward, so moving up subtracts.
        com.badlogic.gdx.math.Vector2 p = stage.stageToScreenCoordinates(actor.localToStageCoordinates(
                new com.badlogic.gdx.math.Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        stage.touchDown((int) p.x, (int) p.y, 0, 0);
        // Moves in 10 px steps up to dy: dy 200 sends 20 moves, and dy 0 sends none, which makes a
        // tap.
        for (int i = 10; i <= dy; i += 10) {
            stage.touchDragged((int) p.x, (int) p.y - i, 0);
        }
        return stage.touchUp((int) p.x, (int) p.y - dy, 0, 0);
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks at the runtime class alone, so an inherited field is not
            // found.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void daemon(Runnable server) {
        Thread t = new Thread(server, "stand-in");
        // A daemon thread does not keep the JVM alive if a server's loop never ends.
        t.setDaemon(true);
        t.start();
    }

    /** A second player on a plain socket: logs in (creating the character) at the start tile. */
    private Socket peer(String name) throws Exception {
        Socket s = new Socket("127.0.0.1", server.getPort());
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] pw = "secret1".getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // The body starts with two 1 bytes, then the name and password, each with a one-byte
        // length, then fixed bytes.
        b.write(1);
        b.write(1);
        b.write(n.length);
        b.write(n);
        b.write(pw.length);
        b.write(pw);
        b.write(new byte[] {(byte) 200, 0, 1, 1, 1, (byte) 135, 0, 19, 19});
        OutputStream out = s.getOutputStream();
        // Each frame is a two-byte little-endian length, then the body; a 30-byte body is preceded
        // by 30, 0.
        out.write(new byte[] {(byte) b.size(), (byte) (b.size() >> 8)});
        out.write(b.toByteArray());
        out.flush();
        DataInputStream in = new DataInputStream(s.getInputStream());
        // One reply frame is read and dropped, so the socket is returned after the login has been
        // answered.
        in.readFully(new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8]);
        return s;
    }

    /** Reads the peer's frames until a chat line (op 24, or a whisper: 27) from the sender arrives; returns its text. A whisper on the way fails. */
    private static String awaitChat(Socket peer, int op, String sender) throws Exception {
        // Reading blocks at most 10 s; a read that waits longer throws, which fails the test.
        peer.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(peer.getInputStream());
        while (true) {
            byte[] f = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
            in.readFully(f);
            // A whisper is allowed only when a whisper is what is awaited.
            assertFalse(op != 27 && (f[0] & 0xFF) == 27, "an unexpected whisper");
            if ((f[0] & 0xFF) == op) {
                // Byte 1 holds the sender's length and the sender follows; the next byte holds the
                // text's length, then the text. Frames with other ops or senders are skipped.
                String from = new String(f, 2, f[1] & 0xFF, StandardCharsets.UTF_8);
                int at = 2 + (f[1] & 0xFF);
                if (from.equals(sender)) {
                    return new String(f, at + 1, f[at] & 0xFF, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
