/*
 * Draws one player or mob each frame at the camera position, shifted by offsets given in block
 * units, and can show a timed chat label above it. Each call to draw first runs update, which
 * advances the timers and ends any running transition. Mobs are drawn from a single animation.
 * Players stack up to three outfit layers, which are either baked into one cached 128 by 128
 * sprite per state and frame or, when LabelCache has no budget, drawn layer by layer. A sub outfit
 * and an optional overlay icon are then drawn on top. Light effects are queued into
 * EntityView.overlayQueue. The state fields follow setFacing, begin/deactivate and startAnimation,
 * and appearance changes should go through setPlayerData.
 */
package app.listener;

import app.assets.Assets;
import app.assets.FrameAnimation;
import app.assets.LightGroup;
import app.assets.Outfit;
import app.assets.RegionAnimation;
import app.assets.TintedEffectAnimation;
import app.cache.GameSettings;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import app.ui.UiHelper;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * States 1 to 5 are idle facings, 6 to 9 are the active states reached through begin, and 10 to 13
 * are one-shot actions started by startAnimation that run for transitionDuration seconds.
 */
public class PlayerRenderer {

    /**
     * Anchor point written by every draw call before any early return; the getters return the
     * value from the last frame.
     */
    private float screenX, screenY;

    /**
     * Copy of the anchor read by drawLabel, so a label drawn before the first draw is placed
     * relative to 0,0.
     */
    private float labelX, labelY;

    private int lastSortKey = -1;
    private boolean needsReset = true;

    /**
     * Wrapped layout of the message, reused while the text and scale stay the same; only its
     * height is read.
     */
    private GlyphLayout labelLayout = null;
    private String labelText = null;
    private float labelScale = -1;

    /**
     * Layout of the prefix with its colon, cached the same way as the message layout; its height
     * sets the prefix line spacing.
     */
    private GlyphLayout prefixLayout = null;
    private String prefixText = null;
    private float prefixScale = -1;

    /**
     * cacheKey describes the appearance, while cachedState and cachedVariant hold the state and
     * frame baked into cachedRegion; a cachedState of -1 matches no state and forces a rebuild.
     */
    private String cacheKey = "";
    private int cachedState = -1;
    private int cachedVariant = -1;
    private TextureRegion cachedRegion = null;

    /**
     * Mutable tints filled by updateColors from the four packed RGB fields; items with layer 1 to
     * 4 are drawn or baked with these.
     */
    private final Color colorType1 = new Color(1, 1, 1, 1);
    private final Color colorType2 = new Color(1, 1, 1, 1);
    private final Color colorType3 = new Color(1, 1, 1, 1);
    private final Color colorType4 = new Color(1, 1, 1, 1);

    private boolean overlayEnabled = false;

    private TintedEffectAnimation overlayFrame = null;

    /**
     * Per-instance list of layer items for the frame being rebuilt; its items are borrowed from
     * spritePool and handed back by recycleLayers.
     */
    private final List<EntityView.BatchItem> layerBuffer = new ArrayList<>(16);

    private boolean enabledFlag = true;

    /**
     * Offsets in blocks subtracted from the camera position; with the default 2 and a block size
     * of 32 the anchor sits 64 pixels left of the camera.
     */
    private float offsetXFactor = 2.0f;
    private float offsetYFactor = 0f;

    /**
     * The message is cleared by update once messageTimer reaches 8 seconds; messageColorType
     * selects the label colour in drawLabel.
     */
    private String messageText = null;
    private float messageTimer = 0f;
    private int messageColorType = 0;
    private String messagePrefix = null;

    /**
     * Active state 6 to 9 chosen by begin, or -1 when not active; updateSpeedScale prefers it over
     * targetState.
     */
    private int currentLevel = -1;
    /**
     * Wanted animation length in milliseconds; updateSpeedScale turns it into speedScale.
     */
    private int duration = 600;
    /**
     * speedScale only scales animTime, while elapsedTime runs at real speed and drives the sub
     * outfit and the overlay.
     */
    private float speedScale = 1.0f;
    private float elapsedTime = 0f;

    /**
     * Appearance fields are public, but only setPlayerData refreshes the tints and the cache key,
     * so assigning them directly leaves the drawn sprite unchanged.
     */
    public final GameSettings host;
    public int typeId, effectId, layerOneId, layerTwoId, layerThreeId, layerFourId;
    public int colorTwoRgb, colorOneRgb, colorThreeRgb, colorFourRgb;
    public int variant;

    /**
     * targetState is the base facing 1 to 5 that the renderer returns to, and currentState is the
     * state actually drawn.
     */
    private int targetState;
    private int currentState;
    private boolean active;
    private boolean transitioning;
    private float transitionDuration;
    private float transitionTimer;
    private float animTime;

