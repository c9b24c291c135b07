/*
 * Draws one entity on the map each frame and animates its movement between grid cells. The parts
 * it draws are its body, status bars, badge, aura effect, status icon, and a name or speech popup.
 * On each call, draw first runs tick to advance timers and interpolate the pixel position. It then
 * shows either a single mob sprite or a composite built from up to three outfit layers. Composite
 * pieces are sorted by a per-direction priority and are either drawn one by one with tints or
 * baked once through LabelCache under a key made from the appearance and frame. Item pools,
 * scratch matrices and the overlayQueue of lights are static and unsynchronized, so every instance
 * shares them.
 */
package app.listener;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

import app.assets.Assets;
import app.assets.FrameAnimation;
import app.assets.Outfit;
import app.assets.RegionAnimation;

import app.cache.GameSettings;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.badlogic.gdx.graphics.Texture;

/**
 * Holds the appearance, animation timers and movement interpolation for one entity. The caller
 * drives it with draw, drawHealthBars and drawLabel.
 */
public class EntityView {

    /**
     * Appended to the name label when debugOverlay is on.
     */
    public final int uid;
    /**
     * Decides, through UiHelper.isMobId, whether the mob sprite path or the outfit composite path
     * is used. It is also the first part of cacheKey.
     */
    private int spriteSetId;
    private String name;
    /**
     * Chooses the single-bar colour and the name colour. The value 2 suppresses bars, and also the
     * name unless debugOverlay is set.
     */
    private final int unitType;
    private final int variant;
    /**
     * Ids of the four outfit layers. An id of 0 means the layer is absent, and loadAnimations
     * leaves its Outfit null.
     */
    private int thirdAnimId;
    private int secondAnimId;
    private int firstAnimId;
    private int fourthAnimId;
    /**
     * Packed 0xRRGGBB colour codes. updateColors decodes them into the Color fields, and all five
     * go into cacheKey.
     */
    private int secondaryColorCode;
    private int primaryColorCode;
    private int tertiaryColorCode;
    private int quaternaryColorCode;
    private int quinaryColorCode;

    /**
     * GlyphLayout for the name. It is rebuilt only when the label text changes.
     */
    private GlyphLayout nameLabel = null;
    private String nameLabelText = null;
    /**
     * Popup layouts, cached by text and by the scale they were measured at. The initial scale of
     * -1 never matches a real scale.
     */
    private GlyphLayout titleLabel = null;
    private String titleText = null;
    private float titleScale = -1f;
    private GlyphLayout subtitleLabel = null;
    private String subtitleText = null;
    private float subtitleScale = -1f;

    /**
     * Built by rebuildKey. Combined with frame and subframe, it names a baked composite in
     * LabelCache.
     */
    private String cacheKey = "";
    /**
     * -1 matches no frame, which forces the next draw to look the composite up again.
     */
    private int cachedFrame = -1;
    private int cachedSubFrame = -1;
    private TextureRegion cachedSprite = null;

    /**
     * Kept above zero; a non-positive value is replaced by 700.
     */
    private int stepDurationMs;
    /**
     * The grid cell. It changes only when a move completes, when startMove interrupts a move, or
     * through snapTo. It does not change while interpolating.
     */
    private ActionEvent position;
    /**
     * baseFrame is the idle animation for the current facing. currentFrame is what is shown and
     * may be a walk or flash animation instead.
     */
    private int baseFrame;
    private int currentFrame;
    /**
     * 0 draws no badge; 1 to 3 select the white, red or cyan target texture.
     */
    private int badgeType = 0;
    private int creatureLevel = 0;
    /**
     * frameTime is scaled by speedScale and drives body animations. elapsed is unscaled and drives
     * the aura effect and the icon.
     */
    private float frameTime;
    /**
     * Pixel position of the entity's tile. During a move it lies between moveStart and moveTarget.
     */
    private float drawX;
    private float drawY;
    private boolean moving;
    private float moveStartX;
    private float moveStartY;
    private float moveTargetX;
    private float moveTargetY;
    private float moveElapsed;
    private float moveDuration;
    /**
     * Grid step of the current move. It is added to position once the move finishes or is
     * interrupted.
     */
    private int moveDeltaX;
    private int moveDeltaY;
    /**
     * Aura animation chosen by setAuraLevel; null draws nothing.
     */
    private RegionAnimation effectAnim = null;
    private String cachedLabel = null;

    private boolean visible = true;
    private boolean flashing = false;
    /**
     * Replaced by resolveDuration for each hit flash. It ends the flash in tick.
     */
    private float flashDuration = 0.4f;
    private float flashTime = 0f;
    private String popupText = null;
    /**
     * Seconds the popup has been shown; tick clears the popup at 8 seconds.
     */
    private float popupTime = 0f;
    /**
     * Multiplier applied to frameTime so the walk animation's length matches the move duration.
     */
    private float speedScale = 1f;
    private float elapsed = 0f;
    /**
     * Walk animation index of the latest move, or -1 before any move. setStepDurationMs uses it to
     * recompute speedScale.
     */
    private int lastFacing = -1;

    /**
     * Bar mode flags. drawBars checks showTripleBar first, so the triple layout wins whenever it
     * is set.
     */
    private boolean showSingleBar = false;
    private boolean showDualBar = false;
    private float primaryRatio = 1f;
    private float secondaryRatio = 1f;
    private boolean showTripleBar = false;
    private float tertiaryRatio = 0f;
    /**
     * Below 0, no rank icon is drawn beside the triple bars.
     */
    private int rankValue = -1;
    private boolean showIcon = false;
    /**
     * Icon animation loaded by setIconEnabled. drawIcon falls back to a fresh lookup when it is
     * null.
     */
    private app.assets.TintedEffectAnimation iconAnim = null;

    /**
     * Outfit layers. The first three become composite slots 0, 1 and 2. The fourth is consulted
     * only by resolveDuration.
     */
    private Outfit firstAnim;
    private Outfit secondAnim;
    private Outfit thirdAnim;
    private Outfit fourthAnim;

    /**
     * Tints start white and are overwritten in place by updateColors. These instances are handed
     * to LabelCache and to batch.setColor.
     */
    private final Color colorPrimary = new Color(1f, 1f, 1f, 1f);
    private final Color colorSecondary = new Color(1f, 1f, 1f, 1f);
    private final Color colorTertiary = new Color(1f, 1f, 1f, 1f);
    private final Color colorQuaternary = new Color(1f, 1f, 1f, 1f);
    private final Color colorQuinary = new Color(1f, 1f, 1f, 1f);

