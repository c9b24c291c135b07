package hud;

import util.Clock;
import util.ImageScaling;
import util.IntSet;
import util.LongIntMap;
import util.ObjectList;
import util.ObjectMap;
import util.Pool;

import app.assets.Assets;
import app.assets.EffectAnimation;
import app.assets.FrameAnimation;
import app.assets.ItemAnimation;
import app.assets.SubOutfitAnimation;
import app.assets.TileMovementRules;
import app.assets.TintedEffectAnimation;

import app.cache.GameApp;
import app.cache.GameSettings;

import app.listener.ClientListener;
import app.listener.Context;
import app.listener.EntityView;
import app.listener.Layer;
import app.listener.PackState;
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import app.listener.StatusListener;
import world.Tile;
import world.Transformer;

import app.ui.OutfitShop;

import geom.Offset;
import geom.Point;

import view.ScreenViewport;
import view.Viewport;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import core.Application;
import core.BaseScreen;
import core.Engine;
import core.InputAdapter;
import core.InputMultiplexer;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import render.Camera;

/**
 * Game screen: owns the map camera and viewport, the HUD stage and the
 * touch / keyboard input handling (tap-to-walk, drag-to-walk, back key).
 */
public class GameScreen extends BaseScreen implements Layer, StatusListener, SpriteListener, ClientListener, Overlay {

    public static float minSpan = -1.0F;
    public static float maxSpan = -1.0F;
    public static float savedZoom;
    /**
     * Starts at Float.MAX_VALUE so any first measured distance is smaller.
     */
    public static float minDistance = Float.MAX_VALUE;

    private static final Comparator<SortEntry> byDrop = (a, b) -> compareDrops(a, b);
    private static final Comparator<SortEntry> byTrail = (a, b) -> compareTrails(a, b);

    private static final byte[] DIRECTIONS = {100, 101, 102, 103};

    private int mapWidth;
    private int mapHeight;
    private byte dragDirection;
    private float anchorX;
    private float anchorY;
    private float bounceY;
    private float bounceX;
    private Tile lastPoint;
    private Tile hoverCell;
    private Group actionGroup;
    private OutfitShop outfitShop;
    private int fallbackX;
    private int comboCount;
    private int maxX;
    private int levelIndex;
    private int dragStartX2;
    private int dragStartY;
    private int mapOriginY;
    private PackState[][] grid;
    private final ObjectList<QueuedItem> queuedItems = new ObjectList<>(false, 16);
    private long frameTime = 0L;
    private byte activeDirection = -1;
    private int[] columnHeights = new int[0];
    private int frameCount2 = 0;
    private boolean[] cellClear = new boolean[0];
    private boolean dirty = true;
    /**
     * Integer.MIN_VALUE means no anchor has been recorded yet.
     */
    private int anchorX2 = Integer.MIN_VALUE;
    private int anchorY2 = Integer.MIN_VALUE;
    private final LongIntMap<IntSet> activeBuckets = new LongIntMap<>();

    /**
     * Pooled sets start unordered with capacity 4 and are reused instead of reallocated.
     */
    private final Pool<IntSet> bucketPool = new Pool<IntSet>() {
        @Override
        protected IntSet newObject() {
            return new IntSet(false, 4);
        }
    };
    private final ObjectList<ActorSlot> burstList = new ObjectList<>(false, 256);
    private final ObjectList<ActorSlot> backSprites = new ObjectList<>(false, 128);
    private final ObjectList<ActorSlot> effectSprites = new ObjectList<>(false, 128);
    private final ObjectList<MotionState> motionStates = new ObjectList<>(false, 128);

    private final Pool<MotionState> motionPool = new Pool<MotionState>() {
        @Override
        protected MotionState newObject() {
            return new MotionState();
        }
    };
    private final ObjectMap<Tile, ObjectList<Cluster>> clustersByTile = new ObjectMap<>();
    private final ObjectList<ObjectList<Cluster>> clusterLists = new ObjectList<>(true, 8);

