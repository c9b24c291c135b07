package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards an Integer to OptionsMenu.setOptionVolumeMusic; any other argument type throws
 * ClassCastException.
 */
public final class ForwardToC implements Consumer {
	public final GameApp app;

	public ForwardToC(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setOptionVolumeMusic(app, (Integer) o);
	}
}
