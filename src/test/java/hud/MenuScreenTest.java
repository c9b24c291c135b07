/*
 * Drives every control of the menu screen on one started client and checks where each tap leads: a
 * saved character's row, two text buttons, and the settings, delete and language-flag icons. A
 * news server is started before the client, and a saved character is added to the settings so that
 * the menu has a row to tap. All stage and settings work runs inside ClientHarness.onGl. The
 * finally block stops the news server and takes back the character and the language, because the
 * settings object outlives the test.
 */
package hud;

import app.ClientHarness;
import app.assets.Assets;
import app.cache.ConfigManager;
import app.cache.GameApp;
import app.cache.GameSettings;
import app.cache.OfficialNewsService;
import app.ui.Dialogs;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.NewsServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MenuScreenTest {
    private static GameApp game;

    /**
     * Each call builds and shows a fresh MenuScreen, since the previous tap has left the menu for
     * another screen; the new screen's stage is returned for lookups.
     */
    private static Stage openMenu() throws Exception {
        MenuScreen menu = ClientHarness.onGl(() -> {
            MenuScreen m = new MenuScreen(game);
            game.setScreen(m);
            return m;
        });
        return menu.getStage();
    }

    /**
     * The label is matched by the key's translation in the current language; when no such label is
     * shown, label returns null and tap throws on it.
     */
    private static void tapText(Stage stage, String key) throws Exception {
        ClientHarness.onGl(() -> {
            LoginFlow.tap(LoginFlow.label(stage, Assets.translate(game.getSettings().getLanguage(), key)));
            return null;
        });
    }

    /** The icon button showing this texture. */
    private static void tapIcon(Stage stage, Texture icon) throws Exception {
        // A button matches when its idle image draws from this very texture (compared by
        // identity); every ImageButton on the stage must have a TextureRegionDrawable as imageUp,
        // or the cast fails.
        ClientHarness.onGl(() -> {
            List<ImageButton> buttons = new ArrayList<>();
            LoginFlow.collect(stage.getRoot(), ImageButton.class, buttons);
            for (ImageButton b : buttons) {
                if (((TextureRegionDrawable) b.getStyle().imageUp).getRegion().getTexture() == icon) {
                    LoginFlow.tap(b);
                    return null;
                }
            }
            throw new AssertionError("no such button");
        });
    }

    @Test
    void eachButtonOpensWhatItNames() throws Exception {
        NewsServer news = new NewsServer(ClientHarness.NEWS_PORT, new File(ClientHarness.stubsDir(), "news.json"));
        game = ClientHarness.start(1);
        ClientHarness.waitForScreen(MenuScreen.class, 20000);
        GameSettings settings = game.getSettings();
        ConfigManager.SavedCharacter saved = new ConfigManager.SavedCharacter("1.6", "Menu", "pw", 200, 1, "", "", "", "false");
        String lang = settings.getLanguage();
        try {
            ClientHarness.onGl(() -> settings.getSavedCharacters().add(saved));

            // A saved character opens its login screen.
            Stage stage = openMenu();
            ClientHarness.onGl(() -> {
                // The row text is built from the character added above: name "Menu", two spaces,
                // the translated world word, a space and world 200.
                LoginFlow.tap(LoginFlow.label(stage, "Menu  " + Assets.translate(lang, "id_world") + " 200"));
                return null;
            });
            ClientHarness.waitForScreen(CharacterScreen.class, 5000);

            tapText(openMenu(), "id_new_game");
            ClientHarness.waitForScreen(VocationScreen.class, 5000);

            tapText(openMenu(), "id_add_character_header");
            ClientHarness.waitForScreen(CreateCharacterScreen.class, 5000);

            // Kept in a variable because the dialog, delete and flag checks below all stay on this
            // one menu screen.
            Stage menu = openMenu();
            tapIcon(menu, Assets.settingsIdleTexture);
            assertNotNull(ClientHarness.onGl(() -> LoginFlow.label(menu, Assets.translate(lang, "id_options"))));
            ClientHarness.onGl(() -> {
                // Closes the options dialog before the delete icon is tapped.
                Dialogs.closeAll();
                return null;
            });

            // Delete asks first; "no" keeps the character.
            tapIcon(menu, Assets.deleteIdleTexture);
            assertNotNull(ClientHarness.onGl(() -> LoginFlow.label(menu, Assets.translate(lang, "id_really_delete_header"))));
            tapText(menu, "id_no");
            // The "no" answer must leave the same saved entry in the list.
            assertTrue(settings.getSavedCharacters().contains(saved));

            tapIcon(menu, Assets.getFlagTexture(lang));
            // The flag shows the current language, and a tap must step the setting to
            // Assets.nextLanguage of it.
            assertEquals(Assets.nextLanguage(lang), settings.getLanguage());

            // The news feed's items are listed under the buttons.
            ClientHarness.waitFor(() -> OfficialNewsService.getNewsItems() != null, 10000);
            // The feed must hold at least one item; its first title must then appear as a label on
            // the menu within five seconds.
            String title = OfficialNewsService.getNewsItems().get(0).title;
            ClientHarness.waitFor(() -> LoginFlow.label(menu, title) != null, 5000);
        } finally {
            news.stop();
            ClientHarness.onGl(() -> {
                settings.getSavedCharacters().remove(saved);
                settings.setLanguage(lang);
                return null;
            });
        }
    }
}