    /**
     * getOrder picks one of these by state and passes it into every layer item built for that
     * frame.
     */
    private static final int[] orderFirst = { 4, 3, 0, 6, 8, 9, 2, 5 };
    private static final int[] orderSecond = { 5, 3, 0, 6, 8, 9, 2, 4 };
    private static final int[] orderThird = { 3, 0, 6, 8, 9, 2, 4, 5 };

    /**
     * Starts idle in state 3, inactive; with all RGB fields 0 the tints become opaque black
     * (0,0,0,1).
     */
    public PlayerRenderer(GameSettings host) {
        this.host = host;
        this.typeId = 0;
        this.effectId = 0;
        this.layerOneId = 0;
        this.layerTwoId = 0;
        this.layerThreeId = 0;
        this.layerFourId = 0;
        this.colorTwoRgb = 0;
        this.colorOneRgb = 0;
        this.colorThreeRgb = 0;
        this.colorFourRgb = 0;
        this.variant = 0;
        this.targetState = 3;
        this.currentState = 3;
        this.active = false;
        this.transitioning = false;
        this.transitionDuration = 0f;
        this.transitionTimer = 0f;
        this.animTime = 0f;

        updateColors();
        rebuildCacheKey();
    }

    /**
     * Scratch matrices shared by all renderers: batchTransform saves the projection in drawLabel,
     * and textTransform holds the scaled and flipped text projection.
     */
    private static final Matrix4 batchTransform = new Matrix4();
    private static final Matrix4 textTransform = new Matrix4();

    /**
     * Free list of layer items shared by every renderer, so rebuilding a frame reuses items
     * instead of allocating them.
     */
    private static final List<EntityView.BatchItem> spritePool = new ArrayList<>(128);

    /**
     * Sorts layer items by ascending sortKey; items with equal keys keep their index order.
     */
    private static final Comparator<EntityView.BatchItem> drawOrder = new Comparator<EntityView.BatchItem>() {
        @Override
        public int compare(EntityView.BatchItem a, EntityView.BatchItem b) {
            if (a.sortKey != b.sortKey)
                return Integer.compare(a.sortKey, b.sortKey);
            return Integer.compare(a.index, b.index);
        }
    };

    /**
     * animTime advances at delta times speedScale and elapsedTime at raw delta, for example delta
     * 0.1 with speed 0.5 adds 0.05 and 0.1.
     */
    private void update(float delta) {
        animTime += delta * speedScale;
        elapsedTime += delta;

        if (messageText != null) {
            messageTimer += delta;
            if (messageTimer >= 8.0f) {
                messageText = null;
                messageTimer = 0f;
            }
        }

        // When a one-shot action ends, an active renderer moves to the active state for its facing
        // (targetState 4 gives 8), and an inactive one moves back to targetState.
        if (transitioning) {
            transitionTimer += delta;
            if (transitionTimer >= transitionDuration) {
                transitioning = false;
                if (active) {

                    switch (targetState) {
                        case 2:
                            currentState = 6;
                            break;
                        case 3:
                            currentState = 7;
                            break;
                        case 4:
                            currentState = 8;
                            break;
                        case 5:
                            currentState = 9;
                            break;
                        default:
                            currentState = targetState;
                            break;
                    }
                } else {
                    currentState = targetState;
                }
                // Restarting animTime makes the next state begin at its first frame.
                animTime = 0f;
            }
        }
    }

    /**
     * Unpacks 0xRRGGBB into 0 to 1 channels with alpha always 1; for example 0xFF8000 gives (1,
     * 0.502, 0, 1), and the top byte is ignored.
     */
    private void updateColors() {
        colorType1.set(((colorOneRgb >> 16) & 0xFF) / 255f, ((colorOneRgb >> 8) & 0xFF) / 255f,
                (colorOneRgb & 0xFF) / 255f, 1f);
        colorType2.set(((colorTwoRgb >> 16) & 0xFF) / 255f, ((colorTwoRgb >> 8) & 0xFF) / 255f,
                (colorTwoRgb & 0xFF) / 255f, 1f);
        colorType3.set(((colorThreeRgb >> 16) & 0xFF) / 255f, ((colorThreeRgb >> 8) & 0xFF) / 255f,
                (colorThreeRgb & 0xFF) / 255f, 1f);
        colorType4.set(((colorFourRgb >> 16) & 0xFF) / 255f, ((colorFourRgb >> 8) & 0xFF) / 255f,
                (colorFourRgb & 0xFF) / 255f, 1f);
    }

    /**
     * Ignored during an action or while active, so facing changes cannot interrupt either one;
     * directions 0 to 3 map to states 2, 5, 3 and 4.
     */
    public void setFacing(int direction) {
        if (transitioning || active)
            return;
        // Directions outside 0 to 3 give state 1.
        int newState = 1;
        switch (direction) {
            case 3:
                newState = 4;
                break;
            case 2:
                newState = 3;
                break;
            case 1:
                newState = 5;
                break;
            case 0:
                newState = 2;
                break;
            default:
                break;
        }

        // Repeating the same facing while already in it keeps animTime running, so the idle cycle
        // does not restart; otherwise both states jump to the new facing from frame zero.
        if (newState != targetState || currentState != targetState) {
            targetState = newState;
            currentState = newState;
            animTime = 0f;
        }
    }

