package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setCircularBars; any other argument type throws
 * ClassCastException.
 */
public final class CircularBarsListener implements Consumer {
	public final GameApp app;

	public CircularBarsListener(GameApp app) {
		this.app = app;
	}

	/**
	 * Raw Consumer, so only this cast checks the type at runtime; null passes it.
	 */
	@Override public final void accept(Object o) {
		OptionsMenu.setCircularBars(app, (Boolean) o);
	}
}
