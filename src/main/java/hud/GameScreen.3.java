package hud;

import geom.MathUtil;
import geom.Offset;
import geom.Point;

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
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import app.listener.StatusListener;

import app.ui.HealthBarRenderer;
import app.ui.OutfitShop;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import core.BaseScreen;
import core.Engine;

import j$.util.Objects;
import j$.util.concurrent.ConcurrentHashMap;
import j$.util.concurrent.ConcurrentMap$_EL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import gfx.Camera;

import app.cache.GameSettings;

public class GameScreen extends BaseScreen implements Layer, StatusListener, SpriteListener, ClientListener, StageProvider {
    private static final Comparator<SortEntry> nodeComparator = (first, second) -> compareNodes(first, second);
    private static final Comparator<SortEntry> stampComparator = (first, second) -> compareNodesByStamp(first, second);
    private static final byte[] DIRECTIONS = new byte[] {100, 101, 102, 103};
    private com.badlogic.gdx.graphics.g2d.m_2 activeBatch;
    private Group actionGroup;
    private Label statusLabel;
    private OutfitShop board;
    private final Viewport viewport;
    private final Camera camera;
    private final PlayerRenderer camera2;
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
    private final ObjectList<MotionState> motionStates = new ObjectList<>(false, 128);
    private final ObjectMap<ActionEvent, ObjectList<Cluster>> byPosition = new ObjectMap<>();
    private final ObjectList<ObjectList<Cluster>> edgeLists = new ObjectList<>(true, 8);
    private final Map<Integer, EntityView> actorsById = new ConcurrentHashMap<>();
    private final ObjectList<FadingPopup> fadingPopups = new ObjectList<>(false, 16);
    private final ObjectList<SortEntry> dropList = new ObjectList<>(false, 256, SortEntry.class);
    private final ObjectList<SortEntry> backParticles = new ObjectList<>(false, 256, SortEntry.class);
    private int activeFloor = -1;
    private float elapsedTime;
    private float cameraY;
    private boolean cameraLocked;
    private float dragStartX;
    private float velocityX;
    private float velocityY;
    private ActionEvent hoverTile;
    private float fadeAlpha;
    private float cameraTargetX;
    private float bounce;
    private float attackProgress;
    private float fadeTarget;
    private boolean dropping;
    private final ConcurrentHashMap<Integer, Long> durationMs;
    private final ConcurrentHashMap<Integer, Long> cooldownUntil;
    private final ConcurrentHashMap<Integer, ActionEvent> assignedTiles;
    private long lastCheckpointTime;
    private long cooldownEnd;
    private boolean dragActive;
    private float cursorY;
    private final Offset cameraOffset;
    private final ObjectList<Cell2> frameCache;
    private final ObjectList<Badge> badgePool;
    private int frameCount;
    private int badgeCount;
    private ActionEvent cursorCell;
    private String currentMapName;
    private int distanceLeft;
    private float arrowAngle;
    private boolean arrowInit;
    private float arrowX;
    private float arrowY;
    private boolean canPreview;
    private boolean hudDirty;
    private final List<ActionEvent> pathCells;
    private int cachedX;
    private int cachedY;
    private final GameSettings gameState;
    private final com.badlogic.gdx.graphics.g2d.l_2 batch;
    private final PathFinder pathFinder;
    private final FloatingText backgroundRenderer;
    private final TintedEffectAnimation cursorIcon;
    private final TintedEffectAnimation assets;
    private final GameHud hud;

    static boolean topVisible(GameScreen screen) {
        return false;
    }

    private static void applyActorParams(EntityView actor, int x, int y, int j) {
        actor.setTripleBars((float) x / 100, (float) y / 100, j);
    }

