package hud;

import java.util.function.Consumer;

/** Forwards an integer value to the HUD. */
public final class RetailSetter implements Consumer<Integer> {
	public final ChatPanel hud;

	public RetailSetter(ChatPanel hud) {
		this.hud = hud;
	}

	@Override
	public final void accept(Integer i) {
		// The value is passed on as received, without any null check.
		ChatPanel.setRetailValue(hud, i);
	}
}
