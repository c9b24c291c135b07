package hud;

import E.MathUtil;
import H.ImageScaling;
import H.ObjectList;

import O.ActionEvent;
import O.EntityView;
import O.GridListener;
import O.MapLayer;
import O.PackState;
import O.SpriteListener;
import O.StatusListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import i.BaseScreen;
import j$.util.concurrent.ConcurrentHashMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import q.Camera;

public class GameScreen extends BaseScreen implements MapLayer, StatusListener, SpriteListener, GridListener, ClientListener {

    // =========================================================================
    // CONSTANTS
    // =========================================================================

    private static final byte[]                         DIRECTIONS   =   { 100, 101, 102, 103 };

    // =========================================================================
    // GAME REFERENCE & STATE
    // =========================================================================

    public final P.GameApp app;

    // =========================================================================
    // RENDERING
    // =========================================================================

    private final P.GameSettings gameState;

    private final com.badlogic.gdx.graphics.g2d.l_2 batch;

    private final boolean debug;

    private final O.PlayerRenderer        camera2;

    private final Camera          camera;

    private final K.Viewport                 viewport;

    private final Stage stage;

    /** Live entities keyed by entity id. */
    private final Map<Integer, EntityView>         actorsById   = new ConcurrentHashMap<>();

    private final Hud                                   hud;

    private final Deque<Byte>            pathQueue    = new ArrayDeque<>();

    private final ObjectList<FadingPopup>     fadingPopups = new ObjectList<>(false, 16);

    private final ObjectList<SortEntry> closedNodes = new ObjectList<>(false, 512, SortEntry.class);

    // =========================================================================
    // MAP RENDERING STATE
    // =========================================================================

    private PackState[][]               grid;

    private final Camera             hudCam = new Camera();

    private float                    arrowAngle;

    private long                     elapsedMs    = 0L;

    private float                    cameraY;

    // =========================================================================
    // DIRTY TRACKING & STATISTICS
    // =========================================================================

    /** Set whenever a rendered value changes. */
    private boolean                  dirty        = true;

    private long                frameTime  = 0L;

    private int                    frameCount2  = 0;

    // =========================================================================
    // TILE SELECTION
    // =========================================================================

    private ActionEvent             lastPoint;

    // =========================================================================
    // CAMERA DRAG-SCROLL STATE
    // =========================================================================

    /** Layout offset of the camera from the player's tile, in tiles. */
    private float                    offsetX;
    private float                    offsetY;
    private boolean                  cameraLocked;
    private boolean                  cameraFollowing;

    private float                    dragStartX;

    private float anchorX;
    private float anchorY;

    private float                    velocityX;
    private float velocityY;

    // =========================================================================
    // AUTO-TARGET / WALK-ON STATE
    // =========================================================================

    private boolean                     awaitingTurn;

    private boolean                     selectionPending;

    private boolean             hasTarget;

    private ActionEvent                    fromCell;
    private ActionEvent hoverTile;

    private Byte                  anchorKey;

    private int                    lastAnchor;

    private Byte                  activeKey2;

    private long                    lastCheckpointTime;

    private float                    cameraTargetX;

    private int                    stepCount;

    private Table                       infoTable;

    private com.badlogic.gdx.graphics.g2d.m_2 activeBatch;

    // =========================================================================
    // TILE SELECTION STATE
    // =========================================================================

    private boolean                     active;

    private ActionEvent                     anchor;

    // =========================================================================
    // PER-ENTITY TRACKING
    // =========================================================================

    private final ConcurrentHashMap<Integer, Long>  durationMs;

    private final ConcurrentHashMap<Integer, Long>  cooldownUntil;

    /** Tile an entity was last placed on, preferred over its own position when removing it. */
    private final ConcurrentHashMap<Integer, ActionEvent> assignedTiles;

    private int cachedX = -1;

    private boolean colDone = false;

    // =========================================================================
    // INNER CLASSES
    // =========================================================================

    private static class Cell2 {
        com.badlogic.gdx.graphics.g2d.o_2 region;
        float posX, posY, width, height;
    }

    // =========================================================================
    // SCREEN LIFECYCLE
    // =========================================================================

