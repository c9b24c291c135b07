package app.ui;

import app.assets.Assets;
import app.cache.GameApp;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Overlay that covers the whole stage and takes every touch and key while the game view is
 * hidden; at most one is shown.
 */
public final class ModalDialog {
    /**
     * One overlay for the whole app, whichever stage it was shown on.
     */
    private static Group root;

    private ModalDialog() {
    }

    /**
     * Shows the overlay over the stage: black when dimmed, else clear, and in both cases taking
     * all input. A second call for the same stage only brings it to the front.
     */
    public static void show(GameApp game, Stage stage, boolean dimmed) {
        // A repeat call keeps the existing backdrop colour even if dimmed differs.
        if (root != null && root.getStage() == stage) {
            root.toFront();
            return;
        }
        // Showing on another stage first removes the overlay from the old one.
        dismiss();
        root = new Group();
        root.setSize(stage.getWidth(), stage.getHeight());
        root.setTouchable(Touchable.enabled);

        Image backdrop = new Image(new TextureRegionDrawable(new TextureRegion(Assets.getBlankTexture())));
        backdrop.setSize(stage.getWidth(), stage.getHeight());
        // A clear backdrop is invisible but still touchable, so it blocks input all the same.
        backdrop.setColor(dimmed ? Color.BLACK : Color.CLEAR);
        backdrop.setTouchable(Touchable.enabled);
        root.addActor(backdrop);

        // Swallows touches and keys, so nothing under the overlay gets them.
        root.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                return true;
            }
        });
        // Follows the stage size while shown.
        root.addAction(new Action() {
            @Override
            public boolean act(float delta) {
                Group g = (Group) getActor();
                Stage s = g.getStage();
                // Returning true ends the action once the overlay has left its stage.
                if (s == null) return true;
                if (g.getWidth() != s.getWidth() || g.getHeight() != s.getHeight()) {
                    g.setSize(s.getWidth(), s.getHeight());
                    backdrop.setSize(s.getWidth(), s.getHeight());
                }
                return false;
            }
        });
        stage.addActor(root);
        root.toFront();
        // Focus on root lets its keyDown swallow every key.
        stage.setKeyboardFocus(root);
    }

    public static void dismiss() {
        if (root == null) return;
        Stage stage = root.getStage();
        root.remove();
        // Focus returns to the stage root so keys reach the game again.
        if (stage != null) stage.setKeyboardFocus(stage.getRoot());
        root = null;
    }
}
