package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards an Integer to OptionsMenu.setSfxVolume; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToP implements Consumer {
	public final GameApp app;

	public ForwardToP(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setSfxVolume(app, (Integer) o);
	}
}
