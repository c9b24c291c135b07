package hud;

import math.MathUtil;
import math.Offset;
import math.Point;

import util.ObjectList;
import util.ObjectMap;
import util.TimeUtils;

import view.Viewport;

import app.assets.Assets;
import app.assets.EffectAnimation;
import app.assets.FrameAnimation;
import app.assets.ItemAnimation;
import app.assets.SubOutfitAnimation;
import app.assets.TintedEffectAnimation;

import app.listener.ActionEvent;
import app.listener.ClientListener;
import app.listener.EntityView;
import app.listener.FloatingText;
import app.listener.Layer;
import app.listener.PackState;
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import app.listener.StatusListener;

import app.cache.GameSettings;

import app.ui.HealthBarRenderer;
import app.ui.OutfitShop;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.l_2;
import com.badlogic.gdx.graphics.g2d.o_2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import core.BaseScreen;
import core.Engine;
import j$.util.concurrent.ConcurrentHashMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import camera.Camera;

public class GameScreen extends BaseScreen implements ClientListener, SpriteListener, StatusListener, Layer, Overlay {
    private final GameSettings gameState;
    private final l_2 batch;
    private final PathFinder pathFinder;

    private Table infoTable;

    private static class ActorSlot {
        SubOutfitAnimation actorDef;
        float originX;
        float originY;
        int frame;
    }

    // Movement direction codes
    private static final byte[] DIRECTIONS = {100, 101, 102, 103};

    private final Camera camera;
    private final PlayerRenderer camera2;
    private final Stage stage;
    private final Viewport viewport;
    private OutfitShop board;
    private final Hud hud;

    private static final long HOLD_DELAY_MS = 120L;

    private int fallbackX;
    private int comboCount;
    private final ObjectList<ArcLabelLayout> listeners = new ObjectList<>(false, 16);

    private int[] columnHeights = new int[0];
    private int frameCount2 = 0;
    private boolean[] cellClear = new boolean[0];

    private boolean dirty = true;
    private int anchorX2 = Integer.MIN_VALUE;
    private int anchorY2 = Integer.MIN_VALUE;

    private final ObjectList<ActorSlot> burstList = new ObjectList<>(false, 256);
    private final ObjectList<ActorSlot> backSprites = new ObjectList<>(false, 128);
    private final ObjectList<ActorSlot> effectSprites = new ObjectList<>(false, 128);

    private static class MotionState {
        ItemAnimation body;
        float startX;
        float startY;
        float dx;
        float dy;
        float accelX;
        float accelY;
    }

    private final ObjectList<MotionState> motionStates = new ObjectList<>(false, 128);

    private static class Cluster {
        final EffectAnimation path;
        final float offset;

        Cluster(EffectAnimation path, float offset) {
            this.path = path;
            this.offset = offset;
        }

        float total() {
            float sum = 0f;
            for (float t : path.durations) sum += t;
            return sum;
        }
    }

    private final ObjectMap<ActionEvent, ObjectList<Cluster>> byPosition = new ObjectMap<>();
    private final ObjectList<ObjectList<Cluster>> edgeLists = new ObjectList<>(true, 8);
    private float elapsedTime;
    private final Map<Integer, EntityView> actorsById = new ConcurrentHashMap<>();

    private final Deque<Byte> pathQueue = new ArrayDeque<>();
    private int activeFloor = -1;
    private long elapsedMs = 0;

    private ActionEvent nextTile;
    private long holdStart;
    private int holdCount;

    private int bestDistance;

    private boolean attackRequested;
    private int scanRows;
    private int moveIndex;
    private float fadeAlpha;

    private float cameraTargetX;
    private float bounce;
    private float attackProgress;
    private float fadeTarget;
    private boolean dropping;
    private final Offset cameraOffset;
    private final Offset focusPoint;

    private final ObjectList<Cell2> frameCache;
    private static class Cell2 {
        o_2 region;
        float posX;
        float posY;
        float width;
        float height;
    }
    private static class Badge {
        FrameAnimation sprite;
        float x;
        float y;
        Color tint;
    }
    private final ObjectList<Badge> badgePool;
    private int frameCount;
    private int badgeCount;

    private int hoverX;
    private int hoverY;
    private ActionEvent hoverCell2;

    private SpriteCache activeBatch;
    private String currentMapName;

    private ActionEvent cursorCell;
    private final TintedEffectAnimation cursorIcon;

