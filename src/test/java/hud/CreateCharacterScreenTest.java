/*
 * Drives character creation through the real client's screens, from the menu to the character
 * screen, with each UI step run on the GL thread through ClientHarness.onGl and LoginFlow waiting
 * for each screen between steps. The test adds a character by Save, adds one by Enter, then tries
 * a name differing only in case, and checks the menu label, the popup text and the saved count.
 * The after-each hook removes the "Tester" entries and saves the settings, so repeated runs do not
 * pile them up.
 */
package hud;

import app.ClientHarness;
import app.assets.Assets;
import app.cache.ConfigManager;
import app.cache.GameApp;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class CreateCharacterScreenTest {
    /**
     * Set by ClientHarness.start inside the test; the after-each hook reads it, so every test must
     * assign it.
     */
    private GameApp game;

    @AfterEach
    void forget() throws Exception {
        ClientHarness.onGl(() -> {
            // The typed name "tester" is listed as "Tester", so this exact-case match removes
            // every entry the test made.
            game.settings.getSavedCharacters().removeIf(c -> c.name.equals("Tester"));
            ConfigManager.saveSettings(game.settings);
            return null;
        });
    }

    /**
     * Labels are matched by their translated text, so lookups follow whatever language the
     * settings hold.
     */
    private String text(String key) {
        return Assets.translate(game.settings.getLanguage(), key);
    }

    /** From the menu: Add character, name and world, then Save, or Enter in the name field. */
    private void addCharacter(String name, String world, boolean enter) throws Exception {
        // Each screen change runs in its own onGl call, and LoginFlow.settle waits for the new
        // screen before its stage is searched.
        ClientHarness.onGl(() -> {
            game.setScreen(new MenuScreen(game));
            return null;
        });
        LoginFlow.settle(MenuScreen.class);
        ClientHarness.onGl(() -> {
            LoginFlow.tap(LoginFlow.label(LoginFlow.stage(game), text("id_add_character_header")));
            return null;
        });
        LoginFlow.settle(CreateCharacterScreen.class);
        ClientHarness.onGl(() -> {
            Stage stage = LoginFlow.stage(game);
            // Fields come in tree order: index 0 is the name and index 1 the world.
            List<TextField> fields = LoginFlow.fields(stage);
            fields.get(0).setText(name);
            fields.get(1).setText(world);
            if (enter) {
                // Focus goes to the name field so the Enter key reaches it as a user's key would.
                stage.setKeyboardFocus(fields.get(0));
                return stage.keyDown(Input.Keys.ENTER);
            }
            LoginFlow.tap(LoginFlow.label(stage, text("id_save")));
            return null;
        });
    }

    @Test
    void anAddedCharacterAppearsInTheMenuAndADuplicateIsRefused() throws Exception {
        game = ClientHarness.start(1);
        int before = ClientHarness.onGl(() -> game.settings.getSavedCharacters().size());
        addCharacter("tester", "200", false);
        LoginFlow.settle(CharacterScreen.class);
        ClientHarness.onGl(() -> {
            game.setScreen(new MenuScreen(game));
            return null;
        });
        LoginFlow.settle(MenuScreen.class);
        // A menu entry reads the name, two spaces, the translated world word and the world number.
        assertNotNull(ClientHarness.onGl(() -> LoginFlow.label(LoginFlow.stage(game), "Tester  " + text("id_world") + " 200")));

        // Enter in a field saves once: the stage's own Enter listener does not save again and find the name taken.
        addCharacter("tester", "201", true);
        LoginFlow.settle(CharacterScreen.class);
        // An empty popup means no "already exists" notice came from a second save of the same
        // entry.
        assertEquals("", LoginFlow.popupText());

        // The refused duplicate leaves the create screen open, and the count rises by two: worlds
        // 200 and 201 are both accepted under one name.
        addCharacter("TESTER", "200", false);
        ClientHarness.waitFor(() -> LoginFlow.popupText().equals(text("id_character_already_exist")), 5000);
        assertEquals(CreateCharacterScreen.class, ClientHarness.onGl(() -> game.getScreen().getClass()));
        assertEquals(before + 2, (int) ClientHarness.onGl(() -> game.settings.getSavedCharacters().size()));
    }
}
