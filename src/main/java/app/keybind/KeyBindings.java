/*
 * Keeps the current key for each KeyAction in a static EnumMap backed by libGDX Preferences, which
 * are loaded on first use. Reads fall back to the enum default. Each change is written to the map
 * and the preferences and flushed at once.
 */
package app.keybind;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

import java.util.EnumMap;
import java.util.Map;

public class KeyBindings {
	private static Preferences preferences;
	private static final Map<KeyAction, Integer> bindings = new EnumMap<>(KeyAction.class);

	private static void ensureLoaded() {
		// A non-null preferences object doubles as the "loaded" flag.
		if (preferences == null)
			loadBindings();
	}

	public static int getKeyCode(KeyAction action) {
		ensureLoaded();
		return bindings.getOrDefault(action, action.getKeyCode());
	}

	public static String getKeyName(KeyAction action) {
		return Input.Keys.toString(getKeyCode(action));
	}

	public static boolean isPressed(KeyAction action) {
		ensureLoaded();
		// isKeyJustPressed is true only in the frame the key goes down, so holding the key does
		// not repeat the action.
		return Gdx.input.isKeyJustPressed(getKeyCode(action));
	}

	public static void loadBindings() {
		if (preferences != null)
			return;

		preferences = Gdx.app.getPreferences("jtme_keybinds");

		for (KeyAction action : KeyAction.values()) {
			// Actions with no saved value keep their enum default.
			int keyCode = preferences.getInteger(action.name(), action.getKeyCode());
			bindings.put(action, keyCode);
		}
	}

	public static void resetBindings() {
		ensureLoaded();

		for (var action : KeyAction.values())
			setKeyCode(action, action.getKeyCode());
	}

	public static void setKeyCode(KeyAction action, int keyCode) {
		ensureLoaded();

		bindings.put(action, keyCode);
		preferences.putInteger(action.name(), keyCode);
		// Flushing on every change persists it immediately; resetBindings therefore flushes once
		// per action.
		preferences.flush();
	}
}