    private float arrowAngle;
    private boolean arrowInit;
    private float arrowX;
    private float arrowY;

    private boolean canPreview;
    private boolean hudDirty;
    private final List<ActionEvent> pathCells;
    private final FloatingText backgroundRenderer;
    private int cachedY;

    private void addTrail(int resourceId, ActionEvent tile) {
        EffectAnimation effect = Assets.effectLoader.find(resourceId);
        if (effect == null) {
            return;
        }
        ObjectList<Cluster> list = byPosition.get(tile);
        if (list == null) {
            // Lists are reused from edgeLists, which drawScene refills with emptied lists, so a
            // new list is only allocated when that pool is empty.
            list = edgeLists.size > 0 ? edgeLists.pop() : new ObjectList<>(false, 4);
            byPosition.put(tile, list);
        }
        // The start time is recorded as the current elapsedTime so drawScene can compute each
        // trail's age.
        list.add(new Cluster(effect, elapsedTime));
    }

    private void updateArrow(float delta, float centerY) {
        int fromX = this.gameState.getProfileMajor();
        int fromY = this.gameState.getProfileMinor();
        int toX = this.cursorCell.getX();
        int toY = this.cursorCell.getY();
        float dx = (float) (toX - fromX);
        float dy = (float) (toY - fromY);
        if (dx != 0 || dy != 0) {
            float target = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (!this.arrowInit) {
                this.arrowAngle = target;
                this.arrowInit = true;
                float centerx = this.camera2.getScreenX();
                float centery = this.camera2.getScreenY() + centerY / 2.0f;

                float radius = centerY * 1.2f;
                final double rad = (float)Math.toRadians(this.arrowAngle);
                this.arrowX = centerx + centerY / 2.0f + (float)Math.cos(rad) * radius;
                this.arrowY = centery + (float)Math.sin(rad) * radius;

            } else {
                float diff = normalizeAngle(target - this.arrowAngle);
                float maxTurn = 360f * delta;
                // Turning is capped at 360 degrees per second of delta.
                diff = diff > maxTurn ? maxTurn : (diff < -maxTurn ? -maxTurn : diff);
                this.arrowAngle += diff;
                float centerx2 = this.camera2.getScreenX();
                float centery2 = this.camera2.getScreenY() + centerY / 2.0f;
                float radius2 = centerY * 1.2f;
                final double rad2 = (float)Math.toRadians(this.arrowAngle);
                float txPos = centerx2 + centerY / 2.0f + (float)Math.cos(rad2) * radius2;
                float typos = centery2 + (float)Math.sin(rad2) * radius2;
                float dxp = txPos - this.arrowX;
                float dyp = typos - this.arrowY;
                float jumpDist = 0.6f * centerY;
                // Jump straight to the target when it is far away, otherwise ease towards it
                if (dxp * dxp + dyp * dyp > jumpDist * jumpDist) {
                    this.arrowX = txPos;
                    this.arrowY = typos;
                } else {
                    // The follow factor is capped at 1 so a long frame cannot overshoot the
                    // target.
                    float follow = MathUtil.clamp(15.0f * delta, 0.0f, 1.0f);
                    this.arrowX = lerp(this.arrowX, txPos, follow);
                    this.arrowY = lerp(this.arrowY, typos, follow);
                }
            }
            float aw = this.gameState.getBlockSize() * 0.5f;
            float ah = this.gameState.getBlockSize() * 0.5f;
            float ax = this.arrowX - aw / 2.0f;
            float ay = this.arrowY - ah / 2.0f;
            this.batch.p(
                Assets.shadowRegion,
                ax,
                ay,
                aw / 2.0f,
                ah / 2.0f,
                aw,
                ah,
                1.0f,
                1.0f,
                this.arrowAngle
            );
        }
    }

    static Stage getStage(final GameScreen gameScreen) {
        return gameScreen.stage;
    }

    private void setStep(int index) {
        this.hud.setExperience(index);
        // The divisor is at least 1, so a zero scanRows does not divide by zero; e.g. index 3 of 6
        // rows gives 0.5, and values past the rows cap at 1.
        this.fadeAlpha = MathUtil.clamp((float) index / Math.max(1, this.scanRows), 0.0f, 1.0f);
        this.setCountdown(index);
    }

