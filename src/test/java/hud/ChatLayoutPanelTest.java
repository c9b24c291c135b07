package hud;

import app.ClientHarness;
import app.assets.Assets;
import app.cache.ConfigManager;
import app.cache.GameSettings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.lang.reflect.Proxy;

import static hud.ChatPanelTest.enterGame;
import static hud.ChatPanelTest.find;
import static hud.ChatPanelTest.onScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The touch HUDs run where the application reports Android (stubs.AndroidHost on this machine).
 * Here the harness's desktop window stays, and only Gdx.app answers getType() with Android. The
 * window is a phone held upright: under 600 dp across at the desktop's density.
 */
class ChatLayoutPanelTest {
    private Application desktop;
    private int oldWidth;
    private int oldHeight;

    @BeforeEach
    void reportAndroid() throws Exception {
        ClientHarness.start(1);
        ClientHarness.onGl(() -> {
            oldWidth = Gdx.graphics.getWidth();
            oldHeight = Gdx.graphics.getHeight();
            Gdx.graphics.setWindowedMode((int) (560 * Gdx.graphics.getDensity()), 700);
            desktop = Gdx.app;
            Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
                    (proxy, method, args) -> method.getName().equals("getType") ? Application.ApplicationType.Android : method.invoke(desktop, args));
            return null;
        });
    }

    @AfterEach
    void reportDesktop() throws Exception {
        ChatPanelTest.leaveGame(ClientHarness.start(1));
        ClientHarness.onGl(() -> {
            Gdx.app = desktop;
            return Gdx.graphics.setWindowedMode(oldWidth, oldHeight);
        });
    }

    /**
     * The mouse as the finger, through the window system as a touch comes: pressed on the actor at
     * (fx, fy) of its size, moved by (dx, dy) pixels, held for holdMs, lifted.
     */
    private static void touch(Actor actor, float fx, float fy, int dx, int dy, int holdMs) throws Exception {
        Point p = ClientHarness.onGl(() -> {
            Vector2 v = onScreen(actor, fx, fy);
            Lwjgl3Window window = ((Lwjgl3Graphics) Gdx.graphics).getWindow();
            return new Point(window.getPositionX() + (int) v.x, window.getPositionY() + (int) v.y);
        });
        Robot robot = new Robot();
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 5; i++) {
            robot.delay(50);
            robot.mouseMove(p.x + dx * i / 5, p.y + dy * i / 5);
        }
        robot.delay(holdMs);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(100);
    }

    /** The layout editor's handle of a control slot, found by its caption. */
    private static Group handle(GameScreen screen, String caption) throws Exception {
        return (Group) ClientHarness.onGl(() -> find(screen.getStage().getRoot(), a -> a instanceof Group
                && ((Group) a).getChildren().size > 1 && ((Group) a).getChild(1) instanceof Label
                && ((Label) ((Group) a).getChild(1)).getText().toString().equals(caption)));
    }

    @Test
    void phoneHudWalksWithTheStick() throws Exception {
        GameScreen screen = enterGame("Walker");
        assertInstanceOf(ChatLayoutPanel.class, screen.getHud());
        assertFalse(screen.getHud() instanceof StageLayoutScreen);
        GameSettings settings = ClientHarness.start(1).settings;
        int startX = ClientHarness.onGl(settings::getPlayerX);
        Actor stick = ClientHarness.onGl(() -> find(screen.getStage().getRoot(), ChatLayoutPanel.AnalogStick.class::isInstance));
        // The finger holds the stick towards the east for three seconds.
        touch(stick, 0.5f, 0.5f, (int) (stick.getWidth() * 0.4f), 0, 3000);
        ClientHarness.waitFor(() -> settings.getPlayerX() >= startX + 2, 5000);
    }

    @Test
    void editedLayoutIsKeptAfterARestart() throws Exception {
        GameScreen screen = enterGame("Editor");
        ChatLayoutPanel hud = (ChatLayoutPanel) screen.getHud();
        touch(hud.menuButton, 0.5f, 0.5f, 0, 0, 1600);
        Group stickHandle = handle(screen, "AnalogStick");
        ClientHarness.waitFor(stickHandle::isVisible, 5000);
        // Move the stick 30 px right, hide the inventory, save.
        float oldX = stickHandle.getX();
        touch(stickHandle, 0.5f, 0.5f, 30, 0, 100);
        touch(handle(screen, "Inventory").getChild(2), 0.5f, 0.5f, 0, 0, 50);
        touch(ClientHarness.onGl(() -> find(screen.getStage().getRoot(), a -> a instanceof ImageButton && a.isVisible()
                && ((ImageButton) a).getStyle().imageUp instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) ((ImageButton) a).getStyle().imageUp).getRegion().getTexture() == Assets.saveButtonTexture)), 0.5f, 0.5f, 0, 0, 50);
        float newX = stickHandle.getX();
        assertTrue(newX > oldX + 20);

        // A restart reads the settings back: the upright layout (customUiPosX/Y, customUiHidden) as edited.
        GameSettings restarted = new GameSettings();
        ConfigManager.loadSettings(restarted);
        assertTrue(restarted.getHasCustomUi());
        assertEquals(newX, restarted.getCustomUiPosX()[2], 0.01f);
        assertTrue(restarted.getCustomUiHidden()[3]);

        // In the editor the long press restores the default layout, and the settings forget it.
        touch(hud.menuButton, 0.5f, 0.5f, 0, 0, 1600);
        ClientHarness.waitFor(stickHandle::isVisible, 5000);
        touch(hud.menuButton, 0.5f, 0.5f, 0, 0, 1600);
        GameSettings restored = new GameSettings();
        ConfigManager.loadSettings(restored);
        assertFalse(restored.getHasCustomUi());
    }

    @Test
    void tabletLayoutOpens() throws Exception {
        // A screen whose shorter side is at least 600 dp.
        int side = ClientHarness.onGl(() -> (int) Math.ceil(600 * Gdx.graphics.getDensity()) + 10);
        ClientHarness.onGl(() -> Gdx.graphics.setWindowedMode(side * 16 / 10, side));
        ClientHarness.waitFor(() -> Gdx.graphics.getHeight() == side, 5000);
        GameScreen screen = enterGame("Tablet");
        StageLayoutScreen hud = assertInstanceOf(StageLayoutScreen.class, screen.getHud());
        // The landscape tablet layout puts the controls in a column on a background at the right.
        ClientHarness.waitFor(() -> hud.anchorActor.isVisible() && hud.anchorActor.getX() > side, 5000);
    }
}
