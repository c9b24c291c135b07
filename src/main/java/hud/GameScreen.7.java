package hud;

import E.g_2;

import H.B_2;
import H.G_2;
import H.L_2;
import H.Y;
import H.c_2;
import H.x_2;

import app.assets.Assets;
import app.assets.ClientMap;
import app.assets.TintedEffectAnimation;
import app.cache.GameApp;
import app.cache.GameSettings;
import app.core.BaseScreen;
import app.core.Engine;
import app.listener.ActionEvent;
import app.listener.Context;
import app.listener.EntityView;
import app.listener.Layer;
import app.listener.Overlay;
import app.listener.PackState;
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import app.listener.StatusListener;
import app.ui.Dialogs;
import app.ui.ModalDialog;
import app.ui.OutfitShop;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import j$.util.concurrent.ConcurrentHashMap;
import j$.util.concurrent.ConcurrentMap$_EL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class GameScreen extends BaseScreen implements Overlay, SpriteListener, Layer, StatusListener, ClientListener {
    public static float minSpan = -1f;
    public static float maxSpan = -1f;
    public static float savedZoom;
    public static float minDistance = Float.MAX_VALUE;
    private static final Comparator<SortEntry> compareByPosition = (first, second) -> compareNodes(first, second);
    private static final Comparator<SortEntry> compareByStamp = (first, second) -> compareNodesByStamp(first, second);
    private static final byte[] DIRECTIONS = {100, 101, 102, 103};
    private int mapWidth;
    private int cols;
    private byte dragDirection;
    private float cameraOffset;
    private OutfitShop board;
    private int dragStartY;
    private final c_2<ArcLabelLayout> listeners = new c_2<>(false, 16);
    private byte activeDirection = -1;
    private boolean dirty = true;
    private final x_2<H.o_2> activeBuckets = new x_2<>();
    private final G_2<H.o_2> bucketPool = new G_2<H.o_2>() {
        @Override
        protected H.o_2 d() {
            return new H.o_2(false, 4);
        }
    };
    private final B_2<ActionEvent, c_2<Cluster>> byPosition = new B_2<>();
    private final c_2<c_2<Cluster>> edgeLists = new c_2<>(true, 8);
    private final Map<Integer, EntityView> actorsById = new ConcurrentHashMap<>();
    private final Deque<Byte> pathQueue = new ArrayDeque<>();
    private final c_2<SortEntry> dropList = new c_2<>(false, 256, SortEntry.class);
    private final c_2<SortEntry> backParticles = new c_2<>(false, 256, SortEntry.class);
    private final c_2<SortEntry> closedNodes = new c_2<>(false, 512, SortEntry.class);
    private int hoverIndex = -1;
    private boolean firstTouch = true;
    private float cameraOffset2 = -4f;
    private boolean actionHeld = false;
    private byte activeKey = 102;
    private int activeIndex = -1;
    private boolean attached = false;
    private Byte dragKey = null;
    private boolean locked = false;
    private boolean busy = false;
    private int hintCount = 0;
    private int comboTimer = 0;
    private int cascadeCount = 0;
    private int activeFloor = -1;
    private long lastTime = 0L;
    private boolean animating = false;
    private final int gridSize;
    private float cameraX;
    private float cameraY;
    private boolean cameraLocked;
    private boolean awaitingTurn;
    private ActionEvent fromCell;
    private boolean attackRequested;
    private ActionEvent hoverTile;
    private Byte anchorKey;
    private float fadeAlpha;
    private float fadeTarget;
    private boolean clearing;
    private final ConcurrentHashMap<Integer, Long> durationMs;
    private final ConcurrentHashMap<Integer, Long> cooldownUntil;
    private final ConcurrentHashMap<Integer, ActionEvent> assignedTiles;
    private long lastCheckpointTime;
    private boolean dragActive;
    private long doorsTime;
    private boolean doorsOpen;
    private int selectedIndex;
    private ActionEvent selectedTile;
    private ActionEvent cursorCell;
    private String currentMapName;
    private boolean hasDestination;
    private int distanceLeft;
    private float arrowAngle;
    private boolean arrowInit;
    private boolean canPreview;
    private final List<ActionEvent> pathCells;
    private int cachedX;
    private int cachedY;
    private int cachedZ;
    private int cachedTargetX;
    private int cachedTargetY;
    private int cachedTargetZ;
    private float moveSpeed;
    private long moveStartTime;
    private boolean moving;
    private boolean keepMovement;
    private boolean colDirty;
    private boolean colDone;
    public final GameApp game;
    private final Context boardCallbacks;
    private final GameSettings gameState;
    private final boolean debug;
    private final PlayerRenderer camera2;
    private final Stage stage;
    private final Hud hud;
    private final TintedEffectAnimation assets;
    private Label statusLabel;
    private Table infoTable;

    private static final class SortEntry {
        float x;
        float y;
        int index;
        long stamp;
        EntityView entity;
    }

    private static class DrawnRegion {
        TextureRegion region;
        float x;
        float y;
        float width;
        float height;
    }

    // Decides which claimant (local player = -1, or an entity id) holds each contested tile: earliest claim wins.
    private void resolveTileConflicts(long now, boolean released) {
        // Switching from released back to contested restarts the player's claim clock, so the
        // player loses ties against entities that claimed earlier.
        if (!released && doorsOpen) {
            doorsTime = now;
        }
        if (doorsTime == 0L) {
            doorsTime = now;
        }
        // Blocked flags on the player and every active actor are cleared first, so only the
        // winners of this pass end up blocked.
        doorsOpen = released;
        camera2.setBlocked(false);
        for (EntityView actor : actorsById.values()) {
            if (actor != null && actor.isActive()) {
                actor.setBlocked(false);
            }
        }

        // clear current reservations (return sets to pool)
        for (H.o_2 set : activeBuckets.k()) {
            set.e();
            bucketPool.b(set);
        }
        activeBuckets.clear();

        ActionEvent local = gameState.getPlayerTile();
        // While released, the player makes no claim at all, so the player can never be blocked in
        // that state.
        if (local != null && !released) {
            long key = packPair(local.getX(), local.getY());
            H.o_2 set = activeBuckets.c(key);
            if (set == null) {
                set = bucketPool.e();
                activeBuckets.g(key, set);
            }
            set.a(-1);
        }
        String player = gameState.getPlayerName();

        for (EntityView actor : actorsById.values()) {
            // Actors owned by the local player's name are skipped. When the player name is null,
            // every active actor with a tile takes part.
            if (actor != null && actor.isActive() && actor.getTile() != null && (player == null || !player.equals(actor.getOwnerName()))) {
                int entity = actor.getId();
                // An entity on cooldown, whose cooldownUntil is later than now, makes no claim. A
                // missing entry counts as 0, which means no cooldown.
                if ((Long) ConcurrentMap$_EL.getOrDefault(cooldownUntil, entity, 0L) <= now) {
                    long key = packPair(actor.getTile().getX(), actor.getTile().getY());
                    H.o_2 set = activeBuckets.c(key);
                    if (set == null) {
                        set = bucketPool.e();
                        activeBuckets.g(key, set);
                    }
                    set.a(entity);
                }
            }
        }
        for (x_2.b_2<H.o_2> entry : activeBuckets.b()) {
            H.o_2 set = entry.b;
            // A tile claimed by one party is not contested, so nobody on it is blocked.
            if (set.b >= 2) {
                // Smallest claim time wins; ties keep the first claimant scanned, since the
                // comparison is strict. -2 is a sentinel that no claimant can produce, so it only
                // survives if no timestamp is below Long.MAX_VALUE.
                long winnerTs = Long.MAX_VALUE;
                int winner = -2;
                for (int i = 0; i < set.b; i++) {
                    int entity = set.h(i);
                    long ts;
                    if (entity == -1) {
                        // The local player's claim time is doorsTime. It is restarted whenever
                        // blocking resumes after a released call, and is set on first use when it
                        // is still zero.
                        ts = doorsTime;
                    } else {
                        // Entities with no recorded claim time count as claiming now, so any
                        // claimant with an earlier time beats them.
                        ts = (Long) ConcurrentMap$_EL.getOrDefault(durationMs, entity, now);
                    }
                    if (ts < winnerTs) {
                        winner = entity;
                        winnerTs = ts;
                    }
                }
                // A player win blocks the player, and the loop moves on to the next tile.
                if (winner == -1) {
                    camera2.setBlocked(true);
                    continue;
                }
                if (winner >= 0) {
                    EntityView actor = actorsById.get(winner);
                    if (actor != null) {
                        actor.setBlocked(true);
                    }
                }
            }
        }
    }

    static void setPendingKey(GameScreen screen, Byte b) {
        screen.dragKey = b;
    }

    private void shutdown() {
        // Dispose failures are ignored so that the highlight reset and the navigation back still
        // run.
        try {
            boardCallbacks.dispose();
        } catch (Throwable ignored) {
        }
        if (hud != null) {
            hud.setHighlighted(false);
        }
        game.execute(new GoBackAction(game));
    }

    static void setCameraY(GameScreen screen, float f) {
        screen.cameraY = f;
    }

    private void scheduleShutdown() {
        Dialogs.runOnMain(() -> shutdown());
    }

    /**
     * Wraps an angle into [-180, 180]. For example, 530 becomes 170, and -190 becomes 170. Exactly
     * 180 and -180 are left as they are.
     */
    private float normalizeAngle(float angle) {
        while (angle > 180f) angle -= 360f;
        while (angle < -180f) angle += 360f;
        return angle;
    }

    static void setBusy(GameScreen screen, boolean z) {
        screen.busy = z;
    }

    private static void noop() {
    }

    static void setHoldCount(GameScreen screen, int i) {
        screen.cascadeCount = i;
    }

    private static ImageButton createButton(float sizePx, boolean stretch, q.l_2 tex) {
        final ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.down = style.up = new NinePatchDrawable(Assets.defaultNinePatch);
        style.imageDown = style.imageUp = new TextureRegionDrawable(new TextureRegion(tex));
        final ImageButton btn = new ImageButton(style);
        btn.setSize(sizePx, sizePx);

        if (stretch) {
            btn.getImageCell().size(sizePx, sizePx);
            btn.getImage().setScaling(L_2.b);
        }
        return btn;
    }

    static void setLastTime(GameScreen screen, long j) {
        screen.lastTime = j;
    }

    /**
     * Orders first by y, then by x, then by index. The index makes the order total, so equal
     * positions still sort in a fixed order.
     */
    private static int compareNodes(GameScreen.SortEntry first, GameScreen.SortEntry second) {
        int x;
        int s = Float.compare(first.y, second.y);
        if (s != 0) {
            return s;
        }
        x = Float.compare(first.x, second.x);
        if (x != 0) {
            return x;
        }
        return Integer.compare(first.index, second.index);
    }

    static void applyTile(GameScreen screen, ActionEvent pos) {
        screen.stepTo(pos);
    }

    static void setLastTapX(GameScreen screen, int i) {
        screen.hintCount = i;
    }

    private static int compareNodesByStamp(GameScreen.SortEntry first, GameScreen.SortEntry second) {
        int x;
        int s = Float.compare(first.y, second.y);
        if (s != 0) {
            return s;
        }
        x = Float.compare(first.x, second.x);
        if (x != 0) {
            return x;
        }
        // Unlike compareNodes, equal positions are ordered by stamp with the newer stamp first,
        // since the arguments are reversed. The index still breaks the final tie.
        int st = Long.compare(second.stamp, first.stamp);
        if (st != 0) {
            return st;
        }
        return Integer.compare(first.index, second.index);
    }

    static void setLastTapY(GameScreen screen, int i) {
        screen.comboTimer = i;
    }

    private boolean isSimulationDone() {
        if (attached) {
            return true;
        }
        if (activeIndex == -2 && debug) {
            Hud hudView = hud;
            if (hudView instanceof ChatLayoutPanel) {
                return ((ChatLayoutPanel) hudView).isStickActive();
            }
        }
        return false;
    }

    private void updateRoute(int[] packData, int x, int y, int z) {
        if (Assets.mapData != null) {
            short[] unpacked;
            // The ints are narrowed to short, so values outside the short range wrap around. A
            // null or empty array is stored as an empty array, not as null.
            if (packData != null && packData.length != 0) {
                unpacked = new short[packData.length];
                for (int i = 0; i < packData.length; i++) {
                    unpacked[i] = (short) packData[i];
                }
            } else {
                unpacked = new short[0];
            }
            Assets.mapData.set(x, y, z, unpacked);
        }

        PackState tile = findTile(x, y, z);
        // The layer is read before the cell is cleared or rebuilt, so both branches can restore
        // it.
        int savedLayer = tile != null ? tile.getLayer() : 0;

        if (packData == null || packData.length == 0) {
            if (tile != null) {
                // A cleared cell that had a positive layer keeps its position and layer. Otherwise
                // it is parked at (-1, -1, -1).
                if (savedLayer > 0) {
                    tile.clear();
                    tile.setPosition(x, y, z);
                    tile.setLayer(savedLayer);
                } else {
                    tile.clear();
                    tile.setPosition(-1, -1, -1);
                }
            }
        } else {
            PackState existing = placeCell(x, y, z);
            for (int v : packData) {
                existing.addValue(v);
            }
            existing.setLayer(savedLayer);
        }

        if (hud != null) hud.refresh();
        // Marks the screen for redraw after any route change.
        dirty = true;
    }

    static void setAnimating(GameScreen screen, boolean z) {
        screen.animating = z;
    }

    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    static void setLocked(GameScreen screen, boolean z) {
        screen.locked = z;
    }

    private boolean hasSelection() {
        return selectedIndex != -1;
    }

    static ActionEvent buildRoute(GameScreen screen, ActionEvent pos, List list) {
        return screen.applyPathDirections(pos, list);
    }

    private boolean isInRange(int x, int y, int z) {
        if (gameState.getPlayerZ() != z) return false;

        int playerX = gameState.getPlayerX();
        int playerY = gameState.getPlayerY();

        int halfWidth = getHalfWidth();
        int rightSpan = getRightSpan();
        int halfHeight = getHalfHeight();
        int bottomCount = getBottomRowCount();

        int dx = x - playerX;
        int dy = y - playerY;

        // The bounds are asymmetric: left and up use half extents, while right and down use the
        // span and row count. A different z is never in range.
        return dx >= -halfWidth && dx <= rightSpan && dy >= -halfHeight && dy <= bottomCount;
    }

    private int[] toScreenOffset(ActionEvent pos) {
        int[] res = new int[2];
        // The view origin centres the player using integer division. For a width of 9 and playerX
        // = 20, startX is 16, so x = 20 maps to offset 4.
        int startX = gameState.getPlayerX() - gameState.getViewWidth() / 2;
        int startY = gameState.getPlayerY() - gameState.getViewHeight() / 2;
        res[0] = pos.getX() - startX;
        res[1] = pos.getY() - startY;
        return res;
    }

    static void applyCommand(GameScreen screen, int i, byte b) {
        screen.startTurn(i, b);
    }

    private boolean isTileVisible(ActionEvent tile) {
        return isInRange(tile.getX(), tile.getY(), tile.getZ());
    }

    private void updateDistance(ActionEvent pos) {
        if (cursorCell == null || currentMapName == null) return;
        if (pos == null) return;

        final int posX = pos.getX();
        final int posY = pos.getY();
        final int posZ = pos.getZ();

        // Manhattan distance on x and y only. z is compared separately below.
        int dist = Math.abs(cursorCell.getX() - posX) + Math.abs(cursorCell.getY() - posY);

        int destinationZ = cursorCell.getZ();

        // Within 2 steps on the same floor counts as arrived. distanceLeft is reset to 0, so no
        // threshold fires again.
        if (posZ == destinationZ && dist <= 2) {
            showDestinationMessage();
            distanceLeft = 0;
            return;
        }

        int currentSteps = distanceToTarget(posX, posY, posZ);

        // announce again each time one of these distances is crossed
        int[] thresholds = new int[]{100, 50, 30, 10};
        for (int threshold : thresholds) {
            // Only a downward crossing triggers the message. For example, going from 55 to 48
            // crosses 50, and the first matching threshold returns early.
            if (distanceLeft > threshold && currentSteps <= threshold) {
                showDestinationMessage();
                distanceLeft = currentSteps;
                return;
            }
        }

        distanceLeft = currentSteps;
    }

    static void clearRoute(GameScreen screen) {
        screen.resetTurnState();
    }

    private SortEntry obtainSortEntry() {
        c_2<SortEntry> pool = closedNodes;
        // Entries are reused from closedNodes when any are available, and a new one is only
        // allocated when the pool is empty.
        if (pool.b > 0) {
            return pool.n();
        }
        return new SortEntry();
    }

    static void flushPending(GameScreen screen) {
        screen.resetHover();
    }

    private boolean isAdjacent(ActionEvent a, ActionEvent b) {
        if (a.getZ() != b.getZ()) return false;
        int dx = a.getX() - b.getX();
        int dy = a.getY() - b.getY();
        // Only the four orthogonal neighbours on the same z count. Diagonals and the same cell do
        // not.
        return (dx == 1 && dy == 0) || (dx == -1 && dy == 0) || (dx == 0 && dy == 1) || (dx == 0 && dy == -1);
    }

    static byte readCell(GameScreen screen, int i, int i2) {
        return screen.directionOf(i, i2);
    }

    private boolean isMovingState(int state) {
        return state == 2 || state == 4;
    }

    static void handleFloor(GameScreen screen, int i) {
        screen.applyFloor(i);
    }

    static int getActiveFloor(GameScreen screen) {
        return screen.activeFloor;
    }

    static EntityView findElevatorAt(GameScreen screen, ActionEvent pos) {
        return screen.findEntityAt(pos);
    }

    @Override
    public void onItemAdded(int i) {
        Engine.Logger.post(() -> sendAndNotify(i));
    }

    @Override
    public void onItemRemoved(int i) {
        camera2.removeItem(i);
    }

    @Override
    public void onChatMessage(String s1) {
        Engine.Logger.post(() -> logMessageLocal(s1));
    }

    @Override
    public void onAreaChanged(int x1, int y1, int x2, int y2) {
        Engine.Logger.post(() -> forwardDrag(x1, y1, x2, y2));
    }

    @Override
    public void onEntityUpdate(int entityNetId, int x, int y, int z, int startX, long durationMs, long remainingMs, long cooldownMs, int kind, int entityId) {
        Engine.Logger.post(new EntityUpdateTask(this, entityNetId, x, y, z, startX, durationMs, remainingMs, cooldownMs, kind, entityId));
    }

    @Override
    public void onNamedValue(String s1, String s2) {
        Engine.Logger.post(() -> logChatMessage(s1, s2));
    }

    @Override
    public void onTileChanged(int i1, int i2, int i3) {
        Engine.Logger.post(() -> showBoostEffect(i1, i3, i2));
    }

    @Override
    public void onMaxValueChanged(int i1, int i2) {
        EntityView actor = actorsById.get(i1);
        if (actor != null) actor.setMaxValue(i2);
    }

    @Override
    public void onTilePlaced(int i1, int i2) {
        ActionEvent pos = tileFromIndex(i1);
        Engine.Logger.post(() -> placeAt(pos, i2));
    }

    @Override
    public void onFacingChanged(int i1, int i2) {
        EntityView actor = actorsById.get(i1);
        if (actor != null) actor.setFacing(i2);
    }

    @Override
    public void onPositionSet(int i1, int i2) {
        // The percentage is clamped to [0, 1]. For example, 150 becomes 1.0 and -20 becomes 0.
        float progress = g_2.d(i2 / 100.0F, 0.0F, 1.0F);
        Engine.Logger.post(() -> setUnitProgress(i1, progress));
    }

    @Override
    public void onPlayerData(int first, int second, int third, int pathMode, int pathPos, int pathTile, int pathZ, int w, int xStep, int found, int draft) {
        // The renderer receives the data on the calling thread, while HUD updates are posted.
        camera2.setPlayerData(first, second, third, pathMode, pathPos, pathTile, pathZ, w, xStep, found, draft);
        Engine.Logger.post(new Runnable() {
            @Override
            public void run() {
                GameScreen.getHud(GameScreen.this).updateIconPreview(first, second, third, pathMode, pathPos, pathTile, pathZ, w, xStep, found, draft);
                GameScreen.getHud(GameScreen.this).updateIcon(second);
            }
        });
    }

    @Override
    public void onPlayerState(int state) {
        camera2.setState(state);
    }

    @Override
    public void onEntityAssigned(int slot, int tileIndex, byte direction) {
        EntityView actor = actorsById.get(slot);
        ActionEvent tile = tileFromIndex(tileIndex);
        if (actor != null) {
            ActionEvent oldTile;
            // A pending assignment in assignedTiles takes priority over the actor's current tile
            // as the cell to vacate.
            if (assignedTiles.containsKey(slot)) {
                oldTile = assignedTiles.get(slot);
            } else {
                oldTile = actor.getTile();
            }
            if (oldTile != null) {
                PackState ts = findTile(oldTile.getX(), oldTile.getY(), oldTile.getZ());
                if (ts != null) ts.removeEntity(slot);
            }
            actor.setTile(tile, gameState.getLayer());
            actor.setFacing(direction);
            actor.setVisible(true);
        }
        // Reassignment clears the cooldown and records a fresh claim time, so the slot takes part
        // in the next conflict resolution immediately.
        cooldownUntil.remove(Integer.valueOf(slot));
        durationMs.put(slot, Y.a());
        assignedTiles.remove(Integer.valueOf(slot));
        // The new tile is registered even when the actor is unknown.
        PackState ts = findTile(tile.getX(), tile.getY(), tile.getZ());
        if (ts != null) ts.addEntity(slot);
    }

    @Override
    public void onEntityMoved(int i1) {
        ActionEvent pos = tileFromIndex(i1);
        Engine.Logger.post(() -> moveTo(pos));
    }

    @Override
    public void onAnimationStarted(int id) {
        camera2.startAnimation(id);
    }

    public void resetDestination() {
        cursorCell = null;
        currentMapName = null;
        distanceLeft = Integer.MAX_VALUE;
        hasDestination = false;
        pathCells.clear();
        if (hud != null) hud.setTarget(null);
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    public void reset() {
        releaseRenderer();
        if (hud != null) {
            hud.setHighlighted(false);
            hud.setSelected(false);
        }
        attackRequested = false;
        hoverTile = null;
        anchorKey = null;
        fromCell = null;
        // With keepMovement set, the movement and camera state survive the reset.
        if (!keepMovement) {
            awaitingTurn = false;
            cameraLocked = false;
            moving = false;
            resetView();
        }
    }

    public void releaseRenderer() {
        if (board != null) {
            try {
                board.dispose();
            } catch (Throwable ignored) {
            }
            board = null;
        }
    }

    @Override
    public void onLogMessage(String s1, String s2) {
        Engine.Logger.post(() -> logMessage(s1, s2));
    }

    @Override
    public void onBusyChanged(int i1) {
        Engine.Logger.post(() -> forwardAction(i1));
    }

    public void setDestination(ActionEvent pos, String name) {
        // A null position or the origin (0, 0, 0) means no destination.
        if (pos == null || pos.getX() == 0 && pos.getY() == 0 && pos.getZ() == 0) {
            resetDestination();
        } else {
            cursorCell = pos;
            currentMapName = name;
            distanceLeft = distanceToTarget(gameState.getPlayerX(), gameState.getPlayerY(), gameState.getPlayerZ());
            // The cached coordinates are set to MIN_VALUE, which no real position matches, so the
            // next comparison forces a recompute.
            cachedX = Integer.MIN_VALUE;
            cachedY = Integer.MIN_VALUE;
            cachedZ = Integer.MIN_VALUE;
            cachedTargetX = Integer.MIN_VALUE;
            cachedTargetY = Integer.MIN_VALUE;
            cachedTargetZ = Integer.MIN_VALUE;
            pathCells.clear();
            if (hud != null) hud.setTarget(pos);
        }
    }

    public void setResource(OutfitShop board) {
        // The previous board is disposed before it is replaced. Dispose failures are ignored so
        // the swap always completes.
        if (this.board != null) {
            try {
                this.board.dispose();
            } catch (Throwable ignored) {
            }
        }

        this.board = board;
    }

    public void setVisible(boolean visible) {
        firstTouch = visible;
        if (!visible) {
            ModalDialog.show(game, stage, true);
        } else {
            ModalDialog.dismiss();
        }
    }

    @Override
    public void onFlagSet(int i1) {
        Engine.Logger.post(() -> applyFlag(i1));
    }

    public void showDestinationMessage() {
        if (cursorCell == null || currentMapName == null) return;

        int startX = gameState.getPlayerX();
        int startY = gameState.getPlayerY();
        int startZ = gameState.getPlayerZ();

        int destX = cursorCell.getX();
        int destY = cursorCell.getY();
        int destZ = cursorCell.getZ();

        int dist = Math.abs(destX - startX) + Math.abs(destY - startY);
        boolean reached = startZ == destZ && dist <= 2;

        List<String> parts = new ArrayList<>();

        if (reached) {
            parts.add(Assets.translate(gameState.getLanguage(), "id_target_reached"));
            String finalMsg = String.join("\n", parts);
            boardCallbacks.showMessage(finalMsg);
            // Reaching the target shows the message, then hands off to clearTargetIfDone instead
            // of updating distanceLeft.
            clearTargetIfDone(dist, startZ, destZ);
            return;
        }

        parts.add(String.format(Assets.translate(gameState.getLanguage(), "id_go_to_text_s"), currentMapName));

        if (destZ != startZ) {
            int levelsDiff = destZ - startZ;
            int absLevels = Math.abs(levelsDiff);
            // A negative level difference is reported as going up.
            String directionText = levelsDiff < 0 ? Assets.translate(gameState.getLanguage(), "id_floor_up") : Assets.translate(gameState.getLanguage(), "id_floor_down");
            parts.add(String.format(Assets.translate(gameState.getLanguage(), "id_go_number_d_levels_direction_s"), absLevels, directionText));
        }

        int distanceToTarget = distanceToTarget(startX, startY, startZ);
        // The distance shown is one less than the computed steps.
        parts.add(String.format(Assets.translate(gameState.getLanguage(), "id_you_are_distance_d_steps_away"), distanceToTarget - 1));

        String finalMsg = String.join("\n", parts);
        boardCallbacks.showMessage(finalMsg);
        distanceLeft = distanceToTarget;
    }

    @Override
    public void onTileStateChanged(int i1, int i2) {
        ActionEvent tile = tileFromIndex(i1);
        Engine.Logger.post(() -> applyTileState(i2, tile));
    }

    @Override
    public void onCounterChanged(int i1, int i2) {
        // This value is not clamped, unlike onPositionSet, so values above 100 produce progress
        // above 1.
        float progress = i2 / 100.0F;
        Engine.Logger.post(() -> showHudValue(i1, progress));
    }

    @Override
    public void onHealthChanged(int i1) {
        Engine.Logger.post(() -> forwardUse(i1));
    }
}
