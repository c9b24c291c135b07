package hud;

import java.util.function.Consumer;

/** Forwards an integer value to the HUD. */
public final class FloorLevelSetter implements Consumer<Integer> {
	public final ChatPanel hud;

	public FloorLevelSetter(ChatPanel hud) {
		this.hud = hud;
	}

	@Override
	public final void accept(Integer i) {
		// The value is passed on as received, and this class does no null check.
		ChatPanel.forwardFloorLevel(hud, i);
	}
}
