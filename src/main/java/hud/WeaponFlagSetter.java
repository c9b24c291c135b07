package hud;

import java.util.function.Consumer;

/** Forwards a boolean value to the HUD. */
public final class WeaponFlagSetter implements Consumer<Boolean> {
	public final ChatPanel hud;

	public WeaponFlagSetter(ChatPanel hud) {
		this.hud = hud;
	}

	@Override
	public final void accept(Boolean b) {
		// The value is passed on as received, and this class does no null check.
		ChatPanel.setWeaponFlag(hud, b);
	}
}
