package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setClickToWalk; any other argument type throws
 * ClassCastException.
 */
public final class ClickToWalkListener implements Consumer {
	public final GameApp app;

	public ClickToWalkListener(GameApp app) {
		this.app = app;
	}

	/**
	 * Raw Consumer, so the Boolean type is checked only here; null passes the cast.
	 */
	@Override public final void accept(Object o) {
		OptionsMenu.setClickToWalk(app, (Boolean) o);
	}
}
