package app.keybind;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyBindingsTest {
	private static final String PREFS_DIR = ".prefs-keybindings-test-" + System.nanoTime() + "/";
	private static HeadlessApplication app;

	@BeforeAll
	static void startBackend() {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = PREFS_DIR;
		app = new HeadlessApplication(new ApplicationAdapter() {}, config);
	}

	@AfterAll
	static void stopBackend() {
		Gdx.files.external(PREFS_DIR).deleteDirectory();
		app.exit();
	}

	@AfterEach
	void restoreDefaults() {
		KeyBindings.resetBindings();
	}

	/** Reads the bindings as written to disk by the preferences backend. */
	private static Properties storedBindings() throws IOException {
		FileHandle[] files = Gdx.files.external(PREFS_DIR).list();
		assertEquals(1, files.length);
		Properties stored = new Properties();
		try (InputStream in = files[0].read()) {
			stored.loadFromXML(in);
		}
		return stored;
	}

	@Test
	void defaultsComeFromTheActions() {
		for (KeyAction action : KeyAction.values())
			assertEquals(action.getKeyCode(), KeyBindings.getKeyCode(action));
		assertEquals("Enter", KeyBindings.getKeyName(KeyAction.CHAT));
		assertEquals("1", KeyBindings.getKeyName(KeyAction.USE_INV_1));
	}

	@Test
	void rebindingIsUsedAndStored() throws IOException {
		KeyBindings.setKeyCode(KeyAction.CHAT, Input.Keys.T);

		assertEquals(Input.Keys.T, KeyBindings.getKeyCode(KeyAction.CHAT));
		assertEquals("T", KeyBindings.getKeyName(KeyAction.CHAT));
		assertEquals(KeyAction.OPEN_MINIMAP.getKeyCode(), KeyBindings.getKeyCode(KeyAction.OPEN_MINIMAP));
		assertEquals(String.valueOf(Input.Keys.T), storedBindings().getProperty("CHAT"));
	}

	@Test
	void resetRestoresAndStoresTheDefaults() throws IOException {
		KeyBindings.setKeyCode(KeyAction.CHAT, Input.Keys.T);
		KeyBindings.setKeyCode(KeyAction.USE_SKILL_1, Input.Keys.F1);

		KeyBindings.resetBindings();

		Properties stored = storedBindings();
		for (KeyAction action : KeyAction.values()) {
			assertEquals(action.getKeyCode(), KeyBindings.getKeyCode(action));
			assertEquals(String.valueOf(action.getKeyCode()), stored.getProperty(action.name()));
		}
	}
}