    /**
     * This map is handed to the HUD in the constructor, so both work on the same live map of
     * entity views.
     */
    private final Map<Integer, EntityView> actorsById = new ConcurrentHashMap<>();
    private final Deque<Byte> pathQueue = new ArrayDeque<>();
    private final ObjectList<FadingPopup> fadingPopups = new ObjectList<>(false, 16);
    private final ObjectList<SortEntry> dropList = new ObjectList<>(false, 256, SortEntry.class);
    private final ObjectList<SortEntry> backParticles = new ObjectList<>(false, 256, SortEntry.class);
    private final ObjectList<SortEntry> closedNodes = new ObjectList<>(false, 512, SortEntry.class);
    private int lastCell = -1;
    private int fromCell = -1;
    private final Camera hudCam = new Camera();
    private boolean firstTouch = true;
    private float cellLeftPad = -0.5f;
    private float cameraOffset2 = -4f;
    private boolean actionHeld = false;
    private byte activeKey = 102;
    private int activePointer = -1;
    private float elapsed = 0;
    private boolean attached = false;
    private Byte dragKey = null;
    private boolean locked = false;
    private boolean dragging = false;
    private int hintCount = 0;
    private int comboTimer = 0;
    private int dragButton = 0;
    private int activeFloor = -1;
    private long tapTime = 0;
    private boolean animating = false;
    private Tile lastTile = null;
    private int lastTileIndex = -1;

    private final int fieldSize = 2;

    private float offsetX = -fieldSize;
    private float offsetY = 0;
    private float dragX = 0;
    private float dragY = 0;
    private float elapsedTime = 0;
    private float cameraY2 = 0;

    private boolean cameraLocked = false;
    private float dragStartX = 0;
    private float velocityX = 0;
    private float velocityY = 0;
    private boolean awaitingTurn = false;

    private final int[] pressedKeys = new int[16];

    private boolean hasTarget = false;
    private boolean boardFrozen = false;
    private Tile fromCellTile = null;
    private Tile nextTile = null;
    private long holdStart = 0;

    private int holdCount = 0;
    private int bestDistance = Integer.MAX_VALUE;

    private final Object boardLock = new Object();

    private Map<Tile, PackState> cellMeta = null;

    private boolean metaDirty = false;

    private boolean attackRequested = false;
    private Tile hoverTile = null;

    private Byte anchorKey = null;
    private int anchorIndex = -1;
    private int lastAnchor = -1;
    private Byte activeKey2 = null;

    private int scanRows = 1;
    private int moveIndex = 1;
    private float fadeAlpha = 1.0f;
    private float cameraTargetX = 1.0f;
    private float bounce = 1.0f;
    private float attackProgress = 1.0f;

    private float fadeTarget = 6.0f;
    private boolean dropping = false;

    private boolean connected = false;
    private boolean clearing = false;
    private int countdown = 1;

    private final ConcurrentHashMap<Integer, Long> durationMs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Long> cooldownUntil = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Tile> assignedTiles = new ConcurrentHashMap<>();

    private long lastCheckpointTime = 0L;

    private long cooldownEnd = 0L;

    private boolean pendingHold = false;

    private Tile anchor = null;

    private long doorsTime = 0L;

    private boolean doorsOpen = false;
    private float cursorX = 0;
    private float cursorY = 0;

    private final Offset cameraOffset = new Offset();
    private final Offset pointerEnd = new Offset();
    private final Point cameraPos = new Point();
    private final int[] frameCounts = new int[1];
    private final Offset focusPoint = new Offset();
    private final Point pointerVec = new Point();
    private final ObjectList<Cell2> frameCache = new ObjectList<>(false, 128);
    private final ObjectList<Badge> badgePool = new ObjectList<>(false, 128);
    private int frameCount = 0;
    private int badgeCount = 0;
    private int hoverX = -1;
    private int hoverY = 0;
    private Tile hoverCell2 = null;
    private float pathTime = 0;
    private Tile cursorCell = null;

