/*
 * Runs the in-game screen of a tile-based client. Server callbacks arrive through the listener
 * interfaces, and most of them post their work to the render thread with postRunnable. That work
 * updates a wrapped ring of PackState cells, the actorsById map and the HUD. Each render call
 * reads the stick, keys and touch gestures, moves the player one tile per step by sliding the
 * camera, and feeds queued path directions into handleMove. It then draws the world with
 * drawEffects on mobile or drawScene on desktop, and acts and draws the HUD stage last. Tile
 * layers are baked into a SpriteCache and rebuilt only when dirty is set or the anchor cell has
 * moved two or more cells; placeCell divides by the ring size, so allocateRing has to run before
 * any cell is placed.
 */
package hud;

import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;

import app.assets.Assets;
import app.assets.ClientMap;
import app.assets.EffectAnimation;
import app.assets.FrameAnimation;
import app.assets.ItemAnimation;
import app.assets.SubOutfitAnimation;
import app.assets.TileMovementRules;
import app.assets.TintedEffectAnimation;

import app.cache.GameApp;
import app.cache.GameSettings;

import app.keybind.KeyAction;
import app.keybind.KeyBindings;

import app.listener.ActionEvent;
import app.listener.ClientListener;
import app.listener.Context;
import app.listener.EntityView;
import app.listener.FloatingText;
import app.listener.Layer;
import app.listener.PackState;
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import app.listener.StatusListener;

import app.ui.Dialogs;
import app.ui.HealthBarRenderer;
import app.ui.MessagePopup;
import app.ui.ModalDialog;
import app.ui.OutfitShop;
import app.ui.PopupManager;
import app.ui.PopupMessage;
import app.ui.PopupMessage2;

import audio.AudioManager;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Game screen: owns the map camera and viewport, the HUD stage and the
 * touch / keyboard input handling (tap-to-walk, drag-to-walk, back key).
 */
public class GameScreen extends ScreenAdapter implements Layer, StatusListener, SpriteListener, ClientListener, StageProvider {

    /**
     * Stage coordinates of the centre of the player's tile, recomputed at the end of every
     * rendered world frame; both stay at -1 until the first such frame has run.
     */
    public static float playerStageX = -1.0F;
    public static float playerStageY = -1.0F;
    public static float worldAreaLeft;
    /**
     * Starts at Float.MAX_VALUE, so there is no right limit until the HUD sets one.
     */
    public static float worldAreaRight = Float.MAX_VALUE;

    /**
     * Orders actors that are still on a move cooldown: smaller y first, then smaller x, then
     * smaller entity id. Rows further down the screen are therefore drawn later and cover the rows
     * above them.
     */
    private static final Comparator<SortEntry> byDrop = (a, b) -> compareNodes(a, b);
    /**
     * Orders settled actors by y and then x in the same way, but on a tie the actor with the newer
     * claim stamp comes first, and only after that does the entity id decide.
     */
    private static final Comparator<SortEntry> byTrail = (a, b) -> compareNodesByStamp(a, b);

    /**
     * Step directions sent to the server and kept in pathQueue use the codes 100 to 103, while the
     * player renderer uses facing indices 0 to 3; directionIndex converts between them. DIR_NONE
     * marks a pair of tiles that are not four-neighbours.
     */
    private static final byte DIR_NORTH = 100;
    private static final byte DIR_EAST = 101;
    private static final byte DIR_SOUTH = 102;
    private static final byte DIR_WEST = 103;
    private static final byte DIR_NONE = -1;
    private static final byte[] DIRECTIONS = {DIR_NORTH, DIR_EAST, DIR_SOUTH, DIR_WEST};

    /**
     * updatePath re-plans at most once per this many milliseconds, measured against holdStart.
     */
    private static final long HOLD_DELAY_MS = 120L;

    /**
     * Size of the ring of cells, set by allocateRing to the visible window plus eight on each
     * axis. Both are zero before that call, and findTile and placeCell reduce every coordinate
     * modulo these values.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Direction of the last step started by handleMove, startSmoothMove or startGlide. render
     * reuses it to chain a key that is still held, and applyMapSnapshot and handleDrag take its
     * opposite when the position has not changed.
     */
    private byte dragDirection;
    /**
     * Camera position captured when a step or slide starts and on every updateCamera call.
     */
    private float anchorX;
    private float anchorY;
    /**
     * End point of the current camera slide, written by handleMove and startSmoothMove; render
     * snaps the camera to these values, rounded, once dragStartX has run down to zero or below.
     */
    private float bounceY;
    private float bounceX;
    /**
     * lastPoint is the tile picked by a click or menu walk, and the route is re-planned toward it
     * when a step is blocked. lookTile is looked at after the walk ends, when lookPending is set.
     */
    private ActionEvent lastPoint;
    private ActionEvent lookTile;
    /**
     * The context menu currently shown on the stage, or null. fadeOutAndRemove clears this field
     * before the fade finishes, so a new menu can open at once.
     */
    private Group actionGroup;
    private OutfitShop outfitShop;
    /**
     * Centre of the last map snapshot or edge strip received. Outside low power mode, the draw
     * methods rebuild tile sprites when it drifts two cells from anchorX2 and anchorY2.
     */
    private int mapCenterX;
    private int mapCenterY;
    /**
     * Floor of the last snapshot or strip received.
     */
    private int maxX;
    /**
     * Loaded-area bounds: left column in levelIndex, right column in dragStartX2, top row in
     * dragStartY and bottom row in mapOriginY. allocateRing starts them at the opposite extremes,
     * so the first min or max in applyTileData simply takes the incoming value.
     */
    private int levelIndex;
    private int dragStartX2;
    private int dragStartY;
    private int mapOriginY;
    private PackState[][] grid;
    /**
     * Projectiles queued by queueProjectile; only drawScene draws and expires them.
     */
    private final Array<ArcLabelLayout> projectiles = new Array<>(false, 16);
    /**
     * Time and code of the last direction key pressed; render uses them to treat a repeat of the
     * same key within 250 ms as the same press.
     */
    private long frameTime = 0L;
    private byte activeDirection = -1;
    /**
     * One SpriteCache id per stacking depth of the visible tiles, filled by rebuildTileSprites;
     * only the first layerCount entries are current.
     */
    private int[] layerCacheIds = new int[0];
    private int layerCount = 0;
    private boolean[] layerHasBursts = new boolean[0];
    /**
     * Set by any change to cells and by reset; the next world draw rebuilds the tile sprite caches
     * and rebuildTileSprites clears the flag again.
     */
    private boolean dirty = true;
    /**
     * Cell the tile sprites were last built around: the player's tile in low power mode with a
     * local map, otherwise mapCenterX and mapCenterY.
     */
    private int anchorX2 = Integer.MIN_VALUE;
    private int anchorY2 = Integer.MIN_VALUE;
    /**
     * Claimants per packed (x, y) tile for the current conflict pass. The lists are borrowed from
     * bucketPool and handed back at the start of the next pass.
     */
    private final LongMap<IntArray> activeBuckets = new LongMap<>();

    private final Pool<IntArray> bucketPool = new Pool<IntArray>() {
        @Override
        protected IntArray newObject() {
            return new IntArray(false, 4);
        }
    };
    /**
     * Animated tiles, reversed tiles and light-emitting tiles collected by rebuildTileSprites;
     * these are drawn every frame from the lists instead of from the static cache.
     */
    private final Array<ActorSlot> burstList = new Array<>(false, 256);
    private final Array<ActorSlot> backSprites = new Array<>(false, 128);
    private final Array<ActorSlot> effectSprites = new Array<>(false, 128);
    /**
     * Item sprites for cells whose item id is positive; the entries come from motionPool and go
     * back there on each rebuild.
     */
    private final Array<MotionState> motionStates = new Array<>(false, 128);

    private final Pool<MotionState> motionPool = new Pool<MotionState>() {
        @Override
        protected MotionState newObject() {
            return new MotionState();
        }
    };
    /**
     * Running trail effects keyed by tile. When a tile's list empties, it is taken out of the map
     * and parked in clusterLists for addTrail to reuse.
     */
    private final ObjectMap<ActionEvent, Array<Cluster>> clustersByTile = new ObjectMap<>();
    private final Array<Array<Cluster>> clusterLists = new Array<>(true, 8);

    /**
     * A concurrent map, because addEntity puts views into it straight from its callback without
     * postRunnable, while render and the input handlers iterate its values.
     */
    private final Map<Integer, EntityView> actorsById = new ConcurrentHashMap<>();
    /**
     * Direction codes still to walk; the head is the next step, and render removes it only after
     * handleMove has really started that step.
     */
    private final Deque<Byte> pathQueue = new ArrayDeque<>();
    /**
     * Tap markers with the elapsedTime at which they appeared; drawFadingPopups drops each one
     * after markerIcon's total duration.
     */
    private final Array<FadingPopup> fadingPopups = new Array<>(false, 16);
    /**
     * Actors on move cooldown, settled actors, and the free pool of SortEntry objects.
     * releasePendingActions moves the first two lists back into the pool each frame, so no entries
     * are allocated in steady state.
     */
    private final Array<SortEntry> dropList = new Array<>(false, 256, SortEntry.class);
    private final Array<SortEntry> backParticles = new Array<>(false, 256, SortEntry.class);
    private final Array<SortEntry> closedNodes = new Array<>(false, 512, SortEntry.class);
    /**
     * Last stage size passed to hud.resize; the -1 start forces the first call.
     */
    private int lastViewWidth = -1;
    private int lastViewHeight = -1;
    /**
     * Camera in window pixels, set in resize and used only for the full-screen dim overlay.
     */
    private final OrthographicCamera hudCam = new OrthographicCamera();
    private boolean worldVisible = true;
    /**
     * Camera offset in tiles applied on mobile at construction; resize later replaces offsetY and,
     * with a StageLayoutScreen HUD, offsetX too.
     */
    private float mobileOffsetX = -0.5f;
    private float mobileOffsetY = -4f;
    /**
     * A direction held from a drag or the on-screen stick: activeKey is the direction and
     * heldPointer the pointer id, -2 for the stick and -1 when nothing is held.
     */
    private boolean actionHeld = false;
    private byte activeKey = DIR_SOUTH;
    private int heldPointer = -1;
    /**
     * Seconds the current touch hold has lasted; render sets attached once this reaches 2.
     */
    private float elapsed = 0;
    /**
     * Latched hold: once set, the player keeps walking in activeKey after the finger lifts, until
     * a later tap, release or blocked step ends it. accessPathPending returns this flag.
     */
    private boolean attached = false;
    /**
     * Direction last committed by touchDragged, compared with each new drag direction so elapsed
     * restarts only when the direction changes.
     */
    private Byte dragKey = null;
    /**
     * Gesture state of the one tracked left-button pointer: touchPending between press and
     * release, dragging once the threshold is passed, plus the press position and button.
     */
    private boolean touchPending = false;
    private boolean dragging = false;
    private int tapStartX = 0;
    private int tapStartY = 0;
    private int dragButton = 0;
    private int activePointer = -1;
    /**
     * Press time in milliseconds; render opens the tile menu when a press lasts 400 ms without a
     * drag, and sets animating so the menu opens only once per press.
     */
    private long tapTime = 0;
    private boolean animating = false;
    /**
     * Last tile handleMove looked at after failing to step, so repeated bumps into the same tile
     * send only one look request.
     */
    private ActionEvent lastTile = null;
    /**
     * Entity last faced by a bump or an approach. A second bump into the same moving entity goes
     * on to the normal step checks instead of looking at it again.
     */
    private int lastFacedTargetId = -1;

    private final int fieldSize = 2;

    /**
     * Camera offset from the player's tile in tiles: updateCamera places the camera at the player
     * times blockSize minus this offset times blockSize. The constructor and resize overwrite the
     * initial -fieldSize.
     */
    private float offsetX = -fieldSize;
    private float offsetY = 0;
    /**
     * Sub-pixel remainders of the camera slide; render moves the camera only by whole pixels and
     * keeps the fraction here for the next frame.
     */
    private float dragX = 0;
    private float dragY = 0;
    /**
     * Animation clock in seconds, the sum of every frame's clamped delta; all sprite, trail,
     * marker and projectile animations are sampled from it.
     */
    private float elapsedTime = 0;
    /**
     * Seconds left in the current step; it counts down each frame and, while above zero, holds
     * back new key and path steps.
     */
    private float stepTimeLeft = 0;

    /**
     * True while the camera slides toward a new tile; render advances the slide, and most input
     * paths treat this state as a step in progress.
     */
    private boolean cameraLocked = false;
    /**
     * Pixels the camera still has to travel in the current slide; the slide ends when this reaches
     * zero or below.
     */
    private float dragStartX = 0;
    /**
     * Slide speed in world pixels per second on each axis.
     */
    private float velocityX = 0;
    private float velocityY = 0;
    /**
     * Set after a step that leads into a jump or blocked tile, and by startSmoothMove; new key and
     * path steps wait until a direction press or the end of the slide clears it.
     */
    private boolean awaitingTurn = false;

    /**
     * Server item ids per hotkey slot, 0 for an empty slot; onRange and onProgressValue address
     * the slots 1-based.
     */
    private final int[] hotkeySlots = new int[16];

    /**
     * When set, arriving at lastPoint sends a take request for the item there; setMoving writes
     * this flag.
     */
    private boolean hasTarget = false;
    private boolean lookPending = false;
    /**
     * Tile the approach button chose as a walkable target; setPathTarget writes it, and handleMove
     * compares it with the next tile before cancelling a route.
     */
    private ActionEvent fromCell = null;
    /**
     * Target tile for routes re-planned by updatePath; bestDistance and holdCount track whether
     * successive re-plans get closer to it.
     */
    private ActionEvent nextTile = null;
    private long holdStart = 0;

    private int holdCount = 0;
    private int bestDistance = Integer.MAX_VALUE;

    private final Object boardLock = new Object();

    private Map<ActionEvent, PackState> cellMeta = null;

    private boolean metaDirty = false;

    /**
     * Set by startGlide. isBusy reports it, and render drops it after the step if the player's
     * tile is not owned.
     */
    private boolean attackRequested = false;
    /**
     * Tile to ask the shop for once the current step has ended; render sends the request and
     * clears the field.
     */
    private ActionEvent pendingShopTile = null;

    /**
     * Direction whose go request is held back until the current step has ended; render sends it
     * and clears the field.
     */
    private Byte pendingStairDirection = null;
    private int anchorIndex = -1;
    private int lastAnchor = -1;
    /**
     * One buffered direction key pressed during a step; it is used as soon as the step ends.
     */
    private Byte activeKey2 = null;

    /**
     * Maxima from the last player stats, kept at 1 or more so the ratio divisions cannot divide by
     * zero.
     */
    private int maxHealth = 1;
    private int maxMana = 1;
    /**
     * Target fill of the circular bars in 0 to 1; the shown ratios ease toward these each frame.
     */
    private float healthRatio = 1.0f;
    private float manaRatio = 1.0f;
    private float shownHealthRatio = 1.0f;
    private float shownManaRatio = 1.0f;

    private float barEaseRate = 6.0f;
    private boolean manaCoolingDown = false;

    /**
     * connected is set when health reaches zero and the death dialog opens, and countdown holds
     * the last health value; handleDisconnect uses both to pick between the login screen and the
     * menu.
     */
    private boolean connected = false;
    private boolean clearing = false;
    private int countdown = 1;

    /**
     * Per-entity claim time, move cooldown end and reserved tile while an entity is mid-move.
     * Cooldown and reservation entries are dropped once the cooldown has passed, and all three
     * when the entity is removed.
     */
    private final ConcurrentHashMap<Integer, Long> claimTimeMs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Long> cooldownUntil = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, ActionEvent> assignedTiles = new ConcurrentHashMap<>();

    /**
     * Time compared with settled actors' stamps when placing the local player in depth order; it
     * moves to the current time when the player's step cooldown ends.
     */
    private long lastCheckpointTime = 0L;

    /**
     * Step cooldown end: drawSortedActors keeps treating the player as moving for 140 ms after the
     * last step.
     */
    private long cooldownEnd = 0L;

    /**
     * Whether the previous frame was still inside the step cooldown.
     */
    private boolean dragActive = false;

    /**
     * Destination tile of the step in progress; currentTargetTile returns it while stepping, so
     * new routes start where the step will end.
     */
    private ActionEvent anchor = null;

    /**
     * Claim time of the local player in tile conflicts, and whether the player was stepping during
     * the previous conflict pass.
     */
    private long playerClaimTime = 0L;

    private boolean claimReleased = false;
    /**
     * Countdowns for the FPS label, refreshed four times a second, and the tile conflict pass, run
     * ten times a second.
     */
    private float fpsLabelTimer = 0;
    private float reservationTimer = 0;

    /**
     * Scratch vectors reused each frame and by the input handler, so no vectors are allocated per
     * event.
     */
    private final Vector2 barCenter = new Vector2();
    private final Vector2 pointerEnd = new Vector2();
    private final Vector3 cameraPos = new Vector3();
    private final int[] frameCounts = new int[1];
    private final Vector2 focusPoint = new Vector2();
    private final Vector3 pointerVec = new Vector3();
    /**
     * Reusable draw records. frameCount and badgeCount say how many are in use this frame, and the
     * arrays only grow.
     */
    private final Array<Cell2> frameCache = new Array<>(false, 128);
    private final Array<Badge> badgePool = new Array<>(false, 128);
    private int frameCount = 0;
    private int badgeCount = 0;
    /**
     * Entity being chased, -1 when none. hoverY is 1 when the chase should open a chat on arrival,
     * hoverCell2 is the target tile of the last route, and pathTime throttles re-routing.
     */
    private int targetEntityId = -1;
    private int hoverY = 0;
    private ActionEvent hoverCell2 = null;
    private float pathTime = 0;
    /**
     * Destination marker of the guided walk; together with followName it enables the route
     * preview, the arrow and the distance messages.
     */
    private ActionEvent cursorCell = null;

    private String followName = null;
    /**
     * Set by a climb during a guided walk, so applyMapSnapshot announces the distance once the new
     * map has arrived.
     */
    private boolean hasDestination = false;
    /**
     * Steps left at the last announcement, Integer.MAX_VALUE when unknown; updateDistance
     * announces again when a threshold is crossed.
     */
    private int distanceLeft = Integer.MAX_VALUE;
    /**
     * Current angle in degrees and screen position of the direction arrow; arrowInit is cleared
     * whenever the arrow is hidden, so the next showing starts at the exact angle.
     */
    private float arrowAngle = 0f;
    private boolean arrowInit = false;
    private float arrowX = 0f;
    private float arrowY = 0f;
    /**
     * Starts from the tooltip setting; when off, the route preview and the arrow are not drawn.
     */
    private boolean followEnabled = true;
    private boolean followVisible = false;
    /**
     * Up to 20 tiles of the route to cursorCell, shown as the path preview.
     */
    private final List<ActionEvent> pathCells = new ArrayList<>();

    /**
     * Endpoints of the last previewed route; Integer.MIN_VALUE forces the next updateFollowPath to
     * compute a new route.
     */
    private int cachedX = Integer.MIN_VALUE;
    private int cachedY = Integer.MIN_VALUE;
    private int cachedZ = Integer.MIN_VALUE;

    private int cachedTargetX = Integer.MIN_VALUE;
    private int cachedTargetY = Integer.MIN_VALUE;
    private int cachedTargetZ = Integer.MIN_VALUE;

    /**
     * Opacity of the black full-screen overlay, eased toward 1 while active is set and no slide
     * runs, toward 0 otherwise.
     */
    private float dimAlpha = 0;
    /**
     * Time of the last accepted entity click, for the 100 ms repeat filter.
     */
    private long lastEntityClickMs = 0;
    /**
     * glideInProgress marks a startGlide slide, slideInProgress a startSmoothMove slide, and
     * active a blocked or server-driven step; each makes isBusy or handleDrag refuse new work.
     */
    private boolean glideInProgress = false;
    private boolean slideInProgress = false;
    private boolean active = false;
    /**
     * After busy UI or a smooth move, held keys alone no longer start steps until a direction is
     * pressed again.
     */
    private boolean heldKeysIgnored = false;

    public final GameApp game;
    private final Context context;
    private final GameSettings gameState;

    private final SpriteBatch batch;
    private final TileMovementRules movementRules;
    private final PathFinder pathFinder;

    /**
     * Visible window size in tiles, read once from settings; the ring, the window offsets and the
     * rebuild ranges all derive from these.
     */
    private final int tilesWide;
    private final int cellsTall;

    private final FloatingText floatingText;

    private final TintedEffectAnimation cursorIcon;

    /** True on Android and iOS. */
    private final boolean mobile;

    private final PlayerRenderer playerRenderer;
    private final OrthographicCamera camera;
    private final Viewport viewport;
    private final Stage stage;
    private final ChatPanel hud;
    private final TintedEffectAnimation markerIcon;
    private Label statusLabel;
    private Table infoTable;
    private SpriteCache tileCache;

    private boolean manaOnCooldown;
    /**
     * Keeps the death dialog from opening twice.
     */
    private boolean deathDialogShown;
    private boolean moving;
    private boolean keepMovement;
    private boolean cameraFollowing;
    private boolean selectionPending;

    /**
     * Construct a new game screen
     *
     * @param game  the game instance
     * @param context    the game context
     * @param gameState the game settings
     */
    public GameScreen(GameApp game, Context context, GameSettings gameState) {
        this.game = game;
        this.context = context;
        this.gameState = gameState;
        this.batch = new SpriteBatch();

        // TileMovementRules gets this screen, and the path finder uses both the screen and the
        // rules, so the rules are built first.
        this.movementRules = new TileMovementRules(this);
        this.pathFinder = new PathFinder(this, this.movementRules);

        this.tilesWide = gameState.getTilesWide();
        this.cellsTall = gameState.getTilesHigh();

        this.floatingText = new FloatingText(Assets.defaultFont);
        this.cursorIcon = Assets.iconLoader.getIcon(594);

        this.followEnabled = gameState.getShowTooltips();

        // Only Android and iOS count as mobile; that choice picks the HUD type, the input offsets,
        // the resize branch and drawEffects over drawScene.
        boolean mobile = Gdx.app.getType() == Application.ApplicationType.Android
            || Gdx.app.getType() == Application.ApplicationType.iOS;
        this.mobile = mobile;
        this.playerRenderer = new PlayerRenderer(gameState);

        // The callback captures game and gameState, so onDisconnected uses the same instances passed
        // here.
        context.setConnectionLostCallback(() -> onDisconnected(game, gameState));

        int windowWidth = gameState.getWindowWidth();
        int windowHeight = gameState.getWindowHeight();

        // setToOrtho with yDown true makes world y grow downward, so every sprite in this class is
        // drawn at y plus its height with a negative height to keep it upright.
        this.camera = new OrthographicCamera();
        this.camera.setToOrtho(true, windowWidth, windowHeight);
        this.viewport = new ScalingViewport(Scaling.fit, windowWidth, windowHeight, this.camera);
        // The viewport is sized to the real window before updateCamera, which runs next.
        this.viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);
        // The camera is placed on the player's tile using the current offsets; the mobile offsets
        // set below take effect at the next updateCamera.
        updateCamera();

        // Registration hands this screen to the context for client, status, layer and sprite
        // callbacks, before the HUD and stage below exist.
        context.registerClient(this);
        context.registerStatus(this);
        context.registerLayer(this);
        context.registerSprite(this);

        this.stage = new Stage(new ScalingViewport(Scaling.fit, windowWidth, windowHeight));

        // The renderer receives the negated camera offset, so the player sprite lands on the tile
        // the camera is centred on.
        if (mobile) {
            this.offsetX = mobileOffsetX;
            this.offsetY = mobileOffsetY;
            this.playerRenderer.setOffsetX(-mobileOffsetX);
            this.playerRenderer.setOffsetY(-mobileOffsetY);
            // Large Android devices get the side-panel layout, other mobiles the chat layout with
            // an on-screen stick; resize relies on these being the only mobile HUD types.
            if (GameSettings.isLargeAndroid()) {
                this.hud = new StageLayoutScreen(this, stage, game, context, gameState, actorsById, playerRenderer);
            } else {
                this.hud = new ChatLayoutPanel(this, stage, game, context, gameState, actorsById, playerRenderer);
            }
        } else {
            this.offsetX = -0.5f;
            this.offsetY = -0.5f;
            this.playerRenderer.setOffsetX(0.5f);
            this.playerRenderer.setOffsetY(0.5f);
            this.hud = new ChatPanel(this, stage, game, context, gameState, actorsById, playerRenderer);
        }
        // This processor is replaced below by the multiplexer.
        Gdx.input.setInputProcessor(stage);

        this.markerIcon = Assets.iconLoader.getIcon(596);
        this.statusLabel = new Label("", new Label.LabelStyle(Assets.getFont(null), Color.WHITE));
        this.statusLabel.setVisible(gameState.getShowFps());

        infoTable = new Table();
        infoTable.setFillParent(true);
        infoTable.setTouchable(Touchable.disabled);
        // On mobile the status label sits 29 percent of the screen height down, e.g. about 313 px
        // on a 1080-px-high screen; resize keeps that ratio.
        float topPad = mobile ? Gdx.graphics.getHeight() * 0.29f : 80f;
        infoTable.top().left().padTop(topPad).padLeft(10);
        infoTable.add(statusLabel);
        stage.addActor(infoTable);

        // Handles world touches that the stage did not consume: taps and drags to walk, right
        // clicks for the tile menu, and the back key.
        InputAdapter inputHandler = new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // While isBusy is true every touch is consumed, so nothing behind a dialog, a shop
                // or a step can start another action.
                if (GameScreen.this.isBusy()) return true;
                if (GameScreen.isMobile(GameScreen.this) && GameScreen.hudOf(GameScreen.this) instanceof ChatLayoutPanel) {
                    ((ChatLayoutPanel) GameScreen.hudOf(GameScreen.this)).resetStick();
                }
                GameScreen.hudOf(GameScreen.this).closeInput();

                // The shared focusPoint vector is filled and converted in place; stagePos below is
                // that same vector after the conversion.
                Vector2 pointerPos = GameScreen.getFocusPoint(GameScreen.this);
                float touchX = screenX;
                float touchY = screenY;
                pointerPos.set(touchX, touchY);
                Vector2 stagePos = GameScreen.getStage(GameScreen.this).screenToStageCoordinates(GameScreen.getFocusPoint(GameScreen.this));
                if (stagePos.x < 0 || stagePos.y < 0
                    || stagePos.x >= GameScreen.getStage(GameScreen.this).getWidth()
                    || stagePos.y >= GameScreen.getStage(GameScreen.this).getHeight()) {
                    // Touch outside the stage: close an open action group and consume.
                    if (GameScreen.accessPopupGroup(GameScreen.this) != null) {
                        GameScreen.dismissActionGroup(GameScreen.this);
                    }
                    return true;
                }

                // With touchable set to true the deepest touchable actor is returned, so for a
                // bare world tap this is null or the open action group.
                Actor hitActor = GameScreen.getStage(GameScreen.this).hit(stagePos.x, stagePos.y, true);

                // Another actor was hit: let the stage handle it.
                if (hitActor != null && hitActor != GameScreen.accessPopupGroup(GameScreen.this)) {
                    return false;
                }

                // Action group open: a hit inside it goes to the stage, a miss closes it.
                if (GameScreen.accessPopupGroup(GameScreen.this) != null) {
                    float localX = stagePos.x - GameScreen.accessPopupGroup(GameScreen.this).getX();
                    float localY = stagePos.y - GameScreen.accessPopupGroup(GameScreen.this).getY();
                    if (GameScreen.accessPopupGroup(GameScreen.this).hit(localX, localY, true) == null) {
                        GameScreen.dismissActionGroup(GameScreen.this);
                        return true;
                    }
                    return false;
                }

                // Right button
                if (button == Input.Buttons.RIGHT) {
                    // The right button opens the tile context menu at once, without waiting for
                    // the long-press delay.
                    GameScreen.accessHandleTileTap(GameScreen.this, screenX, screenY);
                    return true;
                }

                // Left button starts a gesture; walking is decided on drag or release.
                if (button == Input.Buttons.LEFT) {
                    // Only one left-button pointer is tracked; a second finger is passed on to
                    // other processors.
                    if (GameScreen.getActivePointer(GameScreen.this) != -1) {
                        return false;
                    }
                    GameScreen.setActivePointer(GameScreen.this, pointer);
                    GameScreen.setTouchPending(GameScreen.this, true);
                    GameScreen.setDragging(GameScreen.this, false);
                    GameScreen.setAnimating(GameScreen.this, false);
                    // render compares this time with the clock to turn a still press of 400 ms
                    // into a long press.
                    GameScreen.setTapTime(GameScreen.this, TimeUtils.millis());
                    GameScreen.setTapStartX(GameScreen.this, screenX);
                    GameScreen.setTapStartY(GameScreen.this, screenY);
                    GameScreen.setDragButton(GameScreen.this, button);
                    return true;
                }

