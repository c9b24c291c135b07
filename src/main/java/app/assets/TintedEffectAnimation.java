/*
 * Gives the frame and pixel offset of a looping effect at a given time, in the same way
 * EffectAnimation does, and also returns a light strength and colour fixed at construction, along
 * with the loop length.
 */
package app.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Like EffectAnimation, with an added light strength and light colour; arrays and the Color are kept as
 * passed, not copied.
 */
public class TintedEffectAnimation {
    private final TextureRegion[] sprites;
    private final int id;
    private final float[] durations;
    private final int[] xs, ys;
    /**
     * Shared by every offsetAt call, so copy the result before calling again.
     */
    private final Vector2 scratch = new Vector2();
    private final int lightStrength;
    private final Color lightColor;

    public TintedEffectAnimation(int id, TextureRegion[] sprites, float[] durations, int[] xs, int[] ys, int lightStrength, Color lightColor) {
        this.id = id;
        this.sprites = sprites;
        this.durations = durations;
        this.xs = xs;
        this.ys = ys;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;
    }

    /**
     * A single-sprite animation always returns frame 0 and ignores durations. Otherwise time is
     * wrapped by the summed durations, so with {0.1, 0.15} a time of 0.3 lands at 0.05, in frame
     * 0.
     */
    public TextureRegion spriteAt(float time) {
        if (!isAnimated()) return sprites[0];
        float total = 0;
        for (float d : durations) total += d;
        float t = time % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return sprites[i];
            t -= durations[i];
        }
        return sprites[sprites.length - 1];
    }

    public Color getLightColor() {
        return lightColor;
    }

    public int getLightStrength() {
        return lightStrength;
    }

    public Vector2 offsetAt(float time) {
        if (!isAnimated()) return scratch.set(xs[0], ys[0]);
        float total = 0;
        for (float d : durations) total += d;
        float t = time % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return scratch.set(xs[i], ys[i]);
            t -= durations[i];
        }
        return scratch.set(xs[xs.length - 1], ys[ys.length - 1]);
    }

    /**
     * Recomputed on each call. It equals the loop length that spriteAt and offsetAt wrap by, for
     * example 0.25 for {0.1, 0.15}.
     */
    public float totalDuration() {
        float total = 0;
        for (float d : durations) total += d;
        return total;
    }

    public boolean isAnimated() {
        return sprites.length > 1;
    }
}
