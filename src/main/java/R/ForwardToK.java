package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setOptionFlagF; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToK implements Consumer {
	public final GameApp app;

	public ForwardToK(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionFlagF(app, (Boolean) o);
	}
}
