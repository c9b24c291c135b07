package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setOptionFlagD; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToQ implements Consumer {
	public final GameApp app;

	public ForwardToQ(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionFlagD(app, (Boolean) o);
	}
}
