/*
 * Chooses which frame of a sprite animation to show at a given time, and returns that frame's
 * texture region and pixel offset alongside light settings and display flags. Frame i lasts
 * between weights[i] and weightsAlt[i]. If every pair is equal the frames loop in fixed order;
 * otherwise each cycle draws per-frame durations from a hash of a seed, the cycle number and the
 * frame index. Non-cacheable animations shift time and seed by world position so copies fall out
 * of step, while cacheable ones reuse the index for a repeated time. Region and offset lookups
 * both go through indexAt.
 */
package app.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.math.Vector2;

public class SubOutfitAnimation {
    private final int               id;
    private final TextureRegion[]   regions;
    private final float[]           weights;
    private final float[]           weightsAlt;
    private final int[]             offsetX;
    private final int[]              offsetY;
    private final boolean           blocking;
    private final int               frameCount;
    private final boolean           pingPong;
    private final boolean           reversed;
    private final boolean           mirrored;
    private final int               lightStrength;
    private final Color             lightColor;
    private final boolean           cacheable;
    /**
     * True when some frame has different bounds in weights and weightsAlt, which switches
     * pickIndex to per-cycle drawn durations.
     */
    private final boolean           nonUniform;
    /**
     * Cycle length: the sum of the midpoints of every frame's duration range, floored at 0.001 so
     * pickIndex never takes a remainder by zero.
     */
    private final float             totalWeight;
    /**
     * Reused for every getOffset result, so callers get the same instance back and must copy it
     * before the next call.
     */
    private final Vector2           tmpOffset = new Vector2();

    /**
     * NaN equals no float, so the first cacheable lookup always computes instead of returning the
     * default cachedIndex.
     */
    private float cachedInput = Float.NaN;
    private int   cachedIndex = 0;

    public SubOutfitAnimation(
        int               id,
        TextureRegion[]   regions,
        float[]           weights,
        float[]           weightsAlt,
        int[]             offsetX,
        int[]             offsetY,
        boolean           blocking,
        int               frameCount,
        boolean           pingPong,
        boolean           reversed,
        boolean           mirrored,
        int               lightStrength,
        Color             lightColor,
        boolean           cacheable) {

        this.id          = id;
        this.regions     = regions;
        this.weights     = weights;
        this.weightsAlt  = weightsAlt;
        this.offsetX     = offsetX;
        this.offsetY     = offsetY;
        this.blocking     = blocking;
        this.frameCount  = frameCount;
        this.pingPong    = pingPong;
        this.reversed     = reversed;
        this.mirrored    = mirrored;
        this.lightStrength       = lightStrength;
        this.lightColor        = lightColor;
        this.cacheable   = cacheable;

        boolean anyDiff = false;
        float sum = 0f;
        // Single-frame animations skip the sum and keep totalWeight at 0.001; indexAt returns 0
        // for them without reaching pickIndex. weightsAlt needs at least as many entries as
        // weights.
        if(regions.length > 1) {
            for(int i = 0; i < weights.length; i++){
                float a = weights[i];
                float b = weightsAlt[i];
                if(a != b) anyDiff = true;
                // Example: weights {0.1, 0.2} and weightsAlt {0.1, 0.4} give midpoints 0.1 and
                // 0.3, so totalWeight is 0.4.
                sum += (a + b) * 0.5f;
            }
        }
        this.nonUniform  = anyDiff;

        this.totalWeight = Math.max(0.001f, sum);
    }

// ------------------------------------------------------------------
    /** Decide qual frame usar para um dado instante (e posição opcional). */
    private int pickIndex(float stateTime, float x, float y) {
            
        // Without caching, a phase shift built from the float bits of x and y is added to the
        // time; if the combined bits were 12345 it adds 12345 % 10000 / 1000 = 2.345 seconds.
        // Cacheable animations skip this and never read x or y, which is what lets indexAt cache
        // on time alone.
        if(!cacheable) {
            int bits = Float.floatToIntBits(x) * 73 ^ Float.floatToIntBits(y) * 271;
            stateTime += Math.abs(bits) % 10_000 / 1000f;
        }

        // 1) Frames normais
        if(!nonUniform) {
            // Fixed timeline: subtract each duration until the remainder fits. Example: weights
            // {0.1, 0.2} and time 0.45 give t = 0.15; frame 0 is passed (t becomes 0.05) and frame
            // 1 is returned.
            float t = stateTime % totalWeight;
            for(int i = 0; i < weights.length; i++) {
                float w = weights[i];
                if(t < w) return i;
                t -= w;
            }
            // Covers a remainder left over by float rounding by clamping to the last frame.
            return weights.length - 1;
        }

        // 2) Frames estocásticos
        final int   cycle = (int)(stateTime / totalWeight);
        // The cycle number stays the same for one whole pass of totalWeight, so each drawn
        // duration holds for that cycle and changes at the next.
        float t           = stateTime % totalWeight;
        float accum       = 0f;

        // Cacheable animations share one sequence per id; others seed from position so each placed
        // copy gets its own sequence.
        int seed  = cacheable? id : Float.floatToIntBits(x) * 73 ^ Float.floatToIntBits(y) * 271;

        for(int i = 0; i < weights.length; i++) {
            // The hash becomes a fraction in steps of 0.001 that interpolates between the two
            // bounds; e.g. weights 0.1, weightsAlt 0.3 and rand 0.5 give a 0.2 second frame.
            float rand   = Math.abs(hash(seed, cycle, i)) % 1000 / 1000f;
            float weight = weights[i] + (weightsAlt[i] - weights[i]) * rand;
            accum       += weight;

            if(t < accum) return i;
        }
        // Drawn durations can add up to less than totalWeight, so a late remainder lands on the
        // last frame.
        return weights.length - 1;
    }

