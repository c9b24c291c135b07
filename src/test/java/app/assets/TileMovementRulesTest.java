/*
 * Starts a game server and a login server that share one packs directory, logs a new character in
 * through the login client, and then connects to the game server. It checks TileMovementRules
 * against the tiles of the resulting GameScreen. Every call into the client goes through
 * ClientHarness.onGl, and each stage waits with ClientHarness.waitFor before the next, because the
 * login replies, the assets and the map all arrive asynchronously. The finally block returns the
 * client to a MenuScreen before it closes both servers.
 */
package app.assets;

import app.ClientHarness;
import app.cache.GameApp;
import app.cache.GameSettings;
import app.listener.ActionEvent;
import app.listener.LoginClient;

import hud.GameScreen;
import hud.MenuScreen;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;

import stubs.GameServer;
import stubs.LoginServer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The walking rules on the cells the stand-in game server sends: a floor tile and a stone wall. */
class TileMovementRulesTest {
    private static final byte EAST = 101;

    @Test
    void wallBlocksAndFloorIsWalkable() throws Exception {
        File packs = new File(ClientHarness.stubsDir(), "packs");
        GameServer server = new GameServer(0, packs);
        // The login server is told the game server's port, so the game-server details it hands out
        // lead to the server above; 200 is the same number the client asks for in
        // sendGameServerConnect.
        LoginServer login = new LoginServer(0, packs, Set.of(200), "127.0.0.1", server.getPort(), null);
        new Thread(server).start();
        new Thread(login).start();
        GameApp game = ClientHarness.start(login.getPort());
        GameSettings settings = game.settings;
        try {
            // The packs come from the login server; then a new character enters the world.
            ClientHarness.onGl(() -> {
                settings.setNewCharacter(true);
                settings.setPlayerName("Rules");
                settings.setMaskedPassword("pw");
                LoginClient loginClient = game.getClientFactory().getLoginClient();
                loginClient.connect(settings.getLoginHost(), settings.getServerPort(), 5000);
                loginClient.sendLogin(settings.getClientVersion(), settings.getLanguage(), settings.getClientName(), settings.getPlatformCode());
                loginClient.sendGameServerConnect(200);
                return null;
            });
            // Both conditions come from the login exchange: the tile loader exists once the packs
            // have arrived, and the settings hold the game server's port once the server has been
            // assigned.
            ClientHarness.waitFor(() -> Assets.tileLoader != null && settings.getGameServerPort() == server.getPort(), 30000);
            ClientHarness.onGl(() -> {
                game.getClientFactory().getGameClient().connectToGame("127.0.0.1", server.getPort());
                return null;
            });
            GameScreen screen = ClientHarness.waitForScreen(GameScreen.class, 20000);
            TileMovementRules rules = new TileMovementRules(screen);
            // The map arrives after the screen appears, so the test waits for the wall's tile
            // before asking about it.
            ClientHarness.waitFor(() -> screen.findTile(112, 110, 7) != null, 10000);

            // The start tile is (108, 110, 7); the stone wall stands at (112, 110, 7).
            assertTrue(ClientHarness.onGl(() -> rules.canStep(new ActionEvent(108, 110, 7), EAST)));
            // (111, 110, 7) lies directly west of the wall at (112, 110, 7), so the step east is
            // expected to be refused. The step from (108, 110, 7) lands on floor.
            assertFalse(ClientHarness.onGl(() -> rules.canStep(new ActionEvent(111, 110, 7), EAST)));
        } finally {
            // The game client is disposed and the login client disconnected, and the menu comes
            // back so that later tests find the shared client in a known state.
            ClientHarness.onGl(() -> {
                game.getClientFactory().getGameClient().dispose();
                game.getClientFactory().getLoginClient().disconnect();
                game.setScreen(new MenuScreen(game));
                return null;
            });
            login.close();
            server.close();
        }
    }
}