    /**
     * Stores the look and starts the entity idle at the grid cell's pixel position. It then
     * derives the colours, the layers and the cache key, in that order.
     */
    public EntityView(int uid, int spriteSetId, String name, int movementStyle, int facing, ActionEvent position,
                      int blockSize, int status, int outfitId, int mountId, int auraId, int backAccessoryId,
                      int mountColor, int primaryColor, int accentColor, int outfitColor, int auraColor,
                      int creatureLevel, int stepDurationMs) {
        this.uid = uid;
        this.spriteSetId = spriteSetId;
        this.name = name;
        this.unitType = movementStyle;
        this.variant = status;
        this.thirdAnimId = outfitId;
        this.secondAnimId = mountId;
        this.firstAnimId = auraId;
        this.fourthAnimId = backAccessoryId;
        this.secondaryColorCode = mountColor;
        this.primaryColorCode = primaryColor;
        this.tertiaryColorCode = accentColor;
        this.quaternaryColorCode = outfitColor;
        this.quinaryColorCode = auraColor;
        this.creatureLevel = creatureLevel;
        // A non-positive step duration falls back to 700 ms.
        this.stepDurationMs = stepDurationMs > 0 ? stepDurationMs : 700;
        this.position = position;
        this.baseFrame = directionIndex(facing);
        this.currentFrame = baseFrame;
        this.frameTime = 0f;
        // The pixel position is the grid coordinate times blockSize. For example, cell (3, 5) with
        // blockSize 32 gives (96, 160).
        this.drawX = position.getX() * blockSize;
        this.drawY = position.getY() * blockSize;
        this.moving = false;
        // For statuses 0 and 1, setAuraLevel would only set effectAnim to null, and it is already
        // null.
        if (status != 0 && status != 1) {
            setAuraLevel(status);
        }
        updateColors();
        loadAnimations();
        // The key is built last and resets cachedFrame, so the first draw looks up the composite
        // for this look.
        rebuildKey();
    }

    /**
     * Picks the animation used for a hit flash. Facings 10 to 13 pass through unchanged; anything
     * else gives 1. For example, 12 shows animation 12 and 3 shows animation 1.
     */
    private int mapFacingIndex(int facing) {
        switch (facing) {
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 12;
            case 13:
                return 13;
            default:
                return 1;
        }
    }

