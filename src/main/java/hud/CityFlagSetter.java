package hud;

import java.util.function.Consumer;

/** Forwards a boolean value to the HUD. */
public final class CityFlagSetter implements Consumer<Boolean> {
	public final ChatPanel hud;

	public CityFlagSetter(ChatPanel hud) {
		this.hud = hud;
	}

	@Override
	public final void accept(Boolean b) {
		// The value is passed on as received, without any null check.
		ChatPanel.forwardCityFlag(hud, b);
	}
}
