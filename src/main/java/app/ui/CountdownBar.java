/*
 * Draws a thin status bar over a button. For kinds 1 and 4 it advances its own timer each frame
 * until the duration passes, then runs the completion callback and detaches itself; kind 5 shows a
 * fixed fill fraction and never completes.
 */
package app.ui;

import app.assets.Assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class CountdownBar extends Actor
{
    private final int kind;
    private final float duration;
    private final Color tint;
    private final Runnable onComplete;
    private float elapsed = 0f;
    private float progress;

    public CountdownBar(int kind, Color tint, float duration, float progress, Runnable onComplete)
    {
        this.kind = kind;
        this.tint = tint;
        this.duration = duration;
        this.progress = progress;
        this.onComplete = onComplete;
    }

    @Override
    public void act(float delta)
    {
        super.act(delta);
        if (kind == 5) return; // kind 5 is static — no timer to advance
        elapsed += delta;
        // Elapsed and duration use the same units as act's delta; a duration of zero or below ends
        // the bar on its first act call.
        if (elapsed >= duration)
        {
            if (onComplete != null) onComplete.run();
            remove();
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        float x = getX(), y = getY(), barWidth = getWidth(), barHeight = getHeight();

        batch.setColor(Color.WHITE);
        // The grey backdrop extends one unit past each edge, framing the fill.
        Assets.statusBarGreyPatch.draw(batch, x - 1, y - 1, barWidth + 2, barHeight + 2);

        float fillWidth = 0f;
        if (kind == 1)
        {
            // Kind 1 fills up and kind 4 drains: with duration 10 and elapsed 2.5, kind 1 covers a
            // quarter of the width and kind 4 three quarters. Any other kind draws no fill.
            fillWidth = barWidth * Math.min(elapsed / duration, 1f);
        }
        else if (kind == 4)
        {
            fillWidth = barWidth * (1f - Math.min(elapsed / duration, 1f));
        }
        else if (kind == 5)
        {
            fillWidth = barWidth * progress;
        }

        // Alpha comes from the parent rather than the tint, and the batch is reset to white
        // afterwards so later draws are not tinted.
        batch.setColor(tint.r, tint.g, tint.b, parentAlpha);
        batch.draw(Assets.statusBarGreyTexture, x, y, fillWidth, barHeight);
        batch.setColor(Color.WHITE);
    }
}