    /**
     * The parameter order starts with effectId before typeId and colorTwoRgb before colorOneRgb.
     * Rebuilding the cache key resets cachedState, so the next draw bakes or looks up a new
     * sprite.
     */
    public void setPlayerData(int effectId, int typeId, int layerOneId, int layerTwoId, int layerThreeId, int layerFourId,
            int colorTwoRgb, int colorOneRgb, int colorThreeRgb, int colorFourRgb, int variant) {
        this.effectId = effectId;
        this.typeId = typeId;
        this.layerOneId = layerOneId;
        this.layerTwoId = layerTwoId;
        this.layerThreeId = layerThreeId;
        this.layerFourId = layerFourId;

        this.colorTwoRgb = colorTwoRgb;
        this.colorOneRgb = colorOneRgb;
        this.colorThreeRgb = colorThreeRgb;
        this.colorFourRgb = colorFourRgb;

        this.variant = variant;
        this.needsReset = true;
        updateColors();
        rebuildCacheKey();
    }

    // Layer draw order used for the given animation state.
    public int[] getOrder(int state) {
        // Each idle facing shares its order with its active and action states, for example 5, 9
        // and 13 all use orderFirst.
        switch (state) {
            case 5:
            case 9:
            case 13:
                return orderFirst;
            case 2:
            case 4:
            case 6:
            case 8:
            case 12:
                return orderSecond;
            default:
                return orderThird;
        }
    }

    /**
     * Draws the message wrapped to five blocks and centred on the anchor, with an optional
     * "prefix:" line offset from it. Every string is drawn four times in black at one-unit offsets
     * to make an outline, then once in colour. Font scale, line metrics, colour and the batch
     * projection are changed only inside the try block and are restored in finally.
     */
    public void drawLabel(SpriteBatch batch, GameSettings host, String text, float scale) {
        if (text == null || text.isEmpty())
            return;

        // A prefix "Ann" becomes "Ann:", and the font is chosen from the full string "Ann: text"
        // so that one font covers both strings.
        String prefix = (this.messagePrefix != null) ? this.messagePrefix : "";
        String prefixRaw = prefix.isEmpty() ? "" : prefix + ":";
        BitmapFont font = Assets.getFont(prefixRaw.isEmpty() ? text : prefixRaw + " " + text);

        int usernameColorType = this.messageColorType;
        Color msgColor;
        // Type 1 is white, 2 is cyan, 3 is a fixed hex colour, and 0 or any other value gives
        // yellow.
        switch (usernameColorType) {
            case 1:
                msgColor = Color.WHITE;
                break;
            case 2:
                msgColor = Color.CYAN;
                break;
            case 3:
                msgColor = Color.valueOf("bee2ff");
                break;
            default:
                msgColor = Color.YELLOW;
                break;
        }
        float pixel = host.getBlockSize();
        // The wrap width is five blocks; with a block size of 32 the label box is 160 pixels wide.
        float maxWidth = pixel * 5f;

        final float chatFontScale = 0.8f;
        float origScaleX = font.getData().scaleX;
        float origScaleY = font.getData().scaleY;

        float origDown = font.getData().down;
        float origLineHeight = font.getData().lineHeight;
        // Line metrics are shrunk to 0.8 so wrapped lines sit closer together; the finally block
        // puts the saved values back.
        font.getData().down = origDown * chatFontScale;
        font.getData().lineHeight = origLineHeight * chatFontScale;

        // The current projection is copied into the shared matrix so that finally can restore it,
        // even if a draw throws.
        Matrix4 originalTransform = batchTransform;
        originalTransform.set(batch.getProjectionMatrix());
        try {
            // The scale is applied only while building layouts, so their heights are in world
            // units; it is reset before drawing because textTransform then does the scaling.
            font.getData().setScale(origScaleX * scale, origScaleY * scale);

            if (labelLayout == null || !text.equals(labelText) || labelScale != scale) {
                labelLayout = new GlyphLayout(font, text, msgColor, maxWidth,
                        1, true);
                labelText = text;
                labelScale = scale;
            }

            float currentLineHeight = font.getData().lineHeight;

            float userLineHeight = currentLineHeight;
            if (!prefixRaw.isEmpty()) {
                if (prefixLayout == null || !prefixRaw.equals(prefixText) || prefixScale != scale) {
                    prefixLayout = new GlyphLayout(font, prefixRaw);
                    prefixText = prefixRaw;
                    prefixScale = scale;
                }

                userLineHeight = prefixLayout.height;
            }

            // Works out to labelY minus 0.2 blocks, for example labelY minus 6.4 with a block size
            // of 32.
            float userDrawY = labelY + pixel - 1.2f * pixel;
            // Centres the 160-pixel box on labelX plus half a block: with a block size of 32,
            // drawX is labelX + 16 - 80.
            float drawX = labelX + pixel / 2f - maxWidth / 2f;

            float labelHeight = labelLayout.height;

            font.getData().setScale(origScaleX, origScaleY);

            // Scaling by scale and -scale lets text coordinates be divided by scale and negated;
            // with scale 2, world x 100 becomes render x 50 and maps back to 100.
            textTransform.set(originalTransform).scale(scale, -scale, 1f);
            batch.setProjectionMatrix(textTransform);

            float invScale = 1f / scale;
            float renderX = drawX * invScale;
            float renderY = -(userDrawY - labelHeight) * invScale;
            // The prefix baseline is offset from the message by 1.5 prefix line heights beyond the
            // message height.
            float prefixRenderY = -(userDrawY - labelHeight - userLineHeight - userLineHeight * 0.5f) * invScale;
            float renderWidth = maxWidth * invScale;

            final Color shadowColor = Color.BLACK;

            font.setColor(shadowColor);
            font.draw(batch, text, renderX - 1f, renderY, renderWidth, 1, true);
            font.draw(batch, text, renderX + 1f, renderY, renderWidth, 1, true);
            font.draw(batch, text, renderX, renderY - 1f, renderWidth, 1, true);
            font.draw(batch, text, renderX, renderY + 1f, renderWidth, 1, true);

            font.setColor(msgColor);
            // Alignment 1 centres each line within renderWidth, and true enables wrapping; the
            // prefix is drawn unwrapped.
            font.draw(batch, text, renderX, renderY, renderWidth, 1, true);

            if (!prefixRaw.isEmpty()) {

                font.setColor(shadowColor);
                font.draw(batch, prefixRaw, renderX - 1f, prefixRenderY, renderWidth, 1, false);
                font.draw(batch, prefixRaw, renderX + 1f, prefixRenderY, renderWidth, 1, false);
                font.draw(batch, prefixRaw, renderX, prefixRenderY - 1f, renderWidth, 1, false);
                font.draw(batch, prefixRaw, renderX, prefixRenderY + 1f, renderWidth, 1, false);

                font.setColor(msgColor);
                font.draw(batch, prefixRaw, renderX, prefixRenderY, renderWidth, 1, false);
            }

        } finally {
            batch.setProjectionMatrix(originalTransform);
            font.getData().setScale(origScaleX, origScaleY);

            font.getData().down = origDown;
            font.getData().lineHeight = origLineHeight;

            // The font is left white, so later users do not inherit the message colour.
            font.setColor(Color.WHITE);
        }
    }

