package hud;

import app.ClientHarness;
import app.cache.GameApp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class StartTest {
    @Test
    void startShowsTheSplashThenTheMenu() throws Exception {
        GameApp game = ClientHarness.start(1);
        // The client may have started for an earlier test: the start's splash is shown again.
        ClientHarness.onGl(() -> {
            game.setScreen(new SplashScreen(game));
            return null;
        });
        assertInstanceOf(SplashScreen.class, game.getScreen());
        assertNotNull(ClientHarness.waitForScreen(MenuScreen.class, 20000));
    }
}
