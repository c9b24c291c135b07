package hud;

import app.ClientHarness;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class StartTest {
    @Test
    void startShowsTheSplashThenTheMenu() throws Exception {
        ClientHarness.start(1);
        assertNotNull(ClientHarness.waitForScreen(MenuScreen.class, 20000));
    }
}
