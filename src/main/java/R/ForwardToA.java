package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setOptionFlagH; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToA implements Consumer {
	public final GameApp app;

	public ForwardToA(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionFlagH(app, (Boolean) o);
	}
}
