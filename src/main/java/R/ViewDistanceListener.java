/*
 * Passes each value it receives, cast to Integer, to OptionsMenu.setResolution together with the
 * held GameApp and Stage.
 */
package R;

import app.cache.GameApp;

import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.function.Consumer;

public final class ViewDistanceListener implements Consumer {
	public final GameApp app;
	public final Stage stage;

	public ViewDistanceListener(GameApp app, Stage stage) {
		this.app = app;
		this.stage = stage;
	}

	@Override public final void accept(Object o) {
		// A value that is not an Integer makes this cast throw ClassCastException.
		OptionsMenu.setResolution(app, stage, (Integer) o);
	}
}