    private String currentMapName = null;
    private boolean hasDestination = false;
    private int distanceLeft = Integer.MAX_VALUE;
    private float arrowAngle = 0f;
    private boolean arrowInit = false;
    private float arrowX = 0f;
    private float arrowY = 0f;
    private boolean canPreview = true;
    private boolean hudDirty = false;
    private final List<Tile> pathCells = new ArrayList<>();

    /**
     * Integer.MIN_VALUE means nothing is cached yet, so the first real position always differs.
     */
    private int cachedX = Integer.MIN_VALUE;
    private int cachedY = Integer.MIN_VALUE;
    private int cachedZ = Integer.MIN_VALUE;

    private int cachedTargetX = Integer.MIN_VALUE;
    private int cachedTargetY = Integer.MIN_VALUE;
    private int cachedTargetZ = Integer.MIN_VALUE;

    private float colSpeed = 0;
    private long colTimeMs = 0;
    private boolean colDirty = false;
    private boolean colDone = false;
    private boolean active = false;
    private boolean colFinal = false;

    public final GameApp game;
    private final Context boardCallbacks;
    private final GameSettings gameState;

    private final com.badlogic.gdx.graphics.g2d.l_2 batch;
    private final TileMovementRules cellFactory;
    private final PathFinder pathFinder;

    private final int bufferSize;
    private final int cellsTall;

    private final Transformer backgroundRenderer;

    private final TintedEffectAnimation cursorIcon;

    /** True on Android and iOS. */
    private final boolean mobile;

    private final PlayerRenderer camera2;
    private final Camera camera;
    private final Viewport viewport;
    private final Stage stage;
    private final Hud hud;
    private final TintedEffectAnimation markerIcon;
    private Label statusLabel;
    private Table infoTable;
    private com.badlogic.gdx.graphics.g2d.m_2 activeBatch;