    @Override
    public void resize(int width, int height) {
        // A zero or negative size (e.g. a minimized window) would make the zoom divisions below
        // divide by zero, so such calls are ignored.
        if (width <= 0 || height <= 0) return;
        // The touch layouts size the world from a tile range, so the same number of tiles fits the
        // shorter screen side whatever the aspect ratio.
        if (debug && hud instanceof StageLayoutScreen) {
            float range = gameState.getZoomMode() == 0 ? 8f
                        : gameState.getZoomMode() == 1 ? 9.5f
                        : 11f;
            float bs = gameState.getBlockSize();
            float vpShortest = Math.min(width, height);
            // World width covers range tiles along the shorter side, e.g. 1600x900 at range 8 and
            // block 32 gives 1600/900*8*32, about 455 world units.
            float wsZoom = ((float) width / vpShortest) * range * bs;
            // Height keeps the screen aspect, e.g. 900/1600 of 455, about 256 units, so world
            // units stay square.
            float hsZoom = ((float) height / width) * wsZoom;

            // The camera sits half a tile lower so the player's tile is centred rather than its
            // corner, and camera2 gets the opposite sign.
            offsetY = -0.5f;
            camera2.setOffsetY(-offsetY);

            // Shift the camera sideways by half the side panel, rounded to whole pixels of the block grid.
            float panelWorldW = ((StageLayoutScreen) hud).measurePanelWidth()
                              / (width / wsZoom) / bs;
            offsetX = MathUtil.round((-0.5f - panelWorldW / 2f) * bs) / bs;
            camera2.setOffsetX(-offsetX);

            if (viewport instanceof K.ScreenViewport) {
                ((K.ScreenViewport) viewport).setScaling(ImageScaling.TOUCH);
            }
            viewport.setWorldSize(wsZoom, hsZoom);
            viewport.update(width, height, true);
            updateCamera();
        } else if (debug) {
            // This layout shows fewer tiles than the side-panel layout because the chat panel
            // covers part of the screen instead of sitting beside it.
            float range = gameState.getZoomMode() == 0 ? 6f
                        : gameState.getZoomMode() == 1 ? 7.5f
                        : 9f;
            float bs = gameState.getBlockSize();
            float vpShortest = Math.min(width, height);
            float wsZoom = ((float) width / vpShortest) * range * bs;
            float hsZoom = ((float) height / width) * wsZoom;

            // This branch casts the hud to ChatLayoutPanel without a check, so in debug mode a hud
            // that is not a StageLayoutScreen has to be a ChatLayoutPanel.
            ChatLayoutPanel chat = (ChatLayoutPanel) hud;
            float gap = 0.5f;
            // In landscape the panel does not cover the map vertically, so only the half-tile
            // centring applies.
            if (width >= height) {
                offsetY = -gap;
            } else {
                // In portrait the panel covers the lower part, so the camera moves by half its
                // height in tiles, rounded through the block grid to whole pixels.
                float panelWorldH = chat.measureLayoutHeight((float) width, (float) height)
                                  / (width / wsZoom) / bs;
                offsetY = MathUtil.r((-gap - panelWorldH / 2f) * bs) / bs;
            }
            camera2.setOffsetY(-offsetY);

            if (viewport instanceof K.ScreenViewport) {
                ((K.ScreenViewport) viewport).setScaling(ImageScaling.TOUCH);
            }
            viewport.setWorldSize(wsZoom, hsZoom);
            viewport.update(width, height, true);
            updateCamera();
        } else {
            // The desktop view has a fixed tile count, two tiles fewer than the map in each
            // direction, and scales to fit the window.
            int vw = (gameState.getTilesWide() - 2) * gameState.getBlockSize();
            int vh = (gameState.getTilesHigh() - 2) * gameState.getBlockSize();
            if (viewport instanceof K.ScreenViewport) {
                ((K.ScreenViewport) viewport).setScaling(ImageScaling.DESKTOP_WORLD);
            }
            viewport.setWorldSize(vw, vh);
            viewport.update(width, height, true);
            // The header is three blocks plus 4 pixels high, e.g. 3*32+4 = 100, and the viewport
            // moves down by half of it so the map centres in the space left below it.
            int headerH = gameState.getBlockSize() * 3 + 4;
            int off = viewport.getScreenY() - headerH / 2;
            viewport.setScreenY(off);
        }
        if (debug) {
            // The stage always spans the whole window in screen pixels, so hud widgets keep their
            // pixel size whatever the world zoom.
            if (stage.getViewport() instanceof K.ScreenViewport) {
                ((K.ScreenViewport) stage.getViewport()).setScaling(ImageScaling.TOUCH);
            }
            stage.getViewport().setWorldSize(width, height);
            stage.getViewport().update(width, height, true);
            // The info table starts below the top 29 percent of the screen.
            if (infoTable != null) infoTable.padTop(height * 0.29f);
        } else {
            if (stage.getViewport() instanceof K.ScreenViewport) {
                ((K.ScreenViewport) stage.getViewport()).setScaling(ImageScaling.DESKTOP_STAGE);
            }
            stage.getViewport().setWorldSize(width, height);
            stage.getViewport().update(width, height, true);
        }
        // The hud camera stays in plain screen coordinates with y pointing up.
        hudCam.setViewportSize(false, width, height);
        hudCam.update();
        // In low-power mode the map may not be loaded yet, so it is loaded before the player's
        // region is queued.
        if (debug && gameState.getLowPower()) {
            if (M.Assets.mapData == null) {
                M.Assets.reloadMap(gameState);
            }
            queueRegion(gameState.getProfileMajor(),
                        gameState.getProfileMinor(),
                        gameState.getProfilePatch());
        }
        // reset() uses offsetX and offsetY set above, so it has to run after them or the camera
        // centres with the old layout offset.
        reset();
        updateCamera();
        dirty = true;
    }

