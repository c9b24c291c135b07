package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setOptionFlagE; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToN implements Consumer {
	public final GameApp app;

	public ForwardToN(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionFlagE(app, (Boolean) o);
	}
}