    public int getDuration() {
        return duration;
    }

    public float getScreenX() {
        return screenX;
    }

    public float getScreenY() {
        return screenY;
    }

    /**
     * Order matters: update runs first, then the body (mob or outfit layers), then the sub outfit
     * and finally the overlay, each drawn over the previous one.
     */
    public void draw(SpriteBatch batch, OrthographicCamera camera, float delta) {
        update(delta);

        boolean isUseItemTransition = transitioning && (currentState == 10
                || currentState == 11
                || currentState == 12
                || currentState == 13);

        // Actions 10 to 13 pick their frames by transitionTimer, so the frames track the action's
        // progress without speedScale; every other state uses animTime.
        float visualTimer = (transitioning && isUseItemTransition) ? transitionTimer : animTime;

        float offX = offsetXFactor * host.getBlockSize();
        float offY = offsetYFactor * host.getBlockSize();

        float cx = camera.position.x - offX;
        float cy = camera.position.y - offY;

        this.screenX = cx;
        this.screenY = cy;

        this.labelX = cx;
        this.labelY = cy;

        int state = currentState;

        // Mobs skip the outfit and cache path: a missing mob or frame stops the draw, so no sub
        // outfit or overlay is drawn either.
        if (UiHelper.isMobId(typeId)) {
            LightGroup mobLight = Assets.mobLoader.get(typeId);
            if (mobLight == null)
                return;

            TextureRegion frame = mobLight.getSprite(state, visualTimer);
            Vector2 off = mobLight.getOffset(state, visualTimer);
            if (frame == null)
                return;

            float ox_sub = off.x + cx;
            float oy_sub = off.y + cy;
            // Drawing from y plus the height with a negative height flips the region vertically;
            // the position is rounded to whole pixels.
            batch.draw(frame, MathUtils.round(ox_sub), MathUtils.round(oy_sub + frame.getRegionHeight()), frame.getRegionWidth(), -frame.getRegionHeight());

            LightGroup.LightAnimation subLightAnim = mobLight.animations.get(state);
            if (subLightAnim != null) {
                int subIntensity = subLightAnim.getStrength();
                if (subIntensity > 0) {
                    queueEffect(subIntensity, subLightAnim.getColor(), cx, cy, visualTimer);
                }
            }

            // subOutfitIdFromCode returns -1 when effectId has no sub outfit, and then nothing extra is
            // drawn.
            int levelCode = app.ui.UiHelper.subOutfitIdFromCode(effectId);

            if (levelCode != -1) {

                RegionAnimation subOutfit = Assets.subOutfitLoader.getOutfit(levelCode);

                if (subOutfit != null) {
                    TextureRegion soFrame = subOutfit.regionAt(elapsedTime);
                    Vector2 soOff = subOutfit.pointAt(elapsedTime);

                    if (soFrame != null) {
                        float sOx = soOff.x + cx;
                        float sOy = soOff.y + cy;
                        batch.draw(soFrame, MathUtils.round(sOx), MathUtils.round(sOy + soFrame.getRegionHeight()), soFrame.getRegionWidth(), -soFrame.getRegionHeight());
                        if (subOutfit.getLightStrength() > 0)
                            queueEffect(subOutfit.getLightStrength(), subOutfit.getLightColor(), cx, cy, elapsedTime);
                    }
                }
            }

            drawOverlay(batch, cx, cy, elapsedTime);
            return;
        }

        Outfit outfit2 = null;
        Outfit outfit1 = null;
        Outfit outfit3 = null;

        // A layer id of 0 means no outfit, and no lookups happen at all while the loader is null.
        if (app.assets.Assets.outfitLoader != null) {
            outfit3 = (layerThreeId != 0) ? app.assets.Assets.outfitLoader.getOutfit(layerThreeId) : null;
            outfit2 = (layerTwoId != 0) ? app.assets.Assets.outfitLoader.getOutfit(layerTwoId) : null;
            outfit1 = (layerOneId != 0) ? app.assets.Assets.outfitLoader.getOutfit(layerOneId) : null;
        }

        // The frame index comes from the first of layers three, two and one that has the state,
        // and stays 0 when none does.
        int baseFrame = 0;

        if (outfit3 != null && outfit3.hasFrame(state)) {
            baseFrame = outfit3.frames.get(state).frameIndexAt(visualTimer);
        } else if (outfit2 != null && outfit2.hasFrame(state)) {
            baseFrame = outfit2.frames.get(state).frameIndexAt(visualTimer);
        } else if (outfit1 != null && outfit1.hasFrame(state)) {
            baseFrame = outfit1.frames.get(state).frameIndexAt(visualTimer);
        }

        // A rebuild happens when the state or frame changes; for example state 8, frame 2 uses the
        // key cacheKey + "_8_2", which other renderers with the same appearance can share.
        boolean cacheValid = (state == cachedState);
        boolean layersDrawn = false;

        // The outfit layers are baked into one cached sprite per state and frame.
        if (!cacheValid || baseFrame != cachedVariant || cachedRegion == null) {
            String key = cacheKey + "_" + state + "_" + baseFrame;

            TextureRegion cached = LabelCache.getSprite(key);

            if (cached != null) {
                cachedRegion = cached;
                cachedState = currentState;
                cachedVariant = baseFrame;
            } else {
                // The previous frame's items go back to the pool before new ones are taken.
                recycleLayers(layerBuffer);
                int[] order = getOrder(state);

                // regs, positions, indices and colour offsets are read as parallel arrays by
                // index; null regions are skipped, and each colour offset is passed as the item's
                // sort key.
                if (outfit3 != null && outfit3.hasFrame(state)) {
                    app.assets.Outfit.AnimationFrames frames = outfit3.frames.get(state);
                    TextureRegion[] regs = frames.regionsAt(visualTimer);
                    Vector2[] positions = frames.positionsAt(visualTimer);
                    int[] indices = frames.indicesAt(visualTimer);
                    int[] offsets = frames.colorLayersAt(visualTimer);
                    if (regs != null) {
                        for (int i = 0; i < regs.length; i++) {
                            if (regs[i] != null) {
                                layerBuffer.add(obtainLayer(regs[i], positions[i], indices[i], offsets[i], 0, order));
                            }
                        }
                    }
                }

                if (outfit2 != null && outfit2.hasFrame(state)) {
                    app.assets.Outfit.AnimationFrames frames = outfit2.frames.get(state);
                    TextureRegion[] regs = frames.regionsAt(visualTimer);
                    Vector2[] positions = frames.positionsAt(visualTimer);
                    int[] indices = frames.indicesAt(visualTimer);
                    int[] offsets = frames.colorLayersAt(visualTimer);
                    if (regs != null) {
                        for (int i = 0; i < regs.length; i++) {
                            if (regs[i] != null) {
                                layerBuffer.add(obtainLayer(regs[i], positions[i], indices[i], offsets[i], 1, order));
                            }
                        }
                    }
                }

                if (outfit1 != null && outfit1.hasFrame(state)) {
                    app.assets.Outfit.AnimationFrames frames = outfit1.frames.get(state);
                    TextureRegion[] regs = frames.regionsAt(visualTimer);
                    Vector2[] positions = frames.positionsAt(visualTimer);
                    int[] indices = frames.indicesAt(visualTimer);
                    int[] offsets = frames.colorLayersAt(visualTimer);
                    if (regs != null) {
                        for (int i = 0; i < regs.length; i++) {
                            if (regs[i] != null) {
                                layerBuffer.add(obtainLayer(regs[i], positions[i], indices[i], offsets[i], 2, order));
                            }
                        }
                    }
                }

                layerBuffer.sort(drawOrder);

                // In this path the cache fields are not updated, so each later frame tries the
                // lookup and a rebuild again.
                if (!LabelCache.hasBudget()) {

                    // No baked sprite is built: draw each layer directly.
                    for (int i = 0; i < layerBuffer.size(); i++) {
                        EntityView.BatchItem item = layerBuffer.get(i);
                        switch (item.layer) {
                            case 1:
                                batch.setColor(colorType1);
                                break;
                            case 2:
                                batch.setColor(colorType2);
                                break;
                            case 3:
                                batch.setColor(colorType3);
                                break;
                            case 4:
                                batch.setColor(colorType4);
                                break;
                            default:
                                batch.setColor(Color.WHITE);
                                break;
                        }
                        TextureRegion reg = item.region;
                        float ox = item.offset.x + cx;
                        float oy = item.offset.y + cy;
                        batch.draw(reg, ox, oy + reg.getRegionHeight(), item.region.getRegionWidth(), -item.region.getRegionHeight());
                    }

                    // Resetting the colour keeps later draws from picking up the last layer's
                    // tint.
                    batch.setColor(Color.WHITE);
                    layersDrawn = true;

                } else {

                    // The batch is ended around bakeSprite and restarted only if it had been
                    // drawing, so the caller's begin/end pairing is preserved.
                    boolean wasBatching = batch.isDrawing();
                    if (wasBatching)
                        batch.end();

                    TextureRegion baked = LabelCache.bakeSprite(key, layerBuffer, colorType1, colorType2, colorType3,
                        colorType4);

                    if (wasBatching)
                        batch.begin();

                    cachedRegion = baked;
                    cachedState = currentState;
                    cachedVariant = baseFrame;
                }
            }
        }

        if (!layersDrawn && cachedRegion != null) {
            batch.setColor(Color.WHITE);
            // Draws a 128 by 128 flipped sprite centred on the anchor; with the anchor at
            // (200,300) it starts at x 136 and spans y 364 down to 236.
            batch.draw(cachedRegion, cx - 64f, cy - 64f + 128f, 128f, -128f);
        }

        // The sub outfit is timed by elapsedTime, so it ignores the state and speedScale.
        int levelCode = app.ui.UiHelper.subOutfitIdFromCode(effectId);

        if (levelCode != -1) {
            RegionAnimation subOutfit = Assets.subOutfitLoader.getOutfit(levelCode);

            if (subOutfit != null) {
                TextureRegion soFrame = subOutfit.regionAt(elapsedTime);
                Vector2 soOff = subOutfit.pointAt(elapsedTime);

                if (soFrame != null) {
                    float sOx = soOff.x + cx;
                    float sOy = soOff.y + cy;
                    batch.draw(soFrame, MathUtils.round(sOx), MathUtils.round(sOy + soFrame.getRegionHeight()), soFrame.getRegionWidth(), -soFrame.getRegionHeight());
                    if (subOutfit.getLightStrength() > 0)
                        queueEffect(subOutfit.getLightStrength(), subOutfit.getLightColor(), cx, cy, elapsedTime);
                }
            }
        }

        drawOverlay(batch, cx, cy, elapsedTime);
    }

