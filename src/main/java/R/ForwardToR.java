package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setOptionFlagA; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToR implements Consumer {
	public final GameApp app;

	public ForwardToR(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionFlagA(app, (Boolean) o);
	}
}
