/*
 * Holds one item sprite's frames, per-frame durations in seconds and per-frame pixel offsets in
 * parallel arrays indexed by frame. It also carries a light strength and colour. Time lookups wrap
 * the elapsed time within the summed cycle and return the region or offset of the frame it falls
 * in.
 */
package app.assets;

import com.badlogic.gdx.math.Vector2;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class ItemAnimation {

    private final Vector2 scratch = new Vector2();

    private final int id;
    private final TextureRegion[] regions;
    /**
     * Entry i is the duration of frame i in seconds; regions, xs and ys need at least as many
     * entries.
     */
    private final float[] frameTimes;
    private final int[] xs, ys;
    private final int lightStrength;
    /**
     * Null when the item has no light element, in which case the strength is 0.
     */
    private final Color lightColor;

    public ItemAnimation(int id, TextureRegion[] regions, float[] frameTimes, int[] xs, int[] ys, int lightStrength, Color lightColor) {
        this.id = id;
        this.regions = regions;
        this.frameTimes = frameTimes;
        this.xs = xs;
        this.ys = ys;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;
    }

    public TextureRegion getRegion(float elapsed) {
        // A single region ignores timing and always yields frame 0.
        if (!isAnimated()) return regions[0];

        float cycleDuration = 0;
        for (float t : frameTimes) {
            cycleDuration += t;
        }

        // For times {0.15,0.15} the cycle is 0.3, so elapsed 0.4 becomes 0.1 and maps to frame 0,
        // while 0.5 becomes 0.2 and maps to frame 1.
        elapsed %= cycleDuration;

        for (int i = 0; i < frameTimes.length; i++) {
            if (elapsed < frameTimes[i]) {
                return regions[i];
            }

            elapsed -= frameTimes[i];
        }

        // Reached when rounding leaves elapsed at the cycle's end, or when all durations are zero
        // and the remainder is NaN.
        return regions[regions.length - 1];
    }

    public Color getLightColor() {
        return lightColor;
    }

    public int getLightStrength() {
        return lightStrength;
    }

    // Returns a shared instance that is overwritten on every call
    public Vector2 getOffset(float elapsed) {
        if (!isAnimated()) {
            // Frame 0's offset, matching getRegion's choice for a single region.
            return scratch.set(xs[0], ys[0]);
        }

        float cycleDuration = 0;
        for (float t : frameTimes) {
            cycleDuration += t;
        }

        elapsed %= cycleDuration;

        for (int i = 0; i < frameTimes.length; i++) {
            if (elapsed < frameTimes[i]) {
                return scratch.set(xs[i], ys[i]);
            }
            elapsed -= frameTimes[i];
        }

        return scratch.set(xs[xs.length - 1], ys[ys.length - 1]);
    }

    public boolean isAnimated() {
        return regions.length > 1;
    }
}
