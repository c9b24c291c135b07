package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setOptionFlagB; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToS implements Consumer {
	public final GameApp app;

	public ForwardToS(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionFlagB(app, (Boolean) o);
	}
}