    /** Renders the visible world slice: tiles, sprites, effects, lights, actors and overlays. */
    private void drawEffects(float delta) {
        viewport.apply(false);
        batch.F0(camera.combined);

        Point camPos = camera.position;
        float camLeft = camPos.x;
        float camTop = camPos.y;
        float halfScreenW = viewport.getWorldWidth() / 2f;
        float halfScreenH = viewport.getWorldHeight() / 2f;
        float blockSize = gameState.getBlockSize();

        // Visible cell range: the camera centre minus or plus half the world size, divided by the
        // block size, then widened by 3 cells on each side so that sprites whose offsets spill
        // over a cell edge are still drawn. Example: camera x 800, half width 400, block 32 gives
        // start 12 and end 38, so cells 9..41 are drawn.
        int startX = MathUtil.floor((camLeft - halfScreenW) / blockSize);
        int minCellX = startX - 3;
        int endX = MathUtil.ceil((camLeft + halfScreenW) / blockSize);
        int maxCellX = endX + 3;
        int startY = MathUtil.floor((camTop - halfScreenH) / blockSize);
        int minCellY = startY - 3;
        int endY = MathUtil.ceil((camTop + halfScreenH) / blockSize);
        int maxCellY = endY + 3;

        int camZ = gameState.getProfilePatch();
        if (camZ == 7) {
            Assets.tileLoader.load(2604);
        } else {
            Assets.tileLoader.load(2605);
        }

        // The tile sprites are rebuilt only when marked dirty or when the anchor has moved 2 or
        // more cells on either axis. While a player is tracked, the profile coordinates are the
        // anchor; otherwise fallbackX and comboCount are. A move of a single cell reuses the
        // sprites built before, so they are built wider than the visible range.
        boolean floorChanged = gameState.isTrackingPlayer() && Assets.trackedPlayer != null
                ? dirty
                        || Math.abs(gameState.getProfileMajor() - anchorX2) >= 2
                        || Math.abs(gameState.getProfileMinor() - anchorY2) >= 2
                : dirty
                        || Math.abs(fallbackX - anchorX2) >= 2
                        || Math.abs(comboCount - anchorY2) >= 2;

        if (floorChanged) {
            // The rebuild range is one cell wider again than the draw range, which leaves room for
            // the one-cell drift that does not trigger a rebuild.
            rebuildTileSprites(minCellX - 1, maxCellX + 1, minCellY - 1, maxCellY + 1, camZ, blockSize);
        }

        Engine.gl.D(3042); // GL_BLEND
        Engine.gl.M(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA

        activeBatch.F0(camera.combined);
        batch.F0(camera.combined);

        // The frame cache and badge pool are reused from frame to frame. These counters mark how
        // many entries are live this frame, and the lists only ever grow, so no objects are
        // allocated once they hold enough.
        frameCount = 0;
        badgeCount = 0;

        for (int i = 0; i < backSprites.size; i++) {
            ActorSlot actor = backSprites.get(i);
            if (frameCount >= frameCache.size) {
                frameCache.add(new Cell2());
            }
            Cell2 b = frameCache.get(frameCount++);

            com.badlogic.gdx.graphics.g2d.o_2 frame;
            // Animated back sprites freeze on time 0 when getShadows is set; otherwise they follow
            // elapsedTime.
            if (actor.actorDef.isAnimated() && !gameState.getShadows()) {
                frame = actor.actorDef.regionAt(elapsedTime, actor.originX, actor.originY);
            } else {
                frame = actor.actorDef.regionAt(0, actor.originX, actor.originY);
            }
            Offset renderOffset = actor.actorDef.getOffset(elapsedTime, actor.originX, actor.originY);

            b.region = frame;
            b.posX = actor.originX + renderOffset.x;
            // The region is drawn flipped on y: the position is moved up by the region height and
            // a negative height is passed, matching the other d0 calls in this method.
            b.posY = actor.originY + renderOffset.y + frame.b();
            b.width = frame.c();
            b.height = -frame.b();
        }

        if (gameState.getHudVisible()) {
            for (int i = 0; i < effectSprites.size; i++) {
                ActorSlot actor = effectSprites.get(i);
                FrameAnimation lightSprite = Assets.lightLoader.load(actor.actorDef.getLayer());
                if (lightSprite != null) {
                    if (badgeCount >= badgePool.size) {
                        badgePool.add(new Badge());
                    }
                    Badge badge = badgePool.get(badgeCount++);
                    badge.sprite = lightSprite;
                    badge.tint = actor.actorDef.getTint();
                    badge.x = actor.originX + blockSize / 2f;
                    badge.y = actor.originY + blockSize / 2f;
                }
            }
        }

        // cellClear is regrown only when frameCount2 exceeds its length, and only the first
        // frameCount2 flags are cleared. Flags past that index are never read.
        if (frameCount2 > cellClear.length) {
            cellClear = new boolean[frameCount2];
        }
        for (int i = 0; i < frameCount2; i++) {
            cellClear[i] = false;
        }

        // Marks which layer slots have at least one burst sprite. Bursts whose frame index lies
        // outside 0..frameCount2-1 are dropped without drawing.
        for (int i = 0; i < burstList.size; i++) {
            ActorSlot actor = burstList.get(i);
            int idx = actor.frame;
            if (idx >= 0 && idx < frameCount2) {
                cellClear[idx] = true;
            }
        }

        // Each layer slot draws its column height through activeBatch first. The burst sprites for
        // that slot come after it in their own batch pass, and blending is switched on again once
        // the pass ends.
        for (int i = 0; i < frameCount2; i++) {
            activeBatch.W();
            activeBatch.n(columnHeights[i]);
            activeBatch.e();

            if (cellClear[i]) {
                batch.W();
                // This scans all bursts for every marked slot, so the cost is bursts times marked
                // slots.
                for (int j = 0; j < burstList.size; j++) {
                    ActorSlot actor = burstList.get(j);
                    if (actor.frame == i) {
                        com.badlogic.gdx.graphics.g2d.o_2 frame = actor.actorDef.regionAt(
                            elapsedTime, actor.originX, actor.originY);
                        Offset renderOffset = actor.actorDef.getOffset(elapsedTime, actor.originX, actor.originY);
                        batch.d0(frame, actor.originX + renderOffset.x, actor.originY + renderOffset.y + frame.b(),
                            frame.c(), -frame.b());
                    }
                }
                batch.e();
                Engine.gl.D(3042); // GL_BLEND
            }
        }

        batch.W();

        for (int i = 0; i < motionStates.size; i++) {
            MotionState obj = motionStates.get(i);

            com.badlogic.gdx.graphics.g2d.o_2 frame = obj.body.isAnimated()
                ? obj.body.getRegion(elapsedTime)
                : obj.body.getRegion(0);

            float drawX = obj.startX;
            float drawY = obj.startY;

            // An animated body is moved by how far its current cell offset differs from its offset
            // at time 0. A static body stays at startX and startY.
            if (obj.body.isAnimated()) {
                Offset liveOffset = obj.body.getCell(elapsedTime);
                Offset zeroOffset = obj.body.getCell(0);
                drawX = drawX + (liveOffset.x - zeroOffset.x);
                drawY = drawY + (liveOffset.y - zeroOffset.y);
            }

            batch.d0(frame, drawX, drawY - obj.accelY, obj.accelX, obj.accelY);

            // Only light strengths above 2 queue a glow badge. It is centred on dx/dy rather than
            // the draw position.
            if (gameState.getHudVisible() && obj.body.getLightStrength() > 2) {
                FrameAnimation lightSprite = Assets.lightLoader.load(obj.body.getLightStrength());
                if (lightSprite != null) {
                    if (badgeCount >= badgePool.size) {
                        badgePool.add(new Badge());
                    }
                    Badge badge = badgePool.get(badgeCount++);
                    badge.sprite = lightSprite;
                    badge.tint = obj.body.getLightColor();
                    badge.x = obj.dx;
                    badge.y = obj.dy;
                }
            }
        }

        drawFadingPopups(blockSize);
        drawSortedActors(delta, minCellX, maxCellX, minCellY, maxCellY);

        for (int i = 0; i < frameCount; i++) {
            Cell2 b = frameCache.get(i);
            batch.d0(b.region, b.posX, b.posY, b.width, b.height);
        }

        ObjectMap.Entries<ActionEvent, ObjectList<Cluster>> cellIt = byPosition.entries();
        while (cellIt.hasNext) {
            ObjectMap.Entry<ActionEvent, ObjectList<Cluster>> entry = cellIt.next();
            ActionEvent cell = entry.key;
            ObjectList<Cluster> active = entry.value;

            // Runs backwards so removeIndex does not skip the next entry. An instance is dropped
            // once its elapsed time reaches the sum of its frame durations.
            for (int i = active.size - 1; i >= 0; i--) {
                Cluster instance = active.get(i);
                float elapsed = elapsedTime - instance.offset;
                if (elapsed >= instance.total()) {
                    active.removeIndex(i);
                    continue;
                }
                com.badlogic.gdx.graphics.g2d.o_2 frame = instance.path.spriteAt(elapsed);
                Offset renderOffset = instance.path.offsetAt(elapsed);
                float drawX = cell.x() * blockSize + renderOffset.x;
                float drawY = cell.y() * blockSize + renderOffset.y;
                batch.d0(frame, drawX, drawY + frame.b(), frame.c(), -frame.b());
            }

            // An empty list is cleared and parked in edgeLists for reuse. It is removed through
            // the iterator so the map is not changed behind the walk.
            if (active.isEmpty()) {
                cellIt.remove();
                active.clear();
                edgeLists.add(active);
            }
        }

        // Lights and overlays use additive blending (SRC_ALPHA, ONE). The batch is flushed before
        // and after, so only this group uses it, and the colour and blend mode go back to white
        // and standard alpha afterwards.
        if (gameState.getHudVisible()) {
            batch.flush();
            Engine.gl.D(3042); // GL_BLEND
            batch.D0(770, 1); // SRC_ALPHA, ONE

            for (EntityView.OverlayDraw proj : EntityView.overlayQueue) {
                // Overlays outside the widened visible cell range, converted to world units, are
                // skipped.
                if (proj.drawX < minCellX * blockSize || proj.drawX > maxCellX * blockSize) {
                    continue;
                }
                if (proj.drawY < minCellY * blockSize || proj.drawY > maxCellY * blockSize) {
                    continue;
                }

                com.badlogic.gdx.graphics.g2d.o_2 frame = proj.image.getRegion(elapsedTime);
                batch.setColor(proj.tint);
                batch.h(frame, proj.drawX, proj.drawY);
            }

            for (int i = 0; i < badgeCount; i++) {
                Badge badge = badgePool.get(i);
                com.badlogic.gdx.graphics.g2d.o_2 frame = badge.sprite.getRegion(elapsedTime);
                Offset off = badge.sprite.getCell(elapsedTime);

                // Badge positions are stored as cell centres, so half a block is taken off again
                // before the sprite's own offset is added.
                float drawX = badge.x - blockSize / 2f + off.x;
                float drawY = badge.y - blockSize / 2f + off.y;
                batch.setColor(badge.tint);
                batch.h(frame, drawX, drawY);
            }

            batch.setColor(Color.WHITE);
            batch.flush();
            batch.D0(770, 771); // restore standard blend
        }

        if (cursorCell != null && cursorCell.z() == gameState.getProfilePatch() && isTileVisible(cursorCell)
                && cursorIcon != null) {

            float cx = cursorCell.x() * blockSize;
            float cy = cursorCell.y() * blockSize;

            com.badlogic.gdx.graphics.g2d.o_2 frame = cursorIcon.spriteAt(elapsedTime);
            Offset off = cursorIcon.offsetAt(elapsedTime);
            batch.d0(frame, cx + off.x, cy + off.y + frame.b(), frame.c(), -frame.b());
        }

        boolean hudPreviewAllowed = cursorCell != null && currentMapName != null;
        boolean previewEligible = canPreview && hudPreviewAllowed;

        // The path is drawn only while hudDirty is set, and the arrow only while it is clear, so
        // the two never show together. Each path sprite is centred in its cell.
        if (previewEligible && hudDirty && !pathCells.isEmpty()) {
            com.badlogic.gdx.graphics.g2d.o_2 pathFrame = Assets.pathArrow;
            if (pathFrame != null) {
                float pathW = pathFrame.c();
                float pathH = pathFrame.b();

                for (int i = 0; i < pathCells.size(); i++) {
                    ActionEvent cell = pathCells.get(i);
                    if (!isTileVisible(cell)) {
                        continue;
                    }
                    float pathCellX = cell.x() * blockSize + (blockSize - pathW) / 2;
                    float pathCellY = cell.y() * blockSize + (blockSize - pathH) / 2;
                    batch.d0(pathFrame, pathCellX, pathCellY + pathH, pathW, -pathH);
                }
            }
        }

        if (previewEligible && !hudDirty) {
            updateArrow(delta, blockSize);
        } else {
            // arrowInit is reset whenever the arrow is not shown, so the next updateArrow starts
            // over instead of easing from a stale position.
            arrowInit = false;
        }

        float camZoom = viewport.getWorldWidth() / viewport.getScreenWidth();
        backgroundRenderer.render(batch, camera, gameState, elapsedTime, camZoom);
        batch.e();

        // Snap the camera to whole pixels while drawing text and bars.
        Point mainPos = camera.position;
        float savedX = mainPos.x;
        float savedY = mainPos.y;
        float savedZ = mainPos.z;
        boolean needsSnap = MathUtil.round(savedX) != savedX
                || MathUtil.round(savedY) != savedY;

        if (needsSnap) {
            camera.position.set(MathUtil.round(savedX), MathUtil.round(savedY), savedZ);
            camera.update();
        }

        batch.F0(camera.combined);
        batch.W();

        for (EntityView actor : actorsById.values()) {
            if (actor == null || !actor.isVisible()) {
                continue;
            }
            ActionEvent pos = actor.getPosition();
            if (pos == null) {
                continue;
            }
            // Bars and labels use the same widened cell range as the sprites.
            if (pos.x() < minCellX || pos.x() > maxCellX
                    || pos.y() < minCellY || pos.y() > maxCellY) {
                continue;
            }
            actor.drawHealthBars(batch, camera, gameState);
            actor.drawLabel(batch, gameState, camZoom);
        }

        camera2.drawMessage(batch, gameState, camZoom);

        if (needsSnap) {
            camera.position.set(savedX, savedY, savedZ);
            camera.update();
        }

        boolean overlayBusy = isBusy();
        if (!overlayBusy && gameState.getIntroShown()) {
            cameraOffset.set(camera2.getScreenX() + gameState.getBlockSize() / 2.0F, camera2.getScreenY() + gameState.getBlockSize() / 2.0F);
            HealthBarRenderer.getInstance().setAlpha(1.75f).setOffset(0.12f).setSpacing(1.0f).setPadding(100.0f).setHighlighted(dropping);
            // Frame-rate based easing: the weight is fadeTarget times delta, clamped to 0..1.
            // Within 0.002 of the target the value snaps to it, so the easing never leaves a value
            // that keeps creeping.
            float interp = MathUtil.clamp(fadeTarget * delta, 0.0f, 1.0f);
            bounce = MathUtil.lerp(bounce, fadeAlpha, interp);
            attackProgress = MathUtil.lerp(attackProgress, cameraTargetX, interp);
            if (Math.abs(bounce - fadeAlpha) < 0.002f) {
                bounce = fadeAlpha;
            }
            if (Math.abs(attackProgress - cameraTargetX) < 0.002f) {
                attackProgress = cameraTargetX;
            }
            batch.flush();
            batch.F0(camera.combined);
            HealthBarRenderer.getInstance().render(batch, cameraOffset, gameState.getBlockSize(), bounce, attackProgress, gameState);
        }
        batch.e();
    }

    private static class MotionState {
        ItemAnimation body;
        float startX;
        float startY;
        float dx;
        float dy;
        float accelX;
        float accelY;
    }

    private static class ActorSlot {
        SubOutfitAnimation actorDef;
        float originX;
        float originY;
        int frame;
    }

    private static class Cell2 {
        com.badlogic.gdx.graphics.g2d.o_2 region;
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

    private static class Cluster {
        final EffectAnimation path;
        final float offset;

        Cluster(EffectAnimation path, float offset) {
            this.path = path;
            this.offset = offset;
        }

        /**
         * Recomputed on every call by summing the path's frame durations. An empty duration list
         * gives 0, so such an instance is removed on its first check.
         */
        float total() {
            float t = 0;
            for (float d : path.durations) {
                t += d;
            }
            return t;
        }
    }

    private void moveActor(int actorId, float targetX, float targetY) {
        EntityView actor = actorsById.get(actorId);
        if (actor != null) {
            actor.setDualBars(targetX, targetY);
        }
    }

    private void fadeOutAndRemove() {
        Group g = actionGroup;
        if (g != null) {
            actionGroup = null;
            AlphaAction sequence = Actions.fadeOut(0.2f);
            // g is captured by the removal lambda. actionGroup is cleared first, so a second call
            // does nothing while the fade runs.
            Objects.requireNonNull(g);
            g.addAction(Actions.sequence(sequence, Actions.run(() -> g.remove())));
        }
    }

    static OutfitShop getPrimaryViewport(GameScreen screen) {
        return screen.board;
    }

    private void resetState() {
        cameraLocked = false;
        dragStartX = 0;
        velocityY = 0;
        velocityX = 0;
        cameraY = 0;
        camera2.deactivate();
        hoverTile = null;
    }

    private void setActorText(int actorId, String text) {
        EntityView actor = actorsById.get(actorId);
        if (actor != null && actor.isVisible()) {
            actor.setPopupText(text);
            hud.addLocalMessage(actor.getName() + ": " + text);
        }
    }

    private void drawFadingPopups(float blockSize) {
        for (int i = fadingPopups.size - 1; i >= 0; i--) {
            FadingPopup instance = fadingPopups.get(i);
            float elapsed = elapsedTime - instance.startTime;
            if (elapsed > assets.totalDuration()) {
                fadingPopups.removeIndex(i);
                continue;
            }

            com.badlogic.gdx.graphics.g2d.o_2 frame = assets.spriteAt(elapsed);
            Offset renderOffset = assets.offsetAt(elapsed);
            float drawX = instance.cell.x() * blockSize + renderOffset.x;
            float drawY = instance.cell.y() * blockSize + renderOffset.y;
            batch.d0(frame, drawX, drawY + frame.b(), frame.c(), -frame.b());
        }
    }

    static PlayerRenderer getOverlayLayer(GameScreen screen) {
        return screen.camera2;
    }

    private void clearTargetIfDone(int s, int cost, int apCurrent) {
        if (cursorCell == null) {
            return;
        }

        // The target is cleared only when cost equals apCurrent and s is at most 2. distanceLeft
        // is set to MAX_VALUE to mean no distance.
        if (cost == apCurrent && s <= 2) {
            cursorCell = null;
            currentMapName = null;
            distanceLeft = Integer.MAX_VALUE;
        }
    }

    private void queueProjectile(int effectId, ActionEvent start, ActionEvent end) {
        EffectAnimation projectile = Assets.effectLoader.load(effectId);
        if (projectile == null) {
            return;
        }

        // A projectile is queued only when both ends lie on the current floor (profile patch).
        // Effects that are not loaded are ignored.
        if (start.z() == end.z() && start.z() == gameState.getProfilePatch()) {
            listeners.add(new ArcLabelLayout(projectile, elapsedTime, start, end, gameState.getBlockSize()));
        }
    }

    /** Draws visible actors in depth order and places the local player among them. */
    private void drawSortedActors(float delta, int minX, int maxX, int minY, int maxY) {
        float blockSize = gameState.getBlockSize();
        long nowMs = TimeUtils.now();

        // A drag, or a positive cameraY, keeps a 140 ms cooldown alive. The checkpoint moves to
        // now only on the frame that cooldown ends, and on the very first call.
        boolean dragging = cameraLocked || cameraY > 0;
        if (dragging) {
            cooldownEnd = nowMs + 140L;
        }
        boolean coveredByCooldown = dragging || nowMs < cooldownEnd;
        if (!coveredByCooldown && dragActive) {
            lastCheckpointTime = nowMs;
        }
        if (lastCheckpointTime == 0L) {
            lastCheckpointTime = nowMs;
        }
        dragActive = coveredByCooldown;

        // Reservations are refreshed about every 0.1 s of frame time, not on every frame.
        cursorY -= delta;
        if (cursorY <= 0) {
            cursorY = 0.1f;
            refreshReservations(nowMs, dragging);
        }

        // Expired cooldowns are removed together with their assigned tiles. The map is concurrent,
        // so removing during iteration is allowed.
        for (Map.Entry<Integer, Long> entry : cooldownUntil.entrySet()) {
            Long end = entry.getValue();
            if (end == null || end <= nowMs) {
                Integer key = entry.getKey();
                cooldownUntil.remove(key);
                assignedTiles.remove(key);
            }
        }

        releasePendingActions(dropList);
        releasePendingActions(backParticles);

        ObjectList<SortEntry> front = dropList;
        ObjectList<SortEntry> back = backParticles;

        for (Map.Entry<Integer, EntityView> entry : actorsById.entrySet()) {
            Integer idObj = entry.getKey();
            int actorId = idObj.intValue();
            EntityView actor = entry.getValue();

            if (actor == null || !actor.isVisible()) {
                continue;
            }

            ActionEvent cell = actor.getPosition();
            if (cell == null) {
                continue;
            }

            int cx = cell.x();
            int cy = cell.y();
            if (cx < minX || cx > maxX || cy < minY || cy > maxY) {
                continue;
            }

            float wx = cell.x() * blockSize;
            float wy = cell.y() * blockSize;

            // An actor with no cooldown entry counts as 0, so it is not on cooldown. An actor with
            // no stamp counts as now.
            boolean onCooldown = ((Long) ConcurrentMap$_EL.getOrDefault(cooldownUntil, idObj, Long.valueOf(0L))).longValue() > nowMs;
            long stampMs = (Long) ConcurrentMap$_EL.getOrDefault(durationMs, idObj, nowMs);

            SortEntry node = obtainNode();
            node.x = wx;
            node.y = wy;
            node.index = actorId;
            node.stamp = stampMs;
            node.actor = actor;

            // Actors on cooldown sort by position. The others sort by their stamp, with the player
            // placed among them below.
            if (onCooldown) {
                front.add(node);
            } else {
                back.add(node);
            }
        }

        front.sort(nodeComparator);
        back.sort(stampComparator);

        for (int i = 0; i < front.size; i++) {
            SortEntry node = front.get(i);
            node.actor.draw(batch, camera, gameState, delta);
        }

        float localX = gameState.getProfileMajor() * blockSize;
        float localY = gameState.getProfileMinor() * blockSize;

        // While dragging or on cooldown, the local player is drawn under all back actors and is
        // not placed by depth.
        if (coveredByCooldown) {
            drawBackdrop(batch);
            camera2.draw(batch, camera, delta);
            for (int i = 0; i < back.size; i++) {
                back.get(i).actor.draw(batch, camera, gameState, delta);
            }
            return;
        }

        boolean localDrawn = false;

        for (int i = 0; i < back.size; i++) {
            SortEntry node = back.get(i);

            // Example: player y 64 and node y 96 give a negative result, so the player is drawn
            // before that node. On equal y and x, nodes stamped after the last checkpoint come
            // first.
            if (!localDrawn) {
                // The local player goes before the first actor that lies deeper (by y, then x, then time).
                int yDelta = Float.compare(localY, node.y);
                int xDelta = yDelta != 0 ? yDelta : Float.compare(localX, node.x);
                int nodeCmp = xDelta != 0 ? xDelta : Long.compare(node.stamp, lastCheckpointTime);

                if (nodeCmp < 0) {
                    camera2.draw(batch, camera, delta);
                    localDrawn = true;
                }
            }

            node.actor.draw(batch, camera, gameState, delta);
        }

        // Runs the expiry sweep again after drawing, with the same nowMs, for entries added in
        // between.
        for (Iterator<Map.Entry<Integer, Long>> it = cooldownUntil.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Long> entry = it.next();
            Integer key = entry.getKey();
            Long end = entry.getValue();

            if (end != null && end > nowMs) {
                continue;
            }
            it.remove();
            assignedTiles.remove(key);
        }

        // When no actor lies deeper, the player is drawn last, on top.
        if (!localDrawn) {
            drawBackdrop(batch);
            camera2.draw(batch, camera, delta);
        }
    }

    static GameSettings getGameSettings(GameScreen screen) {
        return screen.gameState;
    }

    private static final class SortEntry {
        float x;
        float y;
        int index;
        long stamp;
        EntityView actor;
    }

    private static class FadingPopup {
        final ActionEvent cell;
        final float startTime;

        FadingPopup(ActionEvent cell, float startTime) {
            this.cell = cell;
            this.startTime = startTime;
        }
    }

}
