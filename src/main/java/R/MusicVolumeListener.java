package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards an Integer to OptionsMenu.setMusicVolume; any other argument type throws
 * ClassCastException.
 */
public final class MusicVolumeListener implements Consumer {
	public final GameApp app;

	public MusicVolumeListener(GameApp app) {
		this.app = app;
	}

	/**
	 * Raw Consumer, so the Integer type is checked only by this cast; null passes it.
	 */
	@Override public final void accept(Object o) {
		OptionsMenu.setMusicVolume(app, (Integer) o);
	}
}
