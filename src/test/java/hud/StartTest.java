package hud;

import app.ClientHarness;
import app.cache.GameApp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class StartTest {
    @Test
    void startShowsTheSplashThenTheMenu() throws Exception {
        // Each test class has a JVM of its own, so this is the client's own start.
        GameApp game = ClientHarness.start(1);
        assertInstanceOf(SplashScreen.class, ClientHarness.onGl(game::getScreen));
        assertNotNull(ClientHarness.waitForScreen(MenuScreen.class, 20000));
    }
}
