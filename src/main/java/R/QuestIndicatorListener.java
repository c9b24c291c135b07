package R;

import app.cache.GameApp;

import java.util.function.Consumer;

/**
 * Forwards a Boolean to OptionsMenu.setQuestIndicator; any other argument type throws
 * ClassCastException.
 */
public final class QuestIndicatorListener implements Consumer {
	public final GameApp app;
	
	public QuestIndicatorListener(GameApp app) {
		this.app = app;
	}
	
	/**
	 * Raw Consumer, so only this cast checks the type at runtime; null passes it.
	 */
	@Override public final void accept(Object o) {
		OptionsMenu.setQuestIndicator(app, (Boolean) o);
	}
}
