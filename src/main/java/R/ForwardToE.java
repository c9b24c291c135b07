package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setOptionFlagC; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToE implements Consumer {
	public final GameApp app;

	public ForwardToE(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionFlagC(app, (Boolean) o);
	}
}
