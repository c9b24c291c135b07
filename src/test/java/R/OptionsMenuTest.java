/*
 * Drives the options dialogs of the running client through a real MenuScreen stage. menuStage
 * starts or reuses the harness client and shows a fresh menu. find locates labels by their
 * translated text, and tap scrolls to a row and presses it as a pointer would. Every stage access
 * runs on the render thread through ClientHarness.onGl. Each test puts back what it changed in a
 * finally block, closing the dialogs and restoring the lights option or the key bindings, so the
 * shared client is left as it was.
 */
package R;

import app.ClientHarness;
import app.assets.Assets;
import app.cache.ConfigManager;
import app.cache.GameApp;
import app.cache.GameSettings;
import app.keybind.KeyAction;
import app.keybind.KeyBindings;
import app.ui.Dialogs;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

import hud.MenuScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionsMenuTest {
    /**
     * Static because the harness keeps one client per JVM; text reads the current language from
     * it.
     */
    private static GameApp game;

    private static Stage menuStage() throws Exception {
        game = ClientHarness.start(1);
        return ClientHarness.onGl(() -> {
            MenuScreen menu = new MenuScreen(game);
            game.setScreen(menu);
            return menu.getStage();
        });
    }

    /**
     * Depth-first over the actor tree: the first label whose text equals the string is returned,
     * or null if none matches.
     */
    private static Label find(Actor actor, String text) {
        if (actor instanceof Label l && l.getText().toString().equals(text)) return l;
        if (actor instanceof Group g) {
            for (Actor child : g.getChildren()) {
                Label found = find(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls the dialog to the row showing this text, then taps it as the pointer would. */
    private static void tap(Stage stage, String text) throws Exception {
        ClientHarness.onGl(() -> {
            // The row is the label's parent. Every enclosing ScrollPane is laid out and scrolled
            // to the row's rectangle, and updateVisualScroll jumps there without the smooth-scroll
            // animation.
            Actor row = find(stage.getRoot(), text).getParent();
            for (Actor a = row.getParent(); a != null; a = a.getParent()) {
                if (a instanceof ScrollPane pane) {
                    pane.layout();
                    pane.scrollTo(0, row.getY(), row.getWidth(), row.getHeight());
                    pane.updateVisualScroll();
                }
            }
            return null;
        });
        // Lets frames pass so the scroll has settled; the row's coordinates are read only in the
        // second call.
        Thread.sleep(200);
        ClientHarness.onGl(() -> {
            Actor row = find(stage.getRoot(), text).getParent();
            // The row centre goes from local to stage to screen coordinates, because
            // Stage.touchDown takes screen pixels with y pointing down.
            Vector2 p = stage.stageToScreenCoordinates(row.localToStageCoordinates(new Vector2(row.getWidth() / 2, row.getHeight() / 2)));
            stage.touchDown((int) p.x, (int) p.y, 0, 0);
            // A down and an up at the same point form a click for ClickListener rows and
            // ChangeListener buttons alike.
            stage.touchUp((int) p.x, (int) p.y, 0, 0);
            return null;
        });
    }

    private static String text(String key) {
        return Assets.translate(game.getSettings().getLanguage(), key);
    }

    @Test
    void optionChangedInTheDialogIsStillSetAfterARestart() throws Exception {
        Stage stage = menuStage();
        // The starting value is read first, so the test works whatever was saved, and the finally
        // block writes it back.
        boolean before = game.getSettings().getEnableLights();
        ClientHarness.onGl(() -> {
            OptionsMenu.buildOptionsMenu(game, stage);
            return null;
        });
        try {
            tap(stage, text("id_enable_lights"));

            // A restart builds new settings and loads them from what was saved.
            GameSettings restarted = ClientHarness.onGl(() -> {
                GameSettings s = new GameSettings();
                ConfigManager.loadSettings(s);
                return s;
            });
            assertEquals(!before, restarted.getEnableLights());
        } finally {
            ClientHarness.onGl(() -> {
                Dialogs.closeAll();
                OptionsMenu.setEnableLights(game, before);
                return null;
            });
        }
    }

    @Test
    void reboundKeyIsKeptEscapeCancelsAndResetRestores() throws Exception {
        Stage stage = menuStage();
        ClientHarness.onGl(() -> {
            OptionsMenu.openControlsScreen(game, stage);
            return null;
        });
        try {
            // Tapping the chat row starts rebinding and T binds it; tapping skill 1 and pressing
            // Escape must cancel that rebinding without binding Escape or closing the dialog.
            tap(stage, text("id_action_chat"));
            ClientHarness.onGl(() -> stage.keyDown(Input.Keys.T));
            tap(stage, text("id_action_use_skill_1"));
            ClientHarness.onGl(() -> stage.keyDown(Input.Keys.ESCAPE));

            // The last child of the chat row is the label that shows the bound key.
            assertEquals("[T]", ClientHarness.onGl(() -> String.valueOf(((Label) find(stage.getRoot(), text("id_action_chat")).getParent().getChildren().peek()).getText())));
            assertTrue(Dialogs.isOpen());
            Properties stored = new Properties();
            // The binding is also checked in the stored preferences file under the harness's
            // test-prefs folder, where it is held as the key code in decimal.
            try (InputStream in = new FileInputStream(new File("test-prefs", "jtme_keybinds"))) {
                stored.loadFromXML(in);
            }
            assertEquals(String.valueOf(Input.Keys.T), stored.getProperty("CHAT"));
            // Skill 1 still has its default code, so Escape was not saved for it.
            assertEquals(KeyAction.USE_SKILL_1.getKeyCode(), KeyBindings.getKeyCode(KeyAction.USE_SKILL_1));

            tap(stage, text("id_reset_defaults"));
            assertEquals(KeyAction.CHAT.getKeyCode(), KeyBindings.getKeyCode(KeyAction.CHAT));
        } finally {
            ClientHarness.onGl(() -> {
                Dialogs.closeAll();
                KeyBindings.resetBindings();
                return null;
            });
        }
    }
}
