package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setPerformanceMode; any other argument type throws
 * ClassCastException.
 */
public final class PerformanceModeListener implements Consumer {
	public final GameApp app;

	public PerformanceModeListener(GameApp app) {
		this.app = app;
	}

	/**
	 * Raw Consumer, so the Boolean type is checked only by this cast at runtime.
	 */
	@Override public final void accept(Object o) {
		OptionsMenu.setPerformanceMode(app, (Boolean) o);
	}
}
