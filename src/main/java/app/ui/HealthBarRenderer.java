package app.ui;

import app.assets.Assets;
import app.cache.GameSettings;
import com.badlogic.gdx.math.Vector2;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Health bar renderer.
 * Renders a 2-part vertical bar with:
 * - Left part: green/yellow/red based on its fill level
 * - Right part: mirrored texture, gray when highlighted, royal blue otherwise
 */
public class HealthBarRenderer {

    private static final float BAR_HEIGHT_SCALE = 1.8f;  // Height relative to the given size
    private static final float BAR_WIDTH_SCALE  = 1.0f;  // Width relative to the given size

    /**
     * Shared instance; the highlighted state is shared by every caller and stays set until
     * changed.
     */
    private static final HealthBarRenderer instance = new HealthBarRenderer();

    private boolean highlighted = false;

    /**
     * Draws the bottom pct of the region, filling upward from the bottom; rotated swaps u
     * coordinates to mirror it horizontally.
     */
    private void drawBar(SpriteBatch batch, TextureRegion bg, float x, float y, float w, float h, float pct, boolean rotated) {
        if (pct <= 0) return;
        // Fill above 1 is clamped to full; zero or negative fill draws nothing.
        if (pct > 1f) pct = 1f;

        float partH = h * pct;
        // Example: h 18 and pct 0.5 give partH 9 with partY 9 past y; the caller's camera is
        // y-down, so the fill stays bottom-aligned on screen.
        float partY = y + (h - partH);
        float texH = bg.getV2() - bg.getV();
        // Texture v is cut by the same fraction so the visible part is clipped, not squashed.
        float texV2 = bg.getV2() - texH * pct;

        float u;
        float u2;
        float v1;
        float v2;

        if (rotated) {
            u = bg.getU2();
            u2 = bg.getU();
            v1 = texV2;
            v2 = bg.getV2();
        } else {
            u = bg.getU();
            u2 = bg.getU2();
            v1 = texV2;
            v2 = bg.getV2();
        }

        batch.draw(bg.getTexture(), x, partY, w, partH, u, v1, u2, v2);
    }

    public static HealthBarRenderer getInstance() {
        return instance;
    }

    /**
     * Render a 2-part health bar.
     *
     * @param batch              sprite batch
     * @param position           entity center position
     * @param size               bar size; the bar is size wide and 1.8 × size high
     * @param healthPercent      fill level of the left (health) part (0.0 - 1.0)
     * @param manaPercent        fill level of the right (mana) part (0.0 - 1.0)
     * @param settings           game settings providing the bar offset
     */
    public void render(SpriteBatch batch, Vector2 position, float size,
                       float healthPercent, float manaPercent,
                       GameSettings settings) {

        TextureRegion bg = Assets.arcBarRegion;
        // Nothing is drawn until the region asset is loaded.
        if (bg == null) return;

        float w = size * BAR_WIDTH_SCALE;
        float h = size * BAR_HEIGHT_SCALE;

        float barOffset = settings.getBarOffset();
        float anchorX = position.x;
        // The two parts sit halfSpan either side of the center; an offset below 1 can make them
        // overlap.
        float halfSpan = barOffset * size;

        float leftX = anchorX - halfSpan;
        // Right part ends at anchor + halfSpan, mirroring the left part around the center.
        float rightX = anchorX + halfSpan - w;
        float y = position.y - h / 2f;

        // Draw background
        batch.setColor(0f, 0f, 0f, 0.45f);
        batch.draw(bg, leftX, y, w, h);
        // Swapped u values draw the background mirrored for the right part.
        batch.draw(bg.getTexture(), rightX, y, w, h, bg.getU2(), bg.getV(), bg.getU(), bg.getV2());

        // Draw left part - bar color based on its fill level
        batch.setColor(healthPercent > 0.5f ? Color.GREEN :
                healthPercent > 0.25f ? Color.YELLOW : Color.RED);
        drawBar(batch, bg, leftX, y, w, h, healthPercent, false);

        // Draw right part - gray when highlighted, otherwise royal
        batch.setColor(highlighted ? Color.GRAY : Color.ROYAL);
        drawBar(batch, bg, rightX, y, w, h, manaPercent, true);

        // Resets the batch tint so later draws are not colored.
        batch.setColor(Color.WHITE);
    }

    /** Set highlighted state. When true, right part turns gray. */
    public HealthBarRenderer setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        return this;
    }

    // ========== Chainable Config ==========

    public HealthBarRenderer setPadding(float padding) { return this; }
    /**
     * These setters do nothing and only keep call chains compiling.
     */
    public HealthBarRenderer setOffset(float offset) { return this; }
    public HealthBarRenderer setSpacing(float spacing) { return this; }
    public HealthBarRenderer setAlpha(float alpha) { return this; }
}
