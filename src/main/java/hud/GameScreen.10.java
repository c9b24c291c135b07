package hud;

import app.assets.Assets;
import app.assets.EffectAnimation;
import app.assets.FrameAnimation;
import app.assets.ItemAnimation;
import app.assets.SubOutfitAnimation;
import app.assets.TileMovementRules;
import app.cache.GameSettings;
import app.listener.ClientListener;
import app.listener.EntityView;
import app.listener.Layer;
import app.listener.PackState;
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import app.listener.StatusListener;
import app.listener.TilePosition;
import app.listener.Transformer;
import app.ui.OutfitShop;
import core.BaseScreen;
import core.Engine;
import math.MathUtil;
import math.Offset;
import math.Point;
import render.Camera;
import util.IntSet;
import util.LongIntMap;
import util.ObjectList;
import util.Pool;
import util.TimeUtils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import j$.util.concurrent.ConcurrentHashMap;
import java.util.Comparator;
import java.util.Map;

public class GameScreen extends BaseScreen implements Layer, StatusListener, SpriteListener, ClientListener, OutfitCallback {
  private static final Comparator<SortEntry> byDrop = GameScreen::compareNodes;
  private static final Comparator<SortEntry> byTrail = GameScreen::compareNodesByStamp;
  private final ObjectList<ArcLabelLayout> listeners = new ObjectList<>(false, 16);
  private byte activeDirection = -1;
  private byte dragDirection;
  private boolean[] cellClear = new boolean[0];
  private boolean dirty = true;
  private int anchorX2 = Integer.MIN_VALUE;
  private int levelIndex;
  private final LongIntMap<IntSet> activeBuckets = new LongIntMap<>();
  private final Pool<IntSet> bucketPool = new Pool<IntSet>() {
    @Override
    protected IntSet create() {
      return new IntSet(false, 4);
    }
  };
  private final ObjectList<ActorSlot> burstList = new ObjectList<>(false, 256);
  private final ObjectList<ActorSlot> backSprites = new ObjectList<>(false, 128);
  private final ObjectList<MotionState> motionStates = new ObjectList<>(false, 128);
  private final Pool<MotionState> motionPool = new Pool<MotionState>() {
    @Override
    protected MotionState create() {
      return new MotionState();
    }
  };
  private final Map<Integer, EntityView> actorsById = new ConcurrentHashMap<>();
  private final ChatPanel hud;
  private OutfitShop board;
  private Label statusLabel;
  private Table infoTable;
  private static class ActorSlot {
    SubOutfitAnimation actorDef;
    float originX;
    float originY;
    int frame;
  }
  private int hintCount = 0;
  private int activeFloor = -1;
  private long elapsedMs = 0L;
  private int lastTileIndex = -1;
  private float offsetX;
  private float offsetY;
  private float bounceX;
  private float bounceY;
  private float dragX;
  private float dragY;
  private float glideDuration;
  private boolean cameraLocked;
  private float dragStartX;
  private float velocityX;
  private float velocityY;
  private PackState[][] grid;
  private int mapWidth;
  private int cols;
  private boolean awaitingTurn;
  private final int[] pressedKeys;
  private int fallbackX;
  private int comboCount;
  private int maxX;
  private int dragStartX2;
  private int dragStartY;
  private int mapOriginY;
  private boolean attackRequested;
  private TilePosition hoverTile;
  private Byte anchorKey;
  private int lastAnchor;
  private float fadeAlpha;
  private float cameraTargetX;
  private final ConcurrentHashMap<Integer, Long> durationMs;
  private final ConcurrentHashMap<Integer, Long> cooldownUntil;
  private final ConcurrentHashMap<Integer, TilePosition> assignedTiles;
  private long lastCheckpointTime;
  private float arrowAngle;
  private int cachedX;
  private boolean colDirty;
  private boolean colDone;
  private boolean active;
  private static class FadingPopup {
    final TilePosition cell;
    final float startTime;

    FadingPopup(TilePosition cellIn, float startIn) {
      cell = cellIn;
      startTime = startIn;
    }
  }

  private static class Cluster {
    final EffectAnimation path;
    final float offset;

    Cluster(EffectAnimation pathIn, float offsetIn) {
      path = pathIn;
      offset = offsetIn;
    }