    @Override
    public void dispose() {
        // The log sink is cleared on dispose, as well as the batches and the stage.
        app.logSink.clear();
        batch.dispose();
        stage.dispose();
        if (activeBatch != null) activeBatch.dispose();
    }

    // =========================================================================
    // ENTITIES
    // =========================================================================

    @Override
    public void addEntity(int entityId, int packedPosition, int typeId, String name, int variant, int group,
            int attribute1, int attribute2, int attribute3, int attribute4, int attribute5, int attribute6,
            int attribute7, int attribute8, int attribute9, int attribute10, int attribute11, int attribute12) {
        // The entity's tile comes from its packed position.
        ActionEvent position = unpackPosition(packedPosition);
        EntityView view = new EntityView(entityId, group, name, variant, typeId, position, gameState.getBlockSize(),
                attribute1, attribute2, attribute3, attribute4, attribute5, attribute6,
                attribute7, attribute8, attribute9, attribute10, attribute11, attribute12);
        view.setVisible(true);
        actorsById.put(entityId, view);
        // The id is added to the grid cell only when that cell exists; an entity outside the
        // loaded grid is kept in actorsById but is in no cell.
        PackState cell = getCell(position.getX(), position.getY(), position.getZ());
        if (cell != null) {
            cell.addOccupant(entityId);
        }
    }

    @Override
    public void removeEntity(int entityId) {
        // The view stays in actorsById, hidden, and only its per-entity tracking is dropped.
        EntityView view = actorsById.get(entityId);
        if (view != null) {
            view.setVisible(false);
            ActionEvent position;
            // The assigned tile is used when known, because the view's own position may have moved
            // since it was put on a cell and would remove it from the wrong cell.
            if (assignedTiles.containsKey(entityId)) {
                position = assignedTiles.get(entityId);
            } else {
                position = view.getPosition();
            }
            if (position != null) {
                PackState cell = getCell(position.getX(), position.getY(), position.getZ());
                if (cell != null) {
                    cell.removeOccupant(entityId);
                }
            }
        }
        // Tracking entries are removed even for an unknown id, so a remove without an add leaves
        // nothing behind.
        cooldownUntil.remove(entityId);
        durationMs.remove(entityId);
        assignedTiles.remove(entityId);
    }

    // =========================================================================
    // MAP LIFECYCLE
    // =========================================================================

    /**
     * Clears selection, drag and path state and recenters the camera on the player.
     */
    public void reset() {
        // Every selection, drag and path field is cleared, so a resize or map change does not
        // carry over a half-finished gesture or walk.
        resetHover();
        anchor    = null;
        hoverTile     = null;
        anchorKey = null;
        active    = false;
        awaitingTurn  = false;
        selectionPending = false;
        if (hud != null) {
            // Panels stay open while something is selected or a message panel is visible, so a
            // resize does not close what the player is looking at.
            boolean closePanels = !hasSelectedThing() && !hud.isMessagePanelVisible();
            if (closePanels) { hud.setPanelOpen(false); hud.setChatVisible(false); }
            if (debug && hud instanceof ChatLayoutPanel) {
                ((ChatLayoutPanel) hud).resetStick();
            }
        }
        // The camera follows the player again and any drag momentum stops.
        cameraFollowing = true;
        cameraLocked   = false;
        dragStartX    = velocityX    = velocityY = 0;
        pathQueue.clear();
        fadingPopups.clear();
        hasTarget  = false;
        lastPoint     = null;
        fromCell       = null;
        activeKey2          = null;

        // Center the camera on the player's tile, minus the layout offset
        int   cx = gameState.getProfileMajor();
        int cz = gameState.getProfileMinor();
        float wx      = cx * gameState.getBlockSize();
        float wz      = cz * gameState.getBlockSize();
        float userOffX = offsetX * gameState.getBlockSize();
        float userOffZ = offsetY * gameState.getBlockSize();
        // The layout offset is subtracted so the player shows where resize meant, e.g. offsetX
        // -0.5 with block 32 moves the camera 16 units right of the tile.
        camera.position.set(wx - userOffX, wz - userOffZ, 0f);
        // The drag anchor starts at the player's tile without the offset, so later drag distances
        // are measured from the player.
        anchorX = wx;
        anchorY = wz;
        cameraY = 0f;

        camera2.deactivate();
        dirty = true;
    }
}
