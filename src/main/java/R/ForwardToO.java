package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards an Integer to OptionsMenu.setBrightness; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToO implements Consumer {
	public final GameApp app;

	public ForwardToO(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setBrightness(app, (Integer) o);
	}
}
