package hud;

import app.assets.Assets;
import app.assets.EffectAnimation;
import app.assets.TileMovementRules;
import app.assets.TintedEffectAnimation;
import app.cache.GameSettings;
import app.core.BaseScreen;
import app.core.Engine;
import app.graphics.Camera;
import app.graphics.Texture2;
import app.listener.ActionEvent;
import app.listener.ClientListener;
import app.listener.Context;
import app.listener.CrashHandler;
import app.listener.EntityView;
import app.listener.Layer;
import app.listener.PackState;
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import app.math.MathUtil;
import app.math.Point;
import app.ui.Dialogs;
import app.util.ObjectList;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.l_2;
import com.badlogic.gdx.graphics.g2d.o_2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class GameScreen extends BaseScreen implements Layer, CrashHandler, SpriteListener, ClientListener, Overlay {
    private static final byte DIR_NORTH = 100;
    private static final byte DIR_EAST = 101;
    private static final byte DIR_SOUTH = 102;
    private static final byte DIR_WEST = 103;
    private static final byte DIR_NONE = -1;
    private static final byte[] DIRECTIONS = new byte[] { DIR_NORTH, DIR_EAST, DIR_SOUTH, DIR_WEST };

    private static final int NO_SELECTION = Integer.MIN_VALUE;

    private final boolean debug;
    private final int[] hotkeySlots;

    private final Context boardCallbacks;
    private final GameSettings gameState;
    private final TileMovementRules cellFactory;
    private final PathFinder pathFinder;

    private final TintedEffectAnimation cursorIcon;
    private final int cellsTall;
    private final int bufferSize;

    private final Stage stage;
    private final ChatPanel hud;

    private PackState[][] grid;
    private int mapWidth;
    private int cols;

    private float offsetX;
    private float offsetY;

    private int fallbackX;
    private int comboCount;
    private int maxX;
    private int levelIndex;
    private int dragStartY;
    private int mapOriginY;
    private int dragStartX2;

    private float anchorX;
    private float anchorY;
    private float bounceY;
    private float bounceX;
    private int anchorY2 = NO_SELECTION;

    private long elapsedMs = 0L;
    private float pathTime;
    private long frameTime = 0L;
    private boolean dirty = true;
    private final Deque<Byte> pathQueue = new ArrayDeque<>();

    private ActionEvent lastPoint;
    private int lastCell = -1;
    private int lastViewHeight = -1;
    
    private final ObjectList<FadingPopup> fadingPopups =
            new ObjectList<>(false, 16);

    private boolean actionHeld = false;
    private byte activeKey = DIR_SOUTH;
    private int activeIndex = -1;

    private float elapsed = 0.0F;
    private boolean attached = false;

    private Byte dragKey = null;
    private boolean locked = false;
    private boolean busy = false;

    private boolean animating = false;

    private ActionEvent anchor;

    private ActionEvent lastTile = null;
    private int lastTileIndex = -1;

    private boolean hasTarget;

    private float dragX;
    private float dragY;

    private float cameraY;
    private boolean cameraLocked;
    private float dragStartX;
    private float velocityX;
    private float velocityY;

    private boolean awaitingTurn;

    private String currentMapName;
    private boolean hasDestination;
    private int distanceLeft;

    private int hoverX;
    private ActionEvent fromCell;
    private ActionEvent hoverTile;
    private byte dragDirection;
    private Byte anchorKey;
    private int anchorIndex;

    private float cameraTargetX;
    private int lastAnchor;
    private int moveIndex;
    private float fadeAlpha;
    private float fadeTarget;

    private int hintCount = 0;
    private int cascadeCount = 0;
    private long lastCheckpointTime;
    private long lastActionTime;

    private boolean manaOnCooldown;
    private boolean deathDialogShown;
    private final Point cameraOrigin;

    private ActionEvent cursorCell;
    private boolean colDone;
    private int cachedX;
    private int cachedTargetX;
    private float colSpeed;
    private long colTimeMs;
    private boolean dropping;

    private boolean active;

    private Label statusLabel;
    private Table infoTable;
    private int comboTimer = 0;
    private int activeFloor = -1;

    private final PlayerRenderer camera2;
    private final Camera camera;

    private boolean arrowInit;
    private float arrowAngle;

    /**
     * Holds a texture region with its placement and size in pixels.
     */
    private static class Cell2 {
        o_2 region;
        float posX;
        float posY;
        float width;
        float height;
    }

    /**
     * Pairs an effect animation with a time offset. total() is the sum of its frame durations.
     */
    private static class Cluster {
        final EffectAnimation path;
        final float offset;

        Cluster(EffectAnimation path, float offset) {
            this.path = path;
            this.offset = offset;
        }

        float total() {
            float total = 0f;
            for (float d : path.durations) {
                total += d;
            }

            return total;
        }
    }

    /**
     * The HUD is told about a resize only when the integer viewport size really changes, not on
     * every call. lastCell holds the last width.
     */
    private void syncViewportSize() {
        int width = (int) stage.getViewport().j();
        int height = (int) stage.getViewport().i();

        if (width != lastCell || height != lastViewHeight) {
            lastCell = width;
            lastViewHeight = height;
            hud.onViewportResized(width, height);
        }
    }

    static Point cameraOriginOf(GameScreen screen) {
        return screen.cameraOrigin;
    }

    /**
     * Only orthogonal neighbours on the same z level give a direction. Diagonal offsets, longer
     * steps, same-tile pairs and floor changes all return DIR_NONE.
     */
    private byte directionBetween(
            ActionEvent from, ActionEvent to) {
        if (from.getZ() != to.getZ()) {
            return DIR_NONE;
        }

        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();

        if (dx == 0 && dy == -1) {
            return DIR_NORTH;
        }

        if (dx == 1 && dy == 0) {
            return DIR_EAST;
        }

        if (dx == 0 && dy == 1) {
            return DIR_SOUTH;
        }

        if (dx == -1 && dy == 0) {
            return DIR_WEST;
        }

        return DIR_NONE;
    }

    /**
     * A missing cell is created only when the position is visible; off-screen updates are dropped
     * without marking the view dirty.
     */
    private void setTileValue(ActionEvent at, int value) {
        PackState cell = findTile(at.getX(), at.getY(), at.getZ());

        if (cell == null && isTileVisible(at)) {
            cell = placeCell(at.getX(), at.getY(), at.getZ());
        }

        if (cell != null) {
            cell.setCount(value);
            dirty = true;
        }
    }

    /**
     * Offset from the centre column to the last buffered column. For example, with bufferSize 18
     * and a half width of 8, it is 9.
     */
    private int getRightBound() {
        return bufferSize - 1 - getHalfWidth();
    }

    public static ImageButton createImageButton(
            float scale, boolean small, Texture2 texture) {
        return createButton(scale, small, texture);
    }

    static boolean busyOf(GameScreen screen) {
        return screen.busy;
    }

    private void requestChatWithNpc(int npcId) {
        try {
            boardCallbacks.sendChatWithNpc(npcId);
        } catch (IOException e) {
            Engine.app.error("GameScreen", "falha ao enviar RequestChatWithNpc", e);
        }
    }

    /**
     * Adds one strip of tiles along a single edge of the view window. tiles is indexed by position
     * along that strip, so it must hold at least bufferSize entries for edges 101 and 103 and
     * cellsTall entries for 102 and 104.
     */
    private void applyTileData(int cx, int cy, int edge, int slice, short[][] tiles) {
        int width = bufferSize;
        int height = cellsTall;
        int startX = cx - getHalfWidth();
        int startY = cy - getHalfHeight();

        // edge: 101 top row, 102 right column, 103 bottom row, 104 left column
        switch (edge) {
            case 101:
                int innerEast = 0;
                for (int col = 0; col < width; col++) {
                    PackState cell = placeCell(startX + col, startY, slice);
                    short[] tile = tiles[innerEast];

                    for (short fx : tile) {
                        cell.addShortEntry(fx);
                    }
                    innerEast++;
                }
                break;

            case 102:
                int innerSouth = 0;
                int curX = startX + width - 1;
                for (int row = 0; row < height; row++) {
                    PackState cell = placeCell(curX, startY + row, slice);
                    short[] tile = tiles[innerSouth];
                    for (short fx : tile) {
                        cell.addShortEntry(fx);
                    }
                    innerSouth++;
                }
                break;

            case 103:
                int innerWest = 0;
                int curY = startY + height - 1;
                for (int col = 0; col < width; col++) {
                    PackState cell = placeCell(startX + col, curY, slice);
                    short[] tile = tiles[innerWest];
                    for (short fx : tile) {
                        cell.addShortEntry(fx);
                    }
                    innerWest++;
                }
                break;

            case 104:
                int southInner = 0;
                for (int row = 0; row < height; row++) {
                    PackState cell = placeCell(startX, startY + row, slice);
                    short[] tile = tiles[southInner];
                    for (short fx : tile) {
                        cell.addShortEntry(fx);
                    }
                    southInner++;
                }
                break;

            default:
                break;
        }

        // The centre and floor are recorded whatever the edge value is, even for an unknown edge
        // that added no tiles.
        fallbackX = cx;
        comboCount = cy;
        maxX = slice;

        // Bounds only ever grow here: the top and left edges take the minimum and the right and
        // bottom edges take the maximum, so a strip received twice leaves them unchanged.
        switch (edge) {
            case 101 -> dragStartY =
                    Math.min(dragStartY, cy - getHalfHeight());
            case 102 -> dragStartX2 =
                    Math.max(dragStartX2, cx + getRightBound());
            case 103 -> mapOriginY =
                    Math.max(mapOriginY, cy + getBottomRow());
            case 104 -> levelIndex =
                    Math.min(levelIndex, cx - getHalfWidth());
        }

        if (hud != null) {
            hud.updateTiles();
        }
        dirty = true;
    }

    static int comboTimerOf(GameScreen screen) {
        return screen.comboTimer;
    }

    private void requestLookTile(byte dir) {
        int[] target = toScreenOffset(stepTile(gameState.getViewConfig(), dir));

        try {
            boardCallbacks.sendLookTile(target[0], target[1]);
        } catch (IOException e) {
            Engine.app.error("GameScreen", "falha ao enviar RequestLookTile", e);
        }
    }

    /**
     * moveIndex is clamped to at least 1 so a zero total cannot divide by zero. For example, 3
     * moved out of 4 gives a target of 0.75, and 5 out of 4 clamps to 1.
     */
    private void updateFadeProgress(int moved) {
        hud.setProgress(moved);

        float progress = (float) moved / Math.max(1, moveIndex);

        cameraTargetX = MathUtil.clamp(progress, 0f, 1f);
    }

    static int hintCountOf(GameScreen screen) {
        return screen.hintCount;
    }

    private void requestLookCreature(int targetId) {
        try {
            boardCallbacks.sendLookCreature(targetId);
        } catch (IOException e) {
            Engine.app.error("GameScreen", "falha ao enviar RequestLookCreature", e);
        }
    }

    /**
     * updateCooldownBar gets the cooldown as both its current and its maximum value, so the bar
     * always starts full.
     */
    private void updateManaCooldown(int cooldown) {
        hud.setManaCooldown(cooldown);
        manaOnCooldown = cooldown > 0;
        ChatPanel panel = hud;
        float value = cooldown;
        panel.updateCooldownBar("mana_cooldown", value, value, Color.GRAY);
    }

    static int cascadeCountOf(GameScreen screen) {
        return screen.cascadeCount;
    }

    /**
     * Handles one step request. The order matters: cancelling while busy comes first, then the
     * diagonal-turn check, then blockers, then the blocked or turn flags, and only then the actual
     * walk or the look-only fallback.
     */
    private void handleMove(byte move, boolean press) {
        if (isBusy() && press) {
            resetState();
            return;
        }

        if (hasSelection() && press && pathQueue.isEmpty()) {
            resetHover();
        }

        anchor = null;
        ActionEvent current = tileUnderCamera();
        ActionEvent tile = stepTile(current, move);
        EntityView blocker = findEntityAt(tile);

        boolean diagonal = cellFactory.isDiagonal(current, move);

        // A diagonal move is allowed to continue only when no path is queued, or when the target
        // tile is the cell the turn started from. Any other diagonal aborts the whole route.
        if (diagonal) {
            boolean empty = pathQueue.isEmpty();
            boolean turning = fromCell != null
                && fromCell.equals(tile);

            if (!empty && !turning) {
                resetState();
                awaitingTurn = false;
                pathQueue.clear();
                fadingPopups.clear();
                hasTarget = false;
                lastPoint = null;
                fromCell = null;
                return;
            }
        }

        if (blocker != null) {
            // type 3: an NPC that can be talked to
            if (blocker.getType() == 3
                && hoverX == blocker.getId()) {
                camera2.setFacing(directionIndex(move));
                reset();
                lastTileIndex = blocker.getId();

                requestLookCreature(blocker.getId());
                requestChatWithNpc(blocker.getId());

                pathQueue.clear();
                resetHover();
                resetTurnState();
                return;
            }

            // For types 2 and 4 with an active route, the route is recomputed around the blocker
            // toward lastPoint. If no path is found, the turn state is reset.
            if (blocker.getType() == 2
                || blocker.getType() == 4) {
                if (lastPoint != null && !pathQueue.isEmpty()) {
                    List<Byte> route = pathFinder.findPath(
                            current, lastPoint, true, true);

                    pathQueue.clear();

                    if (route != null && !route.isEmpty()) {
                        pathQueue.addAll(route);
                    } else {
                        resetTurnState();
                    }
                    return;
                }

                // The look request goes out only once per distinct blocker id; repeated bumps on
                // the same id fall through to the movement checks.
                if (blocker.getId() != lastTileIndex) {
                    lastTileIndex = blocker.getId();
                    camera2.setFacing(directionIndex(move));
                    reset();
                    requestLookCreature(blocker.getId());
                    return;
                }
            }
        } else {
            lastTileIndex = -1;
        }

        boolean blocked = cellFactory.isBlocked(current, move)
            || cellFactory.isObstructed(current, move);

        if (cellFactory.isDiagonal(current, move)) {
            if (hud != null) {
                hud.setTurnMode(true);
                hud.setAutoWalk(true);
            }

            pathQueue.clear();
            fadingPopups.clear();
            hasTarget = false;
            lastPoint = null;
            fromCell = null;
            awaitingTurn = true;
        } else if (blocked) {
            pathQueue.clear();
            fadingPopups.clear();
            hasTarget = false;
            lastPoint = null;
            awaitingTurn = true;
            active = true;

            if (hud != null) {
                hud.setAutoWalk(true);
            }
            
            Dialogs.closeAll();
            
            releaseRenderer();
            if (boardCallbacks != null) {
                boardCallbacks.cancelPending();
            }
        }

        boolean teleport = cellFactory.isTeleport(current, move);

        if (teleport && cursorCell != null && currentMapName != null) {
            hasDestination = true;
        }

        if (cellFactory.canEnter(current, move) && !isOccupied(tile)) {
            lastTile = null;
            dragDirection = move;
            // The walk animation index is north 0, east 1, south 2, west 3. Anything other than
            // north, east or west falls to 2.
            int walkDirection = move == DIR_NORTH ? 0
                : move == DIR_EAST ? 1
                : move == DIR_WEST ? 3
                : 2;

            anchor = tile;
            camera2.startWalking(walkDirection);

            if (gameState.isTileRefreshEnabled()) {
                refreshTiles(tile.getX(), tile.getY(), tile.getZ());
            }

            try {
                Point p = camera.position;
                anchorX = p.x;
                anchorY = p.y;
                if (cellFactory.isDiagonal(current, move)) {
                    hoverTile = tile;
                    fromCell = null;
                } else if (blocked && press) {
                    anchorKey = move;
                } else if (press) {
                    boardCallbacks.sendGo(move);
                }

                // Step duration is in milliseconds. Velocity is set so that one tile is covered in
                // exactly one step, for example a 32 px tile over 0.25 s gives 128 px/s.
                cameraY = camera2.getStepDuration() / 1000.0f;

                float tileStep = gameState.getTileSize();
                float duration = camera2.getStepDuration() / 1000.0f;

                dragStartX = tileStep;
                dragY = 0f;
                dragX = 0f;

                switch (move) {
                    case DIR_NORTH -> {
                        velocityX = 0f;
                        velocityY = -tileStep / duration;
                    }
                    case DIR_EAST -> {
                        velocityX = tileStep / duration;
                        velocityY = 0f;
                    }
                    case DIR_SOUTH -> {
                        velocityX = 0f;
                        velocityY = tileStep / duration;
                    }
                    case DIR_WEST -> {
                        velocityX = -tileStep / duration;
                        velocityY = 0f;
                    }
                }

                // bounceY and bounceX hold the end x and end y of the slide, crossed with their
                // names.
                bounceY = anchorX + velocityX * duration;
                bounceX = anchorY + velocityY * duration;

                cameraLocked = true;

                if (cursorCell != null
                    && currentMapName != null
                    && !teleport) {
                    updateDistance(tile);
                }

            } catch (IOException e) {
                Engine.app.error(
                        "GameScreen",
                        "falha ao enviar RequestGo",
                        e);
            }
            return;
        }

        if (cellFactory.isDiagonal(current, move)) {
            if (hud != null) {
                hud.setTurnMode(false);
                hud.setAutoWalk(false);
            }
            awaitingTurn = false;
            hoverTile = null;
            fromCell = null;
        } else if (blocked) {
            active = false;
            if (hud != null) {
                hud.setAutoWalk(false);
            }
            awaitingTurn = false;
            anchorKey = null;
        }

        int dir = directionIndex(move);
        camera2.setFacing(dir);
        camera2.stopWalking();
        anchor = null;

        // A look request is sent only when the failed target tile changes, so holding a key
        // against a wall sends it once.
        if (!tile.equals(lastTile)) {
            lastTile = tile;
            EntityView target = findEntityAt(tile);
            if (target != null) {
                requestLookCreature(target.getId());
            } else {
                requestLookTile(move);
            }
        }

        if (debug
            && hud instanceof ChatLayoutPanel chatLayout) {
            chatLayout.resetStick();
        }

        attached = false;
        elapsed = 0f;
    }

    private void sayGoodbyeToNpc() {
        try {
            boardCallbacks.sendNpcAnswer(0);
        } catch (Exception e) {
            Engine.app.error("NpcChat", "Falha ao enviar adeus via ESC", e);
        }
        closeNpcChat();
    }

    /**
     * The destination is in world pixels relative to offsetX and offsetY in tiles. Velocity is
     * chosen so the slide lasts one step, and the 0.001 s floor keeps a zero step duration from
     * dividing by zero.
     */
    private void startSmoothMove(int tileX, int tileY, byte direction) {
        float tileSize = gameState.getTileSize();
        float originX = offsetX * tileSize;
        float originY = offsetY * tileSize;
        Point position = camera.position;
        float startX = anchorX = position.x;
        float startY = anchorY = position.y;
        float destX = tileX * tileSize - originX;
        float destY = tileY * tileSize - originY;
        float deltaX = destX - startX;
        float deltaY = destY - startY;

        // Close enough already: snap to the destination instead of animating
        if ((dragStartX = Math.max(Math.abs(deltaX), Math.abs(deltaY))) < tileSize * 0.2F) {
            camera.position.set(destX, destY, 0.0F);
            cameraLocked = false;
            awaitingTurn = false;
            colDone = false;
            active = false;
            if (hud != null) {
                hud.setAutoWalk(false);
            }
            camera2.stopWalking();
            return;
        }

        Dialogs.closeAll();
        if (hud != null && hud.isExpanded()) {
            hud.collapse();
        }
        releaseRenderer();
        if (boardCallbacks != null) {
            boardCallbacks.cancelPending();
        }

        dragDirection = direction;
        camera2.stopWalking();
        camera2.startWalking(directionIndex(direction));

        float duration = Math.max(0.001F, camera2.getStepDuration() / 1000.0F);
        dragY = 0.0F;
        dragX = 0.0F;
        bounceY = destX;
        bounceX = destY;
        velocityX = deltaX / duration;
        velocityY = deltaY / duration;
        cameraY = duration;
        cameraLocked = true;
        awaitingTurn = true;
        // colDone marks a slide that is already in progress, so applyMapSnapshot will not start
        // another one until it is cleared.
        colDone = true;
        active = false;
    }

    static boolean animatingOf(GameScreen screen) {
        return screen.animating;
    }

    private void drawDirectionArrow(l_2 batch) {
        if (!gameState.isDirectionArrowEnabled()) {
            return;
        }

        // Debug builds with a ChatLayoutPanel read the on-screen stick and ignore the keyboard.
        // Otherwise the first pressed key in the order up, down, left, right wins.
        byte direction = 0;
        if (debug && hud instanceof ChatLayoutPanel) {
            Byte stickDirection = ((ChatLayoutPanel) hud).getStickDirection();
            direction = stickDirection != null ? stickDirection : actionHeld ? activeKey : 0;
        } else if (Engine.input.isKeyPressed(51) || Engine.input.isKeyPressed(19)) {
            // W / Up
            direction = DIR_NORTH;
        } else if (Engine.input.isKeyPressed(47) || Engine.input.isKeyPressed(20)) {
            // S / Down
            direction = DIR_SOUTH;
        } else if (Engine.input.isKeyPressed(29) || Engine.input.isKeyPressed(21)) {
            // A / Left
            direction = DIR_WEST;
        } else if (Engine.input.isKeyPressed(32) || Engine.input.isKeyPressed(22)) {
            // D / Right
            direction = DIR_EAST;
        } else if (actionHeld) {
            direction = activeKey;
        }

        // Index into the arrow regions; 0 means no arrow
        int arrowIndex = switch (direction) {
            case DIR_NORTH -> 3;
            case DIR_EAST -> 4;
            case DIR_SOUTH -> 1;
            case DIR_WEST -> 2;
            default -> 0;
        };

        boolean stickActive = debug
            && hud instanceof ChatLayoutPanel
            && ((ChatLayoutPanel) hud).isStickActive();

        if (arrowIndex == 0 && !stickActive) {
            return;
        }

        o_2[] arrows = Assets.directionArrows;
        if (arrows != null && arrows.length == 5) {
            o_2 arrow = arrows[arrowIndex];
            float tileSize = gameState.getTileSize();
            float arrowSize = tileSize * 2.0F;
            float playerX = camera2.getScreenX();
            float halfTile = tileSize / 2.0F;
            float halfArrow = arrowSize / 2.0F;
            float arrowX = playerX + halfTile - halfArrow;
            float arrowY = camera2.getScreenY() + halfTile - halfArrow;
            if (arrowIndex != 0) {
                // A negative height with y shifted up by one arrow size draws the region flipped
                // vertically, to match the camera's y-down layout.
                batch.d0(arrow, arrowX, arrowY + arrowSize, arrowSize, -arrowSize);
            }
            if (stickActive && Assets.stickMarker != null) {
                ChatLayoutPanel layout = (ChatLayoutPanel) hud;
                float stickX = layout.getStickOffsetX();
                float stickY = layout.getStickOffsetY();
                float markerSize = tileSize * 0.75F;
                float centerX = camera2.getScreenX() + halfTile;
                float centerY = camera2.getScreenY() + halfTile;
                float halfMarker = markerSize / 2.0F;
                // The stick offset is halved, and its y is subtracted because stick y grows the
                // opposite way to screen y here.
                batch.d0(Assets.stickMarker,
                        centerX + stickX * 0.5F - halfMarker,
                        centerY - stickY * 0.5F - halfMarker + markerSize,
                        markerSize, -markerSize);
            }
        }
    }

    private void showStatusMessage(String message) {
        hud.showMessage(message);
    }

    /**
     * Shown at most once, because deathDialogShown is never cleared in this class. The key is
     * chosen from six variants, and the English line is used when no translation exists.
     */
    private void showDeathDialog() {
        if (deathDialogShown) {
            return;
        }
        deathDialogShown = true;
        Dialogs.closeAll();
        String key = "id_motivation_after_death_" + MathUtil.random(1, 6);
        String translated = Assets.translate(gameState.getLanguage(), key);
        String message = translated == null ? "Destiny awaits your return." : translated;
        Dialogs.Popup popup = Dialogs.builder(gameState)
                .title(Assets.translate(gameState.getLanguage(), "id_you_died"))
                .message(message, 0)
                .modal()
                .button(Assets.translate(gameState.getLanguage(), "id_ok"), "",
                        () -> scheduleShutdown(), () -> noop())
                .build();
        Dialogs.show(stage, popup);
    }

    static boolean lockedOf(GameScreen screen) {
        return screen.locked;
    }

    /**
     * Only the pointer that started the hold can release it, and a release from any other pointer
     * is ignored. The walk animation stops only when no slide or queued path is still running.
     */
    private void onPointerReleased(int pointer) {
        int pointerId = activeIndex;
        if (pointerId != pointer) {
            return;
        }
        boolean wasTracking = pointerId >= 0;
        actionHeld = false;
        activeIndex = -1;
        attached = false;
        elapsed = 0.0F;
        dragKey = null;
        if (wasTracking && debug && hud instanceof ChatLayoutPanel) {
            ((ChatLayoutPanel) hud).updateStick(null, false);
        }
        if (!cameraLocked && pathQueue.isEmpty()) {
            camera2.stopWalking();
            cameraY = 0.0F;
        }
    }

    private void updateCounter(int value) {
        hud.setCounter(value);
    }

    static ChatPanel hudOf(GameScreen screen) {
        return screen.hud;
    }

    // Returns the 1-based number of the first free hotkey slot, or -1 if all are taken
    private int findFreeHotkeySlot() {
        for (int i = 0; i < 9; i++) {
            if (hotkeySlots[i] == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the whole visible grid from a snapshot. An empty snapshot clears every cell and
     * returns before bounds, position or camera state are touched.
     */
    private void applyMapSnapshot(short[][][] grid, int cx, int cy, int floor) {
        if (grid.length == 0) {
            for (int gx = 0; gx < mapWidth; gx++) {
                for (int gy = 0; gy < cols; gy++) {
                    this.grid[gx][gy].reset();
                    this.grid[gx][gy].setIds(-1, -1, -1);
                }
            }
            dirty = true;
            return;
        }

        // Every cell is cleared before refilling, so cells the snapshot does not cover end up
        // reset with ids -1, -1, -1 rather than keeping stale contents.
        for (int gx = 0; gx < mapWidth; gx++) {
            for (int gy = 0; gy < cols; gy++) {
                this.grid[gx][gy].reset();
                this.grid[gx][gy].setIds(-1, -1, -1);
            }
        }

        int startX = cx - getHalfWidth();
        int startY = cy - getHalfHeight();

        // Snapshot rows run along y and columns along x, both offset from the top-left corner cx -
        // halfWidth, cy - halfHeight.
        for (int row = 0; row < grid.length; row++) {
            short[][] line = grid[row];
            for (int col = 0; col < line.length; col++) {
                PackState cell = placeCell(startX + col, startY + row, floor);
                for (short tile : line[col]) {
                    cell.addShortEntry(tile);
                }
            }
        }

        fallbackX = cx;
        comboCount = cy;
        maxX = floor;

        // A full snapshot resets the loaded bounds outright, while applyTileData only widens them
        // one edge at a time with min and max.
        levelIndex = cx - getHalfWidth();
        dragStartX2 = cx + getRightBound();
        dragStartY = cy - getHalfHeight();
        mapOriginY = cy + getBottomRow();

        int profileX = gameState.getProfileMajor();
        int profileY = gameState.getProfileMinor();
        ActionEvent displayed = tileUnderCamera();
        int dx = profileX - displayed.getX();
        int dy = profileY - displayed.getY();

        // A profile position within one tile of the displayed tile, while walking is active, is
        // treated as the step just confirmed and is animated. Any larger jump snaps the camera and
        // drops every pending walk, hover and turn state.
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && active) {
            if (!colDone) {
                byte dir;

                // Same tile as displayed means the step was undone, so the slide goes back the
                // opposite way of the last drag direction. Otherwise the larger axis of the offset
                // picks the direction; a diagonal offset such as dx = 1, dy = -1 ties and resolves
                // to north.
                if (dx == 0 && dy == 0) {
                    dir = oppositeDirection(dragDirection);
                } else if (Math.abs(dx) > Math.abs(dy)) {
                    dir = dx > 0 ? DIR_EAST : DIR_WEST;
                } else {
                    dir = dy > 0 ? DIR_SOUTH : DIR_NORTH;
                }

                startSmoothMove(profileX, profileY, dir);
            }
        } else {
            cameraLocked = false;
            cameraY = 0.0f;
            dragStartX = 0.0f;
            velocityX = 0.0f;
            velocityY = 0.0f;
            dragY = 0.0f;
            dragX = 0.0f;
            camera2.stopWalking();
            awaitingTurn = false;

            resetAll();
            resetHover();
            resetTurnState();
            reset();
        }

        if (hud != null) {
            hud.updateTiles();
        }
        dirty = true;

        // The destination distance is measured only after the bounds and position above are
        // updated, using the new profile coordinates and floor.
        if (hasDestination) {
            hasDestination = false;
            distanceLeft = distanceToTarget(profileX, profileY, floor);
            showDestinationMessage();
        }
    }
}