    /**
     * Construct a new game screen
     *
     * @param game  the game instance
     * @param boardCallbacks    the game context
     * @param gameState the game settings
     */
    public GameScreen(GameApp game, Context boardCallbacks, GameSettings gameState) {
        this.game = game;
        this.boardCallbacks = boardCallbacks;
        this.gameState = gameState;
        this.batch = new com.badlogic.gdx.graphics.g2d.l_2();

        this.cellFactory = new TileMovementRules(this);
        this.pathFinder = new PathFinder(this, this.cellFactory);

        this.bufferSize = gameState.getTilesWide();
        this.cellsTall = gameState.getTilesHigh();

        this.backgroundRenderer = new Transformer(Assets.defaultFont);
        this.cursorIcon = Assets.iconLoader.get(594);

        this.canPreview = gameState.getShowTooltips();

        boolean mobile = Engine.app.getType() == Application.ApplicationType.Android
            || Engine.app.getType() == Application.ApplicationType.iOS;
        this.mobile = mobile;
        this.camera2 = new PlayerRenderer(gameState);

        // The callback captures game and gameState, so onLoaded uses the same instances passed
        // here.
        boardCallbacks.setLoadedCallback(() -> onLoaded(game, gameState));

        int windowWidth = gameState.getWindowWidth();
        int windowHeight = gameState.getWindowHeight();

        this.camera = new Camera();
        // A y-down orthographic camera matches screen coordinates, so unprojected touches map
        // straight onto rows.
        this.camera.setToOrtho(true, windowWidth, windowHeight);
        this.viewport = new ScreenViewport(ImageScaling.fit, windowWidth, windowHeight, this.camera);
        // The viewport is sized to the real window before refreshLayout, which runs next.
        this.viewport.update(Engine.graphics.getWidth(), Engine.graphics.getHeight(), false);
        refreshLayout();

        boardCallbacks.registerClient(this);
        boardCallbacks.registerListener(this);
        boardCallbacks.registerOverlay(this);
        boardCallbacks.registerSprite(this);

        this.stage = new Stage(new ScreenViewport(ImageScaling.fit, windowWidth, windowHeight));

        // On mobile the screen offsets come from the pad fields, and the player renderer gets the
        // negated values. On desktop the pair is fixed at -0.5 / 0.5.
        if (mobile) {
            this.offsetX = cellLeftPad;
            this.offsetY = cameraOffset2;
            this.camera2.setOffsetX(-cellLeftPad);
            this.camera2.setOffsetY(-cameraOffset2);
            if (GameSettings.isLargeAndroid()) {
                this.hud = new StageLayoutScreen(this, stage, game, boardCallbacks, gameState, actorsById, camera2);
            } else {
                this.hud = new ChatLayoutPanel(this, stage, game, boardCallbacks, gameState, actorsById, camera2);
            }
        } else {
            this.offsetX = -0.5f;
            this.offsetY = -0.5f;
            this.camera2.setOffsetX(0.5f);
            this.camera2.setOffsetY(0.5f);
            this.hud = new Hud(this, stage, game, boardCallbacks, gameState, actorsById, camera2);
        }
        // This processor is replaced by the multiplexer below; it only covers input arriving
        // before that.
        Engine.input.setInputProcessor(stage);

        this.markerIcon = Assets.iconLoader.get(596);
        this.statusLabel = new Label("", new Label.LabelStyle(Assets.getFont(null), Color.WHITE));
        this.statusLabel.setVisible(gameState.getShowFps());

        infoTable = new Table();
        infoTable.setFillParent(true);
        // Disabled so the full-screen info table is never the hit actor. Otherwise every map tap
        // would be passed to the stage instead of the map handler.
        infoTable.setTouchable(Touchable.disabled);
        // On mobile the pad is 29 % of the screen height; for example, 1000 px gives 290 px.
        float topPad = mobile ? Engine.graphics.getHeight() * 0.29f : 80f;
        infoTable.top().left().padTop(topPad).padLeft(10);
        infoTable.add(statusLabel);
        stage.addActor(infoTable);

        InputAdapter inputHandler = new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                if (GameScreen.this.isBusy()) return true;
                if (GameScreen.isActive(GameScreen.this) && GameScreen.getHud(GameScreen.this) instanceof ChatLayoutPanel) {
                    ((ChatLayoutPanel) GameScreen.getHud(GameScreen.this)).resetStick();
                }
                GameScreen.getHud(GameScreen.this).closeInput();

                Offset pointerPos = GameScreen.getPointerPos(GameScreen.this);
                float touchX = screenX;
                float touchY = screenY;
                pointerPos.set(touchX, touchY);
                Offset stagePos = GameScreen.getStage(GameScreen.this).screenToStageCoordinates(GameScreen.getPointerPos(GameScreen.this));
                // Touches outside the stage bounds are always consumed. They only close an open
                // action group.
                if (stagePos.x < 0 || stagePos.y < 0
                    || stagePos.x >= GameScreen.getStage(GameScreen.this).getWidth()
                    || stagePos.y >= GameScreen.getStage(GameScreen.this).getHeight()) {
                    // Touch outside the stage: close an open action group and consume.
                    if (GameScreen.getActorGroup(GameScreen.this) != null) {
                        GameScreen.dismissActionGroup(GameScreen.this);
                    }
                    return true;
                }

                Actor hitActor = GameScreen.getStage(GameScreen.this).hit(stagePos.x, stagePos.y, true);

                // Another actor was hit: let the stage handle it.
                if (hitActor != null && hitActor != GameScreen.getActorGroup(GameScreen.this)) {
                    // A hit on any other actor returns false, so the stage, which comes first in
                    // the multiplexer, keeps the event.
                    return false;
                }

                // Action group open: a hit inside it goes to the stage, a miss closes it.
                if (GameScreen.getActorGroup(GameScreen.this) != null) {
                    // Group.hit expects group-local coordinates, so the group position is
                    // subtracted from the stage point.
                    float localX = stagePos.x - GameScreen.getActorGroup(GameScreen.this).getX();
                    float localY = stagePos.y - GameScreen.getActorGroup(GameScreen.this).getY();
                    if (GameScreen.getActorGroup(GameScreen.this).hit(localX, localY, true) == null) {
                        GameScreen.dismissActionGroup(GameScreen.this);
                        return true;
                    }
                    return false;
                }

                // Right button
                if (button == 1) {
                    GameScreen.handleRightClick(GameScreen.this, screenX, screenY);
                    return true;
                }

                // Left button starts a gesture; walking is decided on drag or release.
                if (button == 0) {
                    // Only one pointer drives a gesture at a time. A second finger returns false
                    // and is left to other processors.
                    if (GameScreen.getActivePointer(GameScreen.this) != -1) {
                        return false;
                    }
                    GameScreen.setActivePointer(GameScreen.this, pointer);
                    GameScreen.setFollowUp(GameScreen.this, true);
                    GameScreen.setDragActive(GameScreen.this, false);
                    GameScreen.setAnimating(GameScreen.this, false);
                    GameScreen.setTapTime(GameScreen.this, Clock.now());
                    GameScreen.setTapStartX(GameScreen.this, screenX);
                    GameScreen.setTapStartY(GameScreen.this, screenY);
                    GameScreen.setDragButton(GameScreen.this, button);
                    return true;
                }

                // Other buttons walk straight to the clicked tile.
                GameScreen.getCameraPos(GameScreen.this).set(touchX, touchY, 0);
                Point worldPos = GameScreen.getCameraPos(GameScreen.this);
                GameScreen.cameraOf(GameScreen.this).unproject(worldPos,
                    GameScreen.getViewport(GameScreen.this).getScreenX(),
                    GameScreen.getViewport(GameScreen.this).getScreenY(),
                    GameScreen.getViewport(GameScreen.this).getScreenWidth(),
                    GameScreen.getViewport(GameScreen.this).getScreenHeight());
                // Math.floor rather than an int cast, so a world point left of or above the origin
                // maps to a negative cell. For example, x = -10 with a block size of 32 gives cell
                // -1, where a cast would give 0.
                int clickedCellX = (int) Math.floor(worldPos.x / gameState.getBlockSize());
                int clickedCellY = (int) Math.floor(worldPos.y / gameState.getBlockSize());
                Tile clickedCell = new Tile(clickedCellX, clickedCellY, gameState.getProfilePatch());

                EntityView found = GameScreen.findEntityAt(GameScreen.this, clickedCell);
                if (button == 0 && found != null) {
                    return GameScreen.handleEntityClick(GameScreen.this, found, clickedCell);
                }
                if (button == 0 && !gameState.getConfirmExit()) {
                    return true;
                }

                // The old route is cleared before the new path is queued, so stale steps are not
                // followed after the new ones.
                GameScreen.clearRoute(GameScreen.this);
                GameScreen.flushPending(GameScreen.this);
                GameScreen.setSelectedTile(GameScreen.this, clickedCell);
                GameScreen.setHasTarget(GameScreen.this, GameScreen.this.hasTileAt(clickedCell));
                GameScreen.setHoverTile(GameScreen.this, GameScreen.this.isOwnedAt(clickedCell) ? clickedCell : null);
                GameScreen.getFadingPopups(GameScreen.this).add(new FadingPopup(clickedCell, GameScreen.getMoveQueueTime(GameScreen.this)));
                Tile start = GameScreen.currentTargetTileOf(GameScreen.this);
                List<Byte> path = GameScreen.getPathFinder(GameScreen.this).findPath(start, clickedCell, true, true, true, false);
                if (path != null) {
                    GameScreen.getPathQueue(GameScreen.this).addAll(path);
                }
                // An empty queue here means no path was found. If the player is also idle, the
                // walk animation is stopped.
                if (GameScreen.getPathQueue(GameScreen.this).isEmpty()
                    && !GameScreen.isPaused(GameScreen.this) && !GameScreen.isWalking(GameScreen.this)) {
                    GameScreen.getPlayerRenderer(GameScreen.this).stop();
                    GameScreen.setLastTime(GameScreen.this, 0);
                }
                return true;
            }