    float total() {
      float[] durations = path.durations;
      float total = 0f;
      // The sum of all frame durations. An empty durations array gives 0.
      for (float d : durations) total += d;
      return total;
    }
  }

  private final GameSettings gameState;
  private final TileMovementRules cellFactory;
  private final int bufferSize;
  private static final class SortEntry {
    float x;
    float y;
    int index;
    long stamp;
    EntityView actor;
  }

  private final Transformer backgroundRenderer;
  private final PlayerRenderer camera2;
  private final Camera camera;

  @Override
  public void onIndexes(int[] indices) {
    int[] keys = pressedKeys;
    // Copies only as many keys as both arrays can hold, so a longer update is truncated and a
    // shorter one leaves the tail untouched. The full array still goes to the posted task.
    System.arraycopy(indices, 0, keys, 0, Math.min(indices.length, keys.length));
    Engine.Logger.post(() -> setTileIndices(indices));
  }

  public ChatPanel getHud() {
    return hud;
  }

  @Override
  public void onFrameStart() {
    Engine.Logger.post(() -> refreshIfIdle());
  }

  public void applyArrayUpdate(int first, int second, int third, int[] values) {
    Engine.Logger.post(() -> updateRoute(values, first, second, third));
  }

  @Override
  public void onTimeChanged(int time) {
    Engine.Logger.post(() -> applyTime(time));
  }

  public void handleDrag(int pointer, int flagA, int flagB, int x, int y, int flagC) {
    // A glide or collision step is already running, so drags are ignored until it ends.
    if (colDone || colDirty) return;
    TilePosition tile = tileUnderCamera();

    int tileX = tile.getX();
    int tileY = tile.getY();
    int deltaX = x - tileX;
    int deltaY = y - tileY;

    // Only the tile under the camera or one of its eight neighbours is accepted. A farther drag,
    // or any drag while inactive, cancels the input state instead.
    if (Math.abs(deltaX) > 1 || Math.abs(deltaY) > 1 || !active) {
      if (!colDirty) reset();
      return;
    }
    // Dragging back onto the current tile with unchanged flags is a no-op and only resets the
    // input state.
    if (deltaX == 0 && deltaY == 0 && flagB == flagC) {
      if (!colDirty) reset();
      return;
    }
    byte direction;
    // Dragging onto the current tile with changed flags turns opposite to the last drag direction.
    if (deltaX == 0 && deltaY == 0) {
      direction = oppositeDirection(dragDirection);
    } else if (Math.abs(deltaX) > Math.abs(deltaY)) {
      direction = deltaX > 0 ? (byte) 101 : (byte) 103;
    } else {
      direction = deltaY > 0 ? (byte) 102 : (byte) 100;
    }
    queueMove(x, y, direction);
  }

  public void refreshSprite(EntityView view) {
    // Every badge is cleared first, so at most the given view ends up marked.
    for (EntityView other : actorsById.values()) {
      if (other != null) other.setBadgeType(0);
    }
    if (view == null) return;
    boolean nearby = gameState.getLayer();
    boolean remote = gameState.getAutoRotate();
    if (!(nearby || remote)
        && (GameSettings.isModeTwoOrFour(view.getUnitType())
        || (GameSettings.isModeOne(view.getUnitType()) && gameState.isMarkAllEnabled()))) {
      view.setBadgeType(3);
    }
  }

  @Override
  public void onCellUpdate(int first, int second, int third) {
    Engine.Logger.post(() -> applyCellUpdate(first, second, third));
  }

  @Override
  public void onProgress(int progress) {
    Engine.Logger.post(() -> applyProgress(progress));
  }

  public boolean hasTileAt(TilePosition position) {
    if (position == null) return false;
    PackState state = findTile(position.getX(), position.getY(), position.getZ());
    return state != null && state.getCount() > 0;
  }

  public void clearAll() {
    for (EntityView view : actorsById.values()) {
      if (view != null) view.setVisible(false);
    }
    cooldownUntil.clear();
    assignedTiles.clear();
    lastTileIndex = -1;
  }

