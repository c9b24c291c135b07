package app.keybind;

/**
 * Each action carries a display label and a default key code; the user's overrides live in
 * KeyBindings.
 */
public enum KeyAction {

	CHAT("Chat", 66),
	USE_SKILL_1("Use Skill Attack", 45),
	USE_SKILL_2("Use Skill Defense", 33),

	OPEN_MINIMAP("Minimap", 41),
	OPEN_CHARACTER_INFO("Character Info", 31),
	OPEN_QUESTS("Quest Log", 40),
	OPEN_BUY_POTION("Buy Potion", 44),
	SHOWEXTENDEDINVENTORY("Inventory", 37),

	USE_INV_1("Inv Slot 1", 8),
	USE_INV_2("Inv Slot 2", 9),
	USE_INV_3("Inv Slot 3", 10),
	USE_INV_4("Inv Slot 4", 11),
	USE_INV_5("Inv Slot 5", 12),
	USE_INV_6("Inv Slot 6", 13),
	USE_INV_7("Inv Slot 7", 14),
	USE_INV_8("Inv Slot 8", 15),
	USE_INV_9("Inv Slot 9", 16),

	;

	private final int keyCode;
	private final String label;

	/**
	 * Arguments are label first, then key code, the reverse of the field order.
	 */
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