    /**
     * The camera zoom is used as the label scale.
     */
    public void drawMessage(SpriteBatch batch, GameSettings host, float camZoom) {
        if (messageText == null)
            return;
        drawLabel(batch, host, messageText, camZoom);
    }

    /**
     * Both offsets are in block units, not pixels.
     */
    public void setOffsetX(float offsetX) {
        this.offsetXFactor = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetYFactor = offsetY;
    }

    /**
     * The speed is recomputed only while active; otherwise the next begin applies the new
     * duration.
     */
    public void setDuration(int duration) {
        this.duration = duration;

        if (active)
            updateSpeedScale();
    }

    /**
     * The icon is fetched once when the overlay is enabled; drawOverlay looks it up again each
     * frame while it is still missing.
     */
    public void setOverlayEnabled(boolean enabled) {
        this.overlayEnabled = enabled;

        if (enabled && overlayFrame == null) {

            overlayFrame = app.assets.Assets.iconLoader.getIcon(593);
        }
    }

    /**
     * Ignored while an action is running or while active. targetState is left alone, so when
     * transitionDuration runs out, update returns to the base facing or its active state. For
     * example, if outfit three's state 11 lasts 0.6 s, action 11 plays for 0.6 s.
     */
    public void startAnimation(int action) {
        if (transitioning || active)
            return;

        int newState;
        switch (action) {
            case 10:
                newState = 10;
                break;
            case 11:
                newState = 11;
                break;
            case 12:
                newState = 12;
                break;
            case 13:
                newState = 13;
                break;
            default:
                newState = 1;
                break;
        }

        currentState = newState;
        transitioning = true;
        transitionTimer = 0f;
        animTime = 0f;

        transitionDuration = getFrameDuration(newState);
    }