                // Other buttons walk straight to the clicked tile.
                GameScreen.cameraOriginOf(GameScreen.this).set(touchX, touchY, 0);
                Vector3 worldPos = GameScreen.cameraOriginOf(GameScreen.this);
                GameScreen.cameraOf(GameScreen.this).unproject(worldPos,
                    GameScreen.viewportOf(GameScreen.this).getScreenX(),
                    GameScreen.viewportOf(GameScreen.this).getScreenY(),
                    GameScreen.viewportOf(GameScreen.this).getScreenWidth(),
                    GameScreen.viewportOf(GameScreen.this).getScreenHeight());
                // Math.floor keeps negative coordinates on the right tile: with a 32-px block,
                // world x 70 gives tile 2 and world x -5 gives tile -1, where a plain cast would
                // give 0.
                int clickedCellX = (int) Math.floor(worldPos.x / gameState.getBlockSize());
                int clickedCellY = (int) Math.floor(worldPos.y / gameState.getBlockSize());
                ActionEvent clickedCell = new ActionEvent(clickedCellX, clickedCellY, gameState.getPlayerZ());

                EntityView found = GameScreen.findEntityAt(GameScreen.this, clickedCell);
                if (button == Input.Buttons.LEFT && found != null) {
                    return GameScreen.handleEntityClick(GameScreen.this, found, clickedCell);
                }
                if (button == Input.Buttons.LEFT && !gameState.getClickToWalk()) {
                    return true;
                }

