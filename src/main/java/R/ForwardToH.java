package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setOptionFlagG; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToH implements Consumer {
	public final GameApp app;
	
	public ForwardToH(GameApp app) {
		this.app = app;
	}
	
	@Override public final void accept(Object o) {
		OptionsMenu.setOptionFlagG(app, (Boolean) o);
	}
}