    /**
     * Combines seed, cycle and frame index, then scrambles the bits with shift-xor and multiply
     * rounds so neighbouring inputs give unrelated values; the result can be negative, hence the
     * Math.abs at the call site.
     */
    private int hash(int seed, int cycle, int idx) {
        int h = (seed * 31 ^ cycle) * 31 ^ idx;
        h = (h ^ (h >> 16)) * 0x85ebca6b;
        h = (h ^ (h >> 13)) * 0xc2b2ae35;
        return h ^ (h >> 16);
    }

    /* -------- API ------------------------------------ */
    public TextureRegion regionAt(float t){ return regionAt(t, 0, 0); }
    public TextureRegion regionAt(float t, float x, float y){
        return regions[indexAt(t, x, y)];
    }

    public int indexAt(float t, float x, float y) {
        if(!isAnimated()) return 0;

        // x and y can be ignored here because pickIndex never reads them when the animation is
        // cacheable.
        if(cacheable && t == cachedInput) return cachedIndex;

        int idx = pickIndex(t, x, y);

        if(cacheable) {
            cachedInput = t;
            cachedIndex = idx;
        }

        return idx;
    }

    public Color    getLightColor  (){ return lightColor;       }
    public int      getLightStrength (){ return lightStrength;      }
    public int      getFrameCount (){ return frameCount; }

    public Vector2 getOffset(float t){ return getOffset(t, 0, 0); }
    public Vector2 getOffset(float t, float x, float y){
        // Goes through the same indexAt as regionAt, so for equal arguments the offset belongs to
        // the frame being drawn.
        int idx = indexAt(t, x, y);
        return tmpOffset.set(offsetX[idx], offsetY[idx]);
    }

    /* ---------- Flags ------------------------------------------ */
    public boolean isAnimated (){ return regions.length > 1; }
    public boolean isBlocking  (){ return blocking;    }
    public boolean isReversed (){ return reversed;   }
    public boolean isMirrored (){ return mirrored;   }
    public boolean isPingPong (){ return pingPong;   }
}
