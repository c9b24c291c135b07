package hud;

import app.ClientHarness;
import app.cache.GameApp;

import com.badlogic.gdx.Gdx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class StartTest {
    @Test
    void startShowsTheSplashThenTheMenu() throws Exception {
        // Each test class has a JVM of its own, so this is the client's own start.
        GameApp game = ClientHarness.start(1);
        // Checked as soon as the client starts: the splash is the first screen, before the menu
        // replaces it.
        assertInstanceOf(SplashScreen.class, ClientHarness.onGl(game::getScreen));
        assertNotNull(ClientHarness.waitForScreen(MenuScreen.class, 20000));
        // The splash's last frame draws with its own stage and texture, not released ones.
        assertEquals(0, (int) ClientHarness.onGl(() -> Gdx.gl.glGetError()));
    }
}
