package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards an Integer to OptionsMenu.setBarDistance; any other argument type throws
 * ClassCastException.
 */
public final class BarDistanceListener implements Consumer {
	public final GameApp app;

	public BarDistanceListener(GameApp app) {
		this.app = app;
	}

	/**
	 * Raw Consumer, so the Integer type is checked only by this cast; null passes it.
	 */
	@Override public final void accept(Object o) {
		OptionsMenu.setBarDistance(app, (Integer) o);
	}
}