                // Any earlier route, chase and marker is dropped before the new walk is planned.
                GameScreen.clearRoute(GameScreen.this);
                GameScreen.flushPending(GameScreen.this);
                GameScreen.setSelectedTile(GameScreen.this, clickedCell);
                // Walking to a tile that holds an item sets hasTarget, so the item is taken on
                // arrival; an owned tile also becomes the pending shop tile.
                GameScreen.setMoving(GameScreen.this, GameScreen.this.hasItemAt(clickedCell));
                GameScreen.setShopTile(GameScreen.this, GameScreen.this.isOwnedAt(clickedCell) ? clickedCell : null);
                GameScreen.accessFadingPopups(GameScreen.this).add(new FadingPopup(clickedCell, GameScreen.getStateTime(GameScreen.this)));
                // The route starts at currentTargetTile, the destination of any step still in
                // progress, so the queue continues from where that step ends.
                ActionEvent start = GameScreen.currentTargetTileOf(GameScreen.this);
                List<Byte> path = GameScreen.getPathFinder(GameScreen.this).findPathFull(start, clickedCell, true, true, true, false);
                if (path != null) {
                    GameScreen.accessPathQueue(GameScreen.this).addAll(path);
                }
                // With no route and no slide or held direction, the walk animation stops at once.
                if (GameScreen.accessPathQueue(GameScreen.this).isEmpty()
                    && !GameScreen.accessCameraLocked(GameScreen.this) && !GameScreen.accessActionHeld(GameScreen.this)) {
                    GameScreen.getPlayerRenderer(GameScreen.this).deactivate();
                    GameScreen.setStepTimeLeft(GameScreen.this, 0);
                }
                return true;
            }

            @Override
            public boolean keyDown(int keyCode) {
                // The back key is always consumed, so the platform never
                // handles back itself. Closing happens in priority order: outfit shop, then the
                // context, then the HUD.
                if (keyCode == Input.Keys.BACK) {
                    if (GameScreen.getOutfitShop(GameScreen.this) != null) {
                        GameScreen.this.closeOutfitShop();
                    } else if (context != null && context.isNpcDialogueOpen()) {
                        context.leaveNpcDialogue();
                    } else if (GameScreen.hudOf(GameScreen.this) != null) {
                        // handleBack returning true means the HUD used the back press itself; only
                        // otherwise is the logout confirmation shown.
                        if (GameScreen.hudOf(GameScreen.this).handleBack()) return true;
                        GameScreen.hudOf(GameScreen.this).showLogoutConfirm();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                // Moves of any other pointer, or after the gesture has ended, go to other
                // processors.
                if (pointer != GameScreen.getActivePointer(GameScreen.this)) return false;
                if (!GameScreen.isTouchPending(GameScreen.this)) return false;
                if (GameScreen.this.isBusy()) return true;

                // Require at least 12 px (or 35 % of a tile) before committing to a direction.
                float threshold = Math.max(12f, gameState.getBlockSize() * 0.35f);

                // With a 32-px block the threshold is 12 px because 11.2 is smaller; with a 48-px
                // block it is 16.8 px.
                int deltaX = screenX - GameScreen.getTapStartX(GameScreen.this);
                int deltaY = screenY - GameScreen.getTapStartY(GameScreen.this);

                // The first move past the threshold commits the drag and starts walking in the
                // dominant direction through startTurn.
                if (!GameScreen.isDragging(GameScreen.this)) {
                    if (Math.abs(deltaX) < threshold && Math.abs(deltaY) < threshold) {
                        return true;
                    }
                    GameScreen.setDragging(GameScreen.this, true);
                    byte dir = GameScreen.directionFor(GameScreen.this, deltaX, deltaY);
                    // During a latched hold elapsed is left alone, so the latch is not lost.
                    if (!GameScreen.accessPathPending(GameScreen.this)) GameScreen.setElapsed(GameScreen.this, 0);
                    GameScreen.setPendingKey(GameScreen.this, dir);
                    GameScreen.applyCommand(GameScreen.this, pointer, dir);
                    return true;
                }

                // Later moves only change the held direction: startTurn is not called again, and
                // elapsed restarts only when the direction changes.
                byte dir = GameScreen.directionFor(GameScreen.this, deltaX, deltaY);
                if (GameScreen.accessQueuedDirection(GameScreen.this) == null || dir != GameScreen.accessQueuedDirection(GameScreen.this).byteValue()) {
                    if (!GameScreen.accessPathPending(GameScreen.this)) GameScreen.setElapsed(GameScreen.this, 0);
                    GameScreen.setPendingKey(GameScreen.this, dir);
                }
                // render keeps stepping in activeKey while the drag is held, so this steers the
                // walk.
                GameScreen.setFollowDirection(GameScreen.this, dir);
                return true;
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                if (pointer != GameScreen.getActivePointer(GameScreen.this)) return false;
                // The pointer is freed before the checks below, so a new gesture can start even
                // when this release is not handled here.
                GameScreen.setActivePointer(GameScreen.this, -1);
                if (!GameScreen.isTouchPending(GameScreen.this)) return false;
                if (button != GameScreen.getDragButton(GameScreen.this)) return false;

                // A release while a turn is pending only ends the gesture.
                if (GameScreen.isAwaitingTurn(GameScreen.this)) {
                    GameScreen.setTouchPending(GameScreen.this, false);
                    return true;
                }

                GameScreen.setTouchPending(GameScreen.this, false);
                // The end of a drag stops walking, unless the hold was latched, in which case
                // walking continues after the release.
                if (GameScreen.isDragging(GameScreen.this)) {
                    GameScreen.setDragging(GameScreen.this, false);
                    if (GameScreen.accessPathPending(GameScreen.this)) {
                        return true;
                    }
                    GameScreen.endDrag(GameScreen.this, pointer);
                    return true;
                }

                // A tap while a latched hold is walking ends that hold first.
                if (GameScreen.accessPathPending(GameScreen.this)) {
                    GameScreen.endDrag(GameScreen.this, GameScreen.getHeldPointer(GameScreen.this));
                }
                if (GameScreen.this.isBusy()) {
                    return true;
                }

                // A tap without drag: walk to the tapped tile.
                GameScreen.cameraOriginOf(GameScreen.this).set(screenX, screenY, 0);
                Vector3 v = GameScreen.cameraOriginOf(GameScreen.this);
                GameScreen.cameraOf(GameScreen.this).unproject(v,
                    GameScreen.viewportOf(GameScreen.this).getScreenX(),
                    GameScreen.viewportOf(GameScreen.this).getScreenY(),
                    GameScreen.viewportOf(GameScreen.this).getScreenWidth(),
                    GameScreen.viewportOf(GameScreen.this).getScreenHeight());
                int cx = (int) Math.floor(v.x / gameState.getBlockSize());
                int cy = (int) Math.floor(v.y / gameState.getBlockSize());
                ActionEvent clickedCell = new ActionEvent(cx, cy, gameState.getPlayerZ());

                EntityView clickedEntity = GameScreen.findEntityAt(GameScreen.this, clickedCell);
                // A tap on an entity is handled as an entity click instead of a walk.
                if (clickedEntity != null) {
                    return GameScreen.handleEntityClick(GameScreen.this, clickedEntity, clickedCell);
                }

                if (!gameState.getClickToWalk()) {
                    return true;
                }

                GameScreen.clearRoute(GameScreen.this);
                GameScreen.flushPending(GameScreen.this);
                GameScreen.setSelectedTile(GameScreen.this, clickedCell);
                GameScreen.setMoving(GameScreen.this, GameScreen.this.hasItemAt(clickedCell));
                GameScreen.setShopTile(GameScreen.this, GameScreen.this.isOwnedAt(clickedCell) ? clickedCell : null);
                GameScreen.accessFadingPopups(GameScreen.this).add(new FadingPopup(clickedCell, GameScreen.getStateTime(GameScreen.this)));

                // clickedEntity is null here because the non-null case returned above, so the
                // route may pass through objects.
                boolean allowTroughObjects = clickedEntity == null;
                ActionEvent startTile = GameScreen.currentTargetTileOf(GameScreen.this);
                List<Byte> path = GameScreen.getPathFinder(GameScreen.this).findPathFull(startTile, clickedCell, true, allowTroughObjects, true, false);
                if (path != null) GameScreen.accessPathQueue(GameScreen.this).addAll(path);
                if (GameScreen.accessPathQueue(GameScreen.this).isEmpty()
                    && !GameScreen.accessCameraLocked(GameScreen.this) && !GameScreen.accessActionHeld(GameScreen.this)) {
                    GameScreen.getPlayerRenderer(GameScreen.this).deactivate();
                    GameScreen.setStepTimeLeft(GameScreen.this, 0);
                }
                return true;
            }
        };
        // The stage comes first, so HUD actors see every event before the world handler; returning
        // false from the handler lets an event continue elsewhere.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(inputHandler);
        Gdx.input.setInputProcessor(multiplexer);

        hud.setOnMessageCallback(new EventConsumer(this));

        // The cache holds up to 8000 sprites across all depth layers; rebuildTileSprites clears
        // and refills it.
        tileCache = new SpriteCache(8000, false);
    }

    /**
     * These static accessors let the anonymous listeners and helper classes in this package read
     * and write the screen's private state.
     */
    static OrthographicCamera cameraOf(GameScreen screen) {
        return screen.camera;
    }

    static ActionEvent currentTargetTileOf(GameScreen screen) {
        return screen.currentTargetTile();
    }

    static void dismissActionGroup(GameScreen screen) {
        screen.fadeOutAndRemove();
    }

    static PathFinder getPathFinder(GameScreen screen) {
        return screen.pathFinder;
    }

    static void setActivePointer(GameScreen screen, int i) {
        screen.activePointer = i;
    }

    static void setShopTile(GameScreen screen, ActionEvent pos) {
        screen.pendingShopTile = pos;
    }

    static boolean isAwaitingTurn(GameScreen screen) {
        return screen.awaitingTurn;
    }

    static void endDrag(GameScreen screen, int i) {
        screen.onPointerReleased(i);
    }

    static boolean handleEntityClick(GameScreen screen, EntityView actor, ActionEvent cell) {
        return screen.handleEntityClick(actor, cell);
    }

    /**
     * Rebuilds the cell grid around ({@code centerX}, {@code centerY}) on the given floor.
     * Counters of cells on that floor are kept and restored on the cells reloaded at the same position.
     */
    private void rebuildGrid(int floor, int centerX, int centerY) {
        // Counters are saved before the clearing pass below, because reset() on a cell would
        // otherwise lose them. They are keyed by x and y only; the floor filter is applied while
        // saving.
        LongMap<Integer> savedCounters = new LongMap<>();
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                PackState[][] grid = this.grid;
                PackState cell;
                if (grid != null) {
                    cell = grid[x][y];
                } else {
                    cell = null;
                }
                // An x of -1 marks a free slot; only cells on the requested floor with a positive
                // item id are saved.
                if (cell != null && cell.getX() != -1 && cell.getZ() == floor && cell.getItemId() > 0) {
                    savedCounters.put(packPair(cell.getX(), cell.getY()), cell.getItemId());
                }
            }
        }
        // Every slot is freed, whatever floor it held.
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                PackState[][] grid = this.grid;
                if (grid != null) {
                    PackState cell = grid[x][y];
                    if (cell != null) {
                        cell.reset();
                        this.grid[x][y].setPosition(-1, -1, -1);
                    }
                }
            }
        }
        // The rebuilt window reaches three cells past half the view on each side. With tilesWide
        // 18 that is 12, so columns centerX - 12 to centerX + 12, 25 cells, which fits the 26-wide
        // ring without two positions sharing a slot.
        int halfWidth = tilesWide / 2 + 3;
        int halfHeight = cellsTall / 2 + 3;
        int maxCellX = centerX + halfWidth;
        int minCellY = centerY - halfHeight;
        int maxCellY = centerY + halfHeight;
        for (int x = centerX - halfWidth; x <= maxCellX; x++) {
            for (int y = minCellY; y <= maxCellY; y++) {
                updateTileAt(x, y, floor);
                // Cells reloaded at a saved position get their item id back; positions left
                // outside the new window lose it.
                if (savedCounters.size > 0) {
                    Integer counter = savedCounters.get(packPair(x, y));
                    if (counter != null) {
                        PackState cell = findTile(x, y, floor);
                        if (cell != null) {
                            cell.setItemId(counter);
                        }
                    }
                }
            }
        }
        ChatPanel hud = this.hud;
        if (hud != null) {
            hud.refresh();
        }
        // Forces the tile sprites to be rebuilt on the next draw.
        dirty = true;
    }

    /** Rebuilds the cell grid on the given floor around the player. */
    private void applyFloor(int floor) {
        // Used when the floor changes, through handleFloor.
        rebuildGrid(floor, gameState.getPlayerX(), gameState.getPlayerY());
    }

    /** An entity can be interacted with from a tile next to it. */
    private boolean canInteract(EntityView entity, ActionEvent position) {
        // Only visible entities on one of the four neighbouring tiles, on the same floor, count.
        return entity != null && entity.isVisible() && isAdjacent(entity.getPosition(), position);
    }

    /** A tile can be entered when it is loaded and no creature stands on it. */
    private boolean canMoveTo(ActionEvent tile) {
        // Moving entities of types 2 and 4 make a loaded tile occupied.
        return findTile(tile.getX(), tile.getY(), tile.getZ()) != null && !isOccupied(tile);
    }

    /** Marks the entity last faced as the target. */
    private void markLastTile(int entityId) {
        // refreshSprite clears every badge first, so only this entity stays marked.
        refreshSprite(actorsById.get(entityId));
    }


    private void handleTileTap(int screenX, int screenY) {
        // The tap position is unprojected through the world viewport, then floored to a tile on
        // the player's floor.
        pointerVec.set(screenX, screenY, 0.0F);
        camera.unproject(pointerVec, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
        int tileX = (int) Math.floor(pointerVec.x / gameState.getBlockSize());
        int tileY = (int) Math.floor(pointerVec.y / gameState.getBlockSize());
        ActionEvent target = new ActionEvent(tileX, tileY, gameState.getPlayerZ());
        ActionEvent current = gameState.getPlayerTile();
        boolean hasTile = true;
        // The route counts as reaching the tap only if walking all its steps ends on the tapped
        // tile, because findPath may return a route that stops elsewhere.
        List<Byte> path = pathFinder.findPath(current, target, true);
        boolean reachable;
        if (path != null) {
            for (Byte direction : path) {
                current = stepTile(current, direction);
            }
            reachable = current.equals(target);
        } else {
            reachable = false;
        }
        boolean hasEntity = findEntityAt(target) != null;
        if (findTile(target.getX(), target.getY(), target.getZ()) == null) {
            hasTile = false;
        }
        // The menu opens if the tile is reachable, holds an entity, or is loaded; only a tile with
        // none of these is ignored.
        if (!reachable && !hasEntity && !hasTile) {
            return;
        }
        float blockSize = gameState.getBlockSize();
        float half;
        // The tile centre is projected back to screen pixels so the menu can be placed over it.
        Vector3 center = new Vector3(tileX * blockSize + (half = blockSize / 2.0F), tileY * blockSize + half, 0.0F);
        camera.project(center, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
        // Screen coordinates have their origin at the top.
        float flippedY = Gdx.graphics.getHeight() - center.y;
        Vector2 stagePoint = stage.screenToStageCoordinates(new Vector2(center.x, flippedY));
        // reachable, hasEntity and hasTile arrive at showActionMenu as showApproach, showMove and
        // showFollow.
        showActionMenu(target, stagePoint.x, stagePoint.y, reachable, hasEntity, hasTile);
    }

    static Array accessFadingPopups(GameScreen screen) {
        return screen.fadingPopups;
    }

    static boolean accessCanInteract(GameScreen screen, EntityView entity, ActionEvent position) {
        return screen.canInteract(entity, position);
    }

    private void handleDisconnect(GameApp app, GameSettings settings) {
        // Before death (connected is still false) and with positive health, the player goes back
        // to the login dialog with a connection-lost error; after death or at zero health the
        // screen shuts down to the menu.
        if (!connected && countdown > 0) {
            LoginDialog dialog = app.getLoginDialog();
            app.setScreen(dialog);
            dialog.onFailure(1, Assets.translate(settings.getLanguage(), "id_connection_to_game_server_lost"));
            return;
        }
        scheduleShutdown();
    }

    private byte oppositeDirection(byte direction) {
        // Maps each direction to its opposite; any other code, DIR_NONE included, comes back
        // unchanged.
        switch (direction) {
            case DIR_NORTH:
                return DIR_SOUTH;
            case DIR_EAST:
                return DIR_WEST;
            case DIR_SOUTH:
                return DIR_NORTH;
            case DIR_WEST:
                return DIR_EAST;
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
        // The work is posted so the screen change runs on the render thread.
        Gdx.app.postRunnable(() -> handleDisconnect(app, settings));
    }

    /** Picks the free neighbour of the target that can be reached by the shortest path from the start. */
    private ActionEvent findApproachCell(ActionEvent from, ActionEvent target) {
        ActionEvent best = null;
        if (from != null && target != null) {
            // A target on another floor has no approach tile.
            if (from.getZ() != target.getZ()) {
                return null;
            }
            // Already standing next to the target: the start itself is the answer.
            if (isAdjacent(from, target)) {
                return from;
            }
            byte[] directions = {DIR_NORTH, DIR_EAST, DIR_SOUTH, DIR_WEST};
            int index = 0;
            int bestLength = Integer.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                ActionEvent neighbour = stepTile(target, directions[i]);
                // A neighbour counts only if its tile is loaded and not blocked, and the route's
                // walked end must equal it, because pathFinder.findPath may return a partial path.
                if (neighbour != null && findTile(neighbour.getX(), neighbour.getY(), neighbour.getZ()) != null && !isOccupied(neighbour)) {
                    if (neighbour.equals(from)) {
                        return from;
                    }
                    List<Byte> path = pathFinder.findPath(from, neighbour, true, true);
                    if (path != null) {
                        // The route is walked out, and a neighbour counts only when the walk ends
                        // exactly on it.
                        ActionEvent end = applyPath(from, path);
                        if (end != null && end.equals(neighbour)) {
                            int length = path.size();
                            // The shortest route wins; on equal length the earlier neighbour in
                            // north, east, south, west order is kept.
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
            // When the start is the target itself, the first loaded, free and reachable neighbour
            // in north, east, south, west order is returned, so the player steps off the target.
            if (best == null && from.equals(target)) {
                for (; index < 4; index++) {
                    ActionEvent neighbour = stepTile(from, directions[index]);
                    if (neighbour != null && findTile(neighbour.getX(), neighbour.getY(), neighbour.getZ()) != null && !isOccupied(neighbour)
                            && pathFinder.findPath(from, neighbour, true, true) != null) {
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

    static ActionEvent accessFindApproachCell(GameScreen screen, ActionEvent from, ActionEvent target) {
        return screen.findApproachCell(from, target);
    }

    private void setQuickSlotAmount(int direction, int amount) {
        hud.setQuickSlotAmount(direction, amount);
    }

    private int getHalfWidth() {
        // For tilesWide 18 this is 9, for 17 it is 8.
        return tilesWide / 2;
    }

    static boolean accessActionHeld(GameScreen screen) {
        return screen.actionHeld;
    }

    static void accessRebuildScene(GameScreen screen) {
        screen.markDirty();
    }

    private void applyPlayerState(int health, int maxHealth, int mana, int maxMana, int lives, long cooldownMs, long durationMs, long remainingMs, int manaCooldown, int level) {
        hud.updateStats(health, maxHealth, mana, maxMana, lives, cooldownMs, durationMs, remainingMs, manaCooldown, level);
        // Maxima below 1 become 1, so a maximum of 0 still gives a ratio without dividing by zero.
        this.maxHealth = Math.max(1, maxHealth);
        this.maxMana = Math.max(1, maxMana);
        // For example 30 health of 40 gives 0.75; negative health clamps to 0 and health above the
        // maximum to 1.
        healthRatio = MathUtils.clamp((float) health / this.maxHealth, 0f, 1f);
        manaRatio = MathUtils.clamp((float) mana / this.maxMana, 0f, 1f);
        // The cooldown is shown as a grey timed bar under a fixed key, and the HUD gets the raw
        // value too.
        hud.showTimedBar("mana_cooldown", manaCooldown, manaCooldown, Color.GRAY, null);
        hud.setManaCooldown(manaCooldown);

        // Any positive mana cooldown greys the mana bar.
        manaCoolingDown = manaCooldown > 0;
        // setCountdown opens the death dialog once health is 0 or below.
        setCountdown(health);
        game.logSink.log(gameState.getPlayerName(), lives);
    }

    private int getHalfHeight() {
        return cellsTall / 2;
    }

    static Byte accessQueuedDirection(GameScreen screen) {
        return screen.dragKey;
    }

    private void updateTileAt(int x, int y, int z) {
        // Without a local map there is nothing to load.
        ClientMap mapData = Assets.mapData;
        if (mapData == null) return;

        short[] entries = mapData.get(x, y, z);
        PackState state = findTile(x, y, z);
        // The item id and the occupant list survive a reload of the cell.
        int groupCount = state == null ? 0 : state.getItemId();
        boolean hasSeenTown = state != null && state.getOccupants().size > 0;
        // With tile entries, the cell is claimed or cleared through placeCell and refilled, then
        // its item id is restored.
        if (entries != null && entries.length > 0) {
            PackState mutable = placeCell(x, y, z);
            for (short entry : entries) mutable.addShortEntry(entry);
            mutable.setItemId(groupCount);
        } else if (state != null) {
            // Without tile entries, a cell with neither item nor occupants is freed; otherwise
            // only its tile entries are dropped, so the item and occupants stay.
            if (groupCount <= 0 && !hasSeenTown) {
                state.reset();
                state.setPosition(-1, -1, -1);
            } else {
                state.getEntries().clear();
            }
        }
    }

    private void showPrivateMessage(String sender, String text) {
        // The third argument to setMessage is 0 for own, 1 for local, 2 for private and 3 for
        // global messages in this class.
        hud.addPrivateMessage(sender + ": " + text);
        playerRenderer.setMessage(sender, text, 2);
    }

    private void refreshTiles(int centerX, int centerY, int layer) {
        // Only cells not loaded yet are filled, four cells past half the view on each side; cells
        // already present keep their content.
        if (Assets.mapData == null) return;

        int halfWidth = getHalfWidth() + 4;
        int halfHeight = getHalfHeight() + 4;
        int maxX = centerX + halfWidth;
        int minY = centerY - halfHeight;
        int maxY = centerY + halfHeight;

        for (int x = centerX - halfWidth; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                if (findTile(x, y, layer) != null) continue;
                updateTileAt(x, y, layer);
            }
        }

        ChatPanel hudView = hud;
        if (hudView != null) hudView.updateTiles();
    }

    static boolean accessPathPending(GameScreen screen) {
        return screen.attached;
    }

    /** Walks the given directions from the start; null if a step leads nowhere. */
    private ActionEvent applyPath(ActionEvent start, List<Byte> path) {
        // Null direction entries are skipped; a null start or path gives null.
        if (start != null && path != null) {
            for (Byte direction : path) {
                if (direction == null) {
                    continue;
                }
                start = stepTile(start, direction);
                if (start == null) {
                    return null;
                }
            }
            return start;
        }
        return null;
    }

    private void showOwnMessage(String text) {
        hud.addLocalMessage(gameState.getPlayerName() + ": " + text);
        playerRenderer.setMessage(gameState.getPlayerName(), text, 0);
    }

    /** Recomputes the up to 20 steps shown towards the followed target. */
    private void updateFollowPath() {
        // With follow disabled the preview is cleared on every call.
        if (!followEnabled) {
            pathCells.clear();
            followVisible = false;
            return;
        }
        if (cursorCell != null && followName != null) {
            int fromX = gameState.getPlayerX();
            int fromY = gameState.getPlayerY();
            int fromZ = gameState.getPlayerZ();
            int toX = cursorCell.getX();
            int toY = cursorCell.getY();
            int toZ = cursorCell.getZ();
            // distanceToTarget is the Manhattan distance on x and y only; the preview is hidden
            // beyond 20 steps or on another floor.
            int distance = distanceToTarget(fromX, fromY, fromZ);
            boolean visible = true;
            boolean sameLayer = fromZ == toZ;
            if (!sameLayer || distance > 20) {
                visible = false;
            }
            followVisible = visible;
            if (!visible) {
                pathCells.clear();
                return;
            }
            if (!sameLayer) {
                pathCells.clear();
                followVisible = false;
                return;
            }
            // Nothing changed since the last frame, so the cached route stays.
            if (fromX == cachedX && fromY == cachedY && fromZ == cachedZ
                    && toX == cachedTargetX && toY == cachedTargetY && toZ == cachedTargetZ) {
                return;
            }
            cachedX = fromX;
            cachedY = fromY;
            cachedZ = fromZ;
            cachedTargetX = toX;
            cachedTargetY = toY;
            cachedTargetZ = toZ;
            pathCells.clear();
            ActionEvent from = new ActionEvent(fromX, fromY, fromZ);
            ActionEvent to = new ActionEvent(toX, toY, toZ);
            // The route is walked tile by tile and at most 20 tiles are kept for the preview.
            List<Byte> path = pathFinder.findPath(from, to, false);
            if (path != null && !path.isEmpty()) {
                Iterator<Byte> iterator = path.iterator();
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                    from = stepTile(from, iterator.next().byteValue());
                    pathCells.add(from);
                } while (pathCells.size() < 20);
            }
            return;
        }
        pathCells.clear();
        followVisible = false;
    }

    static int getHeldPointer(GameScreen screen) {
        return screen.heldPointer;
    }

    private void startTurn(int entityId, byte direction) {
        // Starts a held direction for the given pointer id and drops any route, chase or marker.
        // If nothing holds back a step, the first step starts at once instead of on the next
        // frame.
        actionHeld = true;
        heldPointer = entityId;
        activeKey = direction;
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
        if (!isBusy() && !cameraLocked && stepTimeLeft <= 0f && !awaitingTurn) {
            handleMove(activeKey, true);
        }
    }

    private void showChatMessage(String sender, String text) {
        // "[Global] " is 9 characters and "[Guild] " is 8, so the substrings strip the tag and
        // keep the name; guild messages are not shown above the speaker.
        if (sender.startsWith("[Global] ")) {
            String name = sender.substring(9);
            hud.addGlobalMessage(name + ": " + text);
            playerRenderer.setMessage(sender, text, 3);
        } else if (sender.startsWith("[Guild] ")) {
            hud.addGuildMessage(sender.substring(8) + ": " + text);
        } else {
            hud.addLocalMessage(sender + ": " + text);
            playerRenderer.setMessage(sender, text, 1);
        }
    }

    /** Rebuilds the cached tile layers and collects animated sprites for the visible area. */
    private void rebuildTileSprites(int minX, int maxX, int minY, int maxY, int layer, float blockSize) {
        SpriteCache spriteBatch = tileCache;
        if (spriteBatch == null) return;

        // The cache and every derived list are emptied first, and the motion states go back to
        // their pool before their list is cleared.
        spriteBatch.clear();
        for (int i = 0; i < motionStates.size; i++) motionPool.free(motionStates.get(i));
        burstList.clear();
        backSprites.clear();
        effectSprites.clear();
        motionStates.clear();
        // The placeholder tile depends on whether the floor is 7.
        int placeholderId = layer == 7 ? 2604 : 2605;
        SubOutfitAnimation placeholder = Assets.tileLoader.getTile(placeholderId);
        // In performance mode animated tiles are baked as their first frame into the static cache
        // instead of being animated each frame.
        boolean shadowEffects = gameState.getPerformanceMode();

        // maxFrames becomes the deepest tile stack in the range, at least 1; in low power mode it
        // is read from the local map, otherwise from the ring cells.
        int maxFrames = 1;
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
        layerCount = maxFrames;
        // The id array only grows, so layerCount, not the array length, gives the number of valid
        // ids.
        if (maxFrames > layerCacheIds.length) layerCacheIds = new int[maxFrames];

        // One cache per stack depth: pass 0 holds the bottom tile of every cell, pass 1 the
        // second, and so on, so later passes draw on top. Cells with stacks of 3 and 1 tiles give
        // three passes, and the second cell appears only in pass 0.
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
                            // This cell has fewer tiles than the current depth.
                            if (frame >= count) continue;
                            // Masking with 0xFFFF reads the stored short as unsigned, so ids above
                            // 32767 do not turn negative.
                            int templateId = entries[frame] & 0xFFFF;
                            SubOutfitAnimation animation = Assets.tileLoader.getTile(templateId);
                            if (animation != null) {
                                float drawX = MathUtils.round(x * blockSize);
                                float drawY = MathUtils.round(y * blockSize);
                                // Animated tiles, unless in performance mode, and reversed tiles
                                // are drawn each frame instead of being baked; one tile can land
                                // in more than one list.
                                if (animation.isAnimated() && !shadowEffects || animation.isReversed()) {
                                    ActorSlot entry = new ActorSlot();
                                    entry.actorDef = animation;
                                    entry.originX = drawX;
                                    entry.originY = drawY;
                                    entry.frame = frame;
                                    if (animation.isAnimated() && !animation.isReversed()) burstList.add(entry);
                                    if (animation.isReversed()) backSprites.add(entry);
                                    if (animation.getLightStrength() > 0) effectSprites.add(entry);
                                } else {
                                    TextureRegion region = animation.regionAt(0f);
                                    Vector2 offset = animation.getOffset(0f);
                                    float left = drawX + offset.x;
                                    // bottom is the region's lower edge, one region height below
                                    // drawY; the negative height then flips it for the y-down
                                    // camera.
                                    float bottom = drawY + offset.y + region.getRegionHeight();
                                    spriteBatch.add(region, left, bottom, region.getRegionWidth(), -region.getRegionHeight());
                                    if (animation.getLightStrength() > 0) {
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
                        IntArray entries = tileState == null ? null : tileState.getEntries();
                        int count = entries == null ? 0 : entries.size;
                        hasState = count > 0;
                        if (hasState) {
                            if (frame >= count) continue;
                            int templateId = entries.get(frame) & 0xFFFF;
                            SubOutfitAnimation animation = Assets.tileLoader.getTile(templateId);
                            if (animation != null) {
                                float drawX = MathUtils.round(x * blockSize);
                                float drawY = MathUtils.round(y * blockSize);
                                if (animation.isAnimated() && !shadowEffects || animation.isReversed()) {
                                    ActorSlot entry = new ActorSlot();
                                    entry.actorDef = animation;
                                    entry.originX = drawX;
                                    entry.originY = drawY;
                                    entry.frame = frame;
                                    if (animation.isAnimated() && !animation.isReversed()) burstList.add(entry);
                                    if (animation.isReversed()) backSprites.add(entry);
                                    if (animation.getLightStrength() > 0) effectSprites.add(entry);
                                } else {
                                    TextureRegion region = animation.regionAt(0f);
                                    Vector2 offset = animation.getOffset(0f);
                                    float left = drawX + offset.x;
                                    float bottom = drawY + offset.y + region.getRegionHeight();
                                    spriteBatch.add(region, left, bottom, region.getRegionWidth(), -region.getRegionHeight());
                                    if (animation.getLightStrength() > 0) {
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
                            entry.originX = MathUtils.round(x * blockSize);
                            entry.originY = MathUtils.round(y * blockSize);
                            entry.frame = 0;
                            burstList.add(entry);
                        } else {
                            TextureRegion region = placeholder.regionAt(0f);
                            Vector2 offset = placeholder.getOffset(0f);
                            float left = MathUtils.round(x * blockSize + offset.x);
                            float bottom = MathUtils.round(y * blockSize + offset.y);
                            spriteBatch.add(region, left, bottom + region.getRegionHeight(), region.getRegionWidth(), -region.getRegionHeight());
                        }
                    }
                }
            }
            layerCacheIds[frame] = spriteBatch.endCache();
        }

        // Items are collected after the tiles, one motion state per cell with a positive item id,
        // and are drawn after all tile passes.
        for (int y3 = minY; y3 <= maxY; y3++) {
            for (int x3 = minX; x3 <= maxX; x3++) {
                PackState topStateContainer = findTile(x3, y3, layer);
                if (topStateContainer != null) {
                    int topId = topStateContainer.getItemId();
                    if (topId > 0) {
                        ItemAnimation animation = Assets.itemLoader.getItem(topId);
                        if (animation != null) {
                            MotionState state = motionPool.obtain();
                            state.body = animation;
                            Vector2 offset = animation.getOffset(0f);
                            float worldX = x3 * blockSize;
                            // startX and startY already include the frame-0 offset, so the draw
                            // adds only the change of offset for animated items.
                            state.startX = MathUtils.round(offset.x + worldX);
                            float worldY = y3 * blockSize;
                            state.startY = MathUtils.round(offset.y + worldY);
                            float half = blockSize / 2f;
                            // dx and dy hold the cell centre, where the item's light is drawn.
                            state.dx = worldX + half;
                            state.dy = worldY + half;
                            TextureRegion region = animation.getRegion(0f);
                            // accelX and accelY hold the item's width and negative height for the
                            // flipped draw.
                            state.accelX = region.getRegionWidth();
                            state.accelY = -region.getRegionHeight();
                            motionStates.add(state);
                        }
                    }
                }
            }
        }

        dirty = false;
        // The anchor records where these sprites were built, for the two-cell check in the draw
        // methods.
        if (gameState.getLowPower() && Assets.mapData != null) {
            anchorX2 = gameState.getPlayerX();
            anchorY2 = gameState.getPlayerY();
        } else {
            anchorX2 = mapCenterX;
            anchorY2 = mapCenterY;
        }
    }

    static boolean isMobile(GameScreen screen) {
        return screen.mobile;
    }

    private int getLastRowIndex() {
        // For cellsTall 13 this is 13 - 1 - 6 = 6, and for 14 it is 14 - 1 - 7 = 6: rows run from
        // -getHalfHeight to this value around the centre.
        return cellsTall - 1 - getHalfHeight();
    }

    private void setUnitProgress(int entityId, float progress) {
        // Unknown ids are ignored.
        EntityView entity = actorsById.get(entityId);
        if (entity != null) {
            entity.setSingleBar(progress);
        }
    }

    private void updateCamera() {
        GameSettings settings = gameState;
        if (settings == null) return;

        float blockSize = settings.getBlockSize();
        // For example a 32-px block, the player on tile (10, 5) and offset (-0.5, -0.5) put the
        // camera at (336, 176), the centre of that tile.
        int tileX = gameState.getPlayerX();
        int tileY = gameState.getPlayerY();
        float shiftX = offsetX * blockSize;
        float shiftY = offsetY * blockSize;

        camera.position.set(tileX * blockSize - shiftX, tileY * blockSize - shiftY, 0f);
        camera.update();
        Vector3 position = camera.position;
        anchorX = position.x;
        anchorY = position.y;
    }

    static boolean accessCameraLocked(GameScreen screen) {
        return screen.cameraLocked;
    }

    private void resetTurnState() {
        // Clears the route, markers, pending take and the re-plan tracking of updatePath.
        pathQueue.clear();
        fadingPopups.clear();
        hasTarget = false;
        lastPoint = null;
        fromCell = null;
        nextTile = null;
        holdCount = 0;
        bestDistance = Integer.MAX_VALUE;
        // The player renderer is kept active while the camera is locked or an action is held.
        if (!cameraLocked && !actionHeld) {
            playerRenderer.deactivate();
        }
    }

    private void showTargetHealth(int entityId, float fraction) {
        hud.showTarget(entityId, fraction);
    }

    private void releasePendingActions(Array<SortEntry> entries) {
        // Returns every entry to closedNodes, the pool obtainSortEntry takes from.
        for (int i = 0; i < entries.size; i++) {
            closedNodes.add(entries.get(i));
        }
        entries.clear();
    }

    static Group accessPopupGroup(GameScreen screen) {
        return screen.actionGroup;
    }

    private void resetHover() {
        // A targetEntityId of -1 marks that no entity is targeted.
        targetEntityId = -1;
        hoverY = 0;
        hoverCell2 = null;
        pathTime = 0f;
    }

    static boolean topVisible(GameScreen screen) {
        return false;
    }

    private static void applyActorParams(EntityView actor, int firstPercent, int secondPercent, int rank) {
        // Percentages become fractions without a clamp: 45 gives 0.45 and 120 gives 1.2.
        actor.setTripleBars((float) firstPercent / 100, (float) secondPercent / 100, rank);
    }

    /** Renders the visible world slice: tiles, sprites, effects, lights, actors and overlays. */
    private void drawEffects(float delta) {
        // Mobile draw of the world; drawScene does the same on desktop with a two-cell margin
        // where this uses three, and unlike drawScene this does not draw queued projectiles.
        viewport.apply(false);
        batch.setProjectionMatrix(camera.combined);

        Vector3 camPos = camera.position;
        float camLeft = camPos.x;
        float camTop = camPos.y;
        float halfScreenW = viewport.getWorldWidth() / 2f;
        float halfScreenH = viewport.getWorldHeight() / 2f;
        float blockSize = gameState.getBlockSize();

        // The visible cell range plus three cells on each side: camera x 336, half width 240 and
        // block 32 give columns 3 to 18, widened to 0 to 21.
        int startX = MathUtils.floor((camLeft - halfScreenW) / blockSize);
        int minCellX = startX - 3;
        int endX = MathUtils.ceil((camLeft + halfScreenW) / blockSize);
        int maxCellX = endX + 3;
        int startY = MathUtils.floor((camTop - halfScreenH) / blockSize);
        int minCellY = startY - 3;
        int endY = MathUtils.ceil((camTop + halfScreenH) / blockSize);
        int maxCellY = endY + 3;

        int camZ = gameState.getPlayerZ();
        if (camZ == 7) {
            Assets.tileLoader.getTile(2604);
        } else {
            Assets.tileLoader.getTile(2605);
        }

        // The tile sprites are rebuilt only when marked dirty or when the anchor has moved 2 or
        // more cells on either axis. In low power mode with a local map, the player coordinates are the
        // anchor; otherwise mapCenterX and mapCenterY are. A move of a single cell reuses the
        // sprites built before, so they are built wider than the visible range.
        boolean floorChanged = gameState.getLowPower() && Assets.mapData != null
                ? dirty
                        || Math.abs(gameState.getPlayerX() - anchorX2) >= 2
                        || Math.abs(gameState.getPlayerY() - anchorY2) >= 2
                : dirty
                        || Math.abs(mapCenterX - anchorX2) >= 2
                        || Math.abs(mapCenterY - anchorY2) >= 2;

        if (floorChanged) {
            rebuildTileSprites(minCellX - 1, maxCellX + 1, minCellY - 1, maxCellY + 1, camZ, blockSize);
        }

        // Tiles and sprites blend by source alpha; the light pass at the end switches to additive
        // blending.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        tileCache.setProjectionMatrix(camera.combined);
        batch.setProjectionMatrix(camera.combined);

        // The draw records are refilled from index 0 each frame.
        frameCount = 0;
        badgeCount = 0;

        // Reversed tiles are only recorded here and drawn after the actors, so they cover them.
        for (int i = 0; i < backSprites.size; i++) {
            ActorSlot actor = backSprites.get(i);
            if (frameCount >= frameCache.size) {
                frameCache.add(new Cell2());
            }
            Cell2 b = frameCache.get(frameCount++);

            TextureRegion frame;
            // Animated back sprites freeze on time 0 when getPerformanceMode is set; otherwise they follow
            // elapsedTime.
            if (actor.actorDef.isAnimated() && !gameState.getPerformanceMode()) {
                frame = actor.actorDef.regionAt(elapsedTime, actor.originX, actor.originY);
            } else {
                frame = actor.actorDef.regionAt(0, actor.originX, actor.originY);
            }
            Vector2 renderOffset = actor.actorDef.getOffset(elapsedTime, actor.originX, actor.originY);

            b.region = frame;
            b.posX = actor.originX + renderOffset.x;
            // The region is drawn flipped on y: the position is moved up by the region height and
            // a negative height is passed, matching the other flipped draws in this method.
            b.posY = actor.originY + renderOffset.y + frame.getRegionHeight();
            b.width = frame.getRegionWidth();
            b.height = -frame.getRegionHeight();
        }

        // Lights are recorded now and drawn in the additive pass at the end; tiles without a light
        // sprite for their strength are skipped.
        if (gameState.getEnableLights()) {
            for (int i = 0; i < effectSprites.size; i++) {
                ActorSlot actor = effectSprites.get(i);
                FrameAnimation lightSprite = Assets.lightLoader.get(actor.actorDef.getLightStrength());
                if (lightSprite != null) {
                    if (badgeCount >= badgePool.size) {
                        badgePool.add(new Badge());
                    }
                    Badge badge = badgePool.get(badgeCount++);
                    badge.sprite = lightSprite;
                    badge.tint = actor.actorDef.getLightColor();
                    badge.x = actor.originX + blockSize / 2f;
                    badge.y = actor.originY + blockSize / 2f;
                }
            }
        }

        // layerHasBursts is regrown only when layerCount exceeds its length, and only the first
        // layerCount flags are cleared. Flags past that index are never read.
        if (layerCount > layerHasBursts.length) {
            layerHasBursts = new boolean[layerCount];
        }
        for (int i = 0; i < layerCount; i++) {
            layerHasBursts[i] = false;
        }

        // Marks which layer slots have at least one burst sprite. Bursts whose frame index lies
        // outside 0..layerCount-1 are dropped without drawing.
        for (int i = 0; i < burstList.size; i++) {
            ActorSlot actor = burstList.get(i);
            int idx = actor.frame;
            if (idx >= 0 && idx < layerCount) {
                layerHasBursts[idx] = true;
            }
        }

        // Each layer slot draws its column height through tileCache first. The burst sprites for
        // that slot come after it in their own batch pass, and blending is switched on again once
        // the pass ends.
        for (int i = 0; i < layerCount; i++) {
            tileCache.begin();
            tileCache.draw(layerCacheIds[i]);
            tileCache.end();

            if (layerHasBursts[i]) {
                batch.begin();
                for (int j = 0; j < burstList.size; j++) {
                    ActorSlot actor = burstList.get(j);
                    if (actor.frame == i) {
                        TextureRegion frame = actor.actorDef.regionAt(
                            elapsedTime, actor.originX, actor.originY);
                        Vector2 renderOffset = actor.actorDef.getOffset(elapsedTime, actor.originX, actor.originY);
                        batch.draw(frame, actor.originX + renderOffset.x, actor.originY + renderOffset.y + frame.getRegionHeight(),
                            frame.getRegionWidth(), -frame.getRegionHeight());
                    }
                }
                batch.end();
                Gdx.gl.glEnable(GL20.GL_BLEND);
            }
        }

        batch.begin();

        // Item sprites are drawn after every tile pass, so items sit on top of all tile layers.
        for (int i = 0; i < motionStates.size; i++) {
            MotionState obj = motionStates.get(i);

            TextureRegion frame = obj.body.isAnimated()
                ? obj.body.getRegion(elapsedTime)
                : obj.body.getRegion(0);

            float drawX = obj.startX;
            float drawY = obj.startY;

            if (obj.body.isAnimated()) {
                Vector2 liveOffset = obj.body.getOffset(elapsedTime);
                Vector2 zeroOffset = obj.body.getOffset(0);
                // The frame-0 offset is already in startX and startY, so only the difference from
                // frame 0 is added.
                drawX = drawX + (liveOffset.x - zeroOffset.x);
                drawY = drawY + (liveOffset.y - zeroOffset.y);
            }

            // accelY is negative, so drawY minus accelY is the lower edge, and the negative height
            // flips the region.
            batch.draw(frame, drawX, drawY - obj.accelY, obj.accelX, obj.accelY);

            // Only items with light strength above 2 get a light, whereas tiles get one at any
            // positive strength.
            if (gameState.getEnableLights() && obj.body.getLightStrength() > 2) {
                FrameAnimation lightSprite = Assets.lightLoader.get(obj.body.getLightStrength());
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

        // Tap markers and then the actors in depth order go over the items.
        drawFadingPopups(blockSize);
        drawSortedActors(delta, minCellX, maxCellX, minCellY, maxCellY);

        // The reversed tile sprites recorded earlier go over the actors.
        for (int i = 0; i < frameCount; i++) {
            Cell2 b = frameCache.get(i);
            batch.draw(b.region, b.posX, b.posY, b.width, b.height);
        }

        // Each trail is sampled at its own age, elapsedTime minus its start; finished ones are
        // removed in the backward loop.
        ObjectMap.Entries<ActionEvent, Array<Cluster>> cellIt = clustersByTile.entries();
        while (cellIt.hasNext) {
            ObjectMap.Entry<ActionEvent, Array<Cluster>> entry = cellIt.next();
            ActionEvent cell = entry.key;
            Array<Cluster> active = entry.value;

            for (int i = active.size - 1; i >= 0; i--) {
                Cluster instance = active.get(i);
                float elapsed = elapsedTime - instance.offset;
                if (elapsed >= instance.total()) {
                    active.removeIndex(i);
                    continue;
                }
                TextureRegion frame = instance.path.spriteAt(elapsed);
                Vector2 renderOffset = instance.path.offsetAt(elapsed);
                float drawX = cell.getX() * blockSize + renderOffset.x;
                float drawY = cell.getY() * blockSize + renderOffset.y;
                batch.draw(frame, drawX, drawY + frame.getRegionHeight(), frame.getRegionWidth(), -frame.getRegionHeight());
            }

            // An empty list is cleared and parked in clusterLists for reuse. It is removed through
            // the iterator so the map is not changed behind the walk.
            if (active.isEmpty()) {
                cellIt.remove();
                active.clear();
                clusterLists.add(active);
            }
        }

        if (gameState.getEnableLights()) {
            batch.flush();
            Gdx.gl.glEnable(GL20.GL_BLEND);
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

            // Overlays outside the drawn cell range are skipped; the bounds are compared in world
            // pixels.
            for (EntityView.OverlayDraw proj : EntityView.overlayQueue) {
                if (proj.drawX < minCellX * blockSize || proj.drawX > maxCellX * blockSize) {
                    continue;
                }
                if (proj.drawY < minCellY * blockSize || proj.drawY > maxCellY * blockSize) {
                    continue;
                }

                TextureRegion frame = proj.image.getRegion(elapsedTime);
                batch.setColor(proj.tint);
                batch.draw(frame, proj.drawX, proj.drawY);
            }

            for (int i = 0; i < badgeCount; i++) {
                Badge badge = badgePool.get(i);
                TextureRegion frame = badge.sprite.getRegion(elapsedTime);
                Vector2 off = badge.sprite.getOffset(elapsedTime);

                float drawX = badge.x - blockSize / 2f + off.x;
                float drawY = badge.y - blockSize / 2f + off.y;
                batch.setColor(badge.tint);
                batch.draw(frame, drawX, drawY);
            }

            batch.setColor(Color.WHITE);
            batch.flush();
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); // restore standard blend
        }

        // The destination marker is drawn only on the player's floor and inside the visible
        // window.
        if (cursorCell != null && cursorCell.getZ() == gameState.getPlayerZ() && isTileVisible(cursorCell)
                && cursorIcon != null) {

            float cx = cursorCell.getX() * blockSize;
            float cy = cursorCell.getY() * blockSize;

            TextureRegion frame = cursorIcon.spriteAt(elapsedTime);
            Vector2 off = cursorIcon.offsetAt(elapsedTime);
            batch.draw(frame, cx + off.x, cy + off.y + frame.getRegionHeight(), frame.getRegionWidth(), -frame.getRegionHeight());
        }

        boolean hudPreviewAllowed = cursorCell != null && followName != null;
        boolean previewEligible = followEnabled && hudPreviewAllowed;

        // The path is drawn only while followVisible is set, and the arrow only while it is clear, so
        // the two never show together. Each path sprite is centred in its cell.
        if (previewEligible && followVisible && !pathCells.isEmpty()) {
            TextureRegion pathFrame = Assets.gotoWalkIndicatorRegion;
            if (pathFrame != null) {
                float pathW = pathFrame.getRegionWidth();
                float pathH = pathFrame.getRegionHeight();

                for (int i = 0; i < pathCells.size(); i++) {
                    ActionEvent cell = pathCells.get(i);
                    if (!isTileVisible(cell)) {
                        continue;
                    }
                    float pathCellX = cell.getX() * blockSize + (blockSize - pathW) / 2;
                    float pathCellY = cell.getY() * blockSize + (blockSize - pathH) / 2;
                    batch.draw(pathFrame, pathCellX, pathCellY + pathH, pathW, -pathH);
                }
            }
        }

        if (previewEligible && !followVisible) {
            updateArrow(delta, blockSize);
        } else {
            arrowInit = false;
        }

        // World units per screen pixel, passed so text keeps its pixel size under zoom.
        float camZoom = viewport.getWorldWidth() / viewport.getScreenWidth();
        floatingText.render(batch, camera, gameState, elapsedTime, camZoom);
        batch.end();

        // Snap the camera to whole pixels while drawing text and bars.
        Vector3 mainPos = camera.position;
        float savedX = mainPos.x;
        float savedY = mainPos.y;
        float savedZ = mainPos.z;
        // Rounding happens only when needed, which saves a camera update on frames where the
        // camera already sits on whole pixels.
        boolean needsSnap = MathUtils.round(savedX) != savedX
                || MathUtils.round(savedY) != savedY;

        if (needsSnap) {
            camera.position.set(MathUtils.round(savedX), MathUtils.round(savedY), savedZ);
            camera.update();
        }

        batch.setProjectionMatrix(camera.combined);
        batch.begin();

        // Bars and names are drawn only for visible actors inside the cell range.
        for (EntityView actor : actorsById.values()) {
            if (actor == null || !actor.isVisible()) {
                continue;
            }
            ActionEvent pos = actor.getPosition();
            if (pos == null) {
                continue;
            }
            if (pos.getX() < minCellX || pos.getX() > maxCellX
                    || pos.getY() < minCellY || pos.getY() > maxCellY) {
                continue;
            }
            actor.drawHealthBars(batch, camera, gameState);
            actor.drawLabel(batch, gameState, camZoom);
        }

        playerRenderer.drawMessage(batch, gameState, camZoom);

        if (needsSnap) {
            camera.position.set(savedX, savedY, savedZ);
            camera.update();
        }

        boolean overlayBusy = isBusy();
        if (!overlayBusy && gameState.getCircularBars()) {
            // barCenter is the centre of the player's tile in world pixels.
            barCenter.set(playerRenderer.getScreenX() + gameState.getBlockSize() / 2.0F, playerRenderer.getScreenY() + gameState.getBlockSize() / 2.0F);
            HealthBarRenderer.getInstance().setAlpha(1.75f).setOffset(0.12f).setSpacing(1.0f).setPadding(100.0f).setHighlighted(manaCoolingDown);
            // Frame-rate based easing: the weight is barEaseRate times delta, clamped to 0..1.
            // Within 0.002 of the target the value snaps to it, so the easing never leaves a value
            // that keeps creeping.
            float interp = MathUtils.clamp(barEaseRate * delta, 0.0f, 1.0f);
            shownHealthRatio = MathUtils.lerp(shownHealthRatio, healthRatio, interp);
            shownManaRatio = MathUtils.lerp(shownManaRatio, manaRatio, interp);
            if (Math.abs(shownHealthRatio - healthRatio) < 0.002f) {
                shownHealthRatio = healthRatio;
            }
            if (Math.abs(shownManaRatio - manaRatio) < 0.002f) {
                shownManaRatio = manaRatio;
            }
            batch.flush();
            batch.setProjectionMatrix(camera.combined);
            HealthBarRenderer.getInstance().render(batch, barCenter, gameState.getBlockSize(), shownHealthRatio, shownManaRatio, gameState);
        }
        batch.end();
    }

    private void setActorBars(int actorId, float health, float mana) {
        EntityView actor = actorsById.get(actorId);
        if (actor != null) {
            actor.setDualBars(health, mana);
        }
    }

    private void fadeOutAndRemove() {
        // The field is cleared first so input treats the menu as closed at once; the group itself
        // fades for 0.2 s and then removes itself from the stage.
        Group g = actionGroup;
        if (g != null) {
            actionGroup = null;
            AlphaAction sequence = Actions.fadeOut(0.2f);
            Objects.requireNonNull(g);
            g.addAction(Actions.sequence(sequence, Actions.run(() -> g.remove())));
        }
    }

    static OutfitShop getOutfitShop(GameScreen screen) {
        return screen.outfitShop;
    }

    private void resetState() {
        // Stops the current slide without snapping the camera and drops a pending shop tile.
        cameraLocked = false;
        dragStartX = 0;
        velocityY = 0;
        velocityX = 0;
        stepTimeLeft = 0;
        playerRenderer.deactivate();
        pendingShopTile = null;
    }

    private void setActorText(int actorId, String text) {
        // Hidden actors get neither the popup nor the chat line.
        EntityView actor = actorsById.get(actorId);
        if (actor != null && actor.isVisible()) {
            actor.setPopupText(text);
            hud.addLocalMessage(actor.getName() + ": " + text);
        }
    }

    private void drawFadingPopups(float blockSize) {
        // The loop runs backwards because removeIndex on this unordered array moves the last
        // element into the freed slot, which has then already been visited.
        for (int i = fadingPopups.size - 1; i >= 0; i--) {
            FadingPopup instance = fadingPopups.get(i);
            float elapsed = elapsedTime - instance.startTime;
            if (elapsed > markerIcon.totalDuration()) {
                fadingPopups.removeIndex(i);
                continue;
            }

            TextureRegion frame = markerIcon.spriteAt(elapsed);
            Vector2 renderOffset = markerIcon.offsetAt(elapsed);
            float drawX = instance.cell.getX() * blockSize + renderOffset.x;
            float drawY = instance.cell.getY() * blockSize + renderOffset.y;
            batch.draw(frame, drawX, drawY + frame.getRegionHeight(), frame.getRegionWidth(), -frame.getRegionHeight());
        }
    }

    static PlayerRenderer getPlayerRenderer(GameScreen screen) {
        return screen.playerRenderer;
    }

    private void clearTargetIfDone(int distance, int playerZ, int targetZ) {
        if (cursorCell == null) {
            return;
        }

        // The target is cleared only when playerZ equals targetZ and distance is at most 2. distanceLeft
        // is set to MAX_VALUE to mean no distance.
        if (playerZ == targetZ && distance <= 2) {
            cursorCell = null;
            followName = null;
            distanceLeft = Integer.MAX_VALUE;
        }
    }

    private void queueProjectile(int effectId, ActionEvent start, ActionEvent end) {
        EffectAnimation projectile = Assets.effectLoader.getEffect(effectId);
        if (projectile == null) {
            return;
        }

        // A projectile is queued only when both ends lie on the current floor (the player z).
        // Effects that are not loaded are ignored.
        if (start.getZ() == end.getZ() && start.getZ() == gameState.getPlayerZ()) {
            projectiles.add(new ArcLabelLayout(projectile, elapsedTime, start, end, gameState.getBlockSize()));
        }
    }

    /** Draws visible actors in depth order and places the local player among them. */
    private void drawSortedActors(float delta, int minX, int maxX, int minY, int maxY) {
        float blockSize = gameState.getBlockSize();
        long nowMs = TimeUtils.millis();

        // A drag, or a positive stepTimeLeft, keeps a 140 ms cooldown alive. The checkpoint moves to
        // now only on the frame that cooldown ends, and on the very first call.
        boolean stepping = cameraLocked || stepTimeLeft > 0;
        if (stepping) {
            cooldownEnd = nowMs + 140L;
        }
        boolean coveredByCooldown = stepping || nowMs < cooldownEnd;
        if (!coveredByCooldown && dragActive) {
            lastCheckpointTime = nowMs;
        }
        if (lastCheckpointTime == 0L) {
            lastCheckpointTime = nowMs;
        }
        dragActive = coveredByCooldown;

        // The tile conflict pass runs every 0.1 s rather than every frame; stepping tells it the
        // player makes no claim.
        reservationTimer -= delta;
        if (reservationTimer <= 0) {
            reservationTimer = 0.1f;
            resolveTileConflicts(nowMs, stepping);
        }

        // Expired move cooldowns release their reserved tiles; the concurrent map allows removal
        // while it is being iterated.
        for (Map.Entry<Integer, Long> entry : cooldownUntil.entrySet()) {
            Long end = entry.getValue();
            if (end == null || end <= nowMs) {
                Integer key = entry.getKey();
                cooldownUntil.remove(key);
                assignedTiles.remove(key);
            }
        }

        // Last frame's entries go back to the pool before this frame's lists are built.
        releasePendingActions(dropList);
        releasePendingActions(backParticles);

        Array<SortEntry> front = dropList;
        Array<SortEntry> back = backParticles;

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

            int cx = cell.getX();
            int cy = cell.getY();
            if (cx < minX || cx > maxX || cy < minY || cy > maxY) {
                continue;
            }

            float wx = cell.getX() * blockSize;
            float wy = cell.getY() * blockSize;

            // Actors still moving go to the front list and are drawn first, below everything else;
            // settled actors go to the back list and are sorted around the player.
            boolean onCooldown = (cooldownUntil.getOrDefault(idObj, Long.valueOf(0L))).longValue() > nowMs;
            // Actors with no claim time get the current time, the newest possible stamp.
            long stampMs = claimTimeMs.getOrDefault(idObj, nowMs);

            SortEntry node = obtainSortEntry();
            node.x = wx;
            node.y = wy;
            node.index = actorId;
            node.stamp = stampMs;
            node.actor = actor;

            if (onCooldown) {
                front.add(node);
            } else {
                back.add(node);
            }
        }

        front.sort(byDrop);
        back.sort(byTrail);

        for (int i = 0; i < front.size; i++) {
            SortEntry node = front.get(i);
            node.actor.draw(batch, camera, gameState, delta);
        }

        float localX = gameState.getPlayerX() * blockSize;
        float localY = gameState.getPlayerY() * blockSize;

        // While the player's step or its 140 ms tail is active, the player is drawn over every
        // moving actor and under every settled one.
        if (coveredByCooldown) {
            drawDirectionArrow(batch);
            playerRenderer.draw(batch, camera, delta);
            for (int i = 0; i < back.size; i++) {
                back.get(i).actor.draw(batch, camera, gameState, delta);
            }
            return;
        }

        boolean localDrawn = false;

        for (int i = 0; i < back.size; i++) {
            SortEntry node = back.get(i);

            if (!localDrawn) {
                // The local player goes before the first actor that lies deeper (by y, then x, then time).
                int yDelta = Float.compare(localY, node.y);
                int xDelta = yDelta != 0 ? yDelta : Float.compare(localX, node.x);
                // For example, with the player at y 160 and an actor at y 192, yDelta is negative
                // and the player is drawn just before that actor; at equal x and y the player goes
                // first only if the actor's stamp is older than lastCheckpointTime.
                int nodeCmp = xDelta != 0 ? xDelta : Long.compare(node.stamp, lastCheckpointTime);

                if (nodeCmp < 0) {
                    playerRenderer.draw(batch, camera, delta);
                    localDrawn = true;
                }
            }

            node.actor.draw(batch, camera, gameState, delta);
        }

        // A second expiry pass runs after drawing, for cooldowns that ended during this frame.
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

        // No settled actor lay deeper than the player, so the player is drawn last.
        if (!localDrawn) {
            drawDirectionArrow(batch);
            playerRenderer.draw(batch, camera, delta);
        }
    }

    static GameSettings getGameSettings(GameScreen screen) {
        return screen.gameState;
    }

    private void addTrail(int resourceId, ActionEvent tile) {
        // Effects that are not loaded are ignored; several trails may run on one tile at once.
        EffectAnimation effect = Assets.effectLoader.getEffect(resourceId);
        if (effect == null) {
            return;
        }
        Array<Cluster> list = clustersByTile.get(tile);
        if (list == null) {
            // Lists are reused from clusterLists, which drawScene refills with emptied lists, so a
            // new list is only allocated when that pool is empty.
            list = clusterLists.size > 0 ? clusterLists.pop() : new Array<>(false, 4);
            clustersByTile.put(tile, list);
        }
        list.add(new Cluster(effect, elapsedTime));
    }

    private void updateArrow(float delta, float blockSize) {
        // Points an arrow from the player toward the destination while the route preview is
        // hidden; no arrow is drawn while the player stands on the destination's x and y.
        int fromX = this.gameState.getPlayerX();
        int fromY = this.gameState.getPlayerY();
        int toX = this.cursorCell.getX();
        int toY = this.cursorCell.getY();
        float dx = (float) (toX - fromX);
        float dy = (float) (toY - fromY);
        if (dx != 0 || dy != 0) {
            // The y axis grows downward, so a destination below the player gives a positive angle.
            float target = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (!this.arrowInit) {
                this.arrowAngle = target;
                this.arrowInit = true;
                float centerx = this.playerRenderer.getScreenX();
                float centery = this.playerRenderer.getScreenY() + blockSize / 2.0f;

                // The arrow circles 1.2 tiles from the centre of the player's tile.
                float radius = blockSize * 1.2f;
                final double rad = (float)Math.toRadians(this.arrowAngle);
                this.arrowX = centerx + blockSize / 2.0f + (float)Math.cos(rad) * radius;
                this.arrowY = centery + (float)Math.sin(rad) * radius;

            } else {
                // The turn is taken the short way and limited to 360 degrees per second; at 60
                // fps, a delta of 0.016 allows 5.76 degrees per frame.
                float diff = normalizeAngle(target - this.arrowAngle);
                float maxTurn = 360f * delta;
                diff = diff > maxTurn ? maxTurn : (diff < -maxTurn ? -maxTurn : diff);
                this.arrowAngle += diff;
                float centerx2 = this.playerRenderer.getScreenX();
                float centery2 = this.playerRenderer.getScreenY() + blockSize / 2.0f;
                float radius2 = blockSize * 1.2f;
                final double rad2 = (float)Math.toRadians(this.arrowAngle);
                float txPos = centerx2 + blockSize / 2.0f + (float)Math.cos(rad2) * radius2;
                float typos = centery2 + (float)Math.sin(rad2) * radius2;
                float dxp = txPos - this.arrowX;
                float dyp = typos - this.arrowY;
                float jumpDist = 0.6f * blockSize;
                // Jump straight to the target when it is far away, otherwise ease towards it
                if (dxp * dxp + dyp * dyp > jumpDist * jumpDist) {
                    this.arrowX = txPos;
                    this.arrowY = typos;
                } else {
                    // At 60 fps the follow weight is 15 times 0.016, so the arrow closes 0.24 of
                    // the remaining gap per frame.
                    float follow = MathUtils.clamp(15.0f * delta, 0.0f, 1.0f);
                    this.arrowX = lerp(this.arrowX, txPos, follow);
                    this.arrowY = lerp(this.arrowY, typos, follow);
                }
            }
            // The arrow is half a tile square and is rotated about its own centre.
            float aw = this.gameState.getBlockSize() * 0.5f;
            float ah = this.gameState.getBlockSize() * 0.5f;
            float ax = this.arrowX - aw / 2.0f;
            float ay = this.arrowY - ah / 2.0f;
            this.batch.draw(
                Assets.arrowRegion,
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

    private void setHealth(int health) {
        this.hud.setHealth(health);
        // The divisor is at least 1, so a zero maxHealth does not divide by zero; e.g. health 3 of 6
        // gives 0.5, and values past the maximum cap at 1.
        this.healthRatio = MathUtils.clamp((float) health / Math.max(1, this.maxHealth), 0.0f, 1.0f);
        this.setCountdown(health);
    }

    private void drawScene(final float delta) {
        // Desktop draw of the world; the visible range gets a two-cell margin, and the rebuild
        // range one more cell on each side.
        this.viewport.apply(false);
        final Vector3 c = this.camera.position;
        final float camX = c.x;
        final float camY = c.y;
        final float halfW = this.viewport.getWorldWidth() / 2.0f;
        final float halfH = this.viewport.getWorldHeight() / 2.0f;
        final float block = this.gameState.getBlockSize();
        final int startCol = MathUtils.floor((camX - halfW) / block) - 2, endCol = MathUtils.ceil((camX + halfW) / block) + 2;
        final int startRow = MathUtils.floor((camY - halfH) / block) - 2, endRow = MathUtils.ceil((camY + halfH) / block) + 2;
        final int floor = this.gameState.getPlayerZ();
        Assets.tileLoader.getTile(floor == 7 ? 2604 : 2605);
        if (this.gameState.getLowPower() && Assets.mapData != null) {
            // In low power mode the tile sprites are only rebuilt when marked dirty or when the
            // player position has moved two or more cells from the anchor on either axis; smaller
            // moves reuse the cached sprites.
            if (this.dirty || Math.abs(this.gameState.getPlayerX() - this.anchorX2) >= 2 || Math.abs(this.gameState.getPlayerY() - this.anchorY2) >= 2) {
                this.rebuildTileSprites(startCol - 1, endCol + 1, startRow - 1, endRow + 1, floor, block);
            }
        } else if (this.dirty || Math.abs(this.mapCenterX - this.anchorX2) >= 2 || Math.abs(this.mapCenterY - this.anchorY2) >= 2) {
            this.rebuildTileSprites(startCol - 1, endCol + 1, startRow - 1, endRow + 1, floor, block);
        }
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        this.tileCache.setProjectionMatrix(this.camera.combined);
        this.batch.setProjectionMatrix(this.camera.combined);

        this.frameCount = 0;
        this.badgeCount = 0;
        // Reversed tiles are recorded here and drawn after the actors, as in drawEffects.
        for (int i = 0; i < this.backSprites.size; ++i) {
            final ActorSlot actor = this.backSprites.get(i);
            if (this.frameCount >= this.frameCache.size) {
                this.frameCache.add(new Cell2());
            }
            final Cell2 cell = this.frameCache.get(this.frameCount++);
            TextureRegion region;
            if (actor.actorDef.isAnimated() && !this.gameState.getPerformanceMode()) {
                region = actor.actorDef.regionAt(this.elapsedTime, actor.originX, actor.originY);
            } else {
                region = actor.actorDef.regionAt(0f, actor.originX, actor.originY);
            }
            final Vector2 offset = actor.actorDef.getOffset(this.elapsedTime, actor.originX, actor.originY);
            cell.region = region;
            cell.posX = actor.originX + offset.x;
            cell.posY = actor.originY + offset.y + region.getRegionHeight();
            cell.width = region.getRegionWidth();
            cell.height = -region.getRegionHeight();
        }
        if (this.gameState.getEnableLights()) {
            for (int i = 0; i < this.effectSprites.size; ++i) {
                final ActorSlot actor = this.effectSprites.get(i);
                final FrameAnimation light = Assets.lightLoader.get(actor.actorDef.getLightStrength());
                if (light != null) {
                    if (this.badgeCount >= this.badgePool.size) {
                        this.badgePool.add(new Badge());
                    }
                    final Badge badge = this.badgePool.get(this.badgeCount++);
                    badge.sprite = light;
                    badge.tint = actor.actorDef.getLightColor();
                    badge.x = actor.originX + block / 2.0f;
                    badge.y = actor.originY + block / 2.0f;
                }
            }
        }
        // The clear flags only grow, never shrink, so the array may be longer than layerCount;
        // only the first layerCount entries are reset and read.
        if (this.layerCount > this.layerHasBursts.length) {
            this.layerHasBursts = new boolean[this.layerCount];
        }
        for (int i = 0; i < this.layerCount; ++i) {
            this.layerHasBursts[i] = false;
        }
        // Burst actors whose frame is outside 0 to layerCount - 1 are never flagged and so never
        // drawn.
        for (int i = 0; i < this.burstList.size; ++i) {
            final int frame = this.burstList.get(i).frame;
            if (frame >= 0 && frame < this.layerCount) {
                this.layerHasBursts[frame] = true;
            }
        }
        // Each stack depth is drawn from the cache, followed at once by that depth's animated
        // tiles, so deeper stack layers cover them.
        for (int i = 0; i < this.layerCount; ++i) {
            this.tileCache.begin();
            this.tileCache.draw(this.layerCacheIds[i]);
            this.tileCache.end();
            if (this.layerHasBursts[i]) {
                this.batch.begin();
                for (int j = 0; j < this.burstList.size; ++j) {
                    final ActorSlot actor = this.burstList.get(j);
                    if (actor.frame == i) {
                        final TextureRegion region2 = actor.actorDef.regionAt(this.elapsedTime, actor.originX, actor.originY);
                        final Vector2 offset2 = actor.actorDef.getOffset(this.elapsedTime, actor.originX, actor.originY);
                        this.batch.draw(region2, actor.originX + offset2.x, actor.originY + offset2.y + region2.getRegionHeight(), region2.getRegionWidth(), -region2.getRegionHeight());
                    }
                }
                this.batch.end();
                Gdx.gl.glEnable(GL20.GL_BLEND);
            }
        }
        // Item sprites follow all tile passes, with the same frame-0 offset handling as in
        // drawEffects.
        this.batch.begin();
        for (int i = 0; i < this.motionStates.size; ++i) {
            final MotionState slide = this.motionStates.get(i);
            final TextureRegion region2 = slide.body.isAnimated() ? slide.body.getRegion(this.elapsedTime) : slide.body.getRegion(0f);
            float x = slide.startX;
            float y = slide.startY;
            if (slide.body.isAnimated()) {
                final Vector2 c2 = slide.body.getOffset(this.elapsedTime);
                final Vector2 cancelled = slide.body.getOffset(0f);
                x += c2.x - cancelled.x;
                y += c2.y - cancelled.y;
            }
            this.batch.draw(region2, x, y - slide.accelY, slide.accelX, slide.accelY);
            if (this.gameState.getEnableLights() && slide.body.getLightStrength() > 2) {
                final FrameAnimation light2 = Assets.lightLoader.get(slide.body.getLightStrength());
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
        // Actors go over items and tap markers, and the reversed tiles recorded above go over the
        // actors next.
        this.drawSortedActors(delta, startCol, endCol, startRow, endRow);

        for (int i = 0; i < this.frameCount; ++i) {
            final Cell2 cell = this.frameCache.get(i);
            this.batch.draw(cell.region, cell.posX, cell.posY, cell.width, cell.height);
        }
        final ObjectMap.Entries<ActionEvent, Array<Cluster>> iter = this.clustersByTile.entries();
        while (iter.hasNext) {
            final ObjectMap.Entry<ActionEvent, Array<Cluster>> entry = iter.next();
            final ActionEvent pos = entry.key;
            final Array<Cluster> clusters = entry.value;
            for (int k = clusters.size - 1; k >= 0; --k) {
                final Cluster trail2 = clusters.get(k);
                float clock = this.elapsedTime - trail2.offset;
                final float duration = trail2.total();
                if (clock >= duration) {
                    clusters.removeIndex(k);
                } else {
                    final TextureRegion frame2 = trail2.path.spriteAt(clock);
                    final Vector2 offset3 = trail2.path.offsetAt(clock);
                    // Unlike drawEffects, trail positions are rounded to whole pixels here.
                    final float px = MathUtils.round(pos.getX() * block + offset3.x);
                    final float py = MathUtils.round(pos.getY() * block + offset3.y);
                    this.batch.draw(frame2, px, py + frame2.getRegionHeight(), frame2.getRegionWidth(), -frame2.getRegionHeight());
                }
            }
            // Finished lists go back to the pool
            if (clusters.isEmpty()) {
                // The entry must be removed through the iterator before the list is recycled, or
                // clustersByTile would still point at a list another tile may later reuse.
                iter.remove();
                clusters.clear();
                this.clusterLists.add(clusters);
            }
        }
        // Projectiles fly in a straight line: progressAt maps elapsed time to 0..1, and an entry
        // is removed once it reaches 1. The backward loop keeps removeIndex on this unordered
        // array from skipping any entry.
        for (int i = this.projectiles.size - 1; i >= 0; --i) {
            final ArcLabelLayout fx = this.projectiles.get(i);
            final float progress = fx.progressAt(this.elapsedTime);
            if (progress >= 1.0f) {
                this.projectiles.removeIndex(i);
            } else {
                final float cx2 = fx.startLeft + fx.deltaX * progress;
                final float cy2 = fx.startTop + fx.deltaY * progress;
                // Drawn rotated about its centre by angleDegrees.
                this.batch.draw(fx.glyphRegion, cx2, cy2, fx.centerX, fx.centerY, fx.width, fx.height, 1.0f, 1.0f, fx.angleDegrees);
            }
        }
        // Overlays and lights are added with additive blending, and the normal blend is restored
        // afterwards.
        if (this.gameState.getEnableLights()) {
            this.batch.flush();
            Gdx.gl.glEnable(GL20.GL_BLEND);
            // Additive blending for lights
            this.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            for (final EntityView.OverlayDraw overlay : EntityView.overlayQueue) {
                final float dx = overlay.drawX;
                final float dy = overlay.drawY;
                if (dx < startCol * block || dx > endCol * block) {
                    continue;
                }
                if (dy < startRow * block || dy > endRow * block) {
                    continue;
                }
                final TextureRegion frameRegion = overlay.image.getRegion(this.elapsedTime);
                this.batch.setColor(overlay.tint);
                this.batch.draw(frameRegion, overlay.drawX, overlay.drawY);
            }
            for (int j = 0; j < this.badgeCount; ++j) {
                final Badge badge3 = this.badgePool.get(j);
                final TextureRegion badgeFrame = badge3.sprite.getRegion(this.elapsedTime);
                final Vector2 badgeOffset = badge3.sprite.getOffset(this.elapsedTime);
                final float halfBlock = block / 2.0f;
                final float baseX = badge3.x - halfBlock + badgeOffset.x;
                final float baseY = badge3.y - halfBlock + badgeOffset.y;
                this.batch.setColor(badge3.tint);
                this.batch.draw(badgeFrame, baseX, baseY);
            }
            this.batch.setColor(Color.WHITE);
            this.batch.flush();
            this.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
        if (this.cursorCell != null && this.cursorCell.getZ() == this.gameState.getPlayerZ() && this.isTileVisible(this.cursorCell) && this.cursorIcon != null) {
            final float cx3 = this.cursorCell.getX() * block;
            final float cy3 = this.cursorCell.getY() * block;
            final TextureRegion cellFrame = this.cursorIcon.spriteAt(this.elapsedTime);
            final Vector2 cellOffset = this.cursorIcon.offsetAt(this.elapsedTime);
            this.batch.draw(cellFrame, cx3 + cellOffset.x, cy3 + cellOffset.y + cellFrame.getRegionHeight(), cellFrame.getRegionWidth(), -cellFrame.getRegionHeight());
        }
        final boolean active = this.cursorCell != null && this.followName != null;
        final boolean showPreview = this.followEnabled && active;
        // Path rings are shown only while followVisible is set; the direction arrow is shown only while
        // it is clear, so the two previews never appear together.
        if (showPreview && this.followVisible && !this.pathCells.isEmpty()) {
            // The desktop preview uses gotoIndicatorRegion, while drawEffects uses
            // gotoWalkIndicatorRegion.
            final TextureRegion ring = Assets.gotoIndicatorRegion;
            if (ring != null) {
                final float rw = ring.getRegionWidth();
                final float rh = ring.getRegionHeight();
                for (int i = 0; i < this.pathCells.size(); ++i) {
                    final ActionEvent cell2 = this.pathCells.get(i);
                    if (this.isTileVisible(cell2)) {
                        final float px2 = cell2.getX() * block + (block - rw) / 2.0f;
                        final float py2 = cell2.getY() * block + (block - rh) / 2.0f;
                        this.batch.draw(ring, px2, py2 + rh, rw, -rh);
                    }
                }
            }
        }
        // The same arrow logic as updateArrow, written out inline.
        if (showPreview && !this.followVisible) {
            final int fromX = this.gameState.getPlayerX();
            final int fromY = this.gameState.getPlayerY();
            final int toX = this.cursorCell.getX();
            final int toY = this.cursorCell.getY();
            final float dx2 = (float) (toX - fromX);
            final float dy2 = (float) (toY - fromY);
            if (dx2 != 0 || dy2 != 0) {
                final float target = (float) Math.toDegrees(Math.atan2(dy2, dx2));
                if (!this.arrowInit) {
                    this.arrowAngle = target;
                    this.arrowInit = true;
                    final float centerx = this.playerRenderer.getScreenX();
                    final float centery = this.playerRenderer.getScreenY() + block / 2.0f;
                    final float radius = block * 1.2f;
                    float rad = (float) Math.toRadians(this.arrowAngle);
                    this.arrowX = centerx + block / 2.0f + (float) Math.cos(rad) * radius;
                    this.arrowY = centery + (float) Math.sin(rad) * radius;
                } else {
                    float diff = normalizeAngle(target - this.arrowAngle);
                    final float maxTurn = 360.0f * delta;
                    diff = diff > maxTurn ? maxTurn : (diff < -maxTurn ? -maxTurn : diff);
                    this.arrowAngle += diff;
                    final float centerx = this.playerRenderer.getScreenX();
                    final float centery = this.playerRenderer.getScreenY() + block / 2.0f;
                    final float radius = 1.2f * block;
                    float rad = (float) Math.toRadians(this.arrowAngle);
                    final float txPos = centerx + block / 2.0f + (float) Math.cos(rad) * radius;
                    final float typos = centery + (float) Math.sin(rad) * radius;
                    final float dxp = txPos - this.arrowX;
                    final float dyp = typos - this.arrowY;
                    final float jumpDist = block * 0.6f;
                    if (dxp * dxp + dyp * dyp > jumpDist * jumpDist) {
                        this.arrowX = txPos;
                        this.arrowY = typos;
                    } else {
                        final float follow = MathUtils.clamp(15.0f * delta, 0.0f, 1.0f);
                        this.arrowX = lerp(this.arrowX, txPos, follow);
                        this.arrowY = lerp(this.arrowY, typos, follow);
                    }
                }
                final float aw = this.gameState.getBlockSize() * 0.5f;
                final float ah = this.gameState.getBlockSize() * 0.5f;
                final float ax = this.arrowX - aw / 2.0f;
                final float ay = this.arrowY - ah / 2.0f;
                this.batch.draw(Assets.arrowRegion, ax, ay, aw / 2.0f, ah / 2.0f, aw, ah, 1.0f, 1.0f, this.arrowAngle);
            }
        } else {
            this.arrowInit = false;
        }
        final float camZoom = this.viewport.getWorldWidth() / this.viewport.getScreenWidth();
        this.floatingText.render(this.batch, this.camera, this.gameState, this.elapsedTime, camZoom);
        this.batch.end();
        final float savedX = this.camera.position.x;
        final float savedY = this.camera.position.y;
        final float savedZ = this.camera.position.z;
        final int roundedX = MathUtils.round(savedX);
        final int roundedY = MathUtils.round(savedY);
        // Snap the camera to whole pixels while drawing labels
        final boolean snapped = savedX != roundedX || savedY != roundedY;
        if (snapped) {
            this.camera.position.set(roundedX, roundedY, savedZ);
            this.camera.update();
        }
        this.batch.setProjectionMatrix(this.camera.combined);
        this.batch.begin();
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
        this.playerRenderer.drawMessage(this.batch, this.gameState, camZoom);
        if (snapped) {
            this.camera.position.set(savedX, savedY, savedZ);
            this.camera.update();
        }
        // While busy the circular bars are neither drawn nor eased.
        if (!this.isBusy() && this.gameState.getCircularBars()) {
            this.barCenter.set(this.playerRenderer.getScreenX() + this.gameState.getBlockSize() / 2.0f, this.playerRenderer.getScreenY() + this.gameState.getBlockSize() / 2.0f);
            HealthBarRenderer.getInstance().setAlpha(1.75f).setOffset(0.12f).setSpacing(1.0f).setPadding(100.0f).setHighlighted(this.manaCoolingDown);
            final float blend = MathUtils.clamp(this.barEaseRate * delta, 0.0f, 1.0f);
            this.shownHealthRatio = MathUtils.lerp(this.shownHealthRatio, this.healthRatio, blend);
            this.shownManaRatio = MathUtils.lerp(this.shownManaRatio, this.manaRatio, blend);
            if (Math.abs(this.shownHealthRatio - this.healthRatio) < 0.002f) {
                this.shownHealthRatio = this.healthRatio;
            }
            if (Math.abs(this.shownManaRatio - this.manaRatio) < 0.002f) {
                this.shownManaRatio = this.manaRatio;
            }
            this.batch.flush();
            this.batch.setProjectionMatrix(this.camera.combined);
            HealthBarRenderer.getInstance().render(this.batch, this.barCenter, this.gameState.getBlockSize(), this.shownHealthRatio, this.shownManaRatio, this.gameState);
        }
        this.batch.end();
    }

    static float getStateTime(final GameScreen gameScreen) {
        return gameScreen.elapsedTime;
    }

    private int directionIndex(final byte code) {
        // 100, 101 and 103 map to facings 0, 1 and 3; every other code, DIR_SOUTH and DIR_NONE
        // included, gives 2.
        switch (code) {
            case DIR_NORTH -> { return 0; }
            case DIR_EAST -> { return 1; }
            case DIR_WEST -> { return 3; }
            default -> { return 2; }
        }
    }

    private void setShortcutIcons(final int[] codes) {
        this.hud.setShortcutIcons(codes);
    }

    private void updatePath() {
        // currentTargetTile is the end of a step in progress, so the new route continues from
        // there.
        final ActionEvent currentTile = this.currentTargetTile();
        if (currentTile == null || this.nextTile == null) {
            return;
        }
        final long now = TimeUtils.millis();
        // A call within 120 ms of the last re-plan returns without touching the queue.
        if (now - this.holdStart < HOLD_DELAY_MS) {
            return;
        }
        this.holdStart = now;
        this.pathQueue.clear();
        List<Byte> nodes = this.pathFinder.findPath(currentTile, this.nextTile, true, true, true);
        // No route at all abandons the walk target.
        if (nodes == null || nodes.isEmpty()) {
            this.resetTurnState();
            this.nextTile = null;
            return;
        }
        this.pathQueue.addAll(nodes);
        // Give up after three re-plans that do not get closer
        int currentDist = this.pathFinder.distance(currentTile, this.nextTile);
        // For example, with bestDistance 7, three re-plans in a row that still measure 7 or more
        // give up; one that measures 6 resets the count and becomes the new best.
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

    static Vector2 getFocusPoint(final GameScreen gameScreen) {
        return gameScreen.focusPoint;
    }

    private byte directionOf(final int dx, final int dy) {
        // Ties go horizontal and zero counts as positive: (5, -5) gives east, and (0, 0) also
        // gives east.
        if (Math.abs(dx) >= Math.abs(dy)) {
            return (dx >= 0) ? DIR_EAST : DIR_WEST;
        }
        return (dy >= 0) ? DIR_SOUTH : DIR_NORTH;
    }

    private void clearItemAt(final ActionEvent pos) {
        // Tiles that are not loaded are ignored.
        final PackState tile = this.findTile(pos.getX(), pos.getY(), pos.getZ());
        if (tile != null) {
            tile.setItemId(0);
            this.dirty = true;
        }
    }

    /**
     * The HUD is told about a resize only when the integer viewport size really changes, not on
     * every call. lastViewWidth and lastViewHeight hold the last size.
     */
    private void syncViewportSize() {
        int width = (int) stage.getViewport().getWorldWidth();
        int height = (int) stage.getViewport().getWorldHeight();

        if (width != lastViewWidth || height != lastViewHeight) {
            lastViewWidth = width;
            lastViewHeight = height;
            hud.resize(width, height);
        }
    }

    static Vector3 cameraOriginOf(GameScreen screen) {
        return screen.cameraPos;
    }

    private byte directionBetween(
            ActionEvent from, ActionEvent to) {
        // Only the four direct neighbours on the same floor give a direction; diagonal, equal or
        // distant tiles give DIR_NONE.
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

    private void setItemAt(ActionEvent at, int value) {
        // A missing tile is created only if it lies inside the visible window; items for tiles
        // outside it are dropped.
        PackState cell = findTile(at.getX(), at.getY(), at.getZ());

        if (cell == null && isTileVisible(at)) {
            cell = placeCell(at.getX(), at.getY(), at.getZ());
        }

        if (cell != null) {
            cell.setItemId(value);
            dirty = true;
        }
    }

    /**
     * Offset from the centre column to the last buffered column. For example, with tilesWide 18
     * and a half width of 8, it is 9.
     */
    private int getRightBound() {
        // For tilesWide 17 this is 17 - 1 - 8 = 8, and for 18 it is 18 - 1 - 9 = 8, so columns run
        // from -getHalfWidth to this value around the centre.
        return tilesWide - 1 - getHalfWidth();
    }

    public static ImageButton createImageButton(
            float size, boolean stretch, Texture texture) {
        // Public entry to createButton for code outside this class.
        return createButton(size, stretch, texture);
    }

    static boolean isDragging(GameScreen screen) {
        return screen.dragging;
    }

    private void requestChatWithNpc(int npcId) {
        // A failed send is logged and otherwise ignored.
        try {
            context.sendChatWithNpc(npcId);
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "falha ao enviar RequestChatWithNpc", e);
        }
    }

    /**
     * Adds one strip of tiles along a single edge of the view window. tiles is indexed by position
     * along that strip, so it must hold at least tilesWide entries for edges 101 and 103 and
     * cellsTall entries for 102 and 104.
     */
    private void applyTileData(int cx, int cy, int edge, int slice, short[][] tiles) {
        int width = tilesWide;
        int height = cellsTall;
        // Top-left cell of the window centred on (cx, cy).
        int startX = cx - getHalfWidth();
        int startY = cy - getHalfHeight();

        // edge: 101 top row, 102 right column, 103 bottom row, 104 left column
        switch (edge) {
            case 101:
                int innerEast = 0;
                for (int col = 0; col < width; col++) {
                    // placeCell either clears the cell's old tiles or evicts whatever position the
                    // slot held, so entries are added to an empty list.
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

        // The centre and floor of this strip become the new map centre, which drives the sprite
        // rebuild check.
        mapCenterX = cx;
        mapCenterY = cy;
        maxX = slice;

        // The bound on the edge's own side only widens: top and left keep the smaller value, right
        // and bottom the larger.
        switch (edge) {
            case 101 -> dragStartY =
                    Math.min(dragStartY, cy - getHalfHeight());
            case 102 -> dragStartX2 =
                    Math.max(dragStartX2, cx + getRightBound());
            case 103 -> mapOriginY =
                    Math.max(mapOriginY, cy + getLastRowIndex());
            case 104 -> levelIndex =
                    Math.min(levelIndex, cx - getHalfWidth());
        }

        if (hud != null) {
            hud.updateTiles();
        }
        dirty = true;
    }

    static int getTapStartY(GameScreen screen) {
        return screen.tapStartY;
    }

    private void requestLookTile(byte dir) {
        // The looked-at tile is sent as an offset inside the visible window, not as a world
        // position.
        int[] target = toScreenOffset(stepTile(gameState.getPlayerTile(), dir));

        try {
            context.sendLookTile(target[0], target[1]);
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "falha ao enviar RequestLookTile", e);
        }
    }

    /**
     * maxMana is clamped to at least 1 so a zero total cannot divide by zero. For example, mana 3
     * of 4 gives a ratio of 0.75, and 5 out of 4 clamps to 1.
     */
    private void setMana(int mana) {
        hud.setMana(mana);

        float progress = (float) mana / Math.max(1, maxMana);

        manaRatio = MathUtils.clamp(progress, 0f, 1f);
    }

    static int getTapStartX(GameScreen screen) {
        return screen.tapStartX;
    }

    private void requestLookCreature(int targetId) {
        try {
            context.sendLookCreature(targetId);
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "falha ao enviar RequestLookCreature", e);
        }
    }

    /**
     * showTimedBar gets the cooldown as both its current and its maximum value, so the bar
     * always starts full.
     */
    private void updateManaCooldown(int cooldown) {
        hud.setManaCooldown(cooldown);
        manaOnCooldown = cooldown > 0;
        hud.showTimedBar("mana_cooldown", cooldown, cooldown, Color.GRAY, null);
    }

    static int getDragButton(GameScreen screen) {
        return screen.dragButton;
    }

    private void handleMove(byte move, boolean press) {
        // A key press while busy stops any slide and does nothing else.
        if (isBusy() && press) {
            resetState();
            return;
        }

        // A new press with no route left cancels a chase.
        if (hasSelection() && press && pathQueue.isEmpty()) {
            resetHover();
        }

        anchor = null;
        // The step starts from the tile under the camera, which during a slide is the tile the
        // camera has reached rather than the server position.
        ActionEvent current = tileUnderCamera();
        ActionEvent tile = stepTile(current, move);
        EntityView blocker = findEntityAt(tile);

        // When the next tile is a jump target while a route is queued, and it is not the tile kept
        // in fromCell, the route is cancelled and no step is taken.
        boolean diagonal = movementRules.canJumpInto(current, move);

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
            if (blocker.getUnitType() == 3
                && targetEntityId == blocker.getUid()) {
                // Bumping into the type 3 entity being chased faces it, sends a look and a chat
                // request, and ends the chase.
                playerRenderer.setFacing(directionIndex(move));
                reset();
                lastFacedTargetId = blocker.getUid();

                requestLookCreature(blocker.getUid());
                requestChatWithNpc(blocker.getUid());

                pathQueue.clear();
                resetHover();
                resetTurnState();
                return;
            }

            if (blocker.getUnitType() == 2
                || blocker.getUnitType() == 4) {
                // While a route is being followed, a moving entity in the way triggers a new route
                // to lastPoint; with no route found, the walk ends.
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

                // The first bump into a moving entity only faces and looks at it; a second bump
                // into the same one goes on to the step checks below.
                if (blocker.getUid() != lastFacedTargetId) {
                    lastFacedTargetId = blocker.getUid();
                    playerRenderer.setFacing(directionIndex(move));
                    reset();
                    requestLookCreature(blocker.getUid());
                    return;
                }
            }
        } else {
            lastFacedTargetId = -1;
        }

        boolean blocked = movementRules.isBlockingTile(current, move)
            || movementRules.isSlowTile(current, move);

        // A jump puts the HUD into turn and auto-walk mode and waits for a turn; the step below
        // still runs if canStep allows it.
        if (movementRules.canJumpInto(current, move)) {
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
            
            closeOutfitShop();
            if (context != null) {
                context.closeNpcDialogue();
            }
        }

        boolean teleport = movementRules.canClimbInto(current, move);

        // A climb during a guided walk makes applyMapSnapshot announce the distance after the new
        // map arrives.
        if (teleport && cursorCell != null && followName != null) {
            hasDestination = true;
        }

        // A step goes ahead only if the rules allow it and no moving entity stands on the tile.
        if (movementRules.canStep(current, move) && !isOccupied(tile)) {
            lastTile = null;
            dragDirection = move;
            int walkDirection = move == DIR_NORTH ? 0
                : move == DIR_EAST ? 1
                : move == DIR_WEST ? 3
                : 2;

            anchor = tile;
            playerRenderer.begin(walkDirection);

            // Low power mode loads the cells around the destination before the camera gets there.
            if (gameState.getLowPower()) {
                refreshTiles(tile.getX(), tile.getY(), tile.getZ());
            }

            try {
                Vector3 p = camera.position;
                anchorX = p.x;
                anchorY = p.y;
                // Only one request is made: a jump defers the shop request to the end of the step,
                // a blocked press defers the go request, and a plain press sends it now.
                if (movementRules.canJumpInto(current, move)) {
                    pendingShopTile = tile;
                    fromCell = null;
                } else if (blocked && press) {
                    pendingStairDirection = move;
                } else if (press) {
                    context.sendGo(move);
                }

                // stepTimeLeft is the renderer's step duration converted to seconds.
                stepTimeLeft = playerRenderer.getDuration() / 1000.0f;

                float tileStep = gameState.getBlockSize();
                float duration = playerRenderer.getDuration() / 1000.0f;

                dragStartX = tileStep;
                dragY = 0f;
                dragX = 0f;

                // Velocity covers one tile in one step: with a 32-px block and a 400 ms step, 80
                // px per second along the step's axis.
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

                bounceY = anchorX + velocityX * duration;
                bounceX = anchorY + velocityY * duration;

                cameraLocked = true;

                // Outside climbs, each step checks the distance thresholds of the guided walk.
                if (cursorCell != null
                    && followName != null
                    && !teleport) {
                    updateDistance(tile);
                }

            } catch (IOException e) {
                Gdx.app.error(
                        "GameScreen",
                        "falha ao enviar RequestGo",
                        e);
            }
            return;
        }

        // The step did not happen, so the turn and blocked state set above is undone.
        if (movementRules.canJumpInto(current, move)) {
            if (hud != null) {
                hud.setTurnMode(false);
                hud.setAutoWalk(false);
            }
            awaitingTurn = false;
            pendingShopTile = null;
            fromCell = null;
        } else if (blocked) {
            active = false;
            if (hud != null) {
                hud.setAutoWalk(false);
            }
            awaitingTurn = false;
            pendingStairDirection = null;
        }

        // The player only turns to face the direction and stops walking.
        int dir = directionIndex(move);
        playerRenderer.setFacing(dir);
        playerRenderer.deactivate();
        anchor = null;

        // The blocked tile is looked at once: a creature there gets a look-creature request,
        // otherwise the tile itself.
        if (!tile.equals(lastTile)) {
            lastTile = tile;
            EntityView target = findEntityAt(tile);
            if (target != null) {
                requestLookCreature(target.getUid());
            } else {
                requestLookTile(move);
            }
        }

        if (mobile
            && hud instanceof ChatLayoutPanel chatLayout) {
            chatLayout.resetStick();
        }

        // Ends a latched hold, so the player does not keep pushing into the blocked tile.
        attached = false;
        elapsed = 0f;
    }

    private void sayGoodbyeToNpc() {
        // Sends answer 0 and then closes the dialogue; a failed send is logged and the dialogue is
        // closed anyway.
        try {
            context.sendNpcAnswer(0);
        } catch (Exception e) {
            Gdx.app.error("NpcChat", "Falha ao enviar adeus via ESC", e);
        }
        closeNpcChat();
    }

    private void startSmoothMove(int tileX, int tileY, byte direction) {
        float tileSize = gameState.getBlockSize();
        float originX = offsetX * tileSize;
        float originY = offsetY * tileSize;
        Vector3 position = camera.position;
        float startX = anchorX = position.x;
        float startY = anchorY = position.y;
        // The destination is the camera position that puts the given tile under the player, using
        // the same offset formula as updateCamera.
        float destX = tileX * tileSize - originX;
        float destY = tileY * tileSize - originY;
        float deltaX = destX - startX;
        float deltaY = destY - startY;

        // Close enough already: snap to the destination instead of animating
        if ((dragStartX = Math.max(Math.abs(deltaX), Math.abs(deltaY))) < tileSize * 0.2F) {
            // With a 32-px block, any gap under 6.4 px on both axes snaps at once.
            camera.position.set(destX, destY, 0.0F);
            cameraLocked = false;
            awaitingTurn = false;
            slideInProgress = false;
            active = false;
            if (hud != null) {
                hud.setAutoWalk(false);
            }
            playerRenderer.deactivate();
            return;
        }

        // A real slide first closes dialogs, the expanded HUD, the outfit shop and NPC dialogue.
        Dialogs.closeAll();
        if (hud != null && hud.isExpanded()) {
            hud.collapse();
        }
        closeOutfitShop();
        if (context != null) {
            context.closeNpcDialogue();
        }

        dragDirection = direction;
        playerRenderer.deactivate();
        playerRenderer.begin(directionIndex(direction));

        // The duration is floored at 1 ms, so the velocity division cannot divide by zero.
        float duration = Math.max(0.001F, playerRenderer.getDuration() / 1000.0F);
        dragY = 0.0F;
        dragX = 0.0F;
        bounceY = destX;
        bounceX = destY;
        // The slide covers the whole gap, a diagonal one included, in one step duration.
        velocityX = deltaX / duration;
        velocityY = deltaY / duration;
        stepTimeLeft = duration;
        cameraLocked = true;
        awaitingTurn = true;
        // slideInProgress marks a slide that is already in progress, so applyMapSnapshot will not start
        // another one until it is cleared.
        slideInProgress = true;
        active = false;
    }

    static boolean animatingOf(GameScreen screen) {
        return screen.animating;
    }

    private void drawDirectionArrow(SpriteBatch batch) {
        if (!gameState.getAnalogIndicator()) {
            return;
        }

        // On mobile with a ChatLayoutPanel HUD, the on-screen stick is read and the keyboard ignored.
        // Otherwise the first pressed key in the order up, down, left, right wins.
        byte direction = 0;
        if (mobile && hud instanceof ChatLayoutPanel) {
            Byte stickDirection = ((ChatLayoutPanel) hud).getStickDirection();
            direction = stickDirection != null ? stickDirection : actionHeld ? activeKey : 0;
        } else if (Gdx.input.isKeyPressed(Input.Keys.W) || Gdx.input.isKeyPressed(Input.Keys.UP)) {
            // W / Up
            direction = DIR_NORTH;
        } else if (Gdx.input.isKeyPressed(Input.Keys.S) || Gdx.input.isKeyPressed(Input.Keys.DOWN)) {
            // S / Down
            direction = DIR_SOUTH;
        } else if (Gdx.input.isKeyPressed(Input.Keys.A) || Gdx.input.isKeyPressed(Input.Keys.LEFT)) {
            // A / Left
            direction = DIR_WEST;
        } else if (Gdx.input.isKeyPressed(Input.Keys.D) || Gdx.input.isKeyPressed(Input.Keys.RIGHT)) {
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

        // The stick marker is drawn whenever the stick is in use, even without a direction.
        boolean stickActive = mobile
            && hud instanceof ChatLayoutPanel
            && ((ChatLayoutPanel) hud).isStickActive();

        if (arrowIndex == 0 && !stickActive) {
            return;
        }

        TextureRegion[] arrows = Assets.playerIndicatorRegions;
        // Exactly five regions are expected, index 0 being the no-arrow slot; any other count
        // draws nothing at all.
        if (arrows != null && arrows.length == 5) {
            TextureRegion arrow = arrows[arrowIndex];
            float tileSize = gameState.getBlockSize();
            // The arrow is two tiles square, centred on the player's tile.
            float arrowSize = tileSize * 2.0F;
            float playerX = playerRenderer.getScreenX();
            float halfTile = tileSize / 2.0F;
            float halfArrow = arrowSize / 2.0F;
            float arrowX = playerX + halfTile - halfArrow;
            float arrowY = playerRenderer.getScreenY() + halfTile - halfArrow;
            if (arrowIndex != 0) {
                batch.draw(arrow, arrowX, arrowY + arrowSize, arrowSize, -arrowSize);
            }
            // The marker moves by half the stick offset; stick y is subtracted because the world y
            // axis points down.
            if (stickActive && Assets.touchIndicatorRegion != null) {
                ChatLayoutPanel layout = (ChatLayoutPanel) hud;
                float stickX = layout.getStickX();
                float stickY = layout.getStickY();
                float markerSize = tileSize * 0.75F;
                float centerX = playerRenderer.getScreenX() + halfTile;
                float centerY = playerRenderer.getScreenY() + halfTile;
                float halfMarker = markerSize / 2.0F;
                batch.draw(Assets.touchIndicatorRegion,
                        centerX + stickX * 0.5F - halfMarker,
                        centerY - stickY * 0.5F - halfMarker + markerSize,
                        markerSize, -markerSize);
            }
        }
    }

    private void showStatusMessage(String message) {
        hud.showMessage(message);
    }

    private void showDeathDialog() {
        // Opens once per screen; setCountdown triggers it when health drops to zero.
        if (deathDialogShown) {
            return;
        }
        deathDialogShown = true;
        Dialogs.closeAll();
        // MathUtils.random(1, 6) includes both ends, so one of six message keys is picked.
        String key = "id_motivation_after_death_" + MathUtils.random(1, 6);
        String translated = Assets.translate(gameState.getLanguage(), key);
        String message = translated == null ? "Destiny awaits your return." : translated;
        // The dialog cannot be dismissed; its confirm action shuts the screen down to the menu.
        Dialogs.Popup popup = Dialogs.builder(gameState)
                .title(Assets.translate(gameState.getLanguage(), "id_you_died"))
                .setMessage(message)
                .setDismissable(false)
                .confirm(Assets.translate(gameState.getLanguage(), "id_ok"), "",
                        () -> scheduleShutdown(), () -> noop())
                .build();
        Dialogs.show(stage, popup);
    }

    static boolean isTouchPending(GameScreen screen) {
        return screen.touchPending;
    }

    private void onPointerReleased(int pointer) {
        // Releases of any pointer other than the one holding a direction are ignored.
        int pointerId = heldPointer;
        if (pointerId != pointer) {
            return;
        }
        // Only a real touch pointer, not the stick's -2, clears the stick display.
        boolean wasTracking = pointerId >= 0;
        actionHeld = false;
        heldPointer = -1;
        attached = false;
        elapsed = 0.0F;
        dragKey = null;
        if (wasTracking && mobile && hud instanceof ChatLayoutPanel) {
            ((ChatLayoutPanel) hud).setStickDirection(null, false);
        }
        // The walk animation stops only when no slide or route is running.
        if (!cameraLocked && pathQueue.isEmpty()) {
            playerRenderer.deactivate();
            stepTimeLeft = 0.0F;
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
        // Only the first 9 of the 16 slots are searched; slots [5, 0, ...] give 2.
        for (int i = 0; i < 9; i++) {
            if (hotkeySlots[i] == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    private void applyMapSnapshot(short[][][] grid, int cx, int cy, int floor) {
        // An empty snapshot frees every ring cell and loads nothing.
        if (grid.length == 0) {
            for (int gx = 0; gx < mapWidth; gx++) {
                for (int gy = 0; gy < mapHeight; gy++) {
                    this.grid[gx][gy].reset();
                    this.grid[gx][gy].setPosition(-1, -1, -1);
                }
            }
            dirty = true;
            return;
        }

        // Every slot is freed before the new window is written, so cells from the previous
        // snapshot do not survive.
        for (int gx = 0; gx < mapWidth; gx++) {
            for (int gy = 0; gy < mapHeight; gy++) {
                this.grid[gx][gy].reset();
                this.grid[gx][gy].setPosition(-1, -1, -1);
            }
        }

        int startX = cx - getHalfWidth();
        int startY = cy - getHalfHeight();

        // The snapshot is indexed [row][column][tile], starting at the top-left of the window
        // around (cx, cy).
        for (int row = 0; row < grid.length; row++) {
            short[][] line = grid[row];
            for (int col = 0; col < line.length; col++) {
                PackState cell = placeCell(startX + col, startY + row, floor);
                for (short tile : line[col]) {
                    cell.addShortEntry(tile);
                }
            }
        }

        mapCenterX = cx;
        mapCenterY = cy;
        maxX = floor;

        // The loaded bounds are set to exactly this window, whereas applyTileData only widens
        // them.
        levelIndex = cx - getHalfWidth();
        dragStartX2 = cx + getRightBound();
        dragStartY = cy - getHalfHeight();
        mapOriginY = cy + getLastRowIndex();

        int playerX = gameState.getPlayerX();
        int playerY = gameState.getPlayerY();
        // The tile under the camera is compared with the player position the server now reports.
        ActionEvent displayed = tileUnderCamera();
        int dx = playerX - displayed.getX();
        int dy = playerY - displayed.getY();

        // A player position within one tile of the displayed tile, while walking is active, is
        // treated as the step just confirmed and is animated. Any larger jump snaps the camera and
        // drops every pending walk, hover and turn state.
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && active) {
            if (!slideInProgress) {
                byte dir;

                // Same tile: the slide goes back opposite to the last step direction; otherwise
                // the larger axis picks the direction.
                if (dx == 0 && dy == 0) {
                    dir = oppositeDirection(dragDirection);
                } else if (Math.abs(dx) > Math.abs(dy)) {
                    dir = dx > 0 ? DIR_EAST : DIR_WEST;
                } else {
                    dir = dy > 0 ? DIR_SOUTH : DIR_NORTH;
                }

                startSmoothMove(playerX, playerY, dir);
            }
        } else {
            // A jump of more than one tile, or a walk that is not active, snaps: the slide stops
            // and all pending walk, hover and turn state is dropped, and reset moves the camera
            // onto the player.
            cameraLocked = false;
            stepTimeLeft = 0.0f;
            dragStartX = 0.0f;
            velocityX = 0.0f;
            velocityY = 0.0f;
            dragY = 0.0f;
            dragX = 0.0f;
            playerRenderer.deactivate();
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
        // updated, using the new player coordinates and floor.
        if (hasDestination) {
            hasDestination = false;
            distanceLeft = distanceToTarget(playerX, playerY, floor);
            showDestinationMessage();
        }
    }

    // ── Tap longo (menu de ação) ──────────────────────────────────────────────

    private void showActionMenu(ActionEvent tile, float x, float y, boolean showApproach, boolean showMove, boolean showFollow) {
        // Any open menu fades out first, and a tap marker appears on the chosen tile.
        fadeOutAndRemove();
        fadingPopups.add(new FadingPopup(tile, elapsedTime));
        float blockSize = gameState.getBlockSize();
        actionGroup = new Group();
        boolean isAndroid;
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            isAndroid = true;
        } else {
            isAndroid = false;
        }
        float scale;
        // Only Android scales the buttons by the zoom setting.
        if (isAndroid) {
            scale = gameState.zoomScale;
        } else {
            scale = 1.0F;
        }
        float iconSize = blockSize * scale;
        Function buttonFactory = new PanelMapper(iconSize, isAndroid);
        // With auto-rotate on the look button is never offered, and NPCs never get it either.
        boolean showTarget = gameState.getAutoRotate() ? false : showFollow;
        EntityView entity = findEntityAt(tile);
        boolean showAttack;
        if (entity != null) {
            int type = entity.getUnitType();
            if (GameSettings.isNpc(type)) {
                showTarget = false;
            }
            // Another player counts as an enemy only in auto-rotate mode; an enemy leaves attack
            // as the only one of the first four buttons.
            boolean rivalPlayer = GameSettings.isPlayer(type) && gameState.getAutoRotate() && !entity.getName().equals(gameState.getPlayerName());
            // Entidade inimiga: só fica a opção de ataque
            if (GameSettings.isHostile(type) || rivalPlayer) {
                showApproach = false;
                showMove = false;
                showTarget = false;
                showAttack = true;
            } else {
                showAttack = false;
            }
        } else {
            showAttack = false;
        }
        // btnX grows by one icon per button added, so the buttons line up left to right and btnX
        // ends as the menu width.
        float btnX;
        if (showMove) {
            Actor actor = (ImageButton) buttonFactory.apply(Assets.contextGoTexture);
            actor.setPosition(0.0F, 0.0F);
            actor.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float clickX, float clickY) {
                    // The move button clears the route and walks to the tile with hasTarget set,
                    // so an item there is taken on arrival.
                    GameScreen.accessPathQueue(GameScreen.this).clear();
                    GameScreen.accessFadingPopups(GameScreen.this).clear();
                    GameScreen.setSelectedTile(GameScreen.this, tile);
                    GameScreen.setMoving(GameScreen.this, true);
                    List<Byte> route = GameScreen.getPathFinder(GameScreen.this).findPath(GameScreen.getGameSettings(GameScreen.this).getPlayerTile(), tile, true, true);
                    if (route != null) {
                        GameScreen.accessPathQueue(GameScreen.this).addAll(route);
                    }
                    GameScreen.dismissActionGroup(GameScreen.this);
                }
            });
            actionGroup.addActor(actor);
            btnX = 0.0F + iconSize;
        } else {
            btnX = 0.0F;
        }
        if (showApproach) {
            Actor actor = (ImageButton) buttonFactory.apply(Assets.contextGoTexture);
            actor.setPosition(btnX, 0.0F);
            actor.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float clickX, float clickY) {
                    GameScreen.accessPathQueue(GameScreen.this).clear();
                    GameScreen.accessFadingPopups(GameScreen.this).clear();
                    GameScreen.setMoving(GameScreen.this, false);
                    GameScreen.setSelectedTile(GameScreen.this, tile);
                    GameScreen screen = GameScreen.this;
                    // The approach button keeps the tile as fromCell only when it is loaded and
                    // free.
                    GameScreen.setPathTarget(screen, screen.canMoveTo(tile) ? tile : null);
                    List<Byte> route = GameScreen.getPathFinder(GameScreen.this).findPathFull(GameScreen.getGameSettings(GameScreen.this).getPlayerTile(), tile, true, true, true, false);
                    if (route != null) {
                        GameScreen.accessPathQueue(GameScreen.this).addAll(route);
                    }
                    GameScreen.dismissActionGroup(GameScreen.this);
                }
            });
            actionGroup.addActor(actor);
            btnX += iconSize;
        }
        if (showTarget) {
            Actor actor = (ImageButton) buttonFactory.apply(Assets.contextLookTexture);
            actor.setPosition(btnX, 0.0F);
            actor.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float clickX, float clickY) {
                    GameScreen.flushPending(GameScreen.this);
                    GameScreen.accessPathQueue(GameScreen.this).clear();
                    GameScreen.accessFadingPopups(GameScreen.this).clear();
                    GameScreen.setMoving(GameScreen.this, false);
                    GameScreen.setPathTarget(GameScreen.this, null);
                    GameScreen.setTargetTile(GameScreen.this, null);
                    GameScreen.setLookPending(GameScreen.this, true);
                    GameScreen.setLookTile(GameScreen.this, tile);
                    ActionEvent playerTile = GameScreen.getGameSettings(GameScreen.this).getPlayerTile();
                    // The player walks to a tile next to the target first. When the route does
                    // not end on that tile, the route is unusable and follow mode is cancelled.
                    ActionEvent approachTile = GameScreen.accessFindApproachCell(GameScreen.this, playerTile, tile);
                    if (approachTile != null) {
                        if (!approachTile.equals(playerTile)) {
                            List<Byte> route = GameScreen.getPathFinder(GameScreen.this).findPath(playerTile, approachTile, true, true);
                            if (route == null || !approachTile.equals(GameScreen.buildRoute(GameScreen.this, playerTile, route))) {
                                GameScreen.setLookPending(GameScreen.this, false);
                                GameScreen.setLookTile(GameScreen.this, null);
                                GameScreen.dismissActionGroup(GameScreen.this);
                                return;
                            }
                            GameScreen.setSelectedTile(GameScreen.this, approachTile);
                            GameScreen.accessPathQueue(GameScreen.this).clear();
                            GameScreen.accessPathQueue(GameScreen.this).addAll(route);
                        } else {
                            GameScreen.setSelectedTile(GameScreen.this, null);
                            GameScreen.accessPathQueue(GameScreen.this).clear();
                        }
                        GameScreen.setLookPending(GameScreen.this, true);
                        GameScreen.setLookTile(GameScreen.this, tile);
                    }
                    GameScreen.dismissActionGroup(GameScreen.this);
                }
            });
            actionGroup.addActor(actor);
            btnX += iconSize;
        }
        if (showAttack) {
            Actor actor = (ImageButton) buttonFactory.apply(Assets.contextAttackTexture);
            actor.setPosition(btnX, 0.0F);
            actor.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float clickX, float clickY) {
                    // With update-check on, attack walks next to the target and looks at it;
                    // otherwise it sends a ranged attack at once.
                    GameScreen.dismissActionGroup(GameScreen.this);
                    if (GameScreen.getGameSettings(GameScreen.this).getUpdateCheck()) {
                        GameScreen.flushPending(GameScreen.this);
                        GameScreen.accessPathQueue(GameScreen.this).clear();
                        GameScreen.accessFadingPopups(GameScreen.this).clear();
                        GameScreen.setMoving(GameScreen.this, false);
                        GameScreen.setPathTarget(GameScreen.this, null);
                        GameScreen.setTargetTile(GameScreen.this, null);
                        ActionEvent playerTile = GameScreen.getGameSettings(GameScreen.this).getPlayerTile();
                        ActionEvent approachTile = GameScreen.accessFindApproachCell(GameScreen.this, playerTile, tile);
                        if (approachTile != null) {
                            if (!approachTile.equals(playerTile)) {
                                List<Byte> route = GameScreen.getPathFinder(GameScreen.this).findPath(playerTile, approachTile, true, true);
                                if (route == null || !approachTile.equals(GameScreen.buildRoute(GameScreen.this, playerTile, route))) {
                                    GameScreen.setLookPending(GameScreen.this, false);
                                    GameScreen.setLookTile(GameScreen.this, null);
                                    return;
                                }
                                GameScreen.setSelectedTile(GameScreen.this, approachTile);
                                GameScreen.accessPathQueue(GameScreen.this).clear();
                                GameScreen.accessPathQueue(GameScreen.this).addAll(route);
                            } else {
                                GameScreen.setSelectedTile(GameScreen.this, null);
                                GameScreen.accessPathQueue(GameScreen.this).clear();
                            }
                            GameScreen.setLookPending(GameScreen.this, true);
                            GameScreen.setLookTile(GameScreen.this, tile);
                        }
                    } else {
                        GameScreen.flushPending(GameScreen.this);
                        try {
                            GameScreen.accessContext(GameScreen.this).sendRangedAttack(entity.getUid());
                        } catch (Exception exc) {
                            Gdx.app.error("GameScreen", "Falha ao enviar ataque Ranged", exc);
                        }
                    }
                }
            });
            actionGroup.addActor(actor);
            btnX += iconSize;
        }
        // Entities of a single-mode type also get a talk button.
        if (entity != null && GameSettings.isSingleMode(entity.getUnitType())) {
            Actor actor = (ImageButton) buttonFactory.apply(Assets.contextTalkTexture);
            actor.setPosition(btnX, 0.0F);
            actor.addListener(new ClickListener() {
                private void openChat(EntityView target) {
                    GameScreen.hudOf(GameScreen.this).openChat(target.getName());
                }

                @Override
                public void clicked(InputEvent event, float clickX, float clickY) {
                    GameScreen.dismissActionGroup(GameScreen.this);
                    // The chat opens on the next frame, after the menu's click handling has
                    // finished.
                    Gdx.app.postRunnable(() -> openChat(entity));
                }
            });
            actionGroup.addActor(actor);
            btnX += iconSize;
        }
        // The menu is centred over the tap and kept inside the stage: with stage width 800, menu
        // width 96 and x 790, x - 48 = 742 is clamped to 704.
        float menuX = MathUtils.clamp(x - btnX / 2.0F, 0.0F, stage.getWidth() - btnX);
        float halfBlock = blockSize / 2.0F;
        // The menu sits just above the tile, half a block plus 4 px above the tap centre.
        float menuY = y + halfBlock + 4.0F;
        // Sem espaço acima: o menu vai para baixo da célula e a seta é invertida
        boolean below;
        if (menuY + iconSize > stage.getHeight()) {
            menuY = y - halfBlock - iconSize - 4.0F;
            below = true;
        } else {
            below = false;
        }
        // The pointer arrow points at the tile and is flipped when the menu sits below it.
        Texture arrowTexture = Assets.listItemArrowTexture;
        if (arrowTexture != null) {
            TextureRegion aimReg = new TextureRegion(arrowTexture);
            if (below) {
                aimReg.flip(false, true);
            }
            Actor aim = new Image(new TextureRegionDrawable(aimReg));
            float aimW = 24.0F * scale;
            float aimH = scale * 16.0F;
            aim.setSize(aimW, aimH);
            if (below) {
                aim.setPosition((btnX - aimW) / 2.0F, iconSize - 2.0F);
            } else {
                aim.setPosition((btnX - aimW) / 2.0F, -aimH + 2.0F);
            }
            actionGroup.addActor(aim);
        }
        actionGroup.setPosition(menuX, menuY);
        // The group starts transparent and fades in over 0.2 s.
        actionGroup.getColor().a = 0.0F;
        stage.addActor(actionGroup);
        actionGroup.toFront();
        actionGroup.addAction(Actions.fadeIn(0.2F));
    }

    static Viewport viewportOf(GameScreen screen) { return screen.viewport; }

    private void closeNpcChat() {
        // Failures to close are logged and otherwise ignored.
        try { context.closeNpcDialogue(); }
        catch(Exception exc) { Gdx.app.error("NpcChat", "Falha ao fechar chat NPC via ESC", exc); }
    }

    private void applySkillEffect(int skill, int kind, int duration) {
        hud.applySkillEffect(skill, kind, duration);
    }

    /**
     * Row-major index within the visible window, centred on the player's position. For
     * example, wide = 9 with the player at x = 50 gives startX = 46, so idx 10 maps to relX 1 and
     * relY 1, that is (47, startY + 1).
     */
    private ActionEvent tileFromIndex(int idx) {
        int wide = gameState.getTilesWide();
        int high = gameState.getTilesHigh();
        int relX = idx % wide;
        int relY = idx / wide;

        int startX = gameState.getPlayerX() - (wide / 2);
        int startY = gameState.getPlayerY() - (high / 2);

        return new ActionEvent(startX + relX, startY + relY, gameState.getPlayerZ());
    }

    public static void applyPlayerState(GameScreen instance, int health, int maxHealth, int mana, int maxMana, int lives, long cooldownMs, long durationMs, long remainingMs, int manaCooldown, int level) {
        instance.applyPlayerState(health, maxHealth, mana, maxMana, lives, cooldownMs, durationMs, remainingMs, manaCooldown, level);
    }

    static void setPendingIndex(GameScreen instance, int val) { instance.tapStartX = val; }

    private EntityView findMonsterAt(ActionEvent tile) {
        // Only entity types 2 and 4 count; a reserved tile from a move in progress is used instead
        // of the drawn position.
        if (tile == null) return null;
        for (EntityView actor : actorsById.values()) {
            if (actor == null || !actor.isVisible()) continue;
            if (!isMovingState(actor.getUnitType())) continue;

            ActionEvent actorTile = assignedTiles.containsKey(actor.getUid())
                    ? assignedTiles.get(actor.getUid())
                    : actor.getPosition();
            if (actorTile != null && actorTile.equals(tile)) return actor;
        }
        return null;
    }

    private void setSkillButtonState(int skill, int state, int locked, int unused) {
        hud.setSkillState(skill, state, locked, unused);
    }

    private void selectTile(ActionEvent tile) {
        // Only tiles on the player's floor can be selected.
        if (tile == null) return;
        if (tile.getZ() != gameState.getPlayerZ()) return;

        fadingPopups.clear();
        pathQueue.clear();
        hasTarget   = false;
        fromCell    = null;
        nextTile    = tile;
        lastPoint = tile;
        holdCount    = 0;

        // bestDistance starts at the current distance, so the first re-plan has to get closer or
        // it counts toward giving up.
        bestDistance = pathFinder.distance(gameState.getPlayerTile(), nextTile);
        updatePath();
    }

    static void setTargetTile(GameScreen instance, ActionEvent val) { instance.nextTile = val; }

    private EntityView findEntityAt(ActionEvent tile) {
        // Types 2, 3 and 4 are returned at once; among other types a type 1 is preferred,
        // otherwise the first found stays. For a type 5 and then a type 1 on the tile, the type 1
        // is returned.
        if (tile == null) return null;
        EntityView priority = null;
        for (EntityView actor : actorsById.values()) {
            if (actor == null || !actor.isVisible()) continue;
            ActionEvent actorTile = assignedTiles.containsKey(actor.getUid())
                    ? assignedTiles.get(actor.getUid())
                    : actor.getPosition();
            if (actorTile == null || !actorTile.equals(tile)) continue;
            int type = actor.getUnitType();
            if ((type == 2 || type == 3 || type == 4)) {
                return actor;
            }
            // Tipo 1 tem prioridade sobre os demais
            if (type == 1 || priority == null || priority.getUnitType() != 1) {
                priority = actor;
            }
        }
        return priority;
    }

    private void refreshIfIdle() {
        // Frame-start callbacks reset the screen unless a glide or slide is running.
        if (!glideInProgress && !slideInProgress) reset();
    }

    private void startAttack(EntityView actor) {
        // Starts chasing the actor. For type 3, hoverY becomes 1, which makes updatePathing
        // request a chat on arrival; the first path request runs right away.
        anchorIndex = -1;
        hasTarget = false;
        fromCell  = null;

        targetEntityId = actor.getUid();
        hoverY = actor.getUnitType() == 3 ? 1 : 0;
        hoverCell2   = null;
        pathTime      = 0;
        awaitingTurn = false;

        updatePathing(0f);
    }

    static void setLookPending(GameScreen instance, boolean val) { instance.lookPending = val; }

    private ActionEvent currentTargetTile() {
        // While a step is running, routes start from its destination rather than the server
        // position.
        if ((cameraLocked || stepTimeLeft > 0.0f) && anchor != null) return anchor;
        return gameState.getPlayerTile();
    }

    private void drawLabel(ActionEvent tile, int type, String text) {
        // Floating text starts at the centre of the tile.
        float world  = gameState.getBlockSize();
        float baseX = tile.getX() * world + world / 2f;
        float baseY = tile.getY() * world + world / 2f;
        floatingText.addText(baseX, baseY, type, text, elapsedTime, false);
    }

    private int distanceToTarget(int cx, int cy, int depth) {
        // Manhattan distance on x and y, ignoring depth: from (10, 4) to a destination at (13, 8)
        // it is 7.
        if (cursorCell == null) return Integer.MAX_VALUE;
        int d = Math.abs(cursorCell.getX() - cx) + Math.abs(cursorCell.getY() - cy);
        return d < 0 ? 0 : d;
    }

    static void setLookTile(GameScreen instance, ActionEvent val) { instance.lookTile = val; }

    private long packPair(int x, int y) {
        // x fills the upper 32 bits and y the lower; masking y keeps a negative y from filling the
        // upper bits with ones, so (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    private void showBoostEffect(int type, int value, int extra) {
        // Only type 1 shows a bar; onTileChanged passes its third argument as value and its second
        // as extra.
        if (type == 1) hud.showTimedBar("boost_ep", value, extra, Color.valueOf("66CCFF"), Assets.iconsSymbolsRegions[3]);
    }

    static void setMoving(GameScreen instance, boolean val) { instance.hasTarget = val; }

    private ActionEvent tileUnderCamera() {
        // Inverse of updateCamera, rounded: a camera x of 336 with offset -0.5 and block 32 gives
        // (336 - 16) / 32 = 10.
        float blockSize = gameState.getBlockSize();
        float offX = offsetX * blockSize;
        float offY = offsetY * blockSize;

        int x = (MathUtils.round((camera.position.x + offX) / blockSize));
        int y = (MathUtils.round((camera.position.y + offY) / blockSize));
        int z = gameState.getPlayerZ();

        return new ActionEvent(x, y, z);
    }

    private void updateXpBar(long current, long max) {
        hud.updateXpBar(current, max);
    }

    private ActionEvent stepTile(ActionEvent base, byte dir) {
        // North lowers y and south raises it, matching the y-down camera; any other code returns
        // the base tile itself.
        switch (dir) {
            case DIR_NORTH: return new ActionEvent(base.getX(), base.getY() - 1, base.getZ());
            case DIR_EAST: return new ActionEvent(base.getX() + 1, base.getY(), base.getZ());
            case DIR_SOUTH: return new ActionEvent(base.getX(), base.getY() + 1, base.getZ());
            case DIR_WEST: return new ActionEvent(base.getX() - 1, base.getY(), base.getZ());
            default: return base;
        }
    }

    static void setPathTarget(GameScreen instance, ActionEvent val) { instance.fromCell = val; }

    private void showGold(int value) {
        hud.setGoldAmount(value);
    }

    /**
     * Uses facing indices 0 to 3, not the 100 to 103 direction codes; a null tile gives null.
     */
    private ActionEvent offsetTile(ActionEvent tile, int dir) {
        if (tile == null) return null;
        int x = tile.getX(), y = tile.getY(), z = tile.getZ();
        switch (dir) {
            case 0: return new ActionEvent(x, y - 1, z);
            case 1: return new ActionEvent(x + 1, y, z);
            case 2: return new ActionEvent(x, y + 1, z);
            case 3: return new ActionEvent(x - 1, y, z);
            default: return tile;
        }
    }

    static void setSelectedTile(GameScreen instance, ActionEvent val) { instance.lastPoint = val; }

    private void sendAndNotify(int count) {
        hud.setUnreadCount(count);
        game.logSink.log(gameState.getPlayerName(), count);
    }

    private void updatePathing(float delta) {
        // Chasing runs only while an entity is targeted.
        if (!hasSelection()) return;

        // pathTime counts down and limits how often a moving target is re-routed.
        pathTime = Math.max(0f, pathTime - delta);

        EntityView target = actorsById.get(targetEntityId);
        if (target != null && target.isVisible()) {
            ActionEvent      playerTile   = gameState.getPlayerTile();
            long now    = TimeUtils.millis();
            ActionEvent realTarget = target.getPosition();
            // Enquanto vale o cooldown, usa a célula reservada do alvo
            if (cooldownUntil.getOrDefault(targetEntityId, 0L) > now) {
                ActionEvent assigned = assignedTiles.get(targetEntityId);
                if (assigned != null) {
                    realTarget = assigned;
                }
            }

            if (playerTile != null && realTarget != null && playerTile.getZ() == realTarget.getZ()) {
                // Neither on nor next to the target: chase it.
                if (!playerTile.equals(realTarget) && !isAdjacent(playerTile, realTarget)) {
                    boolean targetChanged = hoverCell2 == null || !realTarget.equals(hoverCell2);
                    boolean autoFollow  = !cameraLocked && stepTimeLeft <= 0.0f;

                    // Re-path only when the target tile changed, and then only once the throttle
                    // has run out or the current route is used up. Manual camera control (locked,
                    // or stepTimeLeft > 0) suspends the auto-follow.
                    if (targetChanged && (pathTime <= 0.0f || pathQueue.isEmpty()) && autoFollow) {
                        fadingPopups.clear();
                        hasTarget   = false;
                        fromCell    = null;
                        awaitingTurn = false;

                        List<Byte> route = pathFinder.findPath(playerTile, realTarget, true, true);
                        pathQueue.clear();

                        if (route != null && !route.isEmpty()) {
                            pathQueue.addAll(route);
                            hoverCell2   = realTarget;
                            // A found route waits 0.12 s before the next re-route, a failed one
                            // 0.5 s.
                            pathTime      = 0.12f;
                        } else {
                            hoverCell2  = realTarget;
                            pathTime    = 0.50f;
                            if (!cameraLocked) playerRenderer.deactivate();
                        }
                    }
                    return;
                }

                // On or next to the target: turn to face it and mark it.
                byte rotationDir = directionBetween(playerTile, realTarget);
                if (rotationDir != -1) {
                    playerRenderer.setFacing(directionIndex(rotationDir));
                    markLastTile(lastFacedTargetId = targetEntityId);
                }

                // A chat asked for by startAttack is sent on arrival.
                if (hoverY == 1 && target.getUnitType() == 3) requestChatWithNpc(targetEntityId);
                if (!pathQueue.isEmpty()) pathQueue.clear();
                resetHover();
                resetTurnState();
                return;
            }
            // A target on another floor ends the chase.
            resetHover();
            return;
        }
        resetHover();
    }

    static void setFollowDirection(GameScreen instance, byte val) { instance.activeKey = val; }

    private boolean handleEntityClick(EntityView actor, ActionEvent cell) {
        if (actor == null) return false;

        long nowMs = TimeUtils.millis();
        // Ignora cliques repetidos em menos de 100 ms
        if (nowMs - lastEntityClickMs < 100) return true;
        lastEntityClickMs = nowMs;

        refreshSprite(actor);
        // With update-check on every clicked entity is chased; otherwise enemies get a ranged
        // attack and everything else is chased.
        if (gameState.getUpdateCheck()) {
            startAttack(actor);
        } else {
            int type = actor.getUnitType();
            if (GameSettings.isHostile(type) || (GameSettings.isPlayer(type) && gameState.getAutoRotate() && !actor.getName().equals(gameState.getPlayerName()))) {
                resetHover();
                resetTurnState();

                try {
                    context.sendRangedAttack(actor.getUid());
                } catch (Exception exc) {
                    Gdx.app.error("GameScreen", "Falha ao enviar ataque Ranged pelo clique", exc);
                }
            } else {
                startAttack(actor);
            }
        }

        // The marker on the clicked tile replaces any other marker.
        fadingPopups.clear();
        fadingPopups.add(new FadingPopup(cell, elapsedTime));
        return true;
    }

    private void showDiamonds(int value) {
        hud.setDiamondAmount(value);
    }

    static void setElapsed(GameScreen instance, float val) { instance.elapsed = val; }

    private void setCountdown(int value) {
        // Only the first drop to 0 or below while connected is false opens the death dialog, and
        // awaitingTurn is set so steps wait.
        countdown = value;
        if (value <= 0 && !connected) {
            connected  = true;
            awaitingTurn = true;
            reset();
            ChatPanel panel = hud;
            if (panel != null) {
                panel.setPanelOpen(true);
            }
            showDeathDialog();
        }
    }

    private void applyStateFlags(int flags) {
        hud.applyStateFlags(flags);
    }

    // Decides which claimant (local player = -1, or an entity id) holds each contested tile: earliest claim wins.
    private void resolveTileConflicts(long now, boolean released) {
        // The player's claim restarts when it stops stepping.
        if (!released && claimReleased) {
            playerClaimTime = now;
        }
        if (playerClaimTime == 0L) {
            playerClaimTime = now;
        }
        claimReleased = released;
        // All conflict markers are cleared before new winners are marked.
        playerRenderer.setOverlayEnabled(false);
        for (EntityView actor : actorsById.values()) {
            if (actor != null && actor.isVisible()) {
                actor.setIconEnabled(false);
            }
        }

        // clear current reservations (return sets to pool)
        for (IntArray set : activeBuckets.values()) {
            set.clear();
            bucketPool.free(set);
        }
        activeBuckets.clear();

        // The local player claims its tile as -1, but only while not stepping.
        ActionEvent local = gameState.getPlayerTile();
        if (local != null && !released) {
            long key = packPair(local.getX(), local.getY());
            IntArray set = activeBuckets.get(key);
            if (set == null) {
                set = bucketPool.obtain();
                activeBuckets.put(key, set);
            }
            set.add(-1);
        }
        String player = gameState.getPlayerName();

        for (EntityView actor : actorsById.values()) {
            // Actors carrying the player's name and actors still on a move cooldown are left out.
            if (actor != null && actor.isVisible() && actor.getPosition() != null && (player == null || !player.equals(actor.getName()))) {
                int entity = actor.getUid();
                if (cooldownUntil.getOrDefault(entity, 0L) <= now) {
                    // Buckets use x and y only, so actors on different floors at the same x and y
                    // share a bucket.
                    long key = packPair(actor.getPosition().getX(), actor.getPosition().getY());
                    IntArray set = activeBuckets.get(key);
                    if (set == null) {
                        set = bucketPool.obtain();
                        activeBuckets.put(key, set);
                    }
                    set.add(entity);
                }
            }
        }
        for (LongMap.Entry<IntArray> entry : activeBuckets.entries()) {
            IntArray set = entry.value;
            if (set.size >= 2) {
                long winnerTs = Long.MAX_VALUE;
                // The earliest claim wins; on equal times the claimant added first keeps it, which
                // is the local player when it claims.
                int winner = -2;
                for (int i = 0; i < set.size; i++) {
                    int entity = set.get(i);
                    long ts;
                    if (entity == -1) {
                        // The local player's claim time is playerClaimTime. It is restarted whenever
                        // blocking resumes after a released call, and is set on first use when it
                        // is still zero.
                        ts = playerClaimTime;
                    } else {
                        ts = claimTimeMs.getOrDefault(entity, now);
                    }
                    if (ts < winnerTs) {
                        winner = entity;
                        winnerTs = ts;
                    }
                }
                if (winner == -1) {
                    playerRenderer.setOverlayEnabled(true);
                    continue;
                }
                if (winner >= 0) {
                    EntityView actor = actorsById.get(winner);
                    if (actor != null) {
                        actor.setIconEnabled(true);
                    }
                }
            }
        }
    }

    static void setPendingKey(GameScreen screen, Byte b) {
        screen.dragKey = b;
    }

    private void shutdown() {
        // Dispose errors are swallowed, so the switch to the menu always happens.
        try {
            context.dispose();
        } catch (Throwable ignored) {
        }
        if (hud != null) {
            hud.setHighlighted(false);
        }
        game.execute(new MenuScreen(game));
    }

    static void setStepTimeLeft(GameScreen screen, float f) {
        screen.stepTimeLeft = f;
    }

    void scheduleShutdown() {
        // The shutdown runs through Dialogs.runOnMain.
        Dialogs.runOnMain(() -> shutdown());
    }

    /**
     * Wraps an angle into -180 to 180 degrees: 270 gives -90 and -190 gives 170.
     */
    private float normalizeAngle(float angle) {
        while (angle > 180f) angle -= 360f;
        while (angle < -180f) angle += 360f;
        return angle;
    }

    static void setDragging(GameScreen screen, boolean z) {
        screen.dragging = z;
    }

    private static void noop() {
    }

    static void setDragButton(GameScreen screen, int i) {
        screen.dragButton = i;
    }

    private static ImageButton createButton(float sizePx, boolean stretch, Texture tex) {
        // Up and down states share the same drawables.
        final ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.down = style.up = new NinePatchDrawable(Assets.buttonDefault);
        style.imageDown = style.imageUp = new TextureRegionDrawable(new TextureRegion(tex));
        final ImageButton btn = new ImageButton(style);
        btn.setSize(sizePx, sizePx);

        // stretch sizes the image cell to the whole button and fits the image inside it.
        if (stretch) {
            btn.getImageCell().size(sizePx, sizePx);
            btn.getImage().setScaling(Scaling.fit);
        }
        return btn;
    }

    static void setTapTime(GameScreen screen, long j) {
        screen.tapTime = j;
    }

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
        screen.selectTile(pos);
    }

    static void setTapStartX(GameScreen screen, int i) {
        screen.tapStartX = i;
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
        // The arguments are reversed here, so the larger, newer stamp sorts first.
        int st = Long.compare(second.stamp, first.stamp);
        if (st != 0) {
            return st;
        }
        return Integer.compare(first.index, second.index);
    }

    static void setTapStartY(GameScreen screen, int i) {
        screen.tapStartY = i;
    }

    private boolean isSimulationDone() {
        // True during a latched hold, or while the stick drives a hold on mobile; render then
        // keeps walking even with a text field focused.
        if (attached) {
            return true;
        }
        if (heldPointer == -2 && mobile) {
            ChatPanel hudView = hud;
            if (hudView instanceof ChatLayoutPanel) {
                return ((ChatLayoutPanel) hudView).isStickActive();
            }
        }
        return false;
    }

    private void updateMapCell(int[] packData, int x, int y, int z) {
        if (Assets.mapData != null) {
            short[] unpacked;
            // Each int is cast to short, keeping its low 16 bits.
            if (packData != null && packData.length != 0) {
                unpacked = new short[packData.length];
                for (int i = 0; i < packData.length; i++) {
                    unpacked[i] = (short) packData[i];
                }
            } else {
                unpacked = new short[0];
            }
            // The local map copy is updated too, so low power rebuilds see the change.
            Assets.mapData.set(x, y, z, unpacked);
        }

        PackState tile = findTile(x, y, z);
        int savedLayer = tile != null ? tile.getItemId() : 0;

        // An empty update keeps a cell that holds an item, at its position and with its item id;
        // other cells are freed.
        if (packData == null || packData.length == 0) {
            if (tile != null) {
                if (savedLayer > 0) {
                    tile.reset();
                    tile.setPosition(x, y, z);
                    tile.setItemId(savedLayer);
                } else {
                    tile.reset();
                    tile.setPosition(-1, -1, -1);
                }
            }
        } else {
            // Entries go in through addEntry with the full ints, while the other loaders use
            // addShortEntry.
            PackState existing = placeCell(x, y, z);
            for (int v : packData) {
                existing.addEntry(v);
            }
            existing.setItemId(savedLayer);
        }

        if (hud != null) hud.refresh();
        dirty = true;
    }

    static void setAnimating(GameScreen screen, boolean z) {
        screen.animating = z;
    }

    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    static void setTouchPending(GameScreen screen, boolean z) {
        screen.touchPending = z;
    }

    private boolean hasSelection() {
        return targetEntityId != -1;
    }

    static ActionEvent buildRoute(GameScreen screen, ActionEvent pos, List list) {
        return screen.applyPath(pos, list);
    }

    private boolean isInRange(int x, int y, int z) {
        // With tilesWide 18 and tilesHigh 14, columns from -9 to +8 and rows from -7 to +6 around
        // the player are in range.
        if (gameState.getPlayerZ() != z) return false;

        int playerX = gameState.getPlayerX();
        int playerY = gameState.getPlayerY();

        int halfWidth = getHalfWidth();
        int rightSpan = getRightBound();
        int halfHeight = getHalfHeight();
        int bottomCount = getLastRowIndex();

        int dx = x - playerX;
        int dy = y - playerY;

        return dx >= -halfWidth && dx <= rightSpan && dy >= -halfHeight && dy <= bottomCount;
    }

    private int[] toScreenOffset(ActionEvent pos) {
        // Uses the same window origin as tileFromIndex: with the player at x 50 and tilesWide 9,
        // world x 47 becomes 1.
        int[] res = new int[2];
        int startX = gameState.getPlayerX() - gameState.getTilesWide() / 2;
        int startY = gameState.getPlayerY() - gameState.getTilesHigh() / 2;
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
        if (cursorCell == null || followName == null) return;
        if (pos == null) return;

        final int posX = pos.getX();
        final int posY = pos.getY();
        final int posZ = pos.getZ();

        int dist = Math.abs(cursorCell.getX() - posX) + Math.abs(cursorCell.getY() - posY);

        int destinationZ = cursorCell.getZ();

        // Within 2 steps on the same floor counts as arrived.
        if (posZ == destinationZ && dist <= 2) {
            showDestinationMessage();
            distanceLeft = 0;
            return;
        }

        int currentSteps = distanceToTarget(posX, posY, posZ);

        // announce again each time one of these distances is crossed
        int[] thresholds = new int[]{100, 50, 30, 10};
        // A message appears when a threshold is crossed: with distanceLeft 55 and 49 steps now, 50
        // is crossed and announced. Thresholds are tried from the largest down, and at most one
        // message appears per call.
        for (int threshold : thresholds) {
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
        // Reuses entries freed by releasePendingActions before allocating new ones.
        Array<SortEntry> pool = closedNodes;
        if (pool.size > 0) {
            return pool.pop();
        }
        return new SortEntry();
    }

    static void flushPending(GameScreen screen) {
        screen.resetHover();
    }

    private boolean isAdjacent(ActionEvent a, ActionEvent b) {
        // Only the four direct neighbours on the same floor count; diagonals and the same tile do
        // not.
        if (a.getZ() != b.getZ()) return false;
        int dx = a.getX() - b.getX();
        int dy = a.getY() - b.getY();
        return (dx == 1 && dy == 0) || (dx == -1 && dy == 0) || (dx == 0 && dy == 1) || (dx == 0 && dy == -1);
    }

    static byte directionFor(GameScreen screen, int i, int i2) {
        return screen.directionOf(i, i2);
    }

    private boolean isMovingState(int state) {
        return state == 2 || state == 4;
    }

    static void handleFloor(GameScreen screen, int i) {
        screen.applyFloor(i);
    }

    static int getActivePointer(GameScreen screen) {
        return screen.activePointer;
    }

    static EntityView findEntityAt(GameScreen screen, ActionEvent pos) {
        return screen.findEntityAt(pos);
    }

    @Override
    public void onItemAdded(int i) {
        // postRunnable moves the work to the render thread, as most callbacks below do.
        Gdx.app.postRunnable(() -> sendAndNotify(i));
    }

    @Override
    public void onPlayerStepDurationChanged(int durationMs) {
        // Applied directly, without posting.
        playerRenderer.setDuration(durationMs);
    }

    @Override
    public void onOwnMessage(String text) {
        Gdx.app.postRunnable(() -> showOwnMessage(text));
    }

    @Override
    public void onAreaChanged(int x1, int y1, int x2, int y2) {
        Gdx.app.postRunnable(() -> setSkillButtonState(x1, y1, x2, y2));
    }

    @Override
    public void onPlayerStats(int health, int maxHealth, int mana, int maxMana, int lives, long cooldownMs, long durationMs, long remainingMs, int manaCooldown, int level) {
        Gdx.app.postRunnable(new EntityUpdateTask(this, health, maxHealth, mana, maxMana, lives, cooldownMs, durationMs, remainingMs, manaCooldown, level));
    }

    @Override
    public void onChatMessage(String sender, String text) {
        Gdx.app.postRunnable(() -> showChatMessage(sender, text));
    }

    @Override
    public void onTileChanged(int i1, int i2, int i3) {
        Gdx.app.postRunnable(() -> showBoostEffect(i1, i3, i2));
    }

    @Override
    public void onStepDurationChanged(int entityId, int durationMs) {
        // Applied to the actor directly, without posting; unknown ids are ignored.
        EntityView actor = actorsById.get(entityId);
        if (actor != null) actor.setStepDurationMs(durationMs);
    }

    @Override
    public void onTilePlaced(int i1, int i2) {
        // The index is turned into a tile before posting, so it is read against the player's
        // position when the callback arrives.
        ActionEvent pos = tileFromIndex(i1);
        Gdx.app.postRunnable(() -> setItemAt(pos, i2));
    }

    @Override
    public void onFacingChanged(int i1, int i2) {
        EntityView actor = actorsById.get(i1);
        if (actor != null) actor.setFacing(i2);
    }

    @Override
    public void onHealthBarChanged(int entityId, int percent) {
        // Clamped to 0..1, so 150 percent gives 1.
        float progress = MathUtils.clamp(percent / 100.0F, 0.0F, 1.0F);
        Gdx.app.postRunnable(() -> setUnitProgress(entityId, progress));
    }

    @Override
    public void onPlayerData(int first, int second, int third, int pathMode, int pathPos, int pathTile, int pathZ, int w, int xStep, int found, int draft) {
        // The renderer is updated at once, the HUD on the render thread.
        playerRenderer.setPlayerData(first, second, third, pathMode, pathPos, pathTile, pathZ, w, xStep, found, draft);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                GameScreen.hudOf(GameScreen.this).updatePortrait(first, second, third, pathMode, pathPos, pathTile, pathZ, w, xStep, found, draft);
                GameScreen.hudOf(GameScreen.this).updateIcon(second);
            }
        });
    }

    @Override
    public void onPlayerFacingChanged(int direction) {
        playerRenderer.setFacing(direction);
    }

    @Override
    public void onEntityAssigned(int slot, int tileIndex, byte direction) {
        // Places an entity on a tile outright, ending any move in progress.
        EntityView actor = actorsById.get(slot);
        ActionEvent tile = tileFromIndex(tileIndex);
        if (actor != null) {
            ActionEvent oldTile;
            // The occupant is removed from the tile it was last recorded on, the reserved one
            // taking precedence.
            if (assignedTiles.containsKey(slot)) {
                oldTile = assignedTiles.get(slot);
            } else {
                oldTile = actor.getPosition();
            }
            if (oldTile != null) {
                PackState ts = findTile(oldTile.getX(), oldTile.getY(), oldTile.getZ());
                if (ts != null) ts.removeOccupant(slot);
            }
            actor.snapTo(tile, gameState.getBlockSize());
            actor.setFacing(direction);
            actor.setVisible(true);
        }
        // The cooldown and reservation end and the claim time restarts now, even when the actor is
        // unknown.
        cooldownUntil.remove(Integer.valueOf(slot));
        claimTimeMs.put(slot, TimeUtils.millis());
        assignedTiles.remove(Integer.valueOf(slot));
        PackState ts = findTile(tile.getX(), tile.getY(), tile.getZ());
        if (ts != null) ts.addOccupant(slot);
    }

    @Override
    public void onEntityMoved(int i1) {
        // Clears the item on the indexed tile.
        ActionEvent pos = tileFromIndex(i1);
        Gdx.app.postRunnable(() -> clearItemAt(pos));
    }

    @Override
    public void onAnimationStarted(int id) {
        playerRenderer.startAnimation(id);
    }

    public void resetDestination() {
        // Clears the guided walk and the HUD's target.
        cursorCell = null;
        followName = null;
        distanceLeft = Integer.MAX_VALUE;
        hasDestination = false;
        pathCells.clear();
        if (hud != null) hud.setTarget(null);
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    public void resetAll() {
        // Unless keepMovement is set, this also stops the slide and recentres the camera through
        // reset.
        closeOutfitShop();
        if (hud != null) {
            hud.setHighlighted(false);
            hud.setSelected(false);
        }
        attackRequested = false;
        pendingShopTile = null;
        pendingStairDirection = null;
        fromCell = null;
        if (!keepMovement) {
            awaitingTurn = false;
            cameraLocked = false;
            moving = false;
            reset();
        }
    }

    public void closeOutfitShop() {
        // Errors while closing are swallowed, so the field is always cleared.
        if (outfitShop != null) {
            try {
                outfitShop.close();
            } catch (Throwable ignored) {
            }
            outfitShop = null;
        }
    }

    @Override
    public void onPrivateMessage(String sender, String text) {
        Gdx.app.postRunnable(() -> showPrivateMessage(sender, text));
    }

    @Override
    public void onGoldChanged(int gold) {
        Gdx.app.postRunnable(() -> showGold(gold));
    }

    public void setDestination(ActionEvent pos, String name) {
        // A null position or (0, 0, 0) clears the destination instead.
        if (pos == null || pos.getX() == 0 && pos.getY() == 0 && pos.getZ() == 0) {
            resetDestination();
        } else {
            cursorCell = pos;
            followName = name;
            distanceLeft = distanceToTarget(gameState.getPlayerX(), gameState.getPlayerY(), gameState.getPlayerZ());
            // Resetting the cache forces the next updateFollowPath to compute a new route.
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

    public void setOutfitShop(OutfitShop outfitShop) {
        // The previous outfit shop is disposed before it is replaced. Dispose failures are ignored so
        // the swap always completes.
        if (this.outfitShop != null) {
            try {
                this.outfitShop.close();
            } catch (Throwable ignored) {
            }
        }

        this.outfitShop = outfitShop;
    }

    public void setVisible(boolean visible) {
        // Hiding shows a modal dialog, and render then draws only the stage.
        worldVisible = visible;
        if (!visible) {
            ModalDialog.show(game, stage, true);
        } else {
            ModalDialog.dismiss();
        }
    }

    @Override
    public void onDiamondsChanged(int diamonds) {
        Gdx.app.postRunnable(() -> showDiamonds(diamonds));
    }

    public void showDestinationMessage() {
        if (cursorCell == null || followName == null) return;

        int startX = gameState.getPlayerX();
        int startY = gameState.getPlayerY();
        int startZ = gameState.getPlayerZ();

        int destX = cursorCell.getX();
        int destY = cursorCell.getY();
        int destZ = cursorCell.getZ();

        int dist = Math.abs(destX - startX) + Math.abs(destY - startY);
        // Within two steps on the same floor counts as reached; the message says so and clears the
        // destination.
        boolean reached = startZ == destZ && dist <= 2;

        List<String> parts = new ArrayList<>();

        if (reached) {
            parts.add(Assets.translate(gameState.getLanguage(), "id_target_reached"));
            String finalMsg = String.join("\n", parts);
            context.showMessage(finalMsg);
            clearTargetIfDone(dist, startZ, destZ);
            return;
        }

        parts.add(String.format(Assets.translate(gameState.getLanguage(), "id_go_to_text_s"), followName));

        if (destZ != startZ) {
            // A negative difference is shown as up and a positive one as down.
            int levelsDiff = destZ - startZ;
            int absLevels = Math.abs(levelsDiff);
            String directionText = levelsDiff < 0 ? Assets.translate(gameState.getLanguage(), "id_floor_up") : Assets.translate(gameState.getLanguage(), "id_floor_down");
            parts.add(String.format(Assets.translate(gameState.getLanguage(), "id_go_number_d_levels_direction_s"), absLevels, directionText));
        }

        int distanceToTarget = distanceToTarget(startX, startY, startZ);
        // The shown count is one less than the Manhattan distance: a destination 7 tiles away is
        // shown as 6 steps.
        parts.add(String.format(Assets.translate(gameState.getLanguage(), "id_you_are_distance_d_steps_away"), distanceToTarget - 1));

        String finalMsg = String.join("\n", parts);
        context.showMessage(finalMsg);
        distanceLeft = distanceToTarget;
    }

    @Override
    public void onTileStateChanged(int i1, int i2) {
        // The index is turned into a tile before posting, as in onTilePlaced.
        ActionEvent tile = tileFromIndex(i1);
        Gdx.app.postRunnable(() -> addTrail(i2, tile));
    }

    @Override
    public void onTargetHealthChanged(int entityId, int percent) {
        // This value is not clamped, unlike onHealthBarChanged, so values above 100 produce progress
        // above 1.
        float progress = percent / 100.0F;
        Gdx.app.postRunnable(() -> showTargetHealth(entityId, progress));
    }

    @Override
    public void onStatusFlagsChanged(int flags) {
        Gdx.app.postRunnable(() -> applyStateFlags(flags));
    }

    // =========================================================================
    // SCREEN LIFECYCLE
    // =========================================================================

    @Override
    public void resize(int width, int height) {
        // Zero sizes are ignored.
        if (width <= 0 || height <= 0) return;
        if (mobile && hud instanceof StageLayoutScreen) {
            // range is the number of tiles along the shorter side for each zoom mode.
            float range = gameState.getZoomMode() == 0 ? 8f
                        : gameState.getZoomMode() == 1 ? 9.5f
                        : 11f;
            float bs = gameState.getBlockSize();
            float vpShortest = Math.min(width, height);
            // For 1920 by 1080, range 8 and a 32-px block, wsZoom is 1920 / 1080 * 8 * 32, about
            // 455, and hsZoom 1080 / 1920 * 455 = 256, exactly 8 tiles on the short side.
            float wsZoom = ((float) width / vpShortest) * range * bs;
            float hsZoom = ((float) height / width) * wsZoom;

            // The camera sits half a tile lower so the player's tile is centred rather than its
            // corner, and playerRenderer gets the opposite sign.
            offsetY = -0.5f;
            playerRenderer.setOffsetY(-offsetY);

            // Shift the camera sideways by half the side panel, rounded to whole pixels of the block grid.
            float panelWorldW = ((StageLayoutScreen) hud).getPanelWidth()
                              / (width / wsZoom) / bs;
            // Rounded to whole block pixels: a panel 2 tiles wide gives (-0.5 - 1) * 32 = -48, an
            // offset of -1.5 tiles.
            offsetX = MathUtils.round((-0.5f - panelWorldW / 2f) * bs) / bs;
            playerRenderer.setOffsetX(-offsetX);

            // Stretch makes the computed world size fill the whole window.
            if (viewport instanceof ScalingViewport) {
                ((ScalingViewport) viewport).setScaling(Scaling.stretch);
            }
            viewport.setWorldSize(wsZoom, hsZoom);
            viewport.update(width, height, true);
            updateCamera();
        } else if (mobile) {
            float range = gameState.getZoomMode() == 0 ? 6f
                        : gameState.getZoomMode() == 1 ? 7.5f
                        : 9f;
            float bs = gameState.getBlockSize();
            float vpShortest = Math.min(width, height);
            float wsZoom = ((float) width / vpShortest) * range * bs;
            float hsZoom = ((float) height / width) * wsZoom;

            // This branch casts the hud to ChatLayoutPanel without a check, so on mobile a hud
            // that is not a StageLayoutScreen has to be a ChatLayoutPanel.
            ChatLayoutPanel chat = (ChatLayoutPanel) hud;
            float gap = 0.5f;
            // Landscape keeps the player half a tile off centre; portrait also shifts it by half
            // the HUD panel's height in tiles.
            if (width >= height) {
                offsetY = -gap;
            } else {
                float panelWorldH = chat.measureLayoutHeight((float) width, (float) height)
                                  / (width / wsZoom) / bs;
                offsetY = MathUtils.round((-gap - panelWorldH / 2f) * bs) / bs;
            }
            playerRenderer.setOffsetY(-offsetY);

            if (viewport instanceof ScalingViewport) {
                ((ScalingViewport) viewport).setScaling(Scaling.stretch);
            }
            viewport.setWorldSize(wsZoom, hsZoom);
            viewport.update(width, height, true);
            updateCamera();
        } else {
            // Desktop shows two tiles fewer than the configured window on each axis and
            // letterboxes with fit: 18 by 14 tiles of 32 px give 512 by 384.
            int vw = (gameState.getTilesWide() - 2) * gameState.getBlockSize();
            int vh = (gameState.getTilesHigh() - 2) * gameState.getBlockSize();
            if (viewport instanceof ScalingViewport) {
                ((ScalingViewport) viewport).setScaling(Scaling.fit);
            }
            viewport.setWorldSize(vw, vh);
            viewport.update(width, height, true);
            // The viewport is lowered by half a header of three blocks plus 4 px, 50 px for a
            // 32-px block.
            int headerH = gameState.getBlockSize() * 3 + 4;
            int off = viewport.getScreenY() - headerH / 2;
            viewport.setScreenY(off);
        }
        // The stage maps one unit to one pixel on every platform.
        if (mobile) {
            if (stage.getViewport() instanceof ScalingViewport) {
                ((ScalingViewport) stage.getViewport()).setScaling(Scaling.stretch);
            }
            stage.getViewport().setWorldSize(width, height);
            stage.getViewport().update(width, height, true);
            if (infoTable != null) infoTable.padTop(height * 0.29f);
        } else {
            if (stage.getViewport() instanceof ScalingViewport) {
                ((ScalingViewport) stage.getViewport()).setScaling(Scaling.stretch);
            }
            stage.getViewport().setWorldSize(width, height);
            stage.getViewport().update(width, height, true);
        }
        hudCam.setToOrtho(false, width, height);
        hudCam.update();
        // Low power mobile reloads the local map if needed and queues a grid rebuild around the
        // player.
        if (mobile && gameState.getLowPower()) {
            if (Assets.mapData == null) {
                Assets.reloadMap(gameState);
            }
            queueRegion(gameState.getPlayerX(),
                        gameState.getPlayerY(),
                        gameState.getPlayerZ());
        }
        // reset recentres the camera under the new offsets.
        reset();
        updateCamera();
        dirty = true;
    }

    @Override
    public void dispose() {
        // The batch, stage and tile cache are released here.
        game.logSink.clear();
        batch.dispose();
        stage.dispose();
        if (tileCache != null) tileCache.dispose();
    }

    // =========================================================================
    // ENTITIES
    // =========================================================================

    @Override
    public void addEntity(int entityId, int packedPosition, int typeId, String name, int variant, int group,
            int attribute1, int attribute2, int attribute3, int attribute4, int attribute5, int attribute6,
            int attribute7, int attribute8, int attribute9, int attribute10, int attribute11, int attribute12) {
        // The packed position is an index in the visible window; a second add with the same id
        // replaces the view.
        ActionEvent position = tileFromIndex(packedPosition);
        EntityView view = new EntityView(entityId, group, name, variant, typeId, position, gameState.getBlockSize(),
                attribute1, attribute2, attribute3, attribute4, attribute5, attribute6,
                attribute7, attribute8, attribute9, attribute10, attribute11, attribute12);
        view.setVisible(true);
        actorsById.put(entityId, view);
        // The occupant is recorded only if its tile is loaded.
        PackState cell = findTile(position.getX(), position.getY(), position.getZ());
        if (cell != null) {
            cell.addOccupant(entityId);
        }
    }

    @Override
    public void removeEntity(int entityId) {
        // The view stays in the map, only hidden, and its move state is dropped.
        EntityView view = actorsById.get(entityId);
        if (view != null) {
            view.setVisible(false);
            ActionEvent position;
            if (assignedTiles.containsKey(entityId)) {
                position = assignedTiles.get(entityId);
            } else {
                position = view.getPosition();
            }
            if (position != null) {
                PackState cell = findTile(position.getX(), position.getY(), position.getZ());
                if (cell != null) {
                    cell.removeOccupant(entityId);
                }
            }
        }
        cooldownUntil.remove(entityId);
        claimTimeMs.remove(entityId);
        assignedTiles.remove(entityId);
    }

    // =========================================================================
    // MAP LIFECYCLE
    // =========================================================================

    /**
     * Clears selection, drag and path state and recenters the camera on the player.
     */
    public void reset() {
        resetHover();
        anchor    = null;
        pendingShopTile     = null;
        pendingStairDirection = null;
        active    = false;
        awaitingTurn  = false;
        selectionPending = false;
        if (hud != null) {
            // Panels close only when the player is not on an owned tile and no message panel is
            // open.
            boolean closePanels = !hasSelectedThing() && !hud.isMessagePanelVisible();
            if (closePanels) { hud.setPanelOpen(false); hud.setChatVisible(false); }
            if (mobile && hud instanceof ChatLayoutPanel) {
                ((ChatLayoutPanel) hud).resetStick();
            }
        }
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
        int   cx = gameState.getPlayerX();
        int cy = gameState.getPlayerY();
        float wx      = cx * gameState.getBlockSize();
        float wy      = cy * gameState.getBlockSize();
        float userOffX = offsetX * gameState.getBlockSize();
        float userOffY = offsetY * gameState.getBlockSize();
        camera.position.set(wx - userOffX, wy - userOffY, 0f);
        // Unlike updateCamera, the anchor here is the tile's world origin without the layout
        // offset.
        anchorX = wx;
        anchorY = wy;
        stepTimeLeft = 0f;

        playerRenderer.deactivate();
        dirty = true;
    }

    /**
     * Per frame: gestures and keys first, then the camera slide and deferred requests, then route
     * following, then the world draw, the dim overlay and the stage.
     */
    @Override
    public void render(float delta) {
        // Once worldVisible is false, only the UI stage is cleared and drawn; all game input, camera
        // movement and world drawing are skipped for that frame.
        if (!worldVisible) {
            Gdx.gl.glClearColor(0.00f, 0.00f, 0.00f, 1.00f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            if (stage != null) {
                stage.getViewport().apply();
                stage.act(delta);
                stage.draw();
            }
            return;
        }
        // A press held 400 ms without dragging opens the tile menu once.
        if (touchPending && !dragging && !animating && activePointer != -1) {
            if (TimeUtils.millis() - tapTime >= 400) {
                animating = true;
                touchPending = false;
                handleTileTap(tapStartX, tapStartY);
            }
        }
        // The tracked pointer was released. The state is reset before onPointerReleased so that a hold
        // turned into an attached state is kept rather than ended.
        if (activePointer != -1 && !Gdx.input.isTouched(activePointer)) {
            int released = activePointer;
            activePointer = -1;
            touchPending = false;
            animating = false;
            if (dragging) {
                dragging = false;
                if (!attached) {
                    onPointerReleased(released);
                }
            }
        }
        // With no pointer down, the stage drops any stuck touch focus.
        if (!Gdx.input.isTouched()) {
            stage.cancelTouchFocus();
        }
        // Long frames are capped at 0.1 s, so a 0.5 s hitch advances animations and slides by only
        // 0.1 s.
        if (delta > 0.10f) {
            delta = 0.10f;
        }
        elapsedTime += delta;
        // stepTimeLeft counts down to zero. While it is above zero, new moves are held back;
        // noRenderUpdate checks this.
        stepTimeLeft = Math.max(0f, stepTimeLeft - delta);
        updateFollowPath();

        List<EntityView.OverlayDraw> buf = EntityView.overlayPool;
        // Returns the overlays drawn last frame to the pool and then empties the queue, so this
        // frame's draw queues each one again only once.
        buf.addAll(EntityView.overlayQueue);
        EntityView.overlayQueue.clear();
        AudioManager.updateMusic(delta);
        // Keyboard walking is off while a text field has focus.
        boolean chatFocused = stage.getKeyboardFocus() instanceof com.badlogic.gdx.scenes.scene2d.ui.TextField;
        KeyBindings.loadBindings();
        if (!chatFocused && !isBusy()) {
            if (mobile && hud instanceof ChatLayoutPanel) {
                ChatLayoutPanel cp = (ChatLayoutPanel) hud;
                Byte dir = cp.getStickDirection();
                if (dir != null) {
                    // The stick's direction updates an existing stick hold or starts one with
                    // pointer -2; letting go of the stick ends that hold.
                    if (actionHeld && heldPointer == -2) {
                        activeKey = dir;
                    } else {
                        startTurn(-2, dir);
                    }
                } else if (actionHeld && heldPointer == -2) {
                    onPointerReleased(-2);
                }
            }
            boolean upHeldAny = Gdx.input.isKeyPressed(Input.Keys.W) || Gdx.input.isKeyPressed(Input.Keys.UP);
            boolean rightHeldAny = Gdx.input.isKeyPressed(Input.Keys.D) || Gdx.input.isKeyPressed(Input.Keys.RIGHT);
            boolean downHeldAny = Gdx.input.isKeyPressed(Input.Keys.S) || Gdx.input.isKeyPressed(Input.Keys.DOWN);
            boolean leftHeldAny = Gdx.input.isKeyPressed(Input.Keys.A) || Gdx.input.isKeyPressed(Input.Keys.LEFT);
            // Held state uses the key constants, while just-pressed state uses raw key codes
            // paired per direction by the variable names.
            boolean upJustPressed = Gdx.input.isKeyJustPressed(51) || Gdx.input.isKeyJustPressed(19);
            boolean rightJustPressed = Gdx.input.isKeyJustPressed(32) || Gdx.input.isKeyJustPressed(22);
            boolean downJustPressed = Gdx.input.isKeyJustPressed(47) || Gdx.input.isKeyJustPressed(20);
            boolean leftJustPressed = Gdx.input.isKeyJustPressed(29) || Gdx.input.isKeyJustPressed(21);
            // A new direction press cancels heldKeysIgnored so that held keys can keep the player moving
            // again.
            if (upJustPressed || rightJustPressed || downJustPressed || leftJustPressed) {
                heldKeysIgnored = false;
            }
            // --- hotkeys configuráveis ---
            if (KeyBindings.isPressed(KeyAction.USE_SKILL_1)) {
                // Hotkeys act only when no dialog is open, and failed skill sends are ignored.
                if (!Dialogs.isOpen()) {
                    try {
                        context.useSkill(101);
                    } catch (Exception e) {
                    }
                }
            }
            if (KeyBindings.isPressed(KeyAction.USE_SKILL_2)) {
                if (!Dialogs.isOpen()) {
                    try {
                        context.useSkill(102);
                    } catch (Exception e) {
                    }
                }
            }
            if (KeyBindings.isPressed(KeyAction.OPEN_QUESTS)) {
                if (!Dialogs.isOpen()) {
                    context.requestWindow(0, 18);
                }
            }
            if (KeyBindings.isPressed(KeyAction.OPEN_CHARACTER_INFO)) {
                if (!Dialogs.isOpen()) {
                    context.requestWindow(0, 14);
                }
            }
            if (KeyBindings.isPressed(KeyAction.OPEN_BUY_POTION)) {
                if (!Dialogs.isOpen()) {
                    context.requestWindow(0, 141);
                }
            }
            if (KeyBindings.isPressed(KeyAction.OPEN_MINIMAP)) {
                if (!Dialogs.isOpen()) {
                    hud.toggleExpanded();
                }
            }
            if (KeyBindings.isPressed(KeyAction.CHAT)) {
                if (!Dialogs.isOpen()) {
                    if (!hud.isChatVisible()) {
                        hud.showChat();
                    }
                    hud.openInput();
                }
            }
            if (KeyBindings.isPressed(KeyAction.SHOWEXTENDEDINVENTORY)) {
                if (!Dialogs.isOpen()) {
                    context.requestWindow(0, 118);
                }
            }
            if (!Dialogs.isOpen()) {
                // Inventory slots 1 to 9 map to the USE_INV actions.
                if (KeyBindings.isPressed(KeyAction.USE_INV_1))
                    hud.handleSlot(1);
                if (KeyBindings.isPressed(KeyAction.USE_INV_2))
                    hud.handleSlot(2);
                if (KeyBindings.isPressed(KeyAction.USE_INV_3))
                    hud.handleSlot(3);
                if (KeyBindings.isPressed(KeyAction.USE_INV_4))
                    hud.handleSlot(4);
                if (KeyBindings.isPressed(KeyAction.USE_INV_5))
                    hud.handleSlot(5);
                if (KeyBindings.isPressed(KeyAction.USE_INV_6))
                    hud.handleSlot(6);
                if (KeyBindings.isPressed(KeyAction.USE_INV_7))
                    hud.handleSlot(7);
                if (KeyBindings.isPressed(KeyAction.USE_INV_8))
                    hud.handleSlot(8);
                if (KeyBindings.isPressed(KeyAction.USE_INV_9))
                    hud.handleSlot(9);
            }
            if (upJustPressed || rightJustPressed || downJustPressed || leftJustPressed) {
                boolean noRenderUpdate = cameraLocked || stepTimeLeft > 0f;
                // Every direction press drops the route, target and markers; if a step was running
                // and something was being walked to, the press only ends that walk, unless it
                // repeats the same key within 250 ms.
                boolean interruptPath = noRenderUpdate
                        && (!pathQueue.isEmpty() || nextTile != null || lastPoint != null || hasSelection());
                resetHover();
                pathQueue.clear();
                fadingPopups.clear();
                hasTarget = false;
                lastPoint = null;
                fromCell = null;
                nextTile = null;
                // When several keys go down in one frame, up wins, then right, down and left.
                byte newDir = (byte) (upJustPressed ? DIR_NORTH
                        : (rightJustPressed ? DIR_EAST : (downJustPressed ? DIR_SOUTH : (leftJustPressed ? DIR_WEST : 0))));
                long now = TimeUtils.millis();
                // The same key again within 250 ms counts as the same press.
                boolean sameDir = newDir == activeDirection && (now - frameTime) < 250;
                activeDirection = newDir;
                frameTime = now;
                if (interruptPath && !sameDir) {
                    activeKey2 = null;
                    if (!cameraLocked && !actionHeld) {
                        playerRenderer.deactivate();
                        stepTimeLeft = 0f;
                    }
                } else if (!noRenderUpdate && !awaitingTurn) {
                    activeKey2 = null;
                    handleMove(newDir, true);
                } else if (!noRenderUpdate || newDir != dragDirection) {
                    activeKey2 = newDir;
                }
            }
            if (awaitingTurn && (upJustPressed || rightJustPressed || downJustPressed || leftJustPressed)) {
                awaitingTurn = false;
            }
            // When idle, a buffered key goes first, then held keys in the order up, right, down,
            // left.
            boolean noRenderUpdate2 = cameraLocked || stepTimeLeft > 0f;
            if (!noRenderUpdate2 && !awaitingTurn) {
                if (activeKey2 != null) {
                    byte next = activeKey2;
                    activeKey2 = null;
                    handleMove(next, true);
                } else if (!heldKeysIgnored) {
                    if (upHeldAny) {
                        pathQueue.clear();
                        handleMove(DIR_NORTH, true);
                    } else if (rightHeldAny) {
                        pathQueue.clear();
                        handleMove(DIR_EAST, true);
                    } else if (downHeldAny) {
                        pathQueue.clear();
                        handleMove(DIR_SOUTH, true);
                    } else if (leftHeldAny) {
                        pathQueue.clear();
                        handleMove(DIR_WEST, true);
                    }
                }
            }
        } else {
            // While busy, every route, hold and gesture is dropped and held keys are ignored until
            // a direction is pressed again.
            if (isBusy()) {
                pathQueue.clear();
                fadingPopups.clear();
                hasTarget = false;
                lastPoint = null;
                fromCell = null;
                activeKey2 = null;
                actionHeld = false;
                heldPointer = -1;
                attached = false;
                elapsed = 0;
                dragKey = null;
                touchPending = false;
                dragging = false;
                activePointer = -1;
                heldKeysIgnored = true;
                if (mobile && hud instanceof ChatLayoutPanel) {
                    ((ChatLayoutPanel) hud).resetStick();
                }
            }
        }
        boolean keyboardBusy = isSimulationDone();
        // A hold keeps stepping while not busy; with a text field focused, only a latched or stick
        // hold does.
        if (!isBusy() && actionHeld && (!chatFocused || keyboardBusy)) {
            if (heldPointer >= 0 && !chatFocused) {
                if (!attached) {
                    // After 2 s of holding a touch drag, the hold latches.
                    elapsed += delta;
                    if (elapsed >= 2.0f)
                        attached = true;
                }
                if (mobile && hud instanceof ChatLayoutPanel) {
                    ((ChatLayoutPanel) hud).setStickDirection(activeKey, attached);
                }
            }
            boolean noRenderUpdate3 = cameraLocked || stepTimeLeft > 0f;
            if (!noRenderUpdate3 && !awaitingTurn) {
                pathQueue.clear();
                handleMove(activeKey, true);
            }
        }
        if (cameraLocked) {
            dragX += velocityX * delta;
            dragY += velocityY * delta;
            // The camera moves in whole pixels: 80 px/s over 0.016 s adds 1.28, moves 1 px and
            // keeps 0.28.
            int dx = MathUtils.round(dragX);
            int dy = MathUtils.round(dragY);
            if (dx != 0 || dy != 0) {
                camera.translate((float) dx, (float) dy);
                dragX -= (float) dx;
                dragY -= (float) dy;
                // The remaining distance drops by the longer axis of each move.
                dragStartX -= (float) Math.max(Math.abs(dx), Math.abs(dy));
            }
            if (dragStartX <= 0) {
                camera.position.set(
                        (float) MathUtils.round(bounceX),
                        (float) MathUtils.round(bounceY),
                        0.0f);
                // glideInProgress and slideInProgress end the movement outright. Any other case tries to chain
                // the next step from the buffer, then from the held key.
                if (glideInProgress) {
                    // End of a glide: the panel it opened is closed and its flags cleared.
                    glideInProgress = false;
                    cameraLocked = false;
                    playerRenderer.deactivate();
                    if (hud != null) {
                        hud.setPanelOpen(false);
                        hud.setChatVisible(false);
                    }
                    attackRequested = false;
                    pendingShopTile = null;
                    fromCell = null;
                    awaitingTurn = false;
                } else {
                    // End of a smooth move: the hold ends and held keys are ignored until a new
                    // press.
                    if (slideInProgress) {
                        slideInProgress = false;
                        cameraLocked = false;
                        playerRenderer.deactivate();
                        awaitingTurn = false;
                        heldKeysIgnored = true;
                        actionHeld = false;
                        if (hud != null)
                            hud.setPanelOpen(false);
                    } else {
                        // Otherwise the step chains into a buffered key, or into the same
                        // direction while its key is held.
                        if (activeKey2 != null) {
                            byte next = activeKey2;
                            activeKey2 = null;
                            cameraLocked = false;
                            handleMove(next, true);
                        } else {
                            boolean keyStillHeld = false;
                            switch (dragDirection) {
                                case DIR_NORTH: keyStillHeld = Gdx.input.isKeyPressed(Input.Keys.W) || Gdx.input.isKeyPressed(Input.Keys.UP);
                                    break;
                                case DIR_EAST: keyStillHeld = Gdx.input.isKeyPressed(Input.Keys.D) || Gdx.input.isKeyPressed(Input.Keys.RIGHT);
                                    break;
                                case DIR_SOUTH: keyStillHeld = Gdx.input.isKeyPressed(Input.Keys.S) || Gdx.input.isKeyPressed(Input.Keys.DOWN);
                                    break;
                                case DIR_WEST: keyStillHeld = Gdx.input.isKeyPressed(Input.Keys.A) || Gdx.input.isKeyPressed(Input.Keys.LEFT);
                                    break;
                            }
                            // A pending shop or stair request stops chaining so it can be sent
                            // below.
                            if (pendingShopTile != null || pendingStairDirection != null) {
                                cameraLocked = false;
                                playerRenderer.deactivate();
                                if (mobile && hud instanceof ChatLayoutPanel)
                                    ((ChatLayoutPanel) hud).resetStick();
                                keyStillHeld = false;
                            }
                            if (keyStillHeld) {
                                handleMove(dragDirection, true);
                            } else {
                                cameraLocked = false;
                                // The walk animation stops only if no route or hold continues.
                                if (pathQueue.isEmpty() && (!actionHeld || (chatFocused && !keyboardBusy))) {
                                    playerRenderer.deactivate();
                                }
                            }
                        }
                    }
                }
            }
        }
        // A glide request is dropped after the slide if the player is not on an owned tile.
        if (attackRequested && !cameraLocked && stepTimeLeft <= 0f) {
            if (!hasSelectedThing()) {
                attackRequested = false;
                if (hud != null) {
                    hud.setPanelOpen(false);
                    hud.setChatVisible(false);
                }
            }
        }

        // Deferred shop and stair requests are sent once the step is over; finally clears them
        // even when the send fails.
        if (pendingShopTile != null && !cameraLocked && stepTimeLeft <= 0f) {
            try {
                int[] dirOff = toScreenOffset(pendingShopTile);
                context.requestEnterShop(dirOff[0], dirOff[1]);
            } catch (IOException ex) {
                Gdx.app.error("GameScreen", "falha ao enviar RequestEnterShop tardio", ex);
            } finally {
                pendingShopTile = null;
            }
        }

        if (pendingStairDirection != null && !cameraLocked && stepTimeLeft <= 0f) {
            try {
                context.sendGo(pendingStairDirection);
            } catch (IOException ex) {
                Gdx.app.error("GameScreen", "falha ao enviar RequestGo de escada tardio", ex);
            } finally {
                pendingStairDirection = null;
            }
        }

        boolean chatFocused2 = stage.getKeyboardFocus() instanceof com.badlogic.gdx.scenes.scene2d.ui.TextField;

        updatePathing(delta);
        {
            // Route following: one queued direction per idle frame.
            if (!cameraLocked && stepTimeLeft <= 0f && !pathQueue.isEmpty()) {
                ActionEvent pathFrom = gameState.getPlayerTile();
                Byte pathDir = pathQueue.peekFirst();
                if (pathFrom != null && pathDir != null) {
                    ActionEvent nxtTile = stepTile(pathFrom, pathDir);
                    // A moving entity on the next tile: re-route to lastPoint, or end the walk
                    // when no route is found.
                    if (nxtTile != null && isOccupied(nxtTile) && lastPoint != null) {
                        List<Byte> newPath = pathFinder.findPath(
                                pathFrom, lastPoint, true, true);
                        pathQueue.clear();
                        if (newPath != null && !newPath.isEmpty())
                            pathQueue.addAll(newPath);
                        else
                            resetTurnState();
                    } else if (!movementRules.canStep(pathFrom, pathDir)) {
                        pathQueue.clear();
                        if (nextTile != null) {
                            updatePath();
                        } else if (lastPoint != null) {
                            List<Byte> recalc = pathFinder.findPath(
                                    pathFrom, lastPoint, true, true);
                            if (recalc != null && !recalc.isEmpty())
                                pathQueue.addAll(recalc);
                            else
                                resetTurnState();
                        } else {
                            playerRenderer.deactivate();
                        }
                    } else {
                        // The path step is removed only if handleMove actually started a step, which
                        // cameraLocked becoming true shows. Otherwise the path is dropped.
                        boolean wasStepping = cameraLocked;
                        handleMove(pathDir, true);
                        if (!wasStepping && cameraLocked) {
                            pathQueue.pollFirst();
                        } else {
                            pathQueue.clear();
                            if (nextTile != null)
                                updatePath();
                        }
                    }
                } else {
                    pathQueue.clear();
                    resetTurnState();
                }
            } else if (!cameraLocked && stepTimeLeft <= 0f && !chatFocused2) {
                boolean pathFound = false;
                if (nextTile != null) {
                    ActionEvent pathFrom = gameState.getPlayerTile();
                    if (pathFrom != null && pathFrom.equals(nextTile)) {
                        nextTile = null;
                        lastPoint = null;
                    } else {
                        updatePath();
                        pathFound = !pathQueue.isEmpty();
                    }
                }
                if (!pathFound) {
                    if (lastPoint != null && !hasTarget) {
                        ActionEvent pathFrom = gameState.getPlayerTile();
                        if (pathFrom != null && pathFrom.equals(lastPoint)) {
                            lastPoint = null;
                        } else {
                            // When the last step toward a neighbour is refused, that neighbour is
                            // looked at instead of walked to.
                            boolean lookInstead = false;
                            if (pathFrom != null && pathFrom.getZ() == lastPoint.getZ()
                                    && isAdjacent(pathFrom, lastPoint)) {
                                byte stepDir = directionBetween(pathFrom, lastPoint);
                                if (stepDir != DIR_NONE) {
                                    lookInstead = !movementRules.canStep(pathFrom, stepDir);
                                }
                            }
                            if (lookInstead) {
                                lookPending = true;
                                lookTile = lastPoint;
                            }
                            lastPoint = null;
                        }
                    }
                    if (lookPending && lookTile != null) {
                        ActionEvent pathFrom = gameState.getPlayerTile();
                        if (pathFrom != null && pathFrom.getZ() == lookTile.getZ()) {
                            int dcol = lookTile.getX() - pathFrom.getX();
                            int drow = lookTile.getY() - pathFrom.getY();
                            // Diagonal neighbours count here; the larger axis picks the facing and
                            // ties go horizontal, so (1, 1) faces east.
                            if (Math.abs(dcol) <= 1 && Math.abs(drow) <= 1 && (dcol != 0 || drow != 0)) {
                                int effDir;
                                if (Math.abs(dcol) > Math.abs(drow))
                                    effDir = dcol > 0 ? 101 : 103;
                                else if (Math.abs(drow) > Math.abs(dcol))
                                    effDir = drow > 0 ? 102 : 100;
                                else
                                    effDir = dcol > 0 ? 101 : 103;
                                playerRenderer.setFacing(directionIndex((byte) effDir));
                            }
                        }
                        EntityView onTile = findEntityAt(lookTile);
                        if (onTile != null) {
                            requestLookCreature(onTile.getUid());
                        } else {
                            int[] off = toScreenOffset(lookTile);
                            try {
                                context.sendLookTile(off[0], off[1]);
                            } catch (IOException e) {
                                Gdx.app.error("GameScreen", "RequestLookTile falhou", e);
                            }
                        }
                        lookPending = false;
                        lookTile = null;
                    } else if (hasTarget && lastPoint != null) {
                        if (hasItemAt(lastPoint)) {
                            int slot = findFreeHotkeySlot();
                            if (slot != -1) {
                                try {
                                    context.requestTake(slot);
                                } catch (IOException e) {
                                    Gdx.app.error("GameScreen", "falha ao enviar RequestTake", e);
                                }
                            } else {
                                context.showMessage(Assets.translate(gameState.getLanguage(),
                                        "id_no_free_backpack_position_found"));
                            }
                        }
                        hasTarget = false;
                        lastPoint = null;
                    }
                }
            }
        }

        Gdx.gl.glClearColor(0.00f, 0.00f, 0.00f, 1.00f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // updateCamera places the camera from the player's tile right before drawing.
        updateCamera();

        // Mobile draws through drawEffects, desktop through drawScene.
        if (mobile) {
            drawEffects(delta);
        } else {
            drawScene(delta);
        }

        // Fades an overlay toward opaque while the player is active and no slide runs, at a rate set by the step
        // duration. With a 500 ms step, the rate is 2 per second, so the fade takes 0.5 s. The
        // duration is floored at 0.1 s, which avoids dividing by zero.
        float colTarget = (active && !slideInProgress) ? 1f : 0f;
        float colRate = 1f / Math.max(0.1f, playerRenderer.getDuration() / 1000f);
        if (dimAlpha < colTarget)
            dimAlpha = Math.min(colTarget, dimAlpha + colRate * delta);
        else if (dimAlpha > colTarget)
            dimAlpha = Math.max(colTarget, dimAlpha - colRate * delta);

        // Drawn in window pixels over the whole world view and under the stage.
        if (dimAlpha > 0f) {
            batch.setProjectionMatrix(hudCam.combined);
            batch.begin();
            batch.setColor(0f, 0f, 0f, dimAlpha);
            batch.draw(
                    Assets.getBlankTexture(),
                    0f, 0f, hudCam.viewportWidth, hudCam.viewportHeight);
            batch.setColor(Color.WHITE);
            batch.end();
        }

        // The label text is refreshed four times a second.
        if (gameState.getShowFps()) {
            fpsLabelTimer += delta;
            if (fpsLabelTimer >= 0.25f) {
                fpsLabelTimer = 0.0f;
                int fps = Gdx.graphics.getFramesPerSecond();
                int ping = context.getPing();
                statusLabel.setText("FPS: " + fps + "\nPing: " + ping + "ms");
            }
            if (!statusLabel.isVisible())
                statusLabel.setVisible(true);
        } else {
            if (statusLabel.isVisible())
                statusLabel.setVisible(false);
        }

        // The player's tile centre is projected one axis at a time; y is flipped because stage
        // input coordinates start at the top.
        if (stage != null) {
            pointerVec.set(
                    playerRenderer.getScreenX() + gameState.getBlockSize() / 2.0f, 0.0f, 0.0f);
            camera.project(
                    pointerVec, viewport.getScreenX(), viewport.getScreenY(),
                    viewport.getScreenWidth(), viewport.getScreenHeight());
            focusPoint.set(pointerVec.x, 0.0f);
            playerStageX = stage.screenToStageCoordinates(focusPoint).x;

            pointerVec.set(
                    0.0f, playerRenderer.getScreenY() + gameState.getBlockSize() / 2.0f, 0.0f);
            camera.project(
                    pointerVec, viewport.getScreenX(), viewport.getScreenY(),
                    viewport.getScreenWidth(), viewport.getScreenHeight());
            float stageY = Gdx.graphics.getHeight() - pointerVec.y;
            focusPoint.set(0.0f, stageY);
            playerStageY = stage.screenToStageCoordinates(focusPoint).y;

            syncViewportSize();
            stage.getViewport().apply();
            stage.act(delta);
            // Overlays are brought to the front in this order, so later ones end up on top.
            if (Dialogs.isOpen())
                Dialogs.update();
            OutfitShop.bringToFront();
            MessagePopup.bringToFront();
            PopupMessage.bringOverlayToFront();
            PopupManager.bringOverlayToFront();
            PopupMessage2.bringOverlayToFront();
            if (infoTable != null)
                infoTable.toFront();
            stage.draw();
        }
    }

    /**
     * Looks up a cached tile by x, y and z. Returns null when nothing is cached or the
     * slot holds a different tile.
     */
    public PackState findTile(int x, int y, int z) {
        if (grid == null)
            return null;
        // Wraps x into 0..mapWidth-1 even when x is negative; plain % would give a negative
        // index for x = -1 (-1 % 8 = -1, then (-1 + 8) % 8 = 7). Assumes mapWidth > 0, otherwise
        // this divides by zero.
        int ri = ((x % mapWidth) + mapWidth) % mapWidth;
        // Same wrap for y: with mapHeight = 10, y = 23 gives index 3 and y = -3 gives 7.
        // Requires mapHeight > 0.
        int ci = ((y % mapHeight) + mapHeight) % mapHeight;
        PackState t = grid[ri][ci];
        // The grid is a wrapped cache, so one slot is shared by many coordinates; the stored tile
        // is returned only if its own x, y and z match the request, otherwise the slot
        // holds some other position and the result is null.
        return (t != null && t.getX() == x && t.getY() == y && t.getZ() == z) ? t : null;
    }

    @Override
    public void onIndexes(int[] indices) {
        // At most 16 ids are copied; a shorter array leaves the remaining slots as they were.
        System.arraycopy(indices, 0, hotkeySlots, 0, Math.min(indices.length, hotkeySlots.length));
        Gdx.app.postRunnable(() -> setShortcutIcons(indices));
    }

    public ChatPanel getHud() {
        return hud;
    }

    @Override
    public void onFrameStart() {
        // The reset is posted, so it runs on the render thread.
        Gdx.app.postRunnable(() -> refreshIfIdle());
    }

    public void applyArrayUpdate(int first, int second, int third, int[] values) {
        // The arguments reach updateMapCell as x, y and z.
        Gdx.app.postRunnable(() -> updateMapCell(values, first, second, third));
    }

    @Override
    public void onManaCooldownChanged(int cooldown) {
        Gdx.app.postRunnable(() -> updateManaCooldown(cooldown));
    }

    public void handleDrag(int pointer, int flagA, int flagB, int x, int y, int flagC) {
        // Ignored while a glide or slide runs.
        if (slideInProgress || glideInProgress) return;
        ActionEvent tile = tileUnderCamera();

        int tileX = tile.getX();
        int tileY = tile.getY();
        int deltaX = x - tileX;
        int deltaY = y - tileY;

        // A jump of more than one tile, or any update while not active, resets the screen onto the
        // server position.
        if (Math.abs(deltaX) > 1 || Math.abs(deltaY) > 1 || !active) {
            if (!glideInProgress) reset();
            return;
        }
        // The same tile with equal flagB and flagC resets too; the same tile otherwise slides back
        // opposite to the last step.
        if (deltaX == 0 && deltaY == 0 && flagB == flagC) {
            if (!glideInProgress) reset();
            return;
        }
        byte direction;
        if (deltaX == 0 && deltaY == 0) {
            direction = oppositeDirection(dragDirection);
        } else if (Math.abs(deltaX) > Math.abs(deltaY)) {
            direction = deltaX > 0 ? DIR_EAST : DIR_WEST;
        } else {
            direction = deltaY > 0 ? DIR_SOUTH : DIR_NORTH;
        }
        startSmoothMove(x, y, direction);
    }

    public void refreshSprite(EntityView view) {
        // Clears the badge on every actor. Badge 3 is set only when update-check and auto-rotate
        // are both off and the view is hostile, because the player case needs auto-rotate.
        for (EntityView other : actorsById.values()) {
            if (other != null) other.setBadgeType(0);
        }
        if (view == null) return;
        boolean nearby = gameState.getUpdateCheck();
        boolean remote = gameState.getAutoRotate();
        if (!(nearby || remote)
                && (GameSettings.isHostile(view.getUnitType())
                || (GameSettings.isPlayer(view.getUnitType()) && gameState.getAutoRotate()))) {
            view.setBadgeType(3);
        }
    }

    @Override
    public void onTileDrawn(int first, int second, int third) {
        Gdx.app.postRunnable(() -> applySkillEffect(first, second, third));
    }

    @Override
    public void onProgress(int progress) {
        Gdx.app.postRunnable(() -> setMana(progress));
    }

    public boolean hasItemAt(ActionEvent position) {
        if (position == null) return false;
        PackState state = findTile(position.getX(), position.getY(), position.getZ());
        return state != null && state.getItemId() > 0;
    }

    public void clearAll() {
        // Views are hidden but kept in the map, and move reservations are dropped.
        for (EntityView view : actorsById.values()) {
            if (view != null) view.setVisible(false);
        }
        cooldownUntil.clear();
        assignedTiles.clear();
        lastFacedTargetId = -1;
    }

    @Override
    public void moveSprite(int spriteId, int value) {
        EntityView view = actorsById.get(spriteId);
        if (view == null) return;

        ActionEvent from;
        // The move starts from the reserved tile of a move already under way, if there is one.
        if (assignedTiles.containsKey(spriteId)) {
            from = assignedTiles.get(spriteId);
        } else {
            from = view.getPosition();
        }
        // value is a facing index 0 to 3; any other value leaves the tile unchanged.
        ActionEvent to = offsetTile(from, value);

        if (from != null) {
            PackState fromState = findTile(from.getX(), from.getY(), from.getZ());
            if (fromState != null) fromState.removeOccupant(spriteId);
        }
        if (to != null) {
            // The destination is reserved at once, so findEntityAt and isOccupied see the actor
            // there during the move.
            assignedTiles.put(spriteId, to);
            PackState toState = findTile(to.getX(), to.getY(), to.getZ());
            if (toState != null) toState.addOccupant(spriteId);
        } else {
            assignedTiles.remove(spriteId);
        }

        float speed = gameState.getBlockSize();
        // The view's step duration is in milliseconds. For example, 400 gives a 0.4 second move.
        float duration = view.getStepDurationMs() / 1_000f;
        view.startMove(value, speed, duration);

        // The cooldown lasts the move plus 120 ms: with 400 ms, now + 520. The claim time is set
        // to that same future time, so after the move the actor ranks behind actors that claimed
        // the tile earlier.
        long until = TimeUtils.millis() + (long) (duration * 1_000f) + 120L;
        cooldownUntil.put(spriteId, until);
        claimTimeMs.put(spriteId, until);
    }

    public void allocateRing() {
        // Four spare cells beyond the window on every side: for 18 by 14 tiles the ring is 26 by
        // 22.
        int width = gameState.getTilesWide();
        int height = gameState.getTilesHigh();
        mapWidth = width + 8;
        mapHeight = height + 8;
        grid = new PackState[mapWidth][mapHeight];

        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                grid[col][row] = new PackState(-1, -1, -1);
            }
        }

        mapCenterX = gameState.getPlayerX();
        mapCenterY = gameState.getPlayerY();
        maxX = gameState.getPlayerZ();
        // Bounds start at opposite extremes so the first strip sets them.
        levelIndex = Integer.MAX_VALUE;
        dragStartX2 = Integer.MIN_VALUE;
        dragStartY = Integer.MAX_VALUE;
        mapOriginY = Integer.MIN_VALUE;

        System.out.println("[RingBuffer] Memória alocada com sucesso: " + mapWidth + "x" + mapHeight);
    }

    @Override
    public void onLabelChange(int id, String text) {
        Gdx.app.postRunnable(() -> setActorText(id, text));
    }

    @Override
    public void onTileData(int first, int second, int third, int fourth, short[][] data) {
        // first is the edge, second and third the centre, and fourth the floor.
        Gdx.app.postRunnable(() -> applyTileData(second, third, first, fourth, data));
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isOccupied(ActionEvent position) {
        // Only entities of types 2 and 4 block a tile.
        return findMonsterAt(position) != null;
    }

    @Override
    public void onExperienceChanged(long current, long max) {
        Gdx.app.postRunnable(() -> updateXpBar(current, max));
    }

    @Override
    public void onPairUpdate(int first, int second, int third) {
        // Both tiles are read against the player's position at arrival, before posting.
        ActionEvent from = tileFromIndex(first);
        ActionEvent to = tileFromIndex(second);
        Gdx.app.postRunnable(() -> queueProjectile(third, from, to));
    }

    public boolean canMove(ActionEvent position, byte direction) {
        // canMove asks only the climb rule.
        return movementRules.canClimbInto(position, direction);
    }

    @Override
    public void onHealthChanged(int health) {
        Gdx.app.postRunnable(() -> setHealth(health));
    }

    public void queueRegion(int first, int second, int third) {
        // The arguments are x, y and z; rebuildGrid takes the floor first.
        Gdx.app.postRunnable(() -> rebuildGrid(third, first, second));
    }

    @Override
    public void onVolumeData(int first, int second, int third, short[][][] data) {
        Gdx.app.postRunnable(() -> applyMapSnapshot(data, first, second, third));
    }

    @Override
    public void onNamedUpdate(int index, int value, String text) {
        ActionEvent position = tileFromIndex(index);
        Gdx.app.postRunnable(() -> drawLabel(position, value, text));
    }

    @Override
    public void onStatusText(String text) {
        Gdx.app.postRunnable(() -> showStatusMessage(text));
    }

    @Override
    public void onDualBarsChanged(int entityId, int healthPercent, int manaPercent) {
        float ratioA = MathUtils.clamp(healthPercent / 100.0F, 0.0F, 1.0F);
        float ratioB = MathUtils.clamp(manaPercent / 100.0F, 0.0F, 1.0F);
        Gdx.app.postRunnable(() -> setActorBars(entityId, ratioA, ratioB));
    }

    public boolean hasSelectedThing() {
        // The player's own tile is tested for ownership.
        ActionEvent selected = gameState.getPlayerTile();
        if (selected == null) return false;
        return isOwnedAt(selected);
    }

    /**
      * Returns the ring-buffer slot for the given position, evicting whatever
      * position the slot held before.
      */
    public PackState placeCell(int x, int y, int z) {
        int width = mapWidth;
        int wrappedX = x % width;
        wrappedX = (wrappedX + width) % width;
        int height = mapHeight;
        // Same wrap on the height axis, so any y, including negatives, lands in 0..mapHeight-1.
        int wrappedY = y % height;
        wrappedY = (wrappedY + height) % height;

        PackState cell = grid[wrappedX][wrappedY];
        if (cell == null) return null;

        // The same position keeps its item id and occupants and only loses its tile entries.
        if (cell.getX() == x && cell.getY() == y && cell.getZ() == z) {
            cell.getEntries().clear();
        } else {
            // On eviction, actors still drawn at the old position are hidden and lose their move
            // state.
            IntArray seen = cell.getOccupants();
            if (seen != null && seen.size > 0) {
                for (int i = 0; i < seen.size; i++) {
                    int id = seen.get(i);
                    EntityView view = actorsById.get(id);
                    if (view == null) continue;
                    ActionEvent position = view.getPosition();
                    if (position != null
                            && position.getX() == cell.getX()
                            && position.getY() == cell.getY()
                            && position.getZ() == cell.getZ()) {
                        view.setVisible(false);
                        cooldownUntil.remove(id);
                        assignedTiles.remove(id);
                    }
                }
            }
            cell.reset();
            if (cell.getOccupants() != null) cell.getOccupants().clear();
            cell.setPosition(x, y, z);
        }
        return cell;
    }

    @Override
    public void onProgressValue(int index) {
        // index is 1-based; out-of-range values skip the array but still reach the HUD.
        if (index >= 1 && index <= hotkeySlots.length) hotkeySlots[index - 1] = 0;
        Gdx.app.postRunnable(() -> setQuickSlotAmount(index, 0));
    }

    @Override
    public void updateSprite(int id, int first, int second, int third, int fourth, int fifth,
                                                      int sixth, int seventh, int eighth, int ninth, int tenth, int eleventh) {
        EntityView view = actorsById.get(id);
        // Unknown ids are ignored.
        if (view == null) return;
        view.setAuraLevel(first);
        view.setAppearance(second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, eleventh);
    }

    public void startGlide(ActionEvent target) {
        closeOutfitShop();
        if (hud != null) {
            hud.setPanelOpen(true);
            hud.setChatVisible(false);
        }
        attackRequested = true;
        ActionEvent destination;
        // On an owned tile the glide aims at the tile below it, otherwise at the player's tile.
        if (isOwnedAt(target)) {
            destination = stepTile(target, DIR_SOUTH);
        } else {
            destination = gameState.getPlayerTile();
        }
        float scale = gameState.getBlockSize();
        float destX = destination.getX() * scale - offsetX * scale;
        float destY = destination.getY() * scale - offsetY * scale;
        Vector3 position = camera.position;
        float deltaX = destX - position.x;
        float deltaY = destY - position.y;
        // The glide runs only when the camera is level on x within 0.5 px and one block away on y
        // within 1 px; otherwise, or during a slide, everything is reset.
        boolean near = Math.abs(deltaX) < 0.5F && Math.abs(deltaY - scale) < 1F;
        if (cameraLocked || !near) {
            reset();
            if (hud != null) hud.setPanelOpen(false);
            attackRequested = false;
            awaitingTurn = false;
            glideInProgress = false;
            cameraLocked = false;
            playerRenderer.deactivate();
            return;
        }
        awaitingTurn = false;
        dragDirection = DIR_SOUTH;
        // The renderer walks facing south, index 2.
        playerRenderer.begin(2);
        float seconds = Math.max(0.001F, playerRenderer.getDuration() / 1_000F);
        bounceY = 0;
        bounceX = 0;
        dragX = destX;
        dragY = destY;
        velocityX = deltaX / seconds;
        velocityY = deltaY / seconds;
        dragStartX = Math.max(Math.abs(deltaX), Math.abs(deltaY));
        stepTimeLeft = seconds;
        cameraLocked = true;
        // The slide ends in render, which then closes the panel opened here.
        glideInProgress = true;
    }

    @Override
    public void onTripleBarsChanged(int entityId, int firstPercent, int secondPercent, int rank) {
        // The view is looked up before posting; unknown ids post nothing.
        EntityView view = actorsById.get(entityId);
        if (view != null)
            Gdx.app.postRunnable(() -> applyActorParams(view, firstPercent, secondPercent, rank));
    }

    @Override
    public void onSpriteValue(int id, int value) {
        // The raw value is passed without the percent conversion used by onHealthBarChanged.
        EntityView view = actorsById.get(id);
        if (view != null) view.setSingleBar(value);
    }

    public boolean isOwnedAt(ActionEvent position) {
        // A tile counts as owned when any of its tile entries is a ping-pong animation.
        if (position == null) return false;
        PackState state = findTile(position.getX(), position.getY(), position.getZ());
        if (state == null) return false;
        IntArray seen = state.getEntries();
        for (int i = 0; i < seen.size; i++) {
            int id = seen.get(i);
            SubOutfitAnimation anim = Assets.tileLoader.getTile(id);
            if (anim != null && anim.isPingPong()) {
                return true;
            }
        }
        return false;
    }

    public void detachHud() {
        // Detaching also removes the close callback set by attachHud.
        if (hud == null) return;
        hud.setAttached(false);
        hud.setOnClose(null);
    }

    @Override
    public void onRange(int first, int second) {
        // 1-based, as in onProgressValue.
        if (first >= 1 && first <= hotkeySlots.length) hotkeySlots[first - 1] = second;
        Gdx.app.postRunnable(() -> setQuickSlotAmount(first, second));
    }

    public boolean isBusy() {
        // Busy during a glide request, a smooth move or an active step, while the HUD is attached
        // or shows the message panel or logout confirmation, and while an outfit shop is open.
        if (attackRequested || slideInProgress || active) return true;
        if (hud != null) {
            if (hud.isAttached() || hud.isMessagePanelVisible() || hud.isLogoutConfirmVisible()) return true;
        }
        return outfitShop != null;
    }

    public void attachHud() {
        if (hud == null) return;
        // While attached, closing the HUD sends goodbye to the NPC.
        hud.setAttached(true);
        hud.setOnClose(() -> sayGoodbyeToNpc());
    }

    /**
     * Tap marker: the tile and the elapsedTime at which it appeared.
     */
    private static class FadingPopup {
        final ActionEvent cell;
        final float startTime;

        FadingPopup(ActionEvent cell, float startTime) {
            this.cell = cell;
            this.startTime = startTime;
        }
    }

    /**
     * A tile sprite drawn each frame: its animation, world origin and stack depth.
     */
    private static class ActorSlot {
        SubOutfitAnimation actorDef;
        float originX;
        float originY;
        int frame;
    }

    /**
     * A reversed tile's region and flipped draw rectangle for the current frame.
     */
    private static class Cell2 {
        TextureRegion region;
        float posX, posY, width, height;
    }

    /**
     * A light drawn additively: sprite, tile-centre position and tint.
     */
    private static class Badge {
        FrameAnimation sprite;
        float x, y;
        Color tint;
    }

    /**
     * An item sprite: startX and startY are the frame-0 draw origin, dx and dy the cell centre for
     * its light, accelX and accelY the width and negative height.
     */
    private static class MotionState {
        ItemAnimation body;
        float startX, startY, dx, dy, accelX, accelY;
    }

    /**
     * A trail effect started at offset on the elapsedTime clock; it ends after total() seconds.
     */
    private static class Cluster {
        final EffectAnimation path;
        final float offset;

        Cluster(EffectAnimation path, float offset) {
            this.path = path;
            this.offset = offset;
        }

        /** Sum of all frame durations of the animation. */
        float total() {
            float[] durations = path.durations;
            float sum = 0;
            for (float d : durations) {
                sum += d;
            }
            return sum;
        }
    }

    /**
     * Draw-order record: tile origin in world pixels, entity id, claim stamp and view.
     */
    private static final class SortEntry {
        float x, y;
        int index;
        long stamp;
        EntityView actor;
    }

    /**
     * A projectile drawn as one sprite moving in a straight line from one tile to another.
     */
    private static class ArcLabelLayout {
        final float startOffset;
        final float spacing;
        final TextureRegion glyphRegion;
        final float startLeft;
        final float startTop;
        final float centerX;
        final float centerY;
        final float width;
        final float height;
        final float angleDegrees;
        final float deltaX;
        final float deltaY;
        ArcLabelLayout(EffectAnimation path, float startOffsetIn,
                                      ActionEvent from, ActionEvent to, float scale) {
            startOffset = startOffsetIn;
            float dx = to.getX() - from.getX();
            float dy = to.getY() - from.getY();
            // Flight time in seconds grows with distance, 8 percent of a second per tile and at
            // least 0.15 s: from (0, 0) to (3, 4) is 5 tiles, 0.4 s.
            spacing = Math.max(0.15F, (float) Math.sqrt(dx * dx + dy * dy) * 0.08F);
            glyphRegion = path.spriteAt(0f);
            Vector2 offset = path.offsetAt(0f);
            width = glyphRegion.getRegionWidth();
            // The region height is negated, so a negative region height gives a positive height. The
            // same height shifts both tops.
            height = -glyphRegion.getRegionHeight();
            centerX = width / 2f;
            centerY = height / 2f;
            // Both ends use the frame-0 offset, so only the tile positions differ.
            startLeft = from.getX() * scale + offset.x;
            startTop = from.getY() * scale + offset.y + glyphRegion.getRegionHeight();
            float toLeft = to.getX() * scale + offset.x;
            float toTop = to.getY() * scale + offset.y + glyphRegion.getRegionHeight();
            deltaX = toLeft - startLeft;
            deltaY = toTop - startTop;
            // The angle follows the flight in the y-down world, plus 45 degrees.
            angleDegrees = MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees + 45f;
        }
        float progressAt(float t) {
            // 0 at launch and 1 once spacing seconds have passed.
            return MathUtils.clamp((t - startOffset) / spacing, 0f, 1f);
        }
    }
}