    private void drawScene(final float delta) {
        this.viewport.apply(false);
        final Point c = this.camera.position;
        final float camX = c.x;
        final float camY = c.y;
        final float halfW = this.viewport.getWorldWidth() / 2.0f;
        final float halfH = this.viewport.getWorldHeight() / 2.0f;
        final float block = this.gameState.getBlockSize();
        // Visible columns and rows are widened by two cells on each side so sprites that overhang
        // their cell are still drawn at the screen edges.
        final int startCol = MathUtil.floor((camX - halfW) / block) - 2, endCol = MathUtil.ceil((camX + halfW) / block) + 2;
        final int startRow = MathUtil.floor((camY - halfH) / block) - 2, endRow = MathUtil.ceil((camY + halfH) / block) + 2;
        final int floor = this.gameState.getProfilePatch();
        app.assets.Assets.tileLoader.get(floor == 7 ? 2604 : 2605);
        if (this.gameState.getLowPower() && app.assets.Assets.mapData != null) {
            // In low power mode the tile sprites are only rebuilt when marked dirty or when the
            // profile position has moved two or more cells from the anchor on either axis; smaller
            // moves reuse the cached sprites.
            if (this.dirty || Math.abs(this.gameState.getProfileMajor() - this.anchorX2) >= 2 || Math.abs(this.gameState.getProfileMinor() - this.anchorY2) >= 2) {
                // The rebuild range is one cell wider on every side than the visible range, which
                // already carries a two cell margin.
                this.rebuildTileSprites(startCol - 1, endCol + 1, startRow - 1, endRow + 1, floor, block);
            }
        } else if (this.dirty || Math.abs(this.fallbackX - this.anchorX2) >= 2 || Math.abs(this.comboCount - this.anchorY2) >= 2) {
            this.rebuildTileSprites(startCol - 1, endCol + 1, startRow - 1, endRow + 1, floor, block);
        }
        // 3042 = GL_BLEND
        Engine.gl.enable(3042);
        Engine.gl.blendFunc(770, 771);
        this.activeBatch.setProjectionMatrix(this.camera.combined);
        this.batch.F0(this.camera.combined);

        this.frameCount = 0;
        this.badgeCount = 0;
        for (int i = 0; i < this.backSprites.size; ++i) {
            final ActorSlot actor = this.backSprites.get(i);
            // frameCache and badgePool only ever grow; frameCount and badgeCount mark how many
            // entries are live this frame, so stale entries past them are ignored.
            if (this.frameCount >= this.frameCache.size) {
                this.frameCache.add(new Cell2());
            }
            final Cell2 cell = this.frameCache.get(this.frameCount++);
            o_2 region;
            // Animated back sprites freeze on their first frame while shadows are on.
            if (actor.actorDef.isAnimated() && !this.gameState.getShadows()) {
                region = actor.actorDef.regionAt(this.elapsedTime, actor.originX, actor.originY);
            } else {
                region = actor.actorDef.regionAt(0f, actor.originX, actor.originY);
            }
            final Offset offset = actor.actorDef.getOffset(this.elapsedTime, actor.originX, actor.originY);
            cell.region = region;
            cell.posX = actor.originX + offset.x;
            // The height is negated and the y origin moved up by it, drawing the region flipped
            // vertically.
            cell.posY = actor.originY + offset.y + region.b();
            cell.width = region.c();
            cell.height = -region.b();
        }
        if (this.gameState.getHudVisible()) {
            for (int i = 0; i < this.effectSprites.size; ++i) {
                final ActorSlot actor = this.effectSprites.get(i);
                final FrameAnimation light = app.assets.Assets.lightLoader.get(actor.actorDef.getLayer());
                if (light != null) {
                    if (this.badgeCount >= this.badgePool.size) {
                        this.badgePool.add(new Badge());
                    }
                    final Badge badge = this.badgePool.get(this.badgeCount++);
                    badge.sprite = light;
                    badge.tint = actor.actorDef.getTint();
                    badge.x = actor.originX + block / 2.0f;
                    badge.y = actor.originY + block / 2.0f;
                }
            }
        }
        // The clear flags only grow, never shrink, so the array may be longer than frameCount2;
        // only the first frameCount2 entries are reset and read.
        if (this.frameCount2 > this.cellClear.length) {
            this.cellClear = new boolean[this.frameCount2];
        }
        for (int i = 0; i < this.frameCount2; ++i) {
            this.cellClear[i] = false;
        }
        // Burst actors whose frame is outside 0 to frameCount2 - 1 are never flagged and so never
        // drawn.
        for (int i = 0; i < this.burstList.size; ++i) {
            final int frame = this.burstList.get(i).frame;
            if (frame >= 0 && frame < this.frameCount2) {
                this.cellClear[frame] = true;
            }
        }
        // Each cached layer is drawn in order, and the burst actors tagged with that layer are
        // drawn right after it, so they sit between that layer and the next.
        for (int i = 0; i < this.frameCount2; ++i) {
            this.activeBatch.begin();
            this.activeBatch.draw(this.columnHeights[i]);
            this.activeBatch.end();
            if (this.cellClear[i]) {
                this.batch.W();
                for (int j = 0; j < this.burstList.size; ++j) {
                    final ActorSlot actor = this.burstList.get(j);
                    if (actor.frame == i) {
                        final o_2 region2 = actor.actorDef.regionAt(this.elapsedTime, actor.originX, actor.originY);
                        final Offset offset2 = actor.actorDef.getOffset(this.elapsedTime, actor.originX, actor.originY);
                        this.batch.d0(region2, actor.originX + offset2.x, actor.originY + offset2.y + region2.b(), region2.c(), -region2.b());
                    }
                }
                this.batch.e();
                // Blending is enabled again after the batch pass so the next cached layer is still
                // drawn with blending on.
                Engine.gl.enable(3042);
            }
        }
        this.batch.W();
        for (int i = 0; i < this.motionStates.size; ++i) {
            final MotionState slide = this.motionStates.get(i);
            final o_2 region2 = slide.body.isAnimated() ? slide.body.getRegion(this.elapsedTime) : slide.body.getRegion(0f);
            float x = slide.startX;
            float y = slide.startY;
            if (slide.body.isAnimated()) {
                final Offset c2 = slide.body.getCell(this.elapsedTime);
                // Only the change in offset since time zero is added, so an animated body keeps
                // startX and startY as its resting position.
                final Offset cancelled = slide.body.getCell(0f);
                x += c2.x - cancelled.x;
                y += c2.y - cancelled.y;
            }
            this.batch.d0(region2, x, y - slide.accelY, slide.accelX, slide.accelY);
            // Only light strengths above 2 get a light badge.
            if (this.gameState.getHudVisible() && slide.body.getLightStrength() > 2) {
                final FrameAnimation light2 = app.assets.Assets.lightLoader.get(slide.body.getLightStrength());
                if (light2 != null) {
                    if (this.badgeCount >= this.badgePool.size) {
                        this.badgePool.add(new Badge());
                    }
                    final Badge badge2 = this.badgePool.get(this.badgeCount++);
                    badge2.sprite = light2;
                    badge2.tint = slide.body.getLightColor();
                    badge2.x = slide.dx;
                    badge2.y = slide.dy;
                }
            }
        }
        this.drawFadingPopups(block);
        this.drawSortedActors(delta, startCol, endCol, startRow, endRow);

        for (int i = 0; i < this.frameCount; ++i) {
            final Cell2 cell = this.frameCache.get(i);
            this.batch.d0(cell.region, cell.posX, cell.posY, cell.width, cell.height);
        }
        final ObjectMap.Entries<ActionEvent, ObjectList<Cluster>> iter = this.byPosition.entries();
        while (iter.hasNext) {
            final ObjectMap.Entry<ActionEvent, ObjectList<Cluster>> entry = iter.next();
            final ActionEvent pos = entry.key;
            final ObjectList<Cluster> clusters = entry.value;
            // Walks backwards so removeIndex does not shift entries that are still to be visited.
            for (int k = clusters.size - 1; k >= 0; --k) {
                final Cluster trail2 = clusters.get(k);
                // Trails are timed from when they were added, so clock is the age of this trail;
                // once the age reaches the summed frame durations it is dropped, e.g. durations
                // 0.1, 0.1, 0.2 give a 0.4 lifetime.
                float clock = this.elapsedTime - trail2.offset;
                final float duration = trail2.total();
                if (clock >= duration) {
                    clusters.removeIndex(k);
                } else {
                    final o_2 frame2 = trail2.path.spriteAt(clock);
                    final Offset offset3 = trail2.path.offsetAt(clock);
                    final float px = MathUtil.round(pos.getX() * block + offset3.x);
                    final float py = MathUtil.round(pos.getY() * block + offset3.y);
                    this.batch.d0(frame2, px, py + frame2.b(), frame2.c(), -frame2.b());
                }
            }
            // Finished lists go back to the pool
            if (clusters.isEmpty()) {
                // The entry must be removed through the iterator before the list is recycled, or
                // byPosition would still point at a list another tile may later reuse.
                iter.remove();
                clusters.clear();
                this.edgeLists.add(clusters);
            }
        }
        for (int i = this.listeners.size - 1; i >= 0; --i) {
            final ArcLabelLayout fx = this.listeners.get(i);
            final float progress = fx.progressAt(this.elapsedTime);
            if (progress >= 1.0f) {
                this.listeners.removeIndex(i);
            } else {
                final float cx2 = fx.startLeft + fx.deltaX * progress;
                final float cy2 = fx.startTop + fx.deltaY * progress;
                this.batch.p(fx.glyphRegion, cx2, cy2, fx.centerX, fx.centerY, fx.width, fx.height, 1.0f, 1.0f, fx.angleDegrees);
            }
        }
        if (this.gameState.getHudVisible()) {
            this.batch.flush();
            Engine.gl.enable(3042);
            // Additive blending for lights
            this.batch.D0(770, 1);
            for (final EntityView.OverlayDraw overlay : EntityView.overlayQueue) {
                final float dx = overlay.drawX;
                final float dy = overlay.drawY;
                // Overlays outside the visible range, margin included, are skipped.
                if (dx < startCol * block || dx > endCol * block) {
                    continue;
                }
                if (dy < startRow * block || dy > endRow * block) {
                    continue;
                }
                final o_2 frameRegion = overlay.image.getRegion(this.elapsedTime);
                this.batch.setColor(overlay.tint);
                this.batch.h(frameRegion, overlay.drawX, overlay.drawY);
            }
            for (int j = 0; j < this.badgeCount; ++j) {
                final Badge badge3 = this.badgePool.get(j);
                final o_2 badgeFrame = badge3.sprite.getRegion(this.elapsedTime);
                final Offset badgeOffset = badge3.sprite.getCell(this.elapsedTime);
                final float halfBlock = block / 2.0f;
                final float baseX = badge3.x - halfBlock + badgeOffset.x;
                final float baseY = badge3.y - halfBlock + badgeOffset.y;
                this.batch.setColor(badge3.tint);
                this.batch.h(badgeFrame, baseX, baseY);
            }
            // The tint is reset to white so later draws are not coloured by the last badge tint.
            this.batch.setColor(Color.WHITE);
            this.batch.flush();
            this.batch.D0(770, 771);
        }
        // The cursor icon is only drawn when its cell is on the current floor and on screen.
        if (this.cursorCell != null && this.cursorCell.getZ() == this.gameState.getProfilePatch() && this.isTileVisible(this.cursorCell) && this.cursorIcon != null) {
            final float cx3 = this.cursorCell.getX() * block;
            final float cy3 = this.cursorCell.getY() * block;
            final o_2 cellFrame = this.cursorIcon.spriteAt(this.elapsedTime);
            final Offset cellOffset = this.cursorIcon.offsetAt(this.elapsedTime);
            this.batch.d0(cellFrame, cx3 + cellOffset.x, cy3 + cellOffset.y + cellFrame.b(), cellFrame.c(), -cellFrame.b());
        }
        final boolean active = this.cursorCell != null && this.currentMapName != null;
        final boolean showPreview = this.canPreview && active;
        // Path rings are shown only while hudDirty is set; the direction arrow is shown only while
        // it is clear, so the two previews never appear together.
        if (showPreview && this.hudDirty && !this.pathCells.isEmpty()) {
            final o_2 ring = app.assets.Assets.ringRegion;
            if (ring != null) {
                final float rw = ring.c();
                final float rh = ring.b();
                for (int i = 0; i < this.pathCells.size(); ++i) {
                    final ActionEvent cell2 = this.pathCells.get(i);
                    if (this.isTileVisible(cell2)) {
                        final float px2 = cell2.getX() * block + (block - rw) / 2.0f;
                        final float py2 = cell2.getY() * block + (block - rh) / 2.0f;
                        this.batch.d0(ring, px2, py2 + rh, rw, -rh);
                    }
                }
            }
        }
        if (showPreview && !this.hudDirty) {
            final int fromX = this.gameState.getProfileMajor();
            final int fromY = this.gameState.getProfileMinor();
            final int toX = this.cursorCell.getX();
            final int toY = this.cursorCell.getY();
            final float dx2 = (float) (toX - fromX);
            final float dy2 = (float) (toY - fromY);
            if (dx2 != 0 || dy2 != 0) {
                final float target = (float) Math.toDegrees(Math.atan2(dy2, dx2));
                if (!this.arrowInit) {
                    this.arrowAngle = target;
                    this.arrowInit = true;
                    final float centerx = this.camera2.getScreenX();
                    final float centery = this.camera2.getScreenY() + block / 2.0f;
                    final float radius = block * 1.2f;
                    float rad = (float) Math.toRadians(this.arrowAngle);
                    this.arrowX = centerx + block / 2.0f + (float) Math.cos(rad) * radius;
                    this.arrowY = centery + (float) Math.sin(rad) * radius;
                } else {
                    float diff = normalizeAngle(target - this.arrowAngle);
                    final float maxTurn = 360.0f * delta;
                    // The turn is capped at 360 degrees per second, e.g. with delta 0.016 the
                    // arrow turns at most about 5.8 degrees this frame.
                    diff = diff > maxTurn ? maxTurn : (diff < -maxTurn ? -maxTurn : diff);
                    this.arrowAngle += diff;
                    final float centerx = this.camera2.getScreenX();
                    final float centery = this.camera2.getScreenY() + block / 2.0f;
                    final float radius = 1.2f * block;
                    float rad = (float) Math.toRadians(this.arrowAngle);
                    final float txPos = centerx + block / 2.0f + (float) Math.cos(rad) * radius;
                    final float typos = centery + (float) Math.sin(rad) * radius;
                    final float dxp = txPos - this.arrowX;
                    final float dyp = typos - this.arrowY;
                    final float jumpDist = block * 0.6f;
                    // When the target point is more than 0.6 blocks away the arrow jumps there;
                    // otherwise it eases in at 15 times delta, capped at a full step.
                    if (dxp * dxp + dyp * dyp > jumpDist * jumpDist) {
                        this.arrowX = txPos;
                        this.arrowY = typos;
                    } else {
                        final float follow = MathUtil.clamp(15.0f * delta, 0.0f, 1.0f);
                        this.arrowX = lerp(this.arrowX, txPos, follow);
                        this.arrowY = lerp(this.arrowY, typos, follow);
                    }
                }
                final float aw = this.gameState.getBlockSize() * 0.5f;
                final float ah = this.gameState.getBlockSize() * 0.5f;
                final float ax = this.arrowX - aw / 2.0f;
                final float ay = this.arrowY - ah / 2.0f;
                this.batch.p(app.assets.Assets.shadowRegion, ax, ay, aw / 2.0f, ah / 2.0f, aw, ah, 1.0f, 1.0f, this.arrowAngle);
            }
        } else {
            // Clearing arrowInit makes the arrow snap to its target angle the next time it is
            // shown, not turn from a stale angle.
            this.arrowInit = false;
        }
        final float camZoom = this.viewport.getWorldWidth() / this.viewport.getScreenWidth();
        this.backgroundRenderer.render(this.batch, this.camera, this.gameState, this.elapsedTime, camZoom);
        this.batch.e();
        final float savedX = this.camera.position.x;
        final float savedY = this.camera.position.y;
        final float savedZ = this.camera.position.z;
        final int roundedX = MathUtil.round(savedX);
        final int roundedY = MathUtil.round(savedY);
        // Snap the camera to whole pixels while drawing labels
        final boolean snapped = savedX != roundedX || savedY != roundedY;
        if (snapped) {
            this.camera.position.set(roundedX, roundedY, savedZ);
            this.camera.update();
        }
        this.batch.F0(this.camera.combined);
        this.batch.W();
        // Only visible entities with a position inside the visible range, margin included, get
        // health bars and labels.
        for (final EntityView entity2 : this.actorsById.values()) {
            if (entity2 != null) {
                if (!entity2.isVisible()) {
                    continue;
                }
                final ActionEvent their = entity2.getPosition();
                if (their == null) {
                    continue;
                }
                if (their.getX() < startCol || their.getX() > endCol) {
                    continue;
                }
                if (their.getY() < startRow || their.getY() > endRow) {
                    continue;
                }
                entity2.drawHealthBars(this.batch, this.camera, this.gameState);
                entity2.drawLabel(this.batch, this.gameState, camZoom);
            }
        }
        this.camera2.drawMessage(this.batch, this.gameState, camZoom);
        if (snapped) {
            this.camera.position.set(savedX, savedY, savedZ);
            this.camera.update();
        }
        if (!this.isBusy() && this.gameState.getIntroShown()) {
            this.cameraOffset.set(this.camera2.getScreenX() + this.gameState.getBlockSize() / 2.0f, this.camera2.getScreenY() + this.gameState.getBlockSize() / 2.0f);
            HealthBarRenderer.getInstance().setAlpha(1.75f).setOffset(0.12f).setSpacing(1.0f).setPadding(100.0f).setHighlighted(this.dropping);
            // The blend factor is capped at 1 so a large delta lands on the target without
            // overshooting.
            final float blend = MathUtil.clamp(this.fadeTarget * delta, 0.0f, 1.0f);
            this.bounce = MathUtil.interpolate(this.bounce, this.fadeAlpha, blend);
            this.attackProgress = MathUtil.interpolate(this.attackProgress, this.cameraTargetX, blend);
            // Once within 0.002 of the target the value snaps to it, so the interpolation ends
            // rather than creeping on.
            if (Math.abs(this.bounce - this.fadeAlpha) < 0.002f) {
                this.bounce = this.fadeAlpha;
            }
            if (Math.abs(this.attackProgress - this.cameraTargetX) < 0.002f) {
                this.attackProgress = this.cameraTargetX;
            }
            this.batch.flush();
            this.batch.F0(this.camera.combined);
            HealthBarRenderer.getInstance().render(this.batch, this.cameraOffset, this.gameState.getBlockSize(), this.bounce, this.attackProgress, this.gameState);
        }
        this.batch.e();
    }