    /**
     * Marks the player active, stores the base state as targetState and shows the matching active
     * state 6 to 9 right away. Directions outside 0 to 3 map to 3 and 7.
     */
    public void begin(int direction) {
        this.active = true;

        switch (direction) {
            case 0:
                targetState = 2;
                break;
            case 1:
                targetState = 5;
                break;
            case 2:
                targetState = 3;
                break;
            case 3:
                targetState = 4;
                break;
            default:
                targetState = 3;
                break;
        }

        // If begin is called again with the same direction, currentLevel already matches, so
        // animTime keeps running and the cycle does not restart.
        int mappedIndex = mapStateToIndex(direction);

        boolean wasStationary = (currentLevel == mappedIndex);
        this.currentLevel = mappedIndex;

        currentState = mappedIndex;

        if (!wasStationary) {
            animTime = 0f;
        }

        // The speed is derived from the new active state's base duration.
        updateSpeedScale();
    }

    /**
     * Gives the same result as begin's targetState passed through mapLevelToState: 0, 1, 2 and 3
     * become 6, 9, 7 and 8.
     */
    private int mapStateToIndex(int stateCode) {
        switch (stateCode) {
            case 3:
                return 8;
            case 2:
                return 7;
            case 1:
                return 9;
            case 0:
                return 6;
            default:
                return 7;
        }
    }

