package hud;

import java.util.function.Consumer;

/** Forwards a boolean value to the HUD. */
public final class OreFlagSetter implements Consumer<Boolean> {
	public final Hud hud;

	public OreFlagSetter(Hud hud) {
		this.hud = hud;
	}

	@Override
	public final void accept(Boolean b) {
		// The value is passed on as received, without any null check.
		Hud.forwardOreFlag(hud, b);
	}
}
