/*
 * Outfit keeps one AnimationFrames per animation id, and each AnimationFrames holds parallel
 * per-frame arrays with one duration per frame. A time in seconds is first wrapped and then mapped
 * to a frame by walking the durations. When looping, the time is taken modulo the total; otherwise
 * it is clamped to the total. Every query returns the stored array itself, returns an empty array
 * for null or empty data, and returns a single-frame array without looking at time.
 */
package app.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

public class Outfit {

    /**
     * Keyed by animation id; holds its own copy of the map passed to the constructor.
     */
    public final Map<Integer, AnimationFrames> frames;

    private final int outfitId;
    private final Vector2 scratch = new Vector2();

    /* ================= ANIMAÇÃO ================= */

    public static class AnimationFrames {

        private final TextureRegion[][] regions;
        private final Vector2[][] positions;
        private final String[][] names;
        private final int[][] indices;
        private final int[][] colorLayers;
        private final float[] durations;
        private final boolean loop;
        private final boolean reverse;
        private final int zIndex;
        private final Color tint;

        /**
         * Summed once here, so changing the durations array later does not update it.
         */
        private final float totalDuration;
        private final Vector2 scratch = new Vector2();

        public AnimationFrames(
            TextureRegion[][] regions,
            Vector2[][] positions,
            String[][] names,
            int[][] indices,
            int[][] colorLayers,
            float[] durations,
            boolean loop,
            boolean reverse,
            int zIndex,
            Color tint) {

            this.regions = regions;
            this.positions = positions;
            this.names = names;
            this.indices = indices;
            this.colorLayers = colorLayers;
            this.durations = durations;
            this.loop = loop;
            this.reverse = reverse;
            this.zIndex = zIndex;
            this.tint = tint;

            float total = 0f;
            for (float d : durations)
                total += d;
            this.totalDuration = total;
        }

        /* ================= INTERNO ================= */

        private float wrapTime(float time) {
            if (loop) {
                // Zero total gives 0, since float modulo by zero would give NaN; e.g. durations
                // {0.1,0.1,0.1} and time 0.35 wrap to 0.05, which is frame 0.
                return totalDuration > 0 ? time % totalDuration : 0;
            } else {
                // A time equal to the total falls through every frame and ends on the last one.
                return Math.min(time, totalDuration);
            }
        }

        private int frameIndex(float time) {

            float t = time;

            for (int i = 0; i < durations.length; i++) {
                float d = durations[i];

                // A zero-duration frame is skipped for any non-negative t, because t < 0 is false.
                if (t < d)
                    return i;
                t -= d;
            }

            // Reached when t has used up the whole sum.
            return durations.length - 1;
        }

        /* ================= QUERIES ================= */

        public int frameIndexAt(float time) {

            time = wrapTime(time);
            return frameIndex(time);
        }

        public TextureRegion[] regionsAt(float time) {

            if (regions == null || regions.length == 0)
                return new TextureRegion[0];

            // A single entry ignores time, so it needs no matching durations.
            if (regions.length == 1)
                return regions[0];

            time = wrapTime(time);
            // The index can be as high as durations.length - 1, so regions needs at least that
            // many entries.
            return regions[frameIndex(time)];
        }

        public int[] colorLayersAt(float time) {

            if (colorLayers == null || colorLayers.length == 0)
                return new int[0];

            if (colorLayers.length == 1)
                return colorLayers[0];

            time = wrapTime(time);
            return colorLayers[frameIndex(time)];
        }

        public Vector2[] positionsAt(float time) {

            if (positions == null || positions.length == 0)
                return new Vector2[0];

            if (positions.length == 1)
                return positions[0];

            time = wrapTime(time);
            return positions[frameIndex(time)];
        }

        public int[] indicesAt(float time) {
            if (indices == null || indices.length == 0)
                return new int[0];

            if (indices.length == 1)
                return indices[0];

            time = wrapTime(time);
            return indices[frameIndex(time)];
        }
        /* ================= META ================= */

        public float getTotalDuration() {
            return totalDuration;
        }
    }

    /* ================= OUTFIT ================= */

    public Outfit(
        int outfitId,
        Map<Integer, AnimationFrames> frames) {

        this.outfitId = outfitId;
        // Copied, so later changes to the caller's map do not reach this outfit.
        this.frames = new HashMap<>(frames);
    }

    public boolean hasFrame(int frameId) {
        return frames.containsKey(frameId);
    }
}
