package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setAnalogIndicator; any other argument type throws
 * ClassCastException.
 */
public final class AnalogIndicatorListener implements Consumer {
	/**
	 * Raw Consumer, so only this cast checks the type at runtime; null passes it.
	 */
	public final GameApp app;

	public AnalogIndicatorListener(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setAnalogIndicator(app, (Boolean) o);
	}
}
