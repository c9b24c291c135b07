package hud;

import app.math.MathUtil;
import app.math.Offset;
import app.math.Vec3;

import app.collections.IntSet;
import app.collections.ObjectList;
import app.collections.ObjectPool;
import app.collections.ObjectSet;

import app.assets.Assets;
import app.assets.ClientMap;
import app.assets.ItemAnimation;
import app.assets.SubOutfitAnimation;

import app.listener.ClientListener;
import app.listener.Context;
import app.listener.EntityView;
import app.listener.Layer;
import app.listener.PackState;
import app.listener.Position;
import app.listener.SpriteListener;
import app.listener.StatusListener;
import app.listener.ViewController;

import app.core.BaseScreen;
import app.core.Engine;

import app.cache.GameApp;
import app.cache.GameSettings;

import app.graphics.Camera;
import app.view.Viewport;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameScreen extends BaseScreen implements Layer, StatusListener, SpriteListener, ClientListener, Overlay {
    private static final byte[] DIRECTIONS = {100, 101, 102, 103};
    private float anchorX;
    private float anchorY;
    private Position lastPoint;
    private Group popupGroup;
    private int fallbackX;
    private int comboCount;
    private PackState[][] tileGrid;
    private final ObjectList<QueuedEffect> queuedEffects = new ObjectList<>(false, 16);
    /** Sprite cache ids, one per stacked tile layer. */
    private int[] columnHeights = new int[0];
    /** Number of stacked tile layers currently cached. */
    private int frameCount2 = 0;
    private boolean dirty = true;
    private int anchorX2 = Integer.MIN_VALUE;
    private int anchorY2 = Integer.MIN_VALUE;
    private final ObjectSet<IntSet> entryLists = new ObjectSet<>();
    private final ObjectList<ActorSlot> burstList = new ObjectList<>(false, 256);
    private final ObjectList<ActorSlot> backSprites = new ObjectList<>(false, 128);
    private final ObjectList<ActorSlot> effectSprites = new ObjectList<>(false, 128);
    private final ObjectList<MotionState> motionStates = new ObjectList<>(false, 128);
    private final ObjectPool<MotionState> motionPool = new ObjectPool<MotionState>() {
        @Override
        protected MotionState newObject() {
            return new MotionState();
        }
    };
    private final Map<Integer, EntityView> actorsById = new ConcurrentHashMap<>();
    private final Deque<Byte> pathQueue = new ArrayDeque<>();
    private final ObjectList<FadingPopup> fadingPopups = new ObjectList<>(false, 16);
    private final ObjectList<SortEntry> closedNodes = new ObjectList<>(false, 512, SortEntry.class);
    private boolean actionHeld = false;
    private byte activeKey = 102;
    private int activeIndex = -1;
    private boolean pathPending = false;
    private Byte queuedDirection = null;
    private boolean autoWalk = false;
    private int targetId = -1;
    private long lastMoveTime = 0L;
    private float offsetX;
    private float offsetY;
    private float cameraY;
    private boolean cameraLocked;
    private boolean awaitingTurn;
    private boolean hasTarget;
    private Position fromCell;
    private Position nextTile;
    private int holdCount;
    private int bestDistance;
    private boolean stepPending;
    private Position stepTarget;
    private Byte stepDirection;
    private int stepCount;
    private Byte activeKey2;
    private int scanRows;
    private int moveIndex;
    private float fadeAlpha;
    private float cameraTargetX;
    private boolean dropping;
    private boolean loggingOut;
    private int health;
    private long lastPingTime;
    private long pingSentTime;
    private boolean pingPending;
    private float driftX;
    private float driftY;
    private final Offset tempVector;
    private final Offset tempVector2;
    private final Vec3 tempPoint;
    private final int[] tempInts;
    private final Offset tempVector3;
    private final Vec3 touchPoint;
    private int hoverX;
    private int hoverY;
    private Position hoverCell2;
    private float pathTime;
    private Position followTarget;
    private String followName;
    private float followX;
    private float followY;
    private boolean followEnabled;
    private boolean followVisible;
    private final List<Position> followPath;
    private int lastFromX;
    private int lastFromY;
    private int lastFromZ;
    private int lastToX;
    private int lastToY;
    private int lastToZ;
    private long lastFollowUpdate;
    public final GameApp game;
    private final Context context;
    private final GameSettings gameState;
    private final PathFinder pathFinder;
    private final int bufferSize;
    private final int bufferHeight;
    private final boolean spectator;
    private final ViewController camera2;
    private final Camera camera;
    private final Viewport viewport;
    private final Stage stage;
    private final GameHud hud;
    private Label statusLabel;
    private SpriteCache activeBatch;

    private static final class SortEntry {
        float x;
        float y;
        int value;
        long time;
        EntityView entity;
    }

    private static class ActorSlot {
        SubOutfitAnimation actorDef;
        float originX;
        float originY;
        int frame;
    }

    private static class RegionEntry {
        /**
         * Tiles that are not cached yet are excluded from reachability, so the tap menu only opens
         * for cells that are walkable, occupied by an entity, or known tiles.
         */
        TextureRegion region;
        float x;
        float y;
        float width;
        float height;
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

    private void handleTileTap(int screenX, int screenY) {
        touchPoint.set(screenX, screenY, 0.0F);
        Vec3 point = touchPoint;
        camera.unproject(point, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
        int tileX = (int) Math.floor(point.x / gameState.getBlockSize());
        int tileY = (int) Math.floor(point.y / gameState.getBlockSize());
        Position target = new Position(tileX, tileY, gameState.getLayer());
        Position current = gameState.getPosition();
        PathFinder finder = pathFinder;
        // A path may exist yet stop short of the target, so the walked end is compared with the
        // target rather than trusting a non-null path.
        boolean hasTile = true;
        List<Byte> path = finder.findPath(current, target, true);
        boolean reachable;
        if (path != null) {
            for (Byte direction : path) {
                current = moveInDirection(current, direction);
            }
            reachable = current.equals(target);
        } else {
            reachable = false;
        }
        boolean hasEntity = hasEntityAt(target);
        if (findTile(target.getX(), target.getY(), target.getZ()) == null) {
            hasTile = false;
        }
        // Taps on cells that are unreachable, empty of entities and not loaded are ignored, so no
        // menu appears for void cells.
        if (!reachable && !hasEntity && !hasTile) {
            return;
        }
        float blockSize = gameState.getBlockSize();
        float half;
        // The tile centre is projected back to the screen so the menu sits over the middle of the
        // tapped cell, not at the raw touch point.
        Vec3 center = new Vec3(tileX * blockSize + (half = blockSize / 2.0F), tileY * blockSize + half, 0.0F);
        camera.project(center, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
        // Screen coordinates have their origin at the top.
        float flippedY = Engine.graphics.getHeight() - center.y;
        // Stage coordinates have their origin at the bottom, so the projected point is flipped
        // before conversion.
        Offset stagePoint = stage.screenToStageCoordinates(new Offset(center.x, flippedY));
        showTileMenu(target, stagePoint.x, stagePoint.y, reachable, hasEntity, hasTile);
    }

    static ObjectList accessFadingPopups(GameScreen screen) {
        return screen.fadingPopups;
    }

    static boolean accessCanInteract(GameScreen screen, EntityView entity, Position position) {
        return screen.canInteract(entity, position);
    }

    private void handleDisconnect(GameApp app, GameSettings settings) {
        // The message dialog is shown only for an unexpected loss while alive and not logging out;
        // otherwise the game exits at once.
        if (!loggingOut && health > 0) {
            MessageDialog dialog = app.getMessageDialog();
            app.showDialog(dialog);
            dialog.showMessage(1, Assets.translate(settings.getLanguage(), "id_connection_to_game_server_lost"));
            return;
        }
        exitGame();
    }

    /**
     * Directions 100 and 102 are opposites, as are 101 and 103; any other byte is returned
     * unchanged.
     */
    private byte oppositeDirection(byte direction) {
        switch (direction) {
            case 100:
                return 102;
            case 101:
                return 103;
            case 102:
                return 100;
            case 103:
                return 101;
            default:
                return direction;
        }
    }

    static Deque accessPathQueue(GameScreen screen) {
        return screen.pathQueue;
    }

    static void accessHandleTileTap(GameScreen screen, int screenX, int screenY) {
        screen.handleTileTap(screenX, screenY);
    }

    private void onDisconnected(GameApp app, GameSettings settings) {
        GameScreen screen = this;
        // Disconnect handling touches UI state, so it is posted to the render thread instead of
        // running on the calling thread.
        Engine.app.postRunnable(() -> screen.handleDisconnect(app, settings));
    }

    /** Picks the free neighbour of the target that can be reached by the shortest path from the start. */
    private Position findApproachCell(Position from, Position target) {
        Position best = null;
        if (from != null && target != null) {
            // Only same-layer approaches are considered; a different layer always yields null.
            if (from.getZ() != target.getZ()) {
                return null;
            }
            // A start already next to the target is its own approach cell and needs no route
            // search.
            if (isAdjacent(from, target)) {
                return from;
            }
            byte[] directions = {100, 101, 102, 103};
            int index = 0;
            int bestLength = Integer.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                Position neighbour = moveInDirection(target, directions[i]);
                // A neighbour counts only if its tile is loaded and not blocked, and the route's
                // walked end must equal it, because findRoute may return a partial path.
                if (neighbour != null && findTile(neighbour.getX(), neighbour.getY(), neighbour.getZ()) != null && !isBlocked(neighbour)) {
                    if (neighbour.equals(from)) {
                        return from;
                    }
                    List<Byte> path = pathFinder.findRoute(from, neighbour, true, true);
                    if (path != null) {
                        Position end = applyPath(from, path);
                        if (end != null && end.equals(neighbour)) {
                            int length = path.size();
                            // Ties keep the first neighbour in the order 100, 101, 102, 103. A
                            // zero-length route means the start already is that neighbour, so the
                            // search stops early.
                            if (length < bestLength) {
                                best = neighbour;
                                if (length == 0) {
                                    break;
                                }
                                bestLength = length;
                            }
                        }
                    }
                }
            }
            // When standing on the target itself, the first free reachable neighbour in direction
            // order is returned, so the player can step off.
            if (best == null && from.equals(target)) {
                for (; index < 4; index++) {
                    Position neighbour = moveInDirection(from, directions[index]);
                    if (neighbour != null && findTile(neighbour.getX(), neighbour.getY(), neighbour.getZ()) != null && !isBlocked(neighbour)
                            && pathFinder.findRoute(from, neighbour, true, true) != null) {
                        return neighbour;
                    }
                }
            }
            return best;
        }
        return best;
    }

    static Context accessContext(GameScreen screen) {
        return screen.context;
    }

    static Position accessFindApproachCell(GameScreen screen, Position from, Position target) {
        return screen.findApproachCell(from, target);
    }

    private void scrollHud(int direction, int amount) {
        hud.setSlotItem2(direction, amount);
    }

    private int getHalfWidth() {
        return bufferSize / 2;
    }

    static boolean accessActionHeld(GameScreen screen) {
        return screen.actionHeld;
    }

    static void accessRebuildScene(GameScreen screen) {
        screen.rebuildScene();
    }

    private void applyPlayerState(int health, int maxHealth, int mana, int maxMana, int lives, long cooldownMs, long durationMs, long remainingMs, int experience, int level) {
        hud.updateStats(health, maxHealth, mana, maxMana, lives, cooldownMs, durationMs, remainingMs, experience, level);
        // Maxima are clamped to at least 1 so the ratios below never divide by zero; for example,
        // health 30 of max 0 gives 30/1, which is clamped to 1.
        scanRows = Math.max(1, maxHealth);
        moveIndex = Math.max(1, maxMana);
        fadeAlpha = MathUtil.clamp((float) health / scanRows, 0f, 1f);
        cameraTargetX = MathUtil.clamp((float) mana / moveIndex, 0f, 1f);
        GameHud hudView = hud;
        float cooldown = experience;
        hudView.appendChatLine("mana_cooldown", cooldown, cooldown, Color.GRAY);
        hud.setToggleState(experience);

        // Any positive experience value marks the player as dropping.
        dropping = experience > 0;
        setCountdown(health);
        game.logSink.record(gameState.getStatusText(), lives);
    }

    private int getHalfHeight() {
        return bufferHeight / 2;
    }

    static Byte accessQueuedDirection(GameScreen screen) {
        return screen.queuedDirection;
    }

    private void updateTileAt(int x, int y, int z) {
        ClientMap mapData = Assets.mapData;
        if (mapData == null) return;

        short[] entries = mapData.get(x, y, z);
        PackState state = findTile(x, y, z);
        // The group count and the seen set are read before placeCell, so an existing count is
        // carried over to the refilled cell.
        int groupCount = state == null ? 0 : state.getCount();
        boolean hasSeenTown = state != null && state.getSeenSet().size > 0;
        // Map entries replace the cell's content. A cell with no entries is fully reset only when
        // it has no group count and no seen entries; otherwise only its entries are cleared, so
        // the extra state is kept.
        if (entries != null && entries.length > 0) {
            PackState mutable = placeCell(x, y, z);
            for (short entry : entries) mutable.addShortEntry(entry);
            mutable.setCount(groupCount);
        } else if (state != null) {
            if (groupCount <= 0 && !hasSeenTown) {
                state.reset();
                state.setIds(-1, -1, -1);
            } else {
                state.getEntries().clear();
            }
        }
    }

    private void onWhisper(String sender, String text) {
        hud.addWhisperLine(sender + ": " + text);
        camera2.addMessage(sender, text, 2);
    }

    private void refreshTiles(int centerX, int centerY, int layer) {
        if (Assets.mapData == null) return;

        // A margin of 4 tiles beyond the half buffer on each side preloads cells before they
        // scroll into view.
        int halfWidth = getHalfWidth() + 4;
        int halfHeight = getHalfHeight() + 4;
        int maxX = centerX + halfWidth;
        int minY = centerY - halfHeight;
        int maxY = centerY + halfHeight;

        for (int x = centerX - halfWidth; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                // Cells that already exist are skipped, so a refresh only fills gaps and never
                // overwrites live tile state.
                if (findTile(x, y, layer) != null) continue;
                updateTileAt(x, y, layer);
            }
        }

        GameHud hudView = hud;
        if (hudView != null) hudView.updateTiles();
    }

    static boolean accessPathPending(GameScreen screen) {
        return screen.pathPending;
    }

    /** Walks the given directions from the start; null if a step leads nowhere. */
    private Position applyPath(Position start, List<Byte> path) {
        if (start != null && path != null) {
            for (Byte direction : path) {
                // Null directions are skipped rather than treated as a step; a step that leads
                // nowhere makes the whole path null.
                if (direction == null) {
                    continue;
                }
                start = moveInDirection(start, direction);
                if (start == null) {
                    return null;
                }
            }
            return start;
        }
        return null;
    }

    private void onOwnMessage(String text) {
        hud.addOwnLine(gameState.getStatusText() + ": " + text);
        camera2.addMessage(gameState.getStatusText(), text, 0);
    }

    /** Recomputes the up to 20 steps shown towards the followed target. */
    private void updateFollowPath() {
        if (!followEnabled) {
            followPath.clear();
            followVisible = false;
            return;
        }
        if (followTarget != null && followName != null) {
            int fromX = gameState.getProfileMajor();
            int fromY = gameState.getProfileMinor();
            int fromZ = gameState.getLayer();
            int toX = followTarget.getX();
            int toY = followTarget.getY();
            int toZ = followTarget.getZ();
            // The distance is measured from the player's current cell; a target more than 20 tiles
            // away, or on another layer, hides the trail.
            int distance = distanceTo(fromX, fromY, fromZ);
            boolean visible = true;
            boolean sameLayer = fromZ == toZ;
            if (!sameLayer || distance > 20) {
                visible = false;
            }
            followVisible = visible;
            if (!visible) {
                followPath.clear();
                return;
            }
            if (!sameLayer) {
                followPath.clear();
                followVisible = false;
                return;
            }
            // The path is recomputed only when either endpoint changed, because findPath is costly
            // and this runs every update.
            if (fromX == lastFromX && fromY == lastFromY && fromZ == lastFromZ
                    && toX == lastToX && toY == lastToY && toZ == lastToZ) {
                return;
            }
            lastFromX = fromX;
            lastFromY = fromY;
            lastFromZ = fromZ;
            lastToX = toX;
            lastToY = toY;
            lastToZ = toZ;
            followPath.clear();
            Position from = new Position(fromX, fromY, fromZ);
            Position to = new Position(toX, toY, toZ);
            List<Byte> path = pathFinder.findPath(from, to, false);
            if (path != null && !path.isEmpty()) {
                Iterator<Byte> iterator = path.iterator();
                // At most 20 positions are kept; a shorter path stops when its steps run out.
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                    from = moveInDirection(from, iterator.next().byteValue());
                    followPath.add(from);
                } while (followPath.size() < 20);
            }
            return;
        }
        followPath.clear();
        followVisible = false;
    }

    static int accessActiveIndex(GameScreen screen) {
        return screen.activeIndex;
    }

    private void startTurn(int entityId, byte direction) {
        actionHeld = true;
        activeIndex = entityId;
        activeKey = direction;
        // resetTurnState clears the queue and target fields, then the same fields are cleared
        // again here. awaitingTurn is forced to false before the move check, so that condition
        // always passes.
        resetHover();
        resetTurnState();
        pathQueue.clear();
        fadingPopups.clear();
        hasTarget = false;
        lastPoint = null;
        fromCell = null;
        nextTile = null;
        activeKey2 = null;
        awaitingTurn = false;
        // A move starts only when idle, not locked and with no vertical camera offset; otherwise
        // the key is just remembered in activeKey.
        if (!isBusy() && !cameraLocked && cameraY <= 0f && !awaitingTurn) {
            startMove(activeKey, true);
        }
    }

    private void onChatMessage(String sender, String text) {
        if (sender.startsWith("[Global] ")) {
            // The skip count 9 is the length of the "[Global] " prefix.
            String name = sender.substring(9);
            hud.addGlobalLine(name + ": " + text);
            camera2.addMessage(sender, text, 3);
        } else {
            hud.addLocalLine(sender + ": " + text);
            camera2.addMessage(sender, text, 1);
        }
    }

    /** Rebuilds the cached tile layers and collects animated sprites for the visible area. */
    private void cacheFrames(int minX, int maxX, int minY, int maxY, int layer, float blockSize) {
        SpriteCache spriteBatch = activeBatch;
        if (spriteBatch == null) return;

        spriteBatch.clear();
        // Motion states are returned to the pool before the list is cleared, otherwise the pooled
        // objects would be lost.
        for (int i = 0; i < motionStates.size; i++) motionPool.free(motionStates.get(i));
        burstList.clear();
        backSprites.clear();
        effectSprites.clear();
        motionStates.clear();
        // Layer 7 uses a different placeholder tile than every other layer.
        int placeholderId = layer == 7 ? 2604 : 2605;
        SubOutfitAnimation placeholder = Assets.tileLoader.get(placeholderId);
        boolean shadowEffects = gameState.getShadows();

        // The number of cached layers equals the tallest tile stack in view, with a minimum of
        // one, so empty areas still get one cache holding the placeholders.
        int maxFrames = 1;
        // In low-power mode stacks come straight from the map data; otherwise they come from the
        // live tile state. Both loops must read from the same source as the drawing pass below.
        if (gameState.getLowPower() && Assets.mapData != null) {
            for (int y2 = minY; y2 <= maxY; y2++) {
                for (int x2 = minX; x2 <= maxX; x2++) {
                    short[] stack = Assets.mapData.get(x2, y2, layer);
                    if (stack != null && stack.length > maxFrames) {
                        maxFrames = stack.length;
                    }
                }
            }

        } else {
            for (int y2 = minY; y2 <= maxY; y2++) {
                for (int x2 = minX; x2 <= maxX; x2++) {
                    PackState state = findTile(x2, y2, layer);
                    if (state != null) {
                        int count = state.getEntries().size;
                        if (count > maxFrames) maxFrames = count;
                    }
                }
            }
        }
        frameCount2 = maxFrames;
        // The id array only grows, so frameCount2, not the array length, gives the number of valid
        // ids.
        if (maxFrames > columnHeights.length) columnHeights = new int[maxFrames];

        for (int frame = 0; frame < maxFrames; frame++) {
            spriteBatch.beginCache();
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    boolean hasState;
                    ClientMap mapData;
                    if (gameState.getLowPower() && (mapData = Assets.mapData) != null) {
                        short[] entries = mapData.get(x, y, layer);
                        int count = entries == null ? 0 : entries.length;
                        hasState = count > 0;
                        if (hasState) {
                            if (frame >= count) continue;
                            // Entries are masked to unsigned, so short values above 32767 map to
                            // ids up to 65535 instead of going negative.
                            int templateId = entries[frame] & 0xFFFF;
                            SubOutfitAnimation animation = Assets.tileLoader.get(templateId);
                            if (animation != null) {
                                float drawX = MathUtil.snap(x * blockSize);
                                float drawY = MathUtil.snap(y * blockSize);
                                // Animated tiles (when shadows are off) and reversed tiles are
                                // drawn each frame from the lists instead of the static cache.
                                // Reversed tiles go to backSprites even when animated, never to
                                // burstList.
                                if (animation.isAnimated() && !shadowEffects || animation.isReversed()) {
                                    ActorSlot entry = new ActorSlot();
                                    entry.actorDef = animation;
                                    entry.originX = drawX;
                                    entry.originY = drawY;
                                    entry.frame = frame;
                                    if (animation.isAnimated() && !animation.isReversed()) burstList.add(entry);
                                    if (animation.isReversed()) backSprites.add(entry);
                                    // Tiles with a positive layer are also recorded as effect
                                    // sprites, so they can be drawn again above actors.
                                    if (animation.getLayer() > 0) effectSprites.add(entry);
                                } else {
                                    TextureRegion region = animation.regionAt(0f);
                                    Offset offset = animation.getOffset(0f);
                                    float left = drawX + offset.x;
                                    // The height is negative, so the region is drawn flipped
                                    // vertically; the bottom is moved up by the region height to
                                    // keep the image in place.
                                    float bottom = drawY + offset.y + region.getRegionHeight();
                                    spriteBatch.add(region, left, bottom, region.getRegionWidth(), -region.getRegionHeight());
                                    if (animation.getLayer() > 0) {
                                        ActorSlot entry = new ActorSlot();
                                        entry.actorDef = animation;
                                        entry.originX = drawX;
                                        entry.originY = drawY;
                                        entry.frame = frame;
                                        effectSprites.add(entry);
                                    }
                                }
                            }
                        }

                    } else {
                        PackState tileState = findTile(x, y, layer);
                        IntSet entries = tileState == null ? null : tileState.getEntries();
                        int count = entries == null ? 0 : entries.size;
                        hasState = count > 0;
                        if (hasState) {
                            if (frame >= count) continue;
                            int templateId = entries.get(frame) & 0xFFFF;
                            SubOutfitAnimation animation = Assets.tileLoader.get(templateId);
                            if (animation != null) {
                                float drawX = MathUtil.snap(x * blockSize);
                                float drawY = MathUtil.snap(y * blockSize);
                                if (animation.isAnimated() && !shadowEffects || animation.isReversed()) {
                                    ActorSlot entry = new ActorSlot();
                                    entry.actorDef = animation;
                                    entry.originX = drawX;
                                    entry.originY = drawY;
                                    entry.frame = frame;
                                    if (animation.isAnimated() && !animation.isReversed()) burstList.add(entry);
                                    if (animation.isReversed()) backSprites.add(entry);
                                    if (animation.getLayer() > 0) effectSprites.add(entry);
                                } else {
                                    TextureRegion region = animation.regionAt(0f);
                                    Offset offset = animation.getOffset(0f);
                                    float left = drawX + offset.x;
                                    float bottom = drawY + offset.y + region.getRegionHeight();
                                    spriteBatch.add(region, left, bottom, region.getRegionWidth(), -region.getRegionHeight());
                                    if (animation.getLayer() > 0) {
                                        ActorSlot entry = new ActorSlot();
                                        entry.actorDef = animation;
                                        entry.originX = drawX;
                                        entry.originY = drawY;
                                        entry.frame = frame;
                                        effectSprites.add(entry);
                                    }
                                }
                            }
                        }
                    }

                    // Empty cells get the placeholder tile on the first layer.
                    if (frame == 0 && !hasState && placeholder != null) {
                        if (placeholder.isAnimated() && !shadowEffects) {
                            ActorSlot entry = new ActorSlot();
                            entry.actorDef = placeholder;
                            entry.originX = MathUtil.snap(x * blockSize);
                            entry.originY = MathUtil.snap(y * blockSize);
                            entry.frame = 0;
                            burstList.add(entry);
                        } else {
                            TextureRegion region = placeholder.regionAt(0f);
                            Offset offset = placeholder.getOffset(0f);
                            float left = MathUtil.snap(x * blockSize + offset.x);
                            float bottom = MathUtil.snap(y * blockSize + offset.y);
                            spriteBatch.add(region, left, bottom + region.getRegionHeight(), region.getRegionWidth(), -region.getRegionHeight());
                        }
                    }
                }
            }
            // Each stack depth becomes its own cache, so depth 0 draws under depth 1 and so on.
            columnHeights[frame] = spriteBatch.endCache();
        }

        for (int y3 = minY; y3 <= maxY; y3++) {
            for (int x3 = minX; x3 <= maxX; x3++) {
                PackState topStateContainer = findTile(x3, y3, layer);
                if (topStateContainer != null) {
                    // A positive count is used as an item animation id; one pooled motion state is
                    // kept per item in view.
                    int topId = topStateContainer.getCount();
                    if (topId > 0) {
                        ItemAnimation animation = Assets.itemLoader.get(topId);
                        if (animation != null) {
                            MotionState state = motionPool.obtain();
                            state.body = animation;
                            Offset offset = animation.getCell(0f);
                            float worldX = x3 * blockSize;
                            state.startX = MathUtil.snap(offset.x + worldX);
                            float worldY = y3 * blockSize;
                            state.startY = MathUtil.snap(offset.y + worldY);
                            float half = blockSize / 2f;
                            // dx and dy hold the tile centre, while startX and startY hold the
                            // snapped draw origin.
                            state.dx = worldX + half;
                            state.dy = worldY + half;
                            TextureRegion region = animation.getRegion(0f);
                            state.accelX = region.getRegionWidth();
                            state.accelY = -region.getRegionHeight();
                            motionStates.add(state);
                        }
                    }
                }
            }
        }

        dirty = false;
        // The anchor recorded here must come from the same source as in the check that decides
        // when to rebuild, otherwise the cache would rebuild every frame or never.
        if (gameState.getLowPower() && Assets.mapData != null) {
            anchorX2 = gameState.getProfileMajor();
            anchorY2 = gameState.getProfileMinor();
        } else {
            anchorX2 = fallbackX;
            anchorY2 = comboCount;
        }
    }

    static boolean accessSpectator(GameScreen screen) {
        return screen.spectator;
    }

    private int getLastRowIndex() {
        // For an even height such as 10, this gives 10 - 1 - 5 = 4, one row fewer above the centre
        // than below it.
        return bufferHeight - 1 - getHalfHeight();
    }

    private void setUnitProgress(int entityId, float progress) {
        EntityView entity = actorsById.get(entityId);
        if (entity != null) {
            entity.setSingleBar(progress);
        }
    }

    private void updateCamera() {
        GameSettings settings = gameState;
        if (settings == null) return;

        float blockSize = settings.getBlockSize();
        int tileX = gameState.getProfileMajor();
        int tileY = gameState.getProfileMinor();
        float shiftX = offsetX * blockSize;
        float shiftY = offsetY * blockSize;

        // Subtracting the fractional offsets lets the camera glide between tiles during a step
        // instead of jumping.
        camera.position.set(tileX * blockSize - shiftX, tileY * blockSize - shiftY, 0f);
        camera.update();
        Vec3 position = camera.position;
        anchorX = position.x;
        anchorY = position.y;
    }

    static boolean accessCameraLocked(GameScreen screen) {
        return screen.cameraLocked;
    }

    private void resetTurnState() {
        pathQueue.clear();
        fadingPopups.clear();
        hasTarget = false;
        lastPoint = null;
        fromCell = null;
        nextTile = null;
        holdCount = 0;
        bestDistance = Integer.MAX_VALUE;
        // The view controller is kept active while the camera is locked or an action is held.
        if (!cameraLocked && !actionHeld) {
            camera2.deactivate();
        }
    }

    private void showHudValue(int index, float value) {
        hud.showNotice(index, value);
    }

    private void releasePendingActions(ObjectList<SortEntry> entries) {
        for (int i = 0; i < entries.size; i++) {
            // Finished entries are moved to closedNodes and the source list is emptied, so each
            // entry ends up in exactly one list.
            closedNodes.add(entries.get(i));
        }
        entries.clear();
    }

    static Group accessPopupGroup(GameScreen screen) {
        return screen.popupGroup;
    }

    private void resetHover() {
        // A hoverX of -1 marks that no cell is hovered.
        hoverX = -1;
        hoverY = 0;
        hoverCell2 = null;
        pathTime = 0f;
    }
}
