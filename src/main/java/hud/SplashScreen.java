package hud;

import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import app.assets.Assets;

import app.cache.GameApp;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;

/**
 * Shows the start backdrop while the assets load, holds it for a short
 * dwell, then fades out to the menu screen.
 */
public class SplashScreen extends ScreenAdapter {

    private final GameApp game;
    private final long delayMs = 2500;

    private final Stage stage;
    private final Texture backdropTexture;
    private final Image backdropImage;

    private int frameCount = 0;
    private boolean started = false;
    private boolean ready = false;
    private boolean transitioning = false;
    private long startTime;

    public SplashScreen(GameApp game) {
        this.game = game;
        stage = new Stage(new ScreenViewport());
        backdropTexture = new Texture(Gdx.files.internal("pack1/backdrop_menu_start.png"));
        backdropTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        backdropImage = new Image(backdropTexture);
        backdropImage.setFillParent(true);
        backdropImage.setScaling(Scaling.fill);
        stage.addActor(backdropImage);
        startTime = TimeUtils.millis();
    }

    private void goToNextScreen() {
        game.setScreen(new MenuScreen(game));
        // The stage and texture are released only after the menu screen has replaced this one,
        // which happens at the end of the fade, and on the next frame, since this runs inside
        // stage.act() and render() still draws the stage afterwards.
        Gdx.app.postRunnable(this::dispose);
    }

    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void dispose() {
        stage.dispose();
        backdropTexture.dispose();
    }

    @Override
    public void render(float dt) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(dt);
        stage.draw();

        // After 5 frames, queue the asset loads
        if (++frameCount == 5 && !started) {
            Assets.queueAssets(game.getSettings());
            if (Assets.packsExist()) {
                Assets.reload(Assets.ReloadGroup.values(), game.getSettings());
            }

            started = true;
        }

        // Check if assets are loaded
        if (started && !ready && Assets.getAssetManager().update()) {
            ready = true;
        }

        // Hold the splash screen, then transition
        if (ready && !transitioning && TimeUtils.millis() - startTime >= delayMs) {
            transitioning = true;
            Assets.loadUiAssets(game.getSettings());
            backdropImage.addAction(Actions.sequence(
                    Actions.fadeOut(1.0f),
                    Actions.run(this::goToNextScreen)
            ));
        }
    }
}
