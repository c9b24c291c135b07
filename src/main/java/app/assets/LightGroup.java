/*
 * Holds the timed frame animations of one sprite group, keyed by animation ID, and answers which
 * sprite and offset to draw at a given elapsed time. LightGroup looks up the animation and
 * delegates to it. LightAnimation turns elapsed seconds into a frame by wrapping or clamping the
 * time, then walking the per-frame durations.
 */
package app.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

public class LightGroup {

    private final int id;
    public final Map<Integer, LightAnimation> animations;

    public LightGroup(int id, Map<Integer, LightAnimation> animations) {
        this.id     = id;
        // The map is copied, so later changes to the caller's map do not reach this group; the
        // LightAnimation values are shared.
        this.animations = new HashMap<>(animations);
    }

    public TextureRegion getSprite(int animationID, float time) {
        LightAnimation anim = animations.get(animationID);
        // An unknown animation ID yields null rather than an exception.
        return (anim != null) ? anim.getSprite(time) : null;
    }

    public Vector2 getOffset(int animationID, float time) {
        LightAnimation anim = animations.get(animationID);
        // On an unknown ID this one reused vector is reset to (0,0) and returned, so a caller that
        // keeps the result sees it overwritten by the next miss.
        return (anim != null) ? anim.getOffset(time) : defaultOffset.set(0f, 0f);
    }

    private final Vector2 defaultOffset = new Vector2();

    /**
     * Sprites, durations and offsets are parallel arrays indexed by frame and kept by reference;
     * sprites and offsets need at least as many entries as durations.
     */
    public static class LightAnimation {

        private final TextureRegion[] sprites;
        private final float[]        durations;
        private final Vector2[]       offsets;
        private final String[]       tags;
        private final boolean        looping;
        private final boolean        sync;
        private final int            strength;
        private final Color          color;

        /**
         * Sum of all frame durations in seconds; it is both the loop period and the clamp limit.
         */
        private float  totalDuration;
        private final Vector2 zero = new Vector2();

        public LightAnimation(
                TextureRegion[] sprites,
                float[]  durations,
                Vector2[] offsets,
                String[] tags,
                boolean  looping,
                boolean  sync,
                int      strength,
                Color    color
        ) {
            this.sprites  = sprites;
            this.durations = durations;
            this.offsets   = offsets;
            this.tags      = tags;
            this.looping   = looping;
            this.sync      = sync;
            this.strength = strength;
            this.color = color;
            this.totalDuration = 0f;

            int len = durations.length;
            for (int i = 0; i < len; i++) {
                this.totalDuration += durations[i];
            }
        }

        /**
         * With durations 0.1 and 0.2 the period is 0.3: looping turns 0.45 into 0.15, while
         * non-looping clamps 0.45 to 0.3 and holds the end.
         */
        private float wrapTime(float elapsedTime) {
            return looping
                    ? elapsedTime % totalDuration
                    : Math.min(elapsedTime, totalDuration);
        }

        private TextureRegion spriteAt(float t) {
            for (int i = 0; i < durations.length; i++) {
                float d = durations[i];
                // With t 0.15 and durations 0.1, 0.2 the first test fails, t drops to 0.05 and
                // frame 1 is chosen.
                if (t < d) return sprites[i];
                t -= d;
            }
            // Reached when t equals the total, as with a clamped non-looping animation, so the
            // last frame is held.
            return sprites[sprites.length - 1];
        }

        private Vector2 offsetAt(float t) {
            for (int i = 0; i < durations.length; i++) {
                float d = durations[i];
                if (t < d) return offsets[i];
                t -= d;
            }
            return offsets[offsets.length - 1];
        }

        public TextureRegion getSprite(float elapsedTime) {
            if (sprites.length == 0) return null;
            if (sprites.length == 1) return sprites[0];
            return spriteAt(wrapTime(elapsedTime));
        }

        public Color getColor() {
            return color;
        }

        public int getStrength() {
            return strength;
        }

        public Vector2 getOffset(float elapsedTime) {
            if (offsets == null || offsets.length == 0) return zero.set(0f, 0f);
            if (offsets.length == 1) return offsets[0];
            return offsetAt(wrapTime(elapsedTime));
        }

        public float getTotalDuration() {
            return totalDuration;
        }
    }
}
