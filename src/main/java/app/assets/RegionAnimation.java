package app.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.math.Vector2;

/**
 * Animação de regiões com uma posição por keyframe.
 */
public class RegionAnimation {
    private final int slot;
    private final TextureRegion[] regions;
    public final float[] durations;
    private final int[] xs;
    private final int[] ys;

    private final int lightStrength;
    private final Color lightColor;
    private final Vector2 scratch = new Vector2();

    public RegionAnimation(int slot, TextureRegion[] regions, float[] durations,
            int[] xs, int[] ys, int lightStrength, Color lightColor) {
        this.slot = slot;
        this.regions = regions;
        this.durations = durations;
        this.xs = xs;
        this.ys = ys;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;
    }

    /**
     * Retorna a região do keyframe ativo no instante dado.
     */
    public TextureRegion regionAt(float stateTime) {
        // A single region ignores time. An empty regions array throws here.
        if (!isAnimated()) {
            return regions[0];
        }
        float total = 0f;
        for (float d : durations)
            total += d;
        // Total is recomputed on every call. If all durations are 0 the modulo gives NaN, every
        // comparison fails, and the last region is returned.
        float time = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (time < durations[i])
                return regions[i];
            time -= durations[i];
        }
        return regions[regions.length - 1];
    }

    public Color getLightColor() {
        return lightColor;
    }

    public int getLightStrength() {
        return lightStrength;
    }

    /**
     * Returns the shared scratch Vector2, overwritten by the next call; copy it to keep it. Uses
     * the same frame walk as regionAt, so xs and ys need as many entries as durations.
     */
    public Vector2 pointAt(float stateTime) {
        if (!isAnimated()) {
            return scratch.set(xs[0], ys[0]);
        }
        float total = 0f;
        for (float d : durations)
            total += d;
        float time = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (time < durations[i])
                return scratch.set(xs[i], ys[i]);
            time -= durations[i];
        }
        return scratch.set(xs[xs.length - 1], ys[ys.length - 1]);
    }

    public boolean isAnimated() {
        return regions.length > 1;
    }
}