  @Override
  public void moveSprite(int spriteId, int value) {
    EntityView view = actorsById.get(spriteId);
    if (view == null) return;

    TilePosition from;
    // A pending assignment from an earlier move wins over the view's reported position, because
    // the view may not have caught up with the last move yet.
    if (assignedTiles.containsKey(spriteId)) {
      from = assignedTiles.get(spriteId);
    } else {
      from = view.getPosition();
    }
    TilePosition to = offsetTile(from, value);

    // The sprite's id is moved from the old cell's seen set to the new one, so placeCell can find
    // it later when the cell is evicted.
    if (from != null) {
      PackState fromState = findTile(from.getX(), from.getY(), from.getZ());
      if (fromState != null) fromState.removeSeen(spriteId);
    }
    if (to != null) {
      assignedTiles.put(spriteId, to);
      PackState toState = findTile(to.getX(), to.getY(), to.getZ());
      if (toState != null) toState.markSeen(spriteId);
    } else {
      assignedTiles.remove(spriteId);
    }

    float speed = gameState.getBlockSize();
    // The view's max value is read as milliseconds. For example, 400 gives a 0.4 second move.
    float duration = view.getMaxValue() / 1_000f;
    view.startMove(value, speed, duration);

    // The cooldown ends 120 ms after the move itself would finish. With a 0.4 s move it ends now +
    // 520 ms.
    long until = TimeUtils.now() + (long) (duration * 1_000f) + 120L;
    cooldownUntil.put(spriteId, until);
    durationMs.put(spriteId, until);
  }

  public void allocateRing() {
    int width = gameState.getTilesWide();
    int height = gameState.getTilesHigh();
    // The ring is the visible tile area plus a margin of 8 on each axis, so a 15x11 view allocates
    // 23x19 slots. Every slot starts with ids (-1, -1, -1), a position that real lookups never
    // match until placeCell claims it.
    mapWidth = width + 8;
    cols = height + 8;
    grid = new PackState[mapWidth][cols];

    for (int col = 0; col < mapWidth; col++) {
      for (int row = 0; row < cols; row++) {
        grid[col][row] = new PackState(-1, -1, -1);
      }
    }

    fallbackX = gameState.getProfileMajor();
    comboCount = gameState.getProfileMinor();
    levelIndex = gameState.getProfilePatch();
    // These extreme values act as empty bounds, so the first real coordinate compared against them
    // replaces them.
    maxX = Integer.MAX_VALUE;
    dragStartX2 = Integer.MIN_VALUE;
    dragStartY = Integer.MAX_VALUE;
    mapOriginY = Integer.MIN_VALUE;

    System.out.println("[RingBuffer] Memória alocada com sucesso: " + mapWidth + "x" + cols);
  }

  @Override
  public void onLabelChange(int id, String text) {
    Engine.Logger.post(() -> applyLabelText(id, text));
  }

  @Override
  public void onTileData(int first, int second, int third, int fourth, short[][] data) {
    Engine.Logger.post(() -> applyTileData(second, third, first, fourth, data));
  }

  public void markDirty() {
    dirty = true;
  }

  public boolean isOccupied(TilePosition position) {
    return findMonsterAt(position) != null;
  }

  @Override
  public void onRangeUpdate(long first, long second) {
    Engine.Logger.post(() -> forwardSync(first, second));
  }

  @Override
  public void onPairUpdate(int first, int second, int third) {
    // Indices are resolved to tiles on the calling thread, before the posted task runs.
    TilePosition from = tileFromIndex(first);
    TilePosition to = tileFromIndex(second);
    Engine.Logger.post(() -> queueProjectile(third, from, to));
  }

  public boolean canMove(TilePosition position, byte direction) {
    return cellFactory.canClimbInto(position, direction);
  }

  @Override
  public void onSoundPlayed(int sound) {
    Engine.Logger.post(() -> setStep(sound));
  }

  public void queueRegion(int first, int second, int third) {
    Engine.Logger.post(() -> refillRegion(third, first, second));
  }

  @Override
  public void onVolumeData(int first, int second, int third, short[][][] data) {
    Engine.Logger.post(() -> applyVolume(data, first, second, third));
  }

  @Override
  public void onNamedUpdate(int index, int value, String text) {
    TilePosition position = tileFromIndex(index);
    Engine.Logger.post(() -> drawLabel(position, value, text));
  }

