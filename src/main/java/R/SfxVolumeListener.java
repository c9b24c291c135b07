/*
 * Forwards each value it receives, cast to Integer, to OptionsMenu.setSfxVolume along with the
 * held GameApp.
 */
package R;

import app.cache.GameApp;

import java.util.function.Consumer;

public final class SfxVolumeListener implements Consumer {
	public final GameApp app;

	public SfxVolumeListener(GameApp app) {
		this.app = app;
	}

	@Override public final void accept(Object o) {
		OptionsMenu.setSfxVolume(app, (Integer) o);
	}
}
