/*
 * Lists every rebindable action with a display label and a default libGDX key code. KeyBindings
 * uses each constant's name as its preference key and uses the code stored here as both the
 * fallback and the reset value.
 */
package app.keybind;

import com.badlogic.gdx.Input;

public enum KeyAction {

	CHAT("Chat", Input.Keys.ENTER),
	USE_SKILL_1("Use Skill Attack", Input.Keys.Q),
	USE_SKILL_2("Use Skill Defense", Input.Keys.E),

	OPEN_MINIMAP("Minimap", Input.Keys.M),
	OPEN_CHARACTER_INFO("Character Info", Input.Keys.C),
	OPEN_QUESTS("Quest Log", Input.Keys.L),
	OPEN_BUY_POTION("Buy Potion", Input.Keys.P),
	SHOWEXTENDEDINVENTORY("Inventory", Input.Keys.I),

	USE_INV_1("Inv Slot 1", Input.Keys.NUM_1),
	USE_INV_2("Inv Slot 2", Input.Keys.NUM_2),
	USE_INV_3("Inv Slot 3", Input.Keys.NUM_3),
	USE_INV_4("Inv Slot 4", Input.Keys.NUM_4),
	USE_INV_5("Inv Slot 5", Input.Keys.NUM_5),
	USE_INV_6("Inv Slot 6", Input.Keys.NUM_6),
	USE_INV_7("Inv Slot 7", Input.Keys.NUM_7),
	USE_INV_8("Inv Slot 8", Input.Keys.NUM_8),
	USE_INV_9("Inv Slot 9", Input.Keys.NUM_9),

	;

	/**
	 * This is only the default key; the key actually in use comes from KeyBindings.getKeyCode.
	 */
	private final int keyCode;
	private final String label;

	KeyAction(String label, int keyCode) {
		this.label = label;
		this.keyCode = keyCode;
	}

	public int getKeyCode() {
		return this.keyCode;
	}

	public String getLabel() {
		return this.label;
	}
}