    /**
     * Maps a direction to its idle animation: 0→2, 1→5, 2→3, 3→4, and any other value→1. startMove
     * also uses it as the fallback for unknown directions.
     */
    private int directionIndex(int direction) {
        switch (direction) {
            case 1:
                return 5;
            case 3:
                return 4;
            case 0:
                return 2;
            case 2:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Advances all per-frame timers. It ends a popup after 8 s and a flash after flashDuration,
     * and it moves drawX and drawY along the active move.
     */
    private void tick(float seconds) {
        frameTime += seconds * speedScale;
        elapsed += seconds;
        if (popupText != null) {
            popupTime += seconds;
            if (popupTime >= 8f) {
                popupText = null;
                popupTime = 0f;
            }
        }
        // When a flash ends, the entity returns to its idle frame and the animation time restarts.
        if (flashing) {
            flashTime += seconds;
            if (flashTime >= flashDuration) {
                flashing = false;
                currentFrame = baseFrame;
                frameTime = 0f;
            }
        }
        if (!moving) {
            return;
        }
        // The clamp keeps progress at or below 1. With a non-positive moveDuration, the check
        // below snaps straight to the target on the first tick, whatever the lerp produced.
        moveElapsed = Math.min(moveElapsed + seconds, moveDuration);
        float progress = moveElapsed / moveDuration;
        drawX = MathUtils.lerp(moveStartX, moveTargetX, progress);
        drawY = MathUtils.lerp(moveStartY, moveTargetY, progress);
        // Finishing writes the exact target, applies the grid delta with z unchanged, and returns
        // to idle. For example, position (4,2) with delta (1,0) becomes (5,2).
        if (moveElapsed >= moveDuration) {
            drawX = moveTargetX;
            drawY = moveTargetY;
            position = new ActionEvent(position.getX() + moveDeltaX, position.getY() + moveDeltaY, position.getZ());
            moving = false;
            currentFrame = baseFrame;
            frameTime = 0f;
        }
    }

    /**
     * Splits each packed code into red, green and blue bytes scaled to 0–1, with alpha fixed at 1
     * and the top byte ignored. For example, 0xFF8000 becomes (1, 0.502, 0, 1).
     */
    private void updateColors() {
        colorPrimary.set((primaryColorCode >> 16 & 255) / 255f, (primaryColorCode >> 8 & 255) / 255f, (primaryColorCode & 255) / 255f, 1f);
        colorSecondary.set((secondaryColorCode >> 16 & 255) / 255f, (secondaryColorCode >> 8 & 255) / 255f, (secondaryColorCode & 255) / 255f, 1f);
        colorTertiary.set((tertiaryColorCode >> 16 & 255) / 255f, (tertiaryColorCode >> 8 & 255) / 255f, (tertiaryColorCode & 255) / 255f, 1f);
        colorQuaternary.set((quaternaryColorCode >> 16 & 255) / 255f, (quaternaryColorCode >> 8 & 255) / 255f, (quaternaryColorCode & 255) / 255f, 1f);
        colorQuinary.set((quinaryColorCode >> 16 & 255) / 255f, (quinaryColorCode >> 8 & 255) / 255f, (quinaryColorCode & 255) / 255f, 1f);
    }

    /**
     * A null loader leaves the previous Outfit references in place. An id of 0 clears that layer.
     */
    private void loadAnimations() {
        if (Assets.outfitLoader == null) {
            return;
        }
        firstAnim = firstAnimId != 0 ? Assets.outfitLoader.getOutfit(firstAnimId) : null;
        secondAnim = secondAnimId != 0 ? Assets.outfitLoader.getOutfit(secondAnimId) : null;
        thirdAnim = thirdAnimId != 0 ? Assets.outfitLoader.getOutfit(thirdAnimId) : null;
        fourthAnim = fourthAnimId != 0 ? Assets.outfitLoader.getOutfit(fourthAnimId) : null;
    }

    /**
     * Sets speedScale so that one cycle of the animation takes durationSeconds. For example, a 0.8
     * s walk animation on a 0.4 s move gives 2. A non-positive value on either side gives 1.
     */
    private void applySpeed(int animIndex, float durationSeconds) {
        float base = resolveBaseDuration(animIndex);
        if (!(durationSeconds <= 0f) && !(base <= 0f)) {
            speedScale = (1f * base) / durationSeconds;
        } else {
            speedScale = 1f;
        }
    }

    /**
     * Scratch matrices shared by drawName and drawPopup to save and replace the batch projection.
     */
    private static final Matrix4 savedTransform = new Matrix4();
    private static final Matrix4 scaledTransform = new Matrix4();

    /**
     * The label is the name, plus " [level]" when settings enable creature levels and the level is
     * above 0, plus " [UID: n]" under debugOverlay. For example, "Rat" at level 3 with uid 42
     * gives "Rat [3] [UID: 42]". An equal label returns the earlier String instance.
     */
    private String buildLabel(GameSettings gameSettings) {
        String label;

        if (gameSettings != null && gameSettings.getCreatureLevels() && creatureLevel > 0) {
            label = name + " [" + creatureLevel + "]";
        } else {
            label = name;
        }
        if (debugOverlay) {
            label = label + " [UID: " + uid + "]";
        }

        if (cachedLabel != null && cachedLabel.equals(label)) {
            return cachedLabel;
        }

        cachedLabel = label;
        return label;
    }

    /**
     * Queues a light from lightLoader, using effectId as the index. Nothing is queued when the
     * loader or the effect is missing. The position is drawX/drawY plus the light's own animated
     * offset plus the extra offset. The tint is stored by reference.
     */
    private void queueOverlay(int effectId, Color color, float offsetX, float offsetY, float animTime) {
        FrameAnimation effect = Assets.lightLoader != null
                ? Assets.lightLoader.get(effectId)
                : null;
        if (effect == null) {
            return;
        }
        OverlayDraw overlayDraw = obtainOverlay();
        overlayDraw.image = effect;
        overlayDraw.tint = color;
        Vector2 offset = effect.getOffset(animTime);
        overlayDraw.drawX = drawX + offset.x + offsetX;
        overlayDraw.drawY = drawY + offset.y + offsetY;
        overlayQueue.add(overlayDraw);
    }

    /**
     * Length of animation animIndex. Mobs use their own animation list. Outfits use the first of
     * the four layers, in slot order, that defines the index. A missing entry yields 0.4 s.
     */
    private float resolveDuration(int animIndex) {
        if (app.ui.UiHelper.isMobId(spriteSetId)) {
            app.assets.LightGroup mob = Assets.mobLoader.get(spriteSetId);
            if (mob != null) {
                app.assets.LightGroup.LightAnimation anim = mob.animations.get(animIndex);
                if (anim != null) {
                    return anim.getTotalDuration();
                }
            }
            return 0.4f;
        }
        if (firstAnim != null && firstAnim.frames.containsKey(animIndex)) {
            return firstAnim.frames.get(animIndex).getTotalDuration();
        }
        if (secondAnim != null && secondAnim.frames.containsKey(animIndex)) {
            return secondAnim.frames.get(animIndex).getTotalDuration();
        }
        if (thirdAnim != null && thirdAnim.frames.containsKey(animIndex)) {
            return thirdAnim.frames.get(animIndex).getTotalDuration();
        }
        if (fourthAnim != null && fourthAnim.frames.containsKey(animIndex)) {
            return fourthAnim.frames.get(animIndex).getTotalDuration();
        }
        return 0.4f;
    }

    /**
     * Draw priorities by animation index. A piece's sortKey is its animation index's position in
     * the chosen array. For example, index 3 sorts at 1 in orderSideA but at 0 in orderDefault.
     */
    private static final int[] orderSideA = {4, 3, 0, 6, 8, 9, 2, 5};
    private static final int[] orderSideB = {5, 3, 0, 6, 8, 9, 2, 4};
    private static final int[] orderDefault = {3, 0, 6, 8, 9, 2, 4, 5};

    /**
     * Animations 5, 9 and 13 use orderSideA. Animations 4, 8, 12, 2 and 6 use orderSideB. All
     * others use orderDefault.
     */
    private int[] orderFor(int animIndex) {
        if (animIndex == 5 || animIndex == 9 || animIndex == 13) {
            return orderSideA;
        }
        if (animIndex == 4 || animIndex == 8 || animIndex == 12
                || animIndex == 2 || animIndex == 6) {
            return orderSideB;
        }
        return orderDefault;
    }

    /**
     * Draws the status icon at the tile's right edge and adds its light when its light strength is
     * positive. The strength doubles as the light effect id.
     */
    private void drawIcon(SpriteBatch batch, GameSettings gameSettings) {
        if (!showIcon) {
            return;
        }
        app.assets.TintedEffectAnimation animation = iconAnim != null
                ? iconAnim
                : (Assets.iconLoader != null ? Assets.iconLoader.getIcon(593) : null);
        if (animation == null) {
            return;
        }
        TextureRegion region = animation.spriteAt(elapsed);
        if (region == null) {
            return;
        }
        Vector2 offset = animation.offsetAt(elapsed);
        float blockSize = gameSettings.getBlockSize();
        // Right-aligns the icon inside the tile and rounds to whole pixels. For example, drawX 64,
        // blockSize 32 and a 10-pixel-wide region give x 86.
        float snappedX = MathUtils.round(drawX + blockSize - region.getRegionWidth());
        float snappedY = MathUtils.round(drawY + offset.y + region.getRegionHeight());
        // A negative height with y shifted up by the region height draws the region flipped
        // vertically over the same rows. The same pattern is used for every sprite here.
        batch.draw(region, snappedX, snappedY, region.getRegionWidth(), -region.getRegionHeight());
        if (animation.getLightStrength() > 0) {
            queueOverlay(animation.getLightStrength(), animation.getLightColor(), 0f, 0f, elapsed);
        }
    }

    /**
     * Bars are 70% of a tile wide and 7% high, centred horizontally, and sit just above drawY. For
     * example, blockSize 32 gives width 22, height 2, an x inset of 5, and bottomY at baseY - 3.
     */
    private void drawBars(SpriteBatch batch, OrthographicCamera camera,
                          GameSettings gameSettings) {
        float baseX = MathUtils.round(drawX);
        float baseY = MathUtils.round(drawY);
        float blockSize = gameSettings.getBlockSize();
        float barWidth = MathUtils.round(blockSize * 0.7f);
        float barHeight = MathUtils.round(blockSize * 0.07f);
        float barX = MathUtils.round(baseX + (blockSize - barWidth) * 0.5f);
        float bottomY = MathUtils.round(baseY - barHeight - 1f);
        // Triple mode draws a green primary bar one bar-height-plus-one above a yellow tertiary
        // bar. It returns before the single and dual branch.
        if (showTripleBar) {
            float topY = MathUtils.round(bottomY - (barHeight + 1f));
            float outerX = barX - 1f;
            float outerWidth = barWidth + 2f;
            float outerHeight = barHeight + 2f;
            batch.setColor(Color.WHITE);
            Assets.objectBarsPatch.draw(batch,
                    outerX,
                    topY - 1f,
                    outerWidth,
                    outerHeight);
            batch.setColor(Color.GREEN);
            batch.draw(Assets.objectBarsRegion,
                    barX,
                    topY,
                    barWidth * primaryRatio,
                    barHeight);
            batch.setColor(Color.WHITE);
            Assets.objectBarsPatch.draw(batch,
                    outerX,
                    bottomY - 1f,
                    outerWidth,
                    outerHeight);
            batch.setColor(Color.YELLOW);
            batch.draw(Assets.objectBarsRegion,
                    barX,
                    bottomY,
                    barWidth * tertiaryRatio,
                    barHeight);
            batch.setColor(Color.WHITE);
            if (rankValue >= 0) {
                // Rank thresholds select a statusSymbolsRegions entry: 77 or more gives 11, 60 or
                // more gives 10, 25 or more gives 9, and anything lower gives 8. For example, rank
                // 65 uses entry 10.
                int index = rankValue >= 77 ? 11
                        : (rankValue >= 60 ? 10
                        : (rankValue >= 25 ? 9 : 8));
                TextureRegion rankIcon = Assets.statusSymbolsRegions[index];
                if (rankIcon != null) {
                    float iconWidth = rankIcon.getRegionWidth();
                    float iconHeight = rankIcon.getRegionHeight();
                    float iconX = MathUtils.round(barX + barWidth + 4f);
                    // Centres the icon vertically over the span of both bars. Adding iconHeight
                    // offsets the flipped draw below.
                    float iconY = MathUtils.round(topY
                            + (bottomY + barHeight - topY) / 2f
                            - iconHeight / 2f
                            + iconHeight);
                    batch.draw(rankIcon,
                            iconX,
                            iconY,
                            iconWidth,
                            -iconHeight);
                }
            }
            return;
        }
        // Dual mode puts a blue secondary bar at the bottom and a green primary bar above it.
        // Single mode draws one bar coloured by unitType: yellow for 3, red for 4, green
        // otherwise.
        if (showSingleBar || showDualBar) {
            float lowerY = MathUtils.round(bottomY);
            if (showDualBar) {
                float outerX = barX - 1f;
                float outerWidth = barWidth + 2f;
                float outerHeight = barHeight + 2f;
                batch.setColor(Color.WHITE);
                Assets.objectBarsPatch.draw(batch,
                        outerX,
                        lowerY - 1f,
                        outerWidth,
                        outerHeight);
                batch.setColor(Color.BLUE);
                batch.draw(Assets.objectBarsRegion,
                        barX,
                        lowerY,
                        barWidth * secondaryRatio,
                        barHeight);
                float upperY = MathUtils.round(lowerY - (barHeight + 1f));
                batch.setColor(Color.WHITE);
                Assets.objectBarsPatch.draw(batch,
                        outerX,
                        upperY - 1f,
                        outerWidth,
                        outerHeight);
                batch.setColor(Color.GREEN);
                batch.draw(Assets.objectBarsRegion,
                        barX,
                        upperY,
                        barWidth * primaryRatio,
                        barHeight);
            } else {
                Color fillColor;
                if (unitType == 3) {
                    fillColor = Color.YELLOW;
                } else if (unitType == 4) {
                    fillColor = Color.RED;
                } else {
                    fillColor = Color.GREEN;
                }
                batch.setColor(Color.WHITE);
                Assets.objectBarsPatch.draw(batch,
                        barX - 1f,
                        lowerY - 1f,
                        barWidth + 2f,
                        barHeight + 2f);
                batch.setColor(fillColor);
                batch.draw(Assets.objectBarsRegion,
                        barX,
                        lowerY,
                        barWidth * primaryRatio,
                        barHeight);
            }
            // The batch colour persists between draws, so it is reset to white before returning.
            batch.setColor(Color.WHITE);
            return;
        }
    }

    /**
     * Returns every item to the shared pool and empties the list so it can be refilled.
     */
    private static void recycleAll(List<BatchItem> items) {
        batchPool.addAll(items);
        items.clear();
    }

    // Key identifying the composed look; the cached frame is invalidated with it.
    private void rebuildKey() {
        cacheKey = spriteSetId + "_" + thirdAnimId + "_" + secondAnimId + "_" + firstAnimId + "_" + fourthAnimId
                + "_" + secondaryColorCode + "_" + primaryColorCode + "_" + tertiaryColorCode
                + "_" + quaternaryColorCode + "_" + quinaryColorCode;
        // Forces draw to look up the composite under the new key on its next call.
        cachedFrame = -1;
    }

    /**
     * Reuses the last pooled item, or allocates one when the pool is empty. It then overwrites
     * every field through init.
     */
    private static BatchItem obtainItem(TextureRegion region, Vector2 offset, int animIndex,
                                        int layer, int order, int[] priority) {
        BatchItem item = batchPool.isEmpty()
                ? new BatchItem()
                : batchPool.remove(batchPool.size() - 1);
        item.init(region, offset, animIndex, layer, order, priority);
        return item;
    }

    private static OverlayDraw obtainOverlay() {
        if (overlayPool.isEmpty()) {
            return new OverlayDraw();
        }
        return overlayPool.remove(overlayPool.size() - 1);
    }

    /**
     * One piece of a composite. layer chooses the tint, index is the outfit slot (0 to 2), and
     * sortKey is the piece's draw priority.
     */
    public static class BatchItem {
        public TextureRegion region;
        public Vector2 offset;
        public int layer;
        public int index;
        public int sortKey;

        /**
         * Returns the piece's position in the priority array. Indices not in the array get length
         * + 1, so they sort after every listed one; for an 8-entry array that is 9.
         */
        private static int indexOf(int animIndex, int[] priority) {
            for (int i = 0; i < priority.length; i++) {
                if (priority[i] == animIndex) {
                    return i;
                }
            }
            return priority.length + 1;
        }

        void init(TextureRegion region, Vector2 offset, int animIndex,
                  int layer, int order, int[] priority) {
            this.region = region;
            this.offset = offset;
            this.layer = layer;
            this.index = order;
            this.sortKey = indexOf(animIndex, priority);
        }
    }

    /**
     * A light queued for a later pass: the animation, a tint reference and the pixel position.
     */
    public static class OverlayDraw {
        public FrameAnimation image;
        public Color tint;
        public float drawX;
        public float drawY;
    }

    /**
     * Same lookup as resolveDuration, except the fourth outfit layer is not consulted. applySpeed
     * uses it to scale walk animations.
     */
    private float resolveBaseDuration(int animIndex) {
        if (app.ui.UiHelper.isMobId(spriteSetId)) {
            app.assets.LightGroup mob = Assets.mobLoader.get(spriteSetId);
            if (mob != null) {
                app.assets.LightGroup.LightAnimation anim = mob.animations.get(animIndex);
                if (anim != null) {
                    return anim.getTotalDuration();
                }
            }
            return 0.4f;
        }
        if (firstAnim != null && firstAnim.frames.containsKey(animIndex)) {
            return firstAnim.frames.get(animIndex).getTotalDuration();
        }
        if (secondAnim != null && secondAnim.frames.containsKey(animIndex)) {
            return secondAnim.frames.get(animIndex).getTotalDuration();
        }
        if (thirdAnim != null && thirdAnim.frames.containsKey(animIndex)) {
            return thirdAnim.frames.get(animIndex).getTotalDuration();
        }
        return 0.4f;
    }

    /**
     * Orders pieces by priority, then by outfit slot. List.sort is stable, so pieces that tie on
     * both keep their insertion order.
     */
    private static final Comparator<BatchItem> batchOrder = new Comparator<BatchItem>() {
        @Override
        public int compare(BatchItem first, BatchItem second) {
            int firstKey = first.sortKey;
            int secondKey = second.sortKey;
            if (firstKey != secondKey) {
                return Integer.compare(firstKey, secondKey);
            }
            return Integer.compare(first.index, second.index);
        }
    };

    /**
     * A global switch, shared by all instances, that appends uids to labels and draws labels even
     * for hidden or type 2 entities.
     */
    public static boolean debugOverlay = false;

    private static final GlyphLayout sharedGlyphs = new GlyphLayout();
    private static final Matrix4 spareMatrix = new Matrix4();
    private static final Matrix4 spareMatrix2 = new Matrix4();
    private static Skin defaultSkin = null;
    /**
     * A static buffer reused by every entity. Its contents are valid only until the next composite
     * rebuild recycles them.
     */
    private static final List<BatchItem> batchBuffer = new ArrayList<>(16);
    private static final List<BatchItem> batchPool = new ArrayList<>(128);
    /**
     * This class only appends to overlayQueue; entries come from overlayPool when it has any.
     */
    public static final List<OverlayDraw> overlayQueue = new ArrayList<>();
    public static final List<OverlayDraw> overlayPool = new ArrayList<>();

    /**
     * Clamps both ratios to 0–1. It leaves showTripleBar untouched, so an earlier triple mode
     * still takes precedence.
     */
    public void setDualBars(float health, float mana) {
        primaryRatio = MathUtils.clamp(health, 0f, 1f);
        secondaryRatio = MathUtils.clamp(mana, 0f, 1f);
        showDualBar = true;
        showSingleBar = false;
    }

    /**
     * Jumps to a cell, dropping any move in progress without applying its delta. It also restarts
     * the idle frame but leaves a running flash timer alone.
     */
    public void snapTo(ActionEvent gridPosition, float blockSize) {
        this.position = gridPosition;
        this.drawX = gridPosition.getX() * blockSize;
        this.drawY = gridPosition.getY() * blockSize;
        this.moving = false;
        this.currentFrame = baseFrame;
        this.frameTime = 0f;
    }

    /**
     * Replaces the look and re-derives colours, layers and key in the same order as the
     * constructor. Because rebuildKey resets cachedFrame, the next draw finds or bakes a composite
     * for the new look.
     */
    public void setAppearance(int spriteSetId, int auraId, int backAccessoryId, int outfitId, int mountId,
                              int mountColor, int primaryColor, int accentColor, int outfitColor, int auraColor) {
        this.spriteSetId = spriteSetId;
        this.thirdAnimId = auraId;
        this.secondAnimId = backAccessoryId;
        this.firstAnimId = outfitId;
        this.fourthAnimId = mountId;
        this.secondaryColorCode = mountColor;
        this.primaryColorCode = primaryColor;
        this.tertiaryColorCode = accentColor;
        this.quaternaryColorCode = outfitColor;
        this.quinaryColorCode = auraColor;
        updateColors();
        loadAnimations();
        rebuildKey();
    }

    /**
     * Clamps both ratios and turns off the other bar modes. A negative rank hides the rank icon.
     */
    public void setTripleBars(float first, float second, int rank) {
        primaryRatio = MathUtils.clamp(first, 0f, 1f);
        tertiaryRatio = MathUtils.clamp(second, 0f, 1f);
        rankValue = rank;
        showTripleBar = true;
        showDualBar = false;
        showSingleBar = false;
    }

    /**
     * Loads icon 593 the first time the icon is enabled. Disabling it keeps the loaded animation
     * for later reuse.
     */
    public void setIconEnabled(boolean enabled) {
        showIcon = enabled;
        if (enabled && iconAnim == null) {
            iconAnim = Assets.iconLoader.getIcon(593);
        }
    }

    /**
     * Maps pairs of levels to aura effects: 2–3→1, 4–5→2, and so on up to 14–15→7. Levels 0, 1 and
     * anything outside 0–15 clear the aura. For example, level 9 loads effect 4.
     */
    public void setAuraLevel(int level) {
        int effectId;
        switch (level) {
            case 0:
            case 1:
                effectAnim = null;
                return;
            case 2:
            case 3:
                effectId = 1;
                break;
            case 4:
            case 5:
                effectId = 2;
                break;
            case 6:
            case 7:
                effectId = 3;
                break;
            case 8:
            case 9:
                effectId = 4;
                break;
            case 10:
            case 11:
                effectId = 5;
                break;
            case 12:
            case 13:
                effectId = 6;
                break;
            case 14:
            case 15:
                effectId = 7;
                break;
            default:
                effectAnim = null;
                return;
        }
        effectAnim = Assets.subOutfitLoader.getOutfit(effectId);
    }

    public void setBadgeType(int type) {
        this.badgeType = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Ignored while moving or already flashing. It shows the mapped pose for as long as that
     * animation lasts, and tick then restores baseFrame.
     */
    public void playHitFlash(int facing) {
        if (flashing || moving) {
            return;
        }
        currentFrame = mapFacingIndex(facing);
        frameTime = 0f;
        flashing = true;
        flashTime = 0f;
        flashDuration = resolveDuration(currentFrame);
    }

    /**
     * Restarts the 8-second popup timer. Passing null removes the popup, and drawLabel shows the
     * name instead.
     */
    public void setPopupText(String text) {
        popupText = text;
        popupTime = 0f;
    }

    /**
     * Ignored during a move so the walk animation is not replaced. The facing set by startMove
     * applies once the move ends.
     */
    public void setFacing(int facing) {
        if (moving) {
            return;
        }
        baseFrame = directionIndex(facing);
        currentFrame = baseFrame;
        frameTime = 0f;
    }

    /**
     * Renders one frame in this order: timers, badge, body, aura effect, icon, then queued lights.
     * A hidden entity skips everything, including tick, so its timers and movement pause.
     */
    public void draw(SpriteBatch batch, OrthographicCamera camera,
                     GameSettings gameSettings, float delta) {
        if (!visible) {
            return;
        }
        // tick runs first, so this frame's position and animation state are used for everything
        // drawn below.
        tick(delta);
        if (badgeType != 0) {
            Texture badgeTexture = badgeType == 1 ? Assets.targetWhiteTexture
                    : (badgeType == 2 ? Assets.targetRedTexture
                    : (badgeType == 3 ? Assets.targetCyanTexture : null));
            if (badgeTexture != null) {
                float blockSize = gameSettings.getBlockSize();
                // The badge texture is a strip of three 64×44 frames that advance every 0.15 s of
                // frameTime. For example, frameTime 0.4 gives frame 2, so sourceX is 128.
                int sourceX = (int) (frameTime / 0.15f) % 3 * 64;
                // Centres the 64-pixel-wide badge on the tile.
                float badgeX = drawX + (blockSize - 64f) / 2f;
                float badgeY = drawY + blockSize - 29.333334f;
                batch.setColor(Color.WHITE);
                batch.draw(badgeTexture,
                        badgeX,
                        badgeY + 44f,
                        64f,
                        -44f,
                        sourceX,
                        0,
                        64,
                        44,
                        false,
                        false);
            }
        }
        // During a flash the pose is timed from its own start, not from frameTime.
        float animTime = flashing ? flashTime : frameTime;
        // Mobs draw one sprite from their sprite set. The frame is skipped when the set, the
        // region or the offset is missing.
        if (app.ui.UiHelper.isMobId(spriteSetId)) {
            app.assets.LightGroup mob = getSpriteSet();
            if (mob == null) {
                return;
            }
            TextureRegion frame = mob.getSprite(currentFrame, animTime);
            Vector2 offset = mob.getOffset(currentFrame, animTime);
            if (frame == null || offset == null) {
                return;
            }
            batch.draw(frame,
                    drawX + offset.x,
                    drawY + offset.y + frame.getRegionHeight(),
                    frame.getRegionWidth(),
                    -frame.getRegionHeight());
        } else {
            // The subframe comes from the first layer, in slot order, that has this animation. It
            // separates the cache entries for successive steps of one animation.
            int subFrame = 0;
            if (firstAnim != null && firstAnim.hasFrame(currentFrame)) {
                subFrame = firstAnim.frames.get(currentFrame).frameIndexAt(animTime);
            } else if (secondAnim != null && secondAnim.hasFrame(currentFrame)) {
                subFrame = secondAnim.frames.get(currentFrame).frameIndexAt(animTime);
            } else if (thirdAnim != null && thirdAnim.hasFrame(currentFrame)) {
                subFrame = thirdAnim.frames.get(currentFrame).frameIndexAt(animTime);
            }
            composite:
            {
                // The composite is rebuilt only when the frame or subframe changed or nothing is
                // cached. Otherwise the previous sprite is reused without touching LabelCache.
                if (currentFrame != cachedFrame || subFrame != cachedSubFrame || cachedSprite == null) {
                    String lookupKey = cacheKey + "_" + currentFrame + "_" + subFrame;
                    // LabelCache is keyed only by look and frame, so entities with identical looks
                    // share baked sprites.
                    TextureRegion cached = LabelCache.getSprite(lookupKey);
                    if (cached != null) {
                        cachedSprite = cached;
                        cachedFrame = currentFrame;
                        cachedSubFrame = subFrame;
                    } else {
                        // Returns the previous composite's items to the pool before reusing the
                        // shared buffer.
                        recycleAll(batchBuffer);
                        // All three layers use the same priority array, chosen from the current
                        // animation.
                        int[] priority = orderFor(currentFrame);
                        if (firstAnim != null && firstAnim.hasFrame(currentFrame)) {
                            Outfit.AnimationFrames animFrames = firstAnim.frames.get(currentFrame);
                            if (animFrames != null) {
                                TextureRegion[] regions = animFrames.regionsAt(animTime);
                                Vector2[] offsets = animFrames.positionsAt(animTime);
                                int[] animIndices = animFrames.indicesAt(animTime);
                                int[] layers = animFrames.colorLayersAt(animTime);
                                if (regions != null) {
                                    for (int iter = 0; iter < regions.length; iter++) {
                                        if (regions[iter] != null) {
                                            // Slot 0 is the tie-breaker used by batchOrder, so
                                            // this layer draws before the others at equal
                                            // priority.
                                            batchBuffer.add(obtainItem(regions[iter], offsets[iter], animIndices[iter], layers[iter], 0, priority));
                                        }
                                    }
                                }
                            }
                        }
                        if (secondAnim != null && secondAnim.hasFrame(currentFrame)) {
                            Outfit.AnimationFrames animFrames = secondAnim.frames.get(currentFrame);
                            if (animFrames != null) {
                                TextureRegion[] regions = animFrames.regionsAt(animTime);
                                Vector2[] offsets = animFrames.positionsAt(animTime);
                                int[] animIndices = animFrames.indicesAt(animTime);
                                int[] layers = animFrames.colorLayersAt(animTime);
                                if (regions != null) {
                                    for (int iter = 0; iter < regions.length; iter++) {
                                        if (regions[iter] != null) {
                                            batchBuffer.add(obtainItem(regions[iter], offsets[iter], animIndices[iter], layers[iter], 1, priority));
                                        }
                                    }
                                }
                            }
                        }
                        if (thirdAnim != null && thirdAnim.hasFrame(currentFrame)) {
                            Outfit.AnimationFrames animFrames = thirdAnim.frames.get(currentFrame);
                            if (animFrames != null) {
                                TextureRegion[] regions = animFrames.regionsAt(animTime);
                                Vector2[] offsets = animFrames.positionsAt(animTime);
                                int[] animIndices = animFrames.indicesAt(animTime);
                                int[] layers = animFrames.colorLayersAt(animTime);
                                if (regions != null) {
                                    for (int iter = 0; iter < regions.length; iter++) {
                                        if (regions[iter] != null) {
                                            batchBuffer.add(obtainItem(regions[iter], offsets[iter], animIndices[iter], layers[iter], 2, priority));
                                        }
                                    }
                                }
                            }
                        }
                        // Sorted before use, both for direct drawing and for baking.
                        batchBuffer.sort(batchOrder);
                        // Without budget the pieces are drawn directly with per-layer tints.
                        // cachedFrame is not updated, so the next frame tries the cache or a bake
                        // again.
                        if (!LabelCache.hasBudget()) {
                            for (int i = 0; i < batchBuffer.size(); i++) {
                                BatchItem item = batchBuffer.get(i);
                                // Layers 1 to 4 use the primary to quaternary tints; any other
                                // layer draws untinted.
                                switch (item.layer) {
                                    case 1:
                                        batch.setColor(colorPrimary);
                                        break;
                                    case 2:
                                        batch.setColor(colorSecondary);
                                        break;
                                    case 3:
                                        batch.setColor(colorTertiary);
                                        break;
                                    case 4:
                                        batch.setColor(colorQuaternary);
                                        break;
                                    default:
                                        batch.setColor(Color.WHITE);
                                        break;
                                }
                                batch.draw(item.region,
                                        drawX + item.offset.x,
                                        drawY + item.offset.y + item.region.getRegionHeight(),
                                        item.region.getRegionWidth(),
                                        -item.region.getRegionHeight());
                            }
                            batch.setColor(Color.WHITE);
                            // Layers were drawn directly, so no cached sprite is drawn this frame.
                            break composite;
                        } else {
                            // Ending an active SpriteBatch flushes what was queued so far. begin
                            // restores drawing for the rest of this method.
                            boolean wasActive = batch.isDrawing();
                            if (wasActive) {
                                batch.end();
                            }
                            cached = LabelCache.bakeSprite(
                                    lookupKey,
                                    batchBuffer,
                                    colorPrimary,
                                    colorSecondary,
                                    colorTertiary,
                                    colorQuaternary);
                            if (wasActive) {
                                batch.begin();
                            }
                            // If the bake returns null, nothing is drawn below, and the null
                            // cachedSprite forces another attempt next frame.
                            cachedSprite = cached;
                            cachedFrame = currentFrame;
                            cachedSubFrame = subFrame;
                        }
                    }
                }
                // The baked composite is a 128×128 region drawn 64 pixels left and above the tile
                // position and flipped like the other sprites.
                if (cachedSprite != null) {
                    batch.setColor(Color.WHITE);
                    batch.draw(cachedSprite,
                            drawX - 64f,
                            drawY - 64f + 128f,
                            128f,
                            -128f);
                }
            }
        }
        // The aura effect is drawn over the body and runs on unscaled elapsed time.
        batch.setColor(Color.WHITE);
        RegionAnimation animation = effectAnim;
        if (animation != null) {
            TextureRegion effectRegion = animation.regionAt(elapsed);
            Vector2 offset = animation.pointAt(elapsed);
            if (effectRegion != null && offset != null) {
                batch.draw(effectRegion,
                        drawX + offset.x,
                        drawY + offset.y + effectRegion.getRegionHeight(),
                        effectRegion.getRegionWidth(),
                        -effectRegion.getRegionHeight());
            }
        }
        drawIcon(batch, gameSettings);
        // Adds the current mob animation's light when its strength is positive; the strength is
        // used as the light effect id.
        app.assets.LightGroup mob = getSpriteSet();
        if (mob != null) {
            app.assets.LightGroup.LightAnimation anim = mob.animations.get(currentFrame);
            if (anim != null && anim.getStrength() > 0) {
                queueOverlay(anim.getStrength(),
                        anim.getColor(),
                        0f,
                        0f,
                        animTime);
            }
        }
        if (animation != null && animation.getLightStrength() > 0) {
            queueOverlay(animation.getLightStrength(),
                    animation.getLightColor(),
                    0f,
                    0f,
                    elapsed);
        }
    }

    /**
     * Hidden entities and unitType 2 get no bars.
     */
    public void drawHealthBars(SpriteBatch batch, OrthographicCamera camera,
                               GameSettings gameSettings) {
        if (!visible || unitType == 2) {
            return;
        }
        drawBars(batch, camera, gameSettings);
    }

    public void drawLabel(SpriteBatch batch, GameSettings gameSettings,
                          float delta) {
        // Under debugOverlay a label is drawn even when hidden or of unitType 2; otherwise both
        // conditions must allow it.
        if (!debugOverlay && !(visible && unitType != 2)) {
            return;
        }
        if (popupText != null) {
            drawPopup(batch, gameSettings, popupText, delta);
        } else {
            drawName(batch, gameSettings, delta);
        }
    }

    /**
     * Clears dual mode but leaves triple mode, which drawBars checks first.
     */
    public void setSingleBar(float ratio) {
        primaryRatio = MathUtils.clamp(ratio, 0f, 1f);
        showSingleBar = true;
        showDualBar = false;
    }

    /**
     * applySpeed divides by moveDuration, so the new step duration only changes the stored value
     * used by later moves.
     */
    public void setStepDurationMs(int stepDurationMs) {
        this.stepDurationMs = stepDurationMs > 0 ? stepDurationMs : 700;
        // When the step duration changes during a move, speedScale is recomputed for the animation
        // currently playing.
        if (moving && lastFacing != -1) {
            applySpeed(lastFacing, moveDuration);
        }
    }

    public int getStepDurationMs() {
        return stepDurationMs;
    }

    public ActionEvent getPosition() {
        return position;
    }

    /**
     * Looks the set up on each call. draw calls it for outfit entities too, and its light branch
     * runs only if the lookup returns a set.
     */
    public app.assets.LightGroup getSpriteSet() {
        return Assets.mobLoader.get(spriteSetId);
    }

    public String getName() {
        return name;
    }

    public int getUnitType() {
        return unitType;
    }

    public int getUid() {
        return uid;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Starts a one-cell move. Any unfinished move is completed instantly and its delta applied,
     * and any flash is cancelled. Directions 0, 1, 2 and 3 give walk animations 6, 9, 7 and 8 with
     * deltas (0,-1), (1,0), (0,1) and (-1,0). Other directions use the idle frame and do not move.
     * For example, direction 1 with distance 32 from drawX 64 targets 96 using animation 9 and
     * idle 5.
     */
    public void startMove(int direction, float distance, float durationSeconds) {
        int animFrame;
        if (flashing) {
            flashing = false;
            flashTime = 0f;
        }
        if (moving) {
            drawX = moveTargetX;
            drawY = moveTargetY;
            position = new ActionEvent(position.getX() + moveDeltaX, position.getY() + moveDeltaY, position.getZ());
            moving = false;
        }
        switch (direction) {
            case 3:
                animFrame = 8;
                moveDeltaX = -1;
                moveDeltaY = 0;
                break;
            case 2:
                animFrame = 7;
                moveDeltaX = 0;
                moveDeltaY = 1;
                break;
            case 1:
                animFrame = 9;
                moveDeltaX = 1;
                moveDeltaY = 0;
                break;
            case 0:
                animFrame = 6;
                moveDeltaX = 0;
                moveDeltaY = -1;
                break;
            default:
                animFrame = directionIndex(direction);
                moveDeltaX = 0;
                moveDeltaY = 0;
                break;
        }
        baseFrame = directionIndex(direction);
        // Keeping frameTime when the same walk animation continues makes back-to-back steps play
        // as one cycle instead of restarting.
        if (currentFrame != animFrame) {
            frameTime = 0f;
        }
        currentFrame = animFrame;
        lastFacing = animFrame;
        moveDuration = durationSeconds;
        applySpeed(animFrame, durationSeconds);
        moveStartX = drawX;
        moveStartY = drawY;
        // distance is added directly to the pixel coordinates, so it must already be in
        // drawing units.
        moveTargetX = drawX + moveDeltaX * distance;
        moveTargetY = drawY + moveDeltaY * distance;
        moveElapsed = 0f;
        moving = true;
    }

    /**
     * Draws the name below the tile, centred, with a one-unit black outline made of four offset
     * copies. The projection is scaled by delta and y-flipped, so font coordinates are divided by
     * delta.
     */
    public void drawName(SpriteBatch batch, GameSettings gameSettings,
                         float delta) {
        if (!debugOverlay && unitType == 2) {
            return;
        }
        String label = buildLabel(gameSettings);
        BitmapFont font = Assets.getFont(label);
        if (nameLabel == null || !label.equals(nameLabelText)) {
            nameLabel = new GlyphLayout(font, label);
            nameLabelText = label;
        }
        // The layout is measured in font units, so multiplying by delta gives its width on screen
        // for centring.
        float textWidth = nameLabel.width * delta;
        float blockSize = gameSettings.getBlockSize();
        float baseX = drawX + (blockSize - textWidth) / 2f;
        // unitType 1, 5 and 6 show green, 3 yellow, 4 red and any other value white. Type 1 names
        // starting with "GM-" or "PM-", in any case, switch to red or blue.
        Color color = unitType == 1 ? Color.GREEN
                : (unitType == 3 ? Color.YELLOW
                : (unitType == 4 ? Color.RED
                : (unitType == 5 ? Color.GREEN
                : (unitType == 6 ? Color.GREEN : Color.WHITE))));
        if (unitType == 1 && name != null) {
            if (name.regionMatches(true, 0, "GM-", 0, 3)) {
                color = Color.RED;
            } else if (name.regionMatches(true, 0, "PM-", 0, 3)) {
                color = Color.BLUE;
            }
        }
        // Leaves 30 pixels of room when bars are shown and 20 otherwise.
        float barSpace = (showSingleBar || showDualBar || showTripleBar)
                ? 30f
                : 20f;
        float shift = blockSize * 0.04f;
        float baseY = drawY - barSpace - shift;
        float originalScaleX = font.getData().scaleX;
        float originalScaleY = font.getData().scaleY;
        // Saves the projection so the finally block restores it, along with the font colour, even
        // if drawing throws.
        savedTransform.set(batch.getProjectionMatrix());
        try {
            font.getData().setScale(originalScaleX, originalScaleY);
            // Scaling by (delta, -delta) flips y. For example, with delta 0.5 a baseX of 100
            // becomes localX 200, and baseY 80 becomes localY -160.
            scaledTransform.set(savedTransform).scale(delta, -delta, 1f);
            batch.setProjectionMatrix(scaledTransform);
            float invDelta = 1f / delta;
            float localX = baseX * invDelta;
            float localY = -baseY * invDelta;
            font.setColor(Color.BLACK);
            font.draw(batch, label, localX - 1f, localY);
            font.draw(batch, label, localX + 1f, localY);
            font.draw(batch, label, localX, localY - 1f);
            font.draw(batch, label, localX, localY + 1f);
            font.setColor(color);
            font.draw(batch, label, localX, localY);
        } finally {
            batch.setProjectionMatrix(savedTransform);
            font.getData().setScale(originalScaleX, originalScaleY);
            font.setColor(Color.WHITE);
        }
    }

    /**
     * Draws the popup text in yellow, wrapped to five tiles wide and centred on the tile, with
     * "name:" placed below it. Both have black outlines. Line spacing is cut to 80% and the font
     * metrics are restored in finally.
     */
    public void drawPopup(SpriteBatch batch, GameSettings gameSettings,
                          String text, float delta) {
        if (text == null || text.isEmpty()) {
            return;
        }
        String header = (name == null ? "" : name) + ":";
        BitmapFont font = Assets.getFont(header + " " + text);
        float blockSize = gameSettings.getBlockSize();
        float wrapWidth = blockSize * 5f;
        float originalScaleX = font.getData().scaleX;
        float originalScaleY = font.getData().scaleY;
        float originalDown = font.getData().down;
        float originalLineHeight = font.getData().lineHeight;
        font.getData().down = originalDown * 0.8f;
        font.getData().lineHeight = originalLineHeight * 0.8f;
        savedTransform.set(batch.getProjectionMatrix());
        try {
            // Measuring with the font scaled by delta gives the layout heights in screen units.
            // The scale is reset before drawing because the projection applies delta itself.
            font.getData().setScale(originalScaleX * delta, originalScaleY * delta);
            // A layout is rebuilt when its text or scale changes, because its height is used for
            // placement.
            if (titleLabel == null || !text.equals(titleText) || titleScale != delta) {
                titleLabel = new GlyphLayout(font, text, Color.YELLOW, wrapWidth, 1, true);
                titleText = text;
                titleScale = delta;
            }
            if (subtitleLabel == null || !header.equals(subtitleText) || subtitleScale != delta) {
                subtitleLabel = new GlyphLayout(font, header);
                subtitleText = header;
                subtitleScale = delta;
            }
            float subtitleHeight = subtitleLabel.height;
            // The popup sits 0.35 tiles above the entity when bars are shown and 0.3 tiles
            // otherwise.
            float gap = (showSingleBar || showDualBar || showTripleBar) ? 0.35f : 0.3f;
            float topY = drawY - blockSize * gap;
            float baseX = drawX + blockSize / 2f - wrapWidth / 2f;
            float titleHeight = titleLabel.height;
            font.getData().setScale(originalScaleX, originalScaleY);
            scaledTransform.set(savedTransform).scale(delta, -delta, 1f);
            batch.setProjectionMatrix(scaledTransform);
            float invDelta = 1f / delta;
            float localX = baseX * invDelta;
            // The header's baseline sits 1.5 header heights beyond the title's, which leaves half
            // a line of gap between them.
            float topLocalY = -(topY - titleHeight) * invDelta;
            float bottomLocalY = -(topY - titleHeight - subtitleHeight - 0.5f * subtitleHeight) * invDelta;
            float localWidth = wrapWidth * invDelta;
            font.setColor(Color.BLACK);
            // Alignment 1 is libGDX Align.center, so each line is centred within localWidth. The
            // true flag wraps the popup text; the header is drawn unwrapped.
            font.draw(batch, text, localX - 1f, topLocalY, localWidth, 1, true);
            font.draw(batch, text, localX + 1f, topLocalY, localWidth, 1, true);
            font.draw(batch, text, localX, topLocalY - 1f, localWidth, 1, true);
            font.draw(batch, text, localX, topLocalY + 1f, localWidth, 1, true);
            font.setColor(Color.YELLOW);
            font.draw(batch, text, localX, topLocalY, localWidth, 1, true);
            font.setColor(Color.BLACK);
            font.draw(batch, header, localX - 1f, bottomLocalY, localWidth, 1, false);
            font.draw(batch, header, localX + 1f, bottomLocalY, localWidth, 1, false);
            font.draw(batch, header, localX, bottomLocalY - 1f, localWidth, 1, false);
            font.draw(batch, header, localX, bottomLocalY + 1f, localWidth, 1, false);
            font.setColor(Color.YELLOW);
            font.draw(batch, header, localX, bottomLocalY, localWidth, 1, false);
        } finally {
            batch.setProjectionMatrix(savedTransform);
            font.getData().setScale(originalScaleX, originalScaleY);
            font.getData().down = originalDown;
            font.getData().lineHeight = originalLineHeight;
            font.setColor(Color.WHITE);
        }
    }
}