            @Override
            public boolean keyDown(int keyCode) {
                // Key code 4 is the libGDX back key. It is always consumed, so the platform never
                // handles back itself. Closing happens in priority order: outfit shop, then the
                // context, then the HUD.
                if (keyCode == 4) { // Android back key
                    if (GameScreen.getOutfitShop(GameScreen.this) != null) {
                        GameScreen.this.closeOutfitShop();
                    } else if (boardCallbacks != null && boardCallbacks.isShowing()) {
                        boardCallbacks.close();
                    } else if (GameScreen.getHud(GameScreen.this) != null) {
                        // The HUD may consume back itself; only when it doesn't is the logout
                        // confirmation shown.
                        if (GameScreen.getHud(GameScreen.this).handleBack()) return true;
                        GameScreen.getHud(GameScreen.this).showLogoutConfirm();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                if (pointer != GameScreen.getActivePointer(GameScreen.this)) return false;
                if (!GameScreen.isDragEnabled(GameScreen.this)) return false;
                if (GameScreen.this.isBusy()) return true;

                // Require at least 12 px (or 35 % of a tile) before committing to a direction.
                float threshold = Math.max(12f, gameState.getBlockSize() * 0.35f);

                int deltaX = screenX - GameScreen.getTapStartX(GameScreen.this);
                int deltaY = screenY - GameScreen.getTapStartY(GameScreen.this);

                if (!GameScreen.isDragActive(GameScreen.this)) {
                    // Movement under the threshold on both axes is still consumed, so a small
                    // jitter neither picks a direction nor reaches other processors.
                    if (Math.abs(deltaX) < threshold && Math.abs(deltaY) < threshold) {
                        return true;
                    }
                    GameScreen.setDragActive(GameScreen.this, true);
                    byte dir = GameScreen.directionFor(GameScreen.this, deltaX, deltaY);
                    if (!GameScreen.isPausedFlag(GameScreen.this)) GameScreen.setElapsed(GameScreen.this, 0);
                    GameScreen.setFollowDirection(GameScreen.this, dir);
                    GameScreen.applyCommand(GameScreen.this, pointer, dir);
                    return true;
                }

                byte dir = GameScreen.directionFor(GameScreen.this, deltaX, deltaY);
                // The walk timer is reset only when the direction actually changes, and not while
                // paused. Repeated drags in the same direction keep the current step timing.
                if (GameScreen.getDragKey(GameScreen.this) == null || dir != GameScreen.getDragKey(GameScreen.this).byteValue()) {
                    if (!GameScreen.isPausedFlag(GameScreen.this)) GameScreen.setElapsed(GameScreen.this, 0);
                    GameScreen.setFollowDirection(GameScreen.this, dir);
                }
                GameScreen.setActiveKey(GameScreen.this, dir);
                return true;
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                if (pointer != GameScreen.getActivePointer(GameScreen.this)) return false;
                // The pointer slot is freed before any other check, so a release always ends the
                // gesture even when dragging is disabled or the button differs.
                GameScreen.setActivePointer(GameScreen.this, -1);
                if (!GameScreen.isDragEnabled(GameScreen.this)) return false;
                if (button != GameScreen.getDragButton(GameScreen.this)) return false;

                // A release while awaiting a turn ends the gesture without walking or tap
                // handling.
                if (GameScreen.isAwaitingTurn(GameScreen.this)) {
                    GameScreen.setFollowUp(GameScreen.this, false);
                    return true;
                }

                GameScreen.setFollowUp(GameScreen.this, false);
                if (GameScreen.isDragActive(GameScreen.this)) {
                    GameScreen.setDragActive(GameScreen.this, false);
                    // A drag released while paused does not call endDrag. Outside a pause, endDrag
                    // gets the releasing pointer.
                    if (GameScreen.isPausedFlag(GameScreen.this)) {
                        return true;
                    }
                    GameScreen.endDrag(GameScreen.this, pointer);
                    return true;
                }

                if (GameScreen.isPausedFlag(GameScreen.this)) {
                    // A plain tap while paused ends the drag of the held pointer, not the
                    // releasing one.
                    GameScreen.endDrag(GameScreen.this, GameScreen.getHeldPointer(GameScreen.this));
                }
                if (GameScreen.this.isBusy()) {
                    return true;
                }

                // A tap without drag: walk to the tapped tile.
                GameScreen.getCameraPos(GameScreen.this).set(screenX, screenY, 0);
                Point v = GameScreen.getCameraPos(GameScreen.this);
                GameScreen.cameraOf(GameScreen.this).unproject(v,
                    GameScreen.getViewport(GameScreen.this).getScreenX(),
                    GameScreen.getViewport(GameScreen.this).getScreenY(),
                    GameScreen.getViewport(GameScreen.this).getScreenWidth(),
                    GameScreen.getViewport(GameScreen.this).getScreenHeight());
                int cx = (int) Math.floor(v.x / gameState.getBlockSize());
                int cy = (int) Math.floor(v.y / gameState.getBlockSize());
                Tile clickedCell = new Tile(cx, cy, gameState.getProfilePatch());

                EntityView clickedEntity = GameScreen.findEntityAt(GameScreen.this, clickedCell);
                if (clickedEntity != null) {
                    return GameScreen.handleEntityClick(GameScreen.this, clickedEntity, clickedCell);
                }

                if (!gameState.getConfirmExit()) {
                    return true;
                }

                // The old route and pending steps are cleared first, so the new path replaces the
                // queue instead of being appended to it.
                GameScreen.clearRoute(GameScreen.this);
                GameScreen.flushPending(GameScreen.this);
                GameScreen.setSelectedTile(GameScreen.this, clickedCell);
                GameScreen.setHasTarget(GameScreen.this, GameScreen.this.hasTileAt(clickedCell));
                GameScreen.setHoverTile(GameScreen.this, GameScreen.this.isOwnedAt(clickedCell) ? clickedCell : null);
                GameScreen.getFadingPopups(GameScreen.this).add(new FadingPopup(clickedCell, GameScreen.getMoveQueueTime(GameScreen.this)));

                // This is always true here, because a non-null entity has already returned above.
                boolean allowTroughObjects = clickedEntity == null;
                Tile startTile = GameScreen.currentTargetTileOf(GameScreen.this);
                List<Byte> path = GameScreen.getPathFinder(GameScreen.this).findPath(startTile, clickedCell, true, allowTroughObjects, true, false);
                if (path != null) GameScreen.getPathQueue(GameScreen.this).addAll(path);
                // When no path was found and nothing is walking or paused, the player renderer is
                // stopped and its timer zeroed, so the avatar does not stay in a walking pose.
                if (GameScreen.getPathQueue(GameScreen.this).isEmpty()
                    && !GameScreen.isPaused(GameScreen.this) && !GameScreen.isWalking(GameScreen.this)) {
                    GameScreen.getPlayerRenderer(GameScreen.this).stop();
                    GameScreen.setLastTime(GameScreen.this, 0);
                }
                return true;
            }
        };
        // The stage is added before the map handler, so HUD actors see input first and the map
        // only gets what they leave.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(inputHandler);
        Engine.input.setInputProcessor(multiplexer);

        hud.setOnMessageCallback(new EventConsumer(this));

        activeBatch = new com.badlogic.gdx.graphics.g2d.m_2(8000, false);
    }