  @Override
  public void onStatusText(String text) {
    Engine.Logger.post(() -> applyStatusText(text));
  }

  @Override
  public void onMapChanged(int first, int second, int third) {
    // Percent values are converted to 0..1 and clamped. For example, 150 becomes 1 and -20 becomes
    // 0.
    float ratioA = MathUtil.clamp(second / 100.0F, 0.0F, 1.0F);
    float ratioB = MathUtil.clamp(third / 100.0F, 0.0F, 1.0F);
    Engine.Logger.post(() -> moveActor(first, ratioA, ratioB));
  }

  public boolean hasSelectedThing() {
    TilePosition selected = gameState.getViewConfig();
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
    int height = cols;
    // Same wrap on the height axis, so any y, including negatives, lands in 0..cols-1.
    int wrappedY = y % height;
    wrappedY = (wrappedY + height) % height;

    PackState cell = grid[wrappedX][wrappedY];
    if (cell == null) return null;

    // The slot already holds this exact position, so only its entries are emptied and its seen set
    // and the actors on it are left alone.
    if (cell.getKind() == x && cell.getGroup() == y && cell.getIndex() == z) {
      cell.getEntries().clear();
    } else {
      IntSet seen = cell.getSeenSet();
      if (seen != null && seen.size > 0) {
        for (int i = 0; i < seen.size; i++) {
          int id = seen.get(i);
          EntityView view = actorsById.get(id);
          if (view == null) continue;
          TilePosition position = view.getPosition();
          // Only actors whose current position still equals the evicted cell are hidden. An id in
          // the seen set that has already moved elsewhere is kept visible.
          if (position != null
              && position.getX() == cell.getKind()
              && position.getY() == cell.getGroup()
              && position.getZ() == cell.getIndex()) {
            view.setVisible(false);
            cooldownUntil.remove(id);
            assignedTiles.remove(id);
          }
        }
      }
      // Reset runs before setIds, so the slot is cleared first and only then takes the new
      // position's identity.
      cell.reset();
      if (cell.getSeenSet() != null) cell.getSeenSet().clear();
      cell.setIds(x, y, z);
    }
    return cell;
  }

  @Override
  public void onProgressValue(int index) {
    // The index is 1-based, and out-of-range indices skip the local array but are still posted.
    if (index >= 1 && index <= pressedKeys.length) pressedKeys[index - 1] = 0;
    Engine.Logger.post(() -> clearRangeStep(index));
  }

  @Override
  public void updateSprite(int id, int first, int second, int third, int fourth, int fifth,
                           int sixth, int seventh, int eighth, int ninth, int tenth, int eleventh) {
    EntityView view = actorsById.get(id);
    if (view == null) return;
    view.setAuraLevel(first);
    view.setAppearance(second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, eleventh);
  }

  public void startGlide(TilePosition target) {
    releaseRenderer();
    if (hud != null) {
      hud.setPanelOpen(true);
      hud.setChatVisible(false);
    }
    attackRequested = true;
    TilePosition destination;
    // A ping-pong tile is entered from the tile stepped in direction 102 from it. Any other target
    // uses the configured view tile.
    if (isOwnedAt(target)) {
      destination = stepTile(target, (byte) 102);
    } else {
      destination = gameState.getViewConfig();
    }
    float scale = gameState.getBlockSize();
    float destX = destination.getX() * scale - offsetX * scale;
    float destY = destination.getY() * scale - offsetY * scale;
    Point position = camera.position;
    float deltaX = destX - position.x;
    float deltaY = destY - position.y;
    // Gliding is allowed only when the camera sits level with the destination horizontally, within
    // 0.5, and about one tile away vertically, within 1. Otherwise all glide state is unwound.
    boolean near = Math.abs(deltaX) < 0.5F && Math.abs(deltaY - scale) < 1F;
    if (cameraLocked || !near) {
      reset();
      if (hud != null) hud.setPanelOpen(false);
      attackRequested = false;
      awaitingTurn = false;
      colDirty = false;
      cameraLocked = false;
      camera2.deactivate();
      return;
    }
    awaitingTurn = false;
    dragDirection = 102;
    camera2.begin(2);
    // The duration is read as milliseconds and floored at 1 ms. This keeps the velocity division
    // from dividing by zero.
    float seconds = Math.max(0.001F, camera2.getDuration() / 1_000F);
    bounceY = 0;
    bounceX = 0;
    dragX = destX;
    dragY = destY;
    velocityX = deltaX / seconds;
    velocityY = deltaY / seconds;
    dragStartX = Math.max(Math.abs(deltaX), Math.abs(deltaY));
    glideDuration = seconds;
    cameraLocked = true;
    colDirty = true;
  }