    /**
     * Ignored mid-action or when already inactive; it returns to the stored facing and resets the
     * speed to normal.
     */
    public void deactivate() {
        if (transitioning || !active)
            return;
        active = false;
        currentState = targetState;
        currentLevel = -1;
        animTime = 0f;
        speedScale = 1.0f;
    }

    /**
     * Replaces any current message and restarts its 8-second timer; a null text hides it, and a
     * null prefix means no prefix line.
     */
    public void setMessage(String prefix, String text, int colorType) {
        this.messagePrefix = prefix;
        this.messageText = text;
        this.messageColorType = colorType;
        this.messageTimer = 0f;
    }

    private void drawOverlay(SpriteBatch batch, float x, float y, float timer) {
        if (!overlayEnabled)
            return;

        TintedEffectAnimation frame = (overlayFrame != null) ? overlayFrame
                : app.assets.Assets.iconLoader.getIcon(593);

        if (frame == null)
            return;

        TextureRegion sprite = frame.spriteAt(timer);
        if (sprite == null)
            return;

        Vector2 offset = frame.offsetAt(timer);

        final float gameScale = host.getBlockSize();

        // Only the vertical offset is used: the sprite's right edge sits one block right of x, so
        // a block size of 32 and width 20 put finalX at x + 12.
        float finalX = x + gameScale - sprite.getRegionWidth();
        float finalY = y + offset.y;

        batch.draw(sprite, MathUtils.round(finalX), MathUtils.round(finalY + sprite.getRegionHeight()), sprite.getRegionWidth(), -sprite.getRegionHeight());

        if (frame.getLightStrength() > 0) {
            queueEffect(frame.getLightStrength(), frame.getLightColor(), x, y, timer);
        }
    }

    /**
     * speedScale is the base length divided by the wanted length, clamped to 0.25 to 5. For
     * example, 0.4 s at 600 ms gives about 0.667, a slower cycle. 50 ms gives 8, clamped to 5. A
     * non-positive length on either side gives 1.
     */
    private void updateSpeedScale() {
        float animDurationSec = duration / 1000f;
        int stateIndexToCheck = (currentLevel != -1) ? currentLevel : mapLevelToState(targetState);

        float baseAnimSec = resolveBaseDuration(stateIndexToCheck);
        if (animDurationSec <= 0f || baseAnimSec <= 0f) {
            speedScale = 1.0f;
            return;
        } else {
            speedScale = baseAnimSec / animDurationSec;
            speedScale = MathUtils.clamp(speedScale, 0.25f, 5.0f);
        }
    }

    /**
     * Maps a base facing 2 to 5 to its active state 6 to 9; any other value gives 7.
     */
    private int mapLevelToState(int state) {
        switch (state) {
            case 2:
                return 6;
            case 4:
                return 8;
            case 5:
                return 9;
            default:
                return 7;
        }
    }