    /**
     * Static accessors let the anonymous input handler reach private state.
     */
    static Camera cameraOf(GameScreen screen) {
        return screen.camera;
    }

    static Tile currentTargetTileOf(GameScreen screen) {
        return screen.getCurrentTargetTile();
    }

    /**
     * Rebuilds the cell grid around ({@code centerX}, {@code centerY}) on the given floor.
     * Counters of cells on that floor are kept and restored on the cells reloaded at the same position.
     */
    private void rebuildGrid(int floor, int centerX, int centerY) {
        // Counters are saved before the clearing pass below, because clear() on a cell would
        // otherwise lose them. They are keyed by x and y only; the floor filter is applied while
        // saving.
        LongIntMap<Integer> savedCounters = new LongIntMap<>();
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                PackState[][] grid = this.grid;
                PackState cell;
                if (grid != null) {
                    cell = grid[x][y];
                } else {
                    cell = null;
                }
                // X of -1 marks an unloaded cell, so such cells are skipped.
                if (cell != null && cell.getX() != -1 && cell.getZ() == floor && cell.getCounter() > 0) {
                    savedCounters.put(cellKey(cell.getX(), cell.getY()), cell.getCounter());
                }
            }
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                PackState[][] grid = this.grid;
                if (grid != null) {
                    PackState cell = grid[x][y];
                    if (cell != null) {
                        cell.clear();
                        this.grid[x][y].setPosition(-1, -1, -1);
                    }
                }
            }
        }
        // The load window is the viewport plus a 3-cell margin on each side. With 15 tiles wide,
        // halfWidth is 10, so 21 columns are loaded.
        int halfWidth = bufferSize / 2 + 3;
        int halfHeight = cellsTall / 2 + 3;
        int maxCellX = centerX + halfWidth;
        int minCellY = centerY - halfHeight;
        int maxCellY = centerY + halfHeight;
        for (int x = centerX - halfWidth; x <= maxCellX; x++) {
            for (int y = minCellY; y <= maxCellY; y++) {
                loadCell(x, y, floor);
                // When nothing was saved, the per-cell lookup is skipped.
                if (savedCounters.size > 0) {
                    Integer counter = savedCounters.get(cellKey(x, y));
                    if (counter != null) {
                        // The counter is restored only if the reloaded position really produced a
                        // cell on this floor.
                        PackState cell = getCell(x, y, floor);
                        if (cell != null) {
                            cell.setCounter(counter);
                        }
                    }
                }
            }
        }
        Hud hud = this.hud;
        if (hud != null) {
            hud.refresh();
        }
        // Marked dirty so the next frame redraws from the rebuilt grid.
        dirty = true;
    }

    private static class FadingPopup {
        final Tile cell;
        final float startTime;

        FadingPopup(Tile cell, float startTime) {
            this.cell = cell;
            this.startTime = startTime;
        }
    }

    private static class ActorSlot {
        SubOutfitAnimation actorDef;
        float originX;
        float originY;
        int frame;
    }

    private static class Cell2 {
        com.badlogic.gdx.graphics.g2d.o_2 region;
        float posX, posY, width, height;
    }

    private static class Badge {
        FrameAnimation sprite;
        float x, y;
        Color tint;
    }

    private static class MotionState {
        ItemAnimation body;
        float startX, startY, dx, dy, accelX, accelY;
    }

    private static class Cluster {
        final EffectAnimation path;
        final float offset;

        Cluster(EffectAnimation path, float offset) {
            this.path = path;
            this.offset = offset;
        }

        /** Sum of all frame durations of the animation. */
        float total() {
            // An empty duration array gives 0.
            float[] durations = path.durations;
            float sum = 0;
            for (float d : durations) {
                sum += d;
            }
            return sum;
        }
    }

    private static final class SortEntry {
        float x, y;
        int index;
        long stamp;
        EntityView actor;
    }

}
