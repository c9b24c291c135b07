/*
 * Runs ConfigManager inside a headless libGDX application whose preferences live in a separate
 * folder. The test saves a GameSettings holding chosen values and one saved character, loads them
 * into a fresh GameSettings, and compares them field by field. The BeforeAll setup must run first,
 * because ConfigManager reaches the preferences and the display mode through the Gdx statics that
 * the headless application and the replacement graphics provide. AfterAll deletes the folder and
 * exits the application.
 */
package app.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ConfigManager writes the settings and the saved characters as XML into the preferences and
 * reads the same values back.
 */
class ConfigManagerTest {
   // Kept apart from the client's own preferences folder, and removed afterwards.
   private static final String PREFS_DIR = ".prefs-configmanager-test/";
   /**
    * Kept so that stop() can exit the application whose construction filled in the Gdx statics.
    */
   private static HeadlessApplication app;

   @BeforeAll
   static void start() {
      HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
      config.preferencesDirectory = PREFS_DIR;
      app = new HeadlessApplication(new ApplicationAdapter() {
      }, config);
      // The headless graphics have no display mode, which loading needs to size the tile grid.
      Gdx.graphics = new MockGraphics() {
         @Override
         public DisplayMode getDisplayMode() {
            // The anonymous subclass is needed because DisplayMode's constructor is protected.
            return new DisplayMode(1280, 720, 60, 32) {
            };
         }
      };
   }

   @AfterAll
   static void stop() {
      // Headless preferences are stored under the external root, so the same relative path opened
      // through Gdx.files.external removes what the test wrote.
      Gdx.files.external(PREFS_DIR).deleteDirectory();
      app.exit();
   }

   @Test
   void savedSettingsAndCharacterLoadBack() {
      GameSettings saved = new GameSettings();
      saved.setLanguage("pt");
      saved.setLastMotdNumber(7);
      saved.setEnableLights(false);
      saved.setClickToWalk(false);
      // The values 2.25 and the volumes 0.5, 0.25 and 0.75 are exact in binary floating point, so
      // the exact assertEquals calls below hold after the values pass through text and back.
      saved.setBarOffset(2.25F);
      saved.setImei("123456789012345");
      saved.setWindowWidth(1024);
      saved.setWindowHeight(768);
      saved.setMasterVolume(0.5F);
      saved.setMusicVolume(0.25F);
      saved.setSfxVolume(0.75F);
      saved.setZoomMode(1);
      saved.setFrameRateMode(2);
      // The arguments are, in order: version, name, password, worldNr, levelNr, lastLogin,
      // vocation, gender, savePassword, lookType, then ten outfit values numbered 1 to 10. Each
      // value differs from the others, so any two fields swapped on save or load would fail a
      // check below.
      saved.addSavedCharacter(new ConfigManager.SavedCharacter("1.6", "Aria", "secret", 3, 12, "2024-03-10 10:00",
            "knight", "female", "always", 128, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
      ConfigManager.saveSettings(saved);

      // A new instance, so every value checked below can only have come from the saved
      // preferences.
      GameSettings loaded = new GameSettings();
      ConfigManager.loadSettings(loaded);

      assertEquals("pt", loaded.getLanguage());
      assertEquals(7, loaded.getLastMotdNumber());
      assertFalse(loaded.getEnableLights());
      assertFalse(loaded.getClickToWalk());
      assertEquals(2.25F, loaded.getBarOffset());
      assertEquals("123456789012345", loaded.getImei());
      assertEquals(1024, loaded.getWindowWidth());
      assertEquals(768, loaded.getWindowHeight());
      assertEquals(0.5F, loaded.getMasterVolume());
      assertEquals(0.25F, loaded.getMusicVolume());
      assertEquals(0.75F, loaded.getSfxVolume());
      assertEquals(1, loaded.getZoomMode());
      assertEquals(2, loaded.getFrameRateMode());

      // Exactly one character, so the load neither drops the character nor adds one twice.
      assertEquals(1, loaded.getSavedCharacters().size());
      ConfigManager.SavedCharacter ch = loaded.getSavedCharacters().get(0);
      assertEquals("1.6", ch.version);
      assertEquals("Aria", ch.name);
      assertEquals("secret", ch.password);
      assertEquals(3, ch.worldNr);
      assertEquals(12, ch.levelNr);
      assertEquals("2024-03-10 10:00", ch.lastLogin);
      assertEquals("knight", ch.vocation);
      assertEquals("female", ch.gender);
      assertEquals("always", ch.savePassword);
      assertEquals(128, ch.lookType);
      assertEquals(1, ch.subOutfit);
      assertEquals(2, ch.hair);
      assertEquals(3, ch.skin);
      assertEquals(4, ch.body);
      assertEquals(5, ch.misc);
      assertEquals(6, ch.hairColor);
      assertEquals(7, ch.skinColor);
      assertEquals(8, ch.bodyColorOne);
      assertEquals(9, ch.bodyColorTwo);
      assertEquals(10, ch.miscColor);
   }
}
