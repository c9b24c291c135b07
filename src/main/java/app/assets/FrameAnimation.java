/*
 * Holds one sprite's frames, per-frame durations in seconds and per-frame pixel offsets in
 * parallel arrays indexed by frame. It maps an elapsed time to the current frame's region or
 * offset by wrapping that time within the summed cycle.
 */
package app.assets;

import com.badlogic.gdx.math.Vector2;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class FrameAnimation {

    private final Vector2 scratch = new Vector2();

    private final int id;
    private final TextureRegion[] regions;
    /**
     * Entry i is the duration of frame i, so regions, xs and ys need at least as many entries.
     */
    public final float[] frameTimes;
    private final int[] xs;
    private final int[] ys;

    public FrameAnimation(int id, TextureRegion[] regions, float[] frameTimes, int[] xs, int[] ys) {
        this.id = id;
        this.regions = regions;
        this.frameTimes = frameTimes;
        this.xs = xs;
        this.ys = ys;
    }

    public TextureRegion getRegion(float elapsed) {
        // A single region needs no timing, so frameTimes is not read.
        if (!isAnimated()) return regions[0];

        float cycleDuration = 0;
        for (float t : frameTimes) {
            cycleDuration += t;
        }

        // Wraps into one cycle: times {0.1,0.2,0.3} sum to 0.6, so 1.35 becomes 0.15, which passes
        // frame 0 and lands in frame 1 with 0.05 left.
        elapsed %= cycleDuration;

        for (int i = 0; i < frameTimes.length; i++) {
            if (elapsed < frameTimes[i]) {
                return regions[i];
            }

            elapsed -= frameTimes[i];
        }

        // Reached when float rounding leaves elapsed at the cycle's end, or when all durations are
        // zero and the remainder is NaN.
        return regions[regions.length - 1];
    }

    // Returns a shared instance that is overwritten on every call
    public Vector2 getOffset(float elapsed) {
        if (!isAnimated()) {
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