    static float getStateTime(final GameScreen gameScreen) {
        return gameScreen.elapsedTime;
    }

    /**
     * Code 102 and any unknown code both map to index 2.
     */
    private int directionIndex(final byte code) {
        switch (code) {
            case (byte) 100 -> { return 0; }
            case (byte) 101 -> { return 1; }
            case (byte) 103 -> { return 3; }
            default -> { return 2; }
        }
    }

    private void setTileIndices(final int[] codes) {
        this.hud.setShortcutIcons(codes);
    }

    private void updatePath() {
        final ActionEvent currentTile = this.currentTargetTile();
        if (currentTile == null || this.nextTile == null) {
            return;
        }
        final long now = TimeUtils.millis();
        // Replanning is throttled to once every HOLD_DELAY_MS, 120 ms; earlier calls return
        // without changing the queue.
        if (now - this.holdStart < HOLD_DELAY_MS) {
            return;
        }
        this.holdStart = now;
        this.pathQueue.clear();
        List<Byte> nodes = this.pathFinder.findPath(currentTile, this.nextTile, true, true, true);
        // When no path exists the target is dropped and turn state reset, so the move ends rather
        // than retrying.
        if (nodes == null || nodes.isEmpty()) {
            this.resetTurnState();
            this.nextTile = null;
            return;
        }
        this.pathQueue.addAll(nodes);
        // Give up after three re-plans that do not get closer
        int currentDist = this.pathFinder.distance(currentTile, this.nextTile);
        // A replan that is no closer than the best distance so far counts as a failed try; after
        // three the target is dropped. Any closer result resets the count and becomes the new
        // best.
        if (currentDist >= this.bestDistance) {
            if (++this.holdCount >= 3) {
                this.resetTurnState();
                this.nextTile = null;
            }
        } else {
            this.holdCount = 0;
            this.bestDistance = currentDist;
        }
    }

    static Offset getFocusPoint(final GameScreen gameScreen) {
        return gameScreen.focusPoint;
    }

    /**
     * The larger axis wins, with ties going to horizontal; e.g. dx 2, dy -2 gives 101, and dx 0,
     * dy -1 gives 100.
     */
    private byte directionOf(final int dx, final int dy) {
        if (Math.abs(dx) >= Math.abs(dy)) {
            return (dx >= 0) ? (byte) 101 : (byte) 103;
        }
        return (dy >= 0) ? (byte) 102 : (byte) 100;
    }

    /**
     * Setting the tile count to zero changes what is drawn, so the tile sprites are marked dirty
     * for a rebuild on the next frame.
     */
    private void moveTo(final ActionEvent pos) {
        final PackState tile = this.findTile(pos.getX(), pos.getY(), pos.getZ());
        if (tile != null) {
            tile.setCount(0);
            this.dirty = true;
        }
    }

}
