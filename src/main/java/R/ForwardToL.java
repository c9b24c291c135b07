package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards an Integer to OptionsMenu.setOptionLevel; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToL implements Consumer {
	public final GameApp app;

	public ForwardToL(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionLevel(app, (Integer) o);
	}
}