    /**
     * Returns the total duration of the mob animation for the state, or of the first of layers
     * three, two and one that has it, else 0.4 seconds.
     */
    private float resolveBaseDuration(int state) {
        if (UiHelper.isMobId(typeId)) {
            LightGroup ml = Assets.mobLoader.get(typeId);
            if (ml != null && ml.animations.containsKey(state)) {
                return ml.animations.get(state).getTotalDuration();
            }
            return 0.4f;
        }

        if (layerThreeId != 0 && app.assets.Assets.outfitLoader != null) {
            Outfit outfit = app.assets.Assets.outfitLoader.getOutfit(layerThreeId);
            if (outfit != null && outfit.frames.containsKey(state)) {
                return outfit.frames.get(state).getTotalDuration();
            }
        }

        if (layerTwoId != 0 && app.assets.Assets.outfitLoader != null) {
            Outfit outfit = app.assets.Assets.outfitLoader.getOutfit(layerTwoId);
            if (outfit != null && outfit.frames.containsKey(state)) {
                return outfit.frames.get(state).getTotalDuration();
            }
        }

        if (layerOneId != 0 && app.assets.Assets.outfitLoader != null) {
            Outfit outfit = app.assets.Assets.outfitLoader.getOutfit(layerOneId);
            if (outfit != null && outfit.frames.containsKey(state)) {
                return outfit.frames.get(state).getTotalDuration();
            }
        }

        return 0.4f;
    }

    /**
     * Same search as resolveBaseDuration, but layer four is also checked, and 0.4 is the fallback.
     */
    private float getFrameDuration(int state) {
        if (UiHelper.isMobId(typeId)) {
            LightGroup ml = Assets.mobLoader.get(typeId);

            if (ml != null) {
                LightGroup.LightAnimation anim = ml.animations.get(state);
                if (anim != null) {
                    return anim.getTotalDuration();
                }
            }

            return 0.4f;
        }

        Outfit outfit3 = (layerThreeId != 0 && Assets.outfitLoader != null) ? Assets.outfitLoader.getOutfit(layerThreeId)
                : null;
        if (outfit3 != null && outfit3.frames.containsKey(state)) {
            return outfit3.frames.get(state).getTotalDuration();
        }

        Outfit outfit2 = (layerTwoId != 0 && Assets.outfitLoader != null) ? Assets.outfitLoader.getOutfit(layerTwoId)
                : null;
        if (outfit2 != null && outfit2.frames.containsKey(state)) {
            return outfit2.frames.get(state).getTotalDuration();
        }

        Outfit outfit1 = (layerOneId != 0 && Assets.outfitLoader != null) ? Assets.outfitLoader.getOutfit(layerOneId)
                : null;
        if (outfit1 != null && outfit1.frames.containsKey(state)) {
            return outfit1.frames.get(state).getTotalDuration();
        }

        Outfit outfit4 = (layerFourId != 0 && Assets.outfitLoader != null) ? Assets.outfitLoader.getOutfit(layerFourId)
                : null;
        if (outfit4 != null && outfit4.frames.containsKey(state)) {
            return outfit4.frames.get(state).getTotalDuration();
        }

        return 0.4f;
    }

    /**
     * Every appearance field except effectId goes into the key; with typeId 1, layer one 10 and
     * everything else 0 it reads "player_1_10_0_0_0_0_0_0_0_0".
     */
    private void rebuildCacheKey() {
        cacheKey = "player_" + typeId + "_" + layerOneId + "_" + layerTwoId + "_" + layerThreeId + "_" + layerFourId
                + "_" + colorTwoRgb + "_" + colorOneRgb + "_" + colorThreeRgb + "_"
                + colorFourRgb + "_" + variant;
        cachedState = -1;
    }

    /**
     * Takes the last pooled item, or a new one when the pool is empty; init then sets all of its
     * fields.
     */
    private static EntityView.BatchItem obtainLayer(TextureRegion region, Vector2 offset, int index, int sortKey,
            int layer,
            int[] order) {
        EntityView.BatchItem item;
        if (spritePool.isEmpty()) {
            item = new EntityView.BatchItem();
        } else {
            item = spritePool.remove(spritePool.size() - 1);
        }

        item.init(region, offset, index, sortKey, layer, order);
        return item;
    }

    /**
     * Moves every item into the shared pool and empties the list, so the list and the pool never
     * hold the same item.
     */
    private static void recycleLayers(List<EntityView.BatchItem> layers) {
        spritePool.addAll(layers);
        layers.clear();
    }

    /**
     * The strength value is used as the light animation id; the effect is placed at the anchor
     * plus the animation's offset at the given time. Nothing is queued when the loader or the
     * animation is missing.
     */
    private void queueEffect(int lightType, Color color, float px, float py, float animTime) {

        FrameAnimation lAnim = null;
        if (app.assets.Assets.lightLoader != null) {

            lAnim = app.assets.Assets.lightLoader.get(lightType);
        }

        if (lAnim != null) {

            EntityView.OverlayDraw ovDraw = new EntityView.OverlayDraw();
            ovDraw.image = lAnim;
            ovDraw.tint = color;

            Vector2 effOffset = lAnim.getOffset(animTime);

            ovDraw.drawX = px + effOffset.x;
            ovDraw.drawY = py + effOffset.y;
            EntityView.overlayQueue.add(ovDraw);
        }
    }

}