  @Override
  public void onRegionChanged(int id, int first, int second, int third) {
    EntityView view = actorsById.get(id);
    if (view != null)
      Engine.Logger.post(() -> applyActorParams(view, first, second, third));
  }

  @Override
  public void onSpriteValue(int id, int value) {
    EntityView view = actorsById.get(id);
    if (view != null) view.setSingleBar(value);
  }

  public boolean isOwnedAt(TilePosition position) {
    if (position == null) return false;
    PackState state = findTile(position.getX(), position.getY(), position.getZ());
    if (state == null) return false;
    IntSet seen = state.getEntries();
    // Scans the entries for a tile animation marked ping-pong. An empty or missing cell yields
    // false.
    for (int i = 0; i < seen.size; i++) {
      int id = seen.get(i);
      SubOutfitAnimation anim = Assets.tileLoader.get(id);
      if (anim != null && anim.isPingPong()) {
        return true;
      }
    }
    return false;
  }

  public void detachHud() {
    if (hud == null) return;
    hud.setEnabled(false);
    hud.setOnClose(null);
  }

  @Override
  public void onRange(int first, int second) {
    // Same 1-based bounds check as onProgressValue. The posted step runs even when the index is
    // out of range.
    if (first >= 1 && first <= pressedKeys.length) pressedKeys[first - 1] = second;
    Engine.Logger.post(() -> applyRangeStep(first, second));
  }

  public boolean isBusy() {
    if (attackRequested || colDone || active) return true;
    if (hud != null) {
      if (hud.isEnabled() || hud.isMessagePanelVisible() || hud.isReady()) return true;
    }
    return board != null;
  }

  public void attachHud() {
    if (hud == null) return;
    hud.setEnabled(true);
    hud.setOnClose(() -> onHudClosed());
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

  private static class MotionState {
    ItemAnimation body;
    float startX;
    float startY;
    float dx;
    float dy;
    float accelX;
    float accelY;
  }

  private static class ArcLabelLayout {
    final float startOffset;
    final float spacing;
    final com.badlogic.gdx.graphics.g2d.o_2 glyphRegion;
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
                   TilePosition from, TilePosition to, float scale) {
      startOffset = startOffsetIn;
      float dx = to.getX() - from.getX();
      float dy = to.getY() - from.getY();
      // Spacing grows with the straight-line tile distance but never drops below 0.15. A distance
      // of 5 gives 0.4.
      spacing = Math.max(0.15F, (float) Math.sqrt(dx * dx + dy * dy) * 0.08F);
      glyphRegion = path.spriteAt(0f);
      Offset offset = path.offsetAt(0f);
      width = glyphRegion.c();
      // The region's b() is negated for the height, so a negative b() gives a positive height. The
      // same b() shifts both tops.
      height = -glyphRegion.b();
      centerX = width / 2f;
      centerY = height / 2f;
      startLeft = from.getX() * scale + offset.x;
      startTop = from.getY() * scale + offset.y + glyphRegion.b();
      float toLeft = to.getX() * scale + offset.x;
      float toTop = to.getY() * scale + offset.y + glyphRegion.b();
      deltaX = toLeft - startLeft;
      deltaY = toTop - startTop;
      // Converts radians to degrees, then adds 45, which offsets the angle for the glyph's drawn
      // orientation.
      angleDegrees = MathUtil.atan2(dy, dx) * 57.295776F + 45f;
    }
    float progressAt(float t) {
      // Progress stays at 0 until startOffset, then reaches 1 after spacing more time units.
      return MathUtil.clamp((t - startOffset) / spacing, 0f, 1f);
    }
  }
}
