/*
 * Holds one effect's frames, per-frame durations in seconds and per-frame pixel offsets in
 * parallel arrays, and picks the frame for a given playback time by looping over the summed
 * durations.
 */
package app.assets;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class EffectAnimation {
    private final TextureRegion[] sprites;
    private final int id;
    public final float[] durations;
    private final int[] xs, ys;
    /**
     * Reused by offsetAt, so each call overwrites the vector returned by the previous one.
     */
    private final Vector2 scratch = new Vector2();

    public EffectAnimation(int id, TextureRegion[] sprites, float[] durations, int[] xs, int[] ys) {
        this.id = id;
        this.sprites = sprites;
        this.durations = durations;
        this.xs = xs;
        this.ys = ys;
    }

    /**
     * Example: durations {0.1, 0.2} and time 0.45 give t = 0.15, which passes frame 0 and leaves
     * 0.05 inside frame 1. The final return covers float rounding that leaves t past the last
     * duration.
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

    public boolean isAnimated() {
        return sprites.length > 1;
    }
}
