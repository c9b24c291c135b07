package hud;

import com.badlogic.gdx.scenes.scene2d.Stage;

/** A screen that exposes its {@link Stage}. */
public interface StageProvider {
    /**
     * This interface sets no rule on whether the returned stage may be null.
     */
    Stage getStage();
}
