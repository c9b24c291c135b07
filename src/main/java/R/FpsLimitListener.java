package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards an Integer to OptionsMenu.setFpsLimit; any other argument type throws
 * ClassCastException.
 */
public final class FpsLimitListener implements Consumer {
	public final GameApp app;

	public FpsLimitListener(GameApp app) {
		this.app = app;
	}

	/**
	 * Raw Consumer, so the Integer type is checked only by this cast; null passes it.
	 */
	@Override public final void accept(Object o) {
		OptionsMenu.setFpsLimit(app, (Integer) o);
	}
}
