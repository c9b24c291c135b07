package hud;

import util.MathUtil;
import common.ObjectList;
import common.ObjectStore;
import common.StoredItem;
import common.TimeUtils;

import model.BoardCallbacks;
import app.listener.ClientListener;
import model.CrashHandler;
import app.listener.EntityView;
import app.listener.FloatingText;
import app.listener.Layer;
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import model.Vector3;

import assets.AssetLoader;
import app.assets.Assets;
import app.assets.FrameAnimation;
import game.GameServices;
import app.cache.GameSettings;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import core.BaseScreen;
import core.Engine;
import core.Platform;
import j$.util.concurrent.ConcurrentHashMap;
import j$.util.concurrent.ConcurrentMap$_EL;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import view.Viewport;
import render.Camera;
import render.Texture2;

public class GameScreen extends BaseScreen implements Layer, CrashHandler, SpriteListener, ClientListener, Overlay {
	// ── Câmera ───────────────────────────────────────────────────────────────
	public  static float savedZoom;

	private static final Comparator<SortEntry> byTrail = (a, b) -> compareSortEntries(a, b);

	private static final byte[] DIRECTIONS = { 100, 101, 102, 103 };

	// ── Estado de movimento ──────────────────────────────────────────────────
	private Vector3       lastPoint;
	private Vector3       hoverCell;

	// ── Tap longo (menu de ação) ──────────────────────────────────────────────
	private Group         actionGroup;

	private int tileMinX;
	private int tileMinY;
	private int tileMaxX;
	private int tileMaxY;

	private final ObjectList<ArcLabelLayout> listeners =
			new ObjectList<>(false, 16);

	private long frameTime = 0L;

	private byte activeDirection = -1;

	private final ObjectStore<StoredItem> storedItems = new ObjectStore<>();

	private final Map<Integer, EntityView> actorsById   = new ConcurrentHashMap<>();

	private final Deque<Byte>            pathQueue   = new ArrayDeque<>();

	private final ObjectList<FadingPopup> fadingPopups =
			new ObjectList<>(false, 16);

	private final ObjectList<SortEntry> dropList          = new ObjectList<>(false, 256, SortEntry.class);
	private final ObjectList<SortEntry> closedNodes        = new ObjectList<>(false, 512, SortEntry.class);

	private byte  activeKey            = 102;
	private float elapsed           = 0.0f;

	private boolean  attached = false;

	// ── Transição de mapa ────────────────────────────────────────────────────
	private int     pendingMap  = -1;
	private boolean transitioning  = false;
	private Vector3           pendingTile   = null;
	private int               lastFacedTargetId    = -1;

	private float            cachedOffsetX, cachedOffsetY;

	private float elapsedTime;
	private float cameraY;
	private boolean cameraLocked;
	private boolean awaitingTurn;
	private boolean hasTarget;
	private boolean boardFrozen;
	private Vector3 fromCell;
	private Vector3 nextTile;
	private int holdCount;
	private int bestDistance;
	private boolean   walking;
	private Vector3       arrowCell;
	private int anchorIndex;
	private float playerPixelX;
	private float playerPixelY;
	private boolean connected;
	private int countdown;
	private final ConcurrentHashMap<Integer, Long> cooldownUntil;
	private final ConcurrentHashMap<Integer, Vector3> assignedTiles;
	private long lastSyncMs;
	private Vector3 anchor;
	private long anchorTimeMs;
	private boolean anchorActive;
	private float anchorTimer;
	private final ObjectList<Badge> badges;
	private int badgeCount;
	private int hoverX;
	private int hoverY;
	private Vector3 hoverCell2;
	private float pathTime;
	private Vector3       cursorCell;
	private String statusText;
	private boolean statusVisible;
	private float fadeAlpha;
	private boolean fading;
	private float shakeX;
	private float shakeY;
	private boolean hudDirty;
	private boolean minimapDirty;
	private final List<Vector3> highlightedTiles;
	private int hp;
	private int maxHp;
	private int ep;
	private int maxEp;
	private int level;
	private long colTimeMs;
	private boolean colDirty;
	private boolean colDone;
	public final GameServices services;
	private final BoardCallbacks boardCallbacks;
	private final GameSettings gameState;
	private final PathFinder pathFinder;
	private final int screenId;
	private final FloatingText backgroundRenderer;
	private final PlayerRenderer    camera2;
	private final Camera camera;
	private final Viewport viewport;
	private final Stage stage;

	// ── HUD ──────────────────────────────────────────────────────────────────
	private final ChatPanel  hud;
	private final AssetLoader assetLoader;
	private Label statusLabel;
	private Table statusTable;
	private com.badlogic.gdx.graphics.g2d.m_2             activeBatch;

	private static class FadingPopup {
		final Vector3 cell;
		final float startTime;

		FadingPopup(Vector3 cell, float startTime) {
			this.cell = cell;
			this.startTime = startTime;
		}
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

	// ── Tap longo (menu de ação) ──────────────────────────────────────────────

	private void showActionMenu(Vector3 tile, float x, float y, boolean showApproach, boolean showMove, boolean showFollow) {
		fadeOutAndRemove();
		fadingPopups.add(new FadingPopup(tile, elapsedTime));
		float blockSize = gameState.getBlockSize();
		actionGroup = new Group();
		boolean isAndroid;
		if (Engine.logger.getApplicationType() == Platform.ApplicationType.Android) {
			isAndroid = true;
		} else {
			isAndroid = false;
		}
		float scale;
		if (isAndroid) {
			// Only on Android are the icons scaled by the zoom factor. On desktop they keep the
			// block size.
			scale = gameState.zoomScale;
		} else {
			scale = 1.0F;
		}
		float iconSize = blockSize * scale;
		Function buttonFactory = new PanelMapper(iconSize, isAndroid);
		// Follow is never offered while auto-rotate is on.
		boolean showTarget = gameState.getAutoRotate() ? false : showFollow;
		EntityView entity = findEntityAt(tile);
		boolean showAttack;
		if (entity != null) {
			int type = entity.getUnitType();
			if (GameSettings.isModeThree(type)) {
				showTarget = false;
			}
			// A mode-one entity counts as a rival only while auto-rotate is on, and never when its
			// name matches the local status text, which is the player's own name.
			boolean rivalPlayer = GameSettings.isModeOne(type) && gameState.getAutoRotate() && !entity.getName().equals(gameState.getStatusText());
			// Entidade inimiga: só fica a opção de ataque
			if (GameSettings.isModeTwoOrFour(type) || rivalPlayer) {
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
		float btnX;
		if (showMove) {
			Actor actor = (ImageButton) buttonFactory.apply(Assets.moveIcon);
			actor.setPosition(0.0F, 0.0F);
			actor.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float clickX, float clickY) {
					// Move: the old route and popups are discarded before pathing, so an empty or
					// null route leaves the player standing still instead of finishing a stale
					// path.
					GameScreen.getMoveQueue(GameScreen.this).clear();
					GameScreen.getFadingPopups(GameScreen.this).clear();
					GameScreen.setSelectedTile(GameScreen.this, tile);
					GameScreen.setMoving(GameScreen.this, true);
					List<Byte> route = GameScreen.getAssetCache(GameScreen.this).findPath(GameScreen.getWorldView(GameScreen.this).getViewConfig(), tile, true, true);
					if (route != null) {
						GameScreen.getMoveQueue(GameScreen.this).addAll(route);
					}
					GameScreen.closeActionMenu(GameScreen.this);
				}
			});
			actionGroup.addActor(actor);
			btnX = 0.0F + iconSize;
		} else {
			btnX = 0.0F;
		}
		if (showApproach) {
			Actor actor = (ImageButton) buttonFactory.apply(Assets.approachIcon);
			actor.setPosition(btnX, 0.0F);
			actor.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float clickX, float clickY) {
					GameScreen.getMoveQueue(GameScreen.this).clear();
					GameScreen.getFadingPopups(GameScreen.this).clear();
					GameScreen.setMoving(GameScreen.this, false);
					GameScreen.setSelectedTile(GameScreen.this, tile);
					GameScreen screen = GameScreen.this;
					// fromCell is kept only when the tile itself can be entered. Otherwise the
					// route stops next to the tile.
					GameScreen.setPathTarget(screen, screen.canMoveTo(tile) ? tile : null);
					List<Byte> route = GameScreen.getAssetCache(GameScreen.this).findPathNear(GameScreen.getWorldView(GameScreen.this).getViewConfig(), tile, true);
					if (route != null) {
						GameScreen.getMoveQueue(GameScreen.this).addAll(route);
					}
					GameScreen.closeActionMenu(GameScreen.this);
				}
			});
			actionGroup.addActor(actor);
			btnX += iconSize;
		}
		if (showTarget) {
			Actor actor = (ImageButton) buttonFactory.apply(Assets.targetIcon);
			actor.setPosition(btnX, 0.0F);
			actor.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float clickX, float clickY) {
					GameScreen.stopAutoAction(GameScreen.this);
					GameScreen.getMoveQueue(GameScreen.this).clear();
					GameScreen.getFadingPopups(GameScreen.this).clear();
					GameScreen.setMoving(GameScreen.this, false);
					GameScreen.setPathTarget(GameScreen.this, null);
					GameScreen.setTargetTile(GameScreen.this, null);
					GameScreen.setFollowUp(GameScreen.this, true);
					GameScreen.setHoverTile(GameScreen.this, tile);
					Vector3 playerTile = GameScreen.getWorldView(GameScreen.this).getViewConfig();
					// The player walks to a tile next to the target first. When followPath does
					// not end on that tile, the route is unusable and follow mode is cancelled.
					Vector3 approachTile = GameScreen.findApproachTile(GameScreen.this, playerTile, tile);
					if (approachTile != null) {
						if (!approachTile.equals(playerTile)) {
							List<Byte> route = GameScreen.getAssetCache(GameScreen.this).findPath(playerTile, approachTile, true, true);
							if (route == null || !approachTile.equals(GameScreen.followPath(GameScreen.this, playerTile, route))) {
								GameScreen.setFollowUp(GameScreen.this, false);
								GameScreen.setHoverTile(GameScreen.this, null);
								GameScreen.closeActionMenu(GameScreen.this);
								return;
							}
							GameScreen.setSelectedTile(GameScreen.this, approachTile);
							GameScreen.getMoveQueue(GameScreen.this).clear();
							GameScreen.getMoveQueue(GameScreen.this).addAll(route);
						} else {
							GameScreen.setSelectedTile(GameScreen.this, null);
							GameScreen.getMoveQueue(GameScreen.this).clear();
						}
						GameScreen.setFollowUp(GameScreen.this, true);
						GameScreen.setHoverTile(GameScreen.this, tile);
					}
					GameScreen.closeActionMenu(GameScreen.this);
				}
			});
			actionGroup.addActor(actor);
			btnX += iconSize;
		}
		if (showAttack) {
			Actor actor = (ImageButton) buttonFactory.apply(Assets.attackIcon);
			actor.setPosition(btnX, 0.0F);
			actor.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float clickX, float clickY) {
					// The menu is closed before the attack branch runs, because the early return
					// below skips the close.
					GameScreen.closeActionMenu(GameScreen.this);
					if (GameScreen.getWorldView(GameScreen.this).getUpdateCheck()) {
						GameScreen.stopAutoAction(GameScreen.this);
						GameScreen.getMoveQueue(GameScreen.this).clear();
						GameScreen.getFadingPopups(GameScreen.this).clear();
						GameScreen.setMoving(GameScreen.this, false);
						GameScreen.setPathTarget(GameScreen.this, null);
						GameScreen.setTargetTile(GameScreen.this, null);
						Vector3 playerTile = GameScreen.getWorldView(GameScreen.this).getViewConfig();
						Vector3 approachTile = GameScreen.findApproachTile(GameScreen.this, playerTile, tile);
						if (approachTile != null) {
							if (!approachTile.equals(playerTile)) {
								List<Byte> route = GameScreen.getAssetCache(GameScreen.this).findPath(playerTile, approachTile, true, true);
								if (route == null || !approachTile.equals(GameScreen.followPath(GameScreen.this, playerTile, route))) {
									GameScreen.setFollowUp(GameScreen.this, false);
									GameScreen.setHoverTile(GameScreen.this, null);
									return;
								}
								GameScreen.setSelectedTile(GameScreen.this, approachTile);
								GameScreen.getMoveQueue(GameScreen.this).clear();
								GameScreen.getMoveQueue(GameScreen.this).addAll(route);
							} else {
								GameScreen.setSelectedTile(GameScreen.this, null);
								GameScreen.getMoveQueue(GameScreen.this).clear();
							}
							GameScreen.setFollowUp(GameScreen.this, true);
							GameScreen.setHoverTile(GameScreen.this, tile);
						}
					} else {
						GameScreen.stopAutoAction(GameScreen.this);
						try {
							GameScreen.getBoardCallbacks(GameScreen.this).sendRangedAttack(entity.getUid());
						} catch (Exception exc) {
							Engine.logger.error("GameScreen", "Falha ao enviar ataque Ranged", exc);
						}
					}
				}
			});
			actionGroup.addActor(actor);
			btnX += iconSize;
		}
		if (entity != null && GameSettings.isSingleMode(entity.getUnitType())) {
			Actor actor = (ImageButton) buttonFactory.apply(Assets.chatIcon);
			actor.setPosition(btnX, 0.0F);
			actor.addListener(new ClickListener() {
				private void openChat(EntityView target) {
					GameScreen.getHudOf(GameScreen.this).openNpcChat(target.getName());
				}

				@Override
				public void clicked(InputEvent event, float clickX, float clickY) {
					GameScreen.closeActionMenu(GameScreen.this);
					// Opening the chat is posted to run after the current input event finishes,
					// not inside the click handler.
					Engine.logger.postRunnable(() -> openChat(entity));
				}
			});
			actionGroup.addActor(actor);
			btnX += iconSize;
		}
		// The menu is centred on the touch point and clamped inside the stage. For example, three
		// 48 px icons give btnX = 144, so at x = 20 the menu starts at 0, not at -52.
		float menuX = MathUtil.clamp(x - btnX / 2.0F, 0.0F, stage.getWidth() - btnX);
		float halfBlock = blockSize / 2.0F;
		float menuY = y + halfBlock + 4.0F;
		// Sem espaço acima: o menu vai para baixo da célula e a seta é invertida
		boolean below;
		// With no room above the cell, the menu is placed below it and the arrow is flipped
		// vertically. The arrow always points at the cell.
		if (menuY + iconSize > stage.getHeight()) {
			menuY = y - halfBlock - iconSize - 4.0F;
			below = true;
		} else {
			below = false;
		}
		Texture2 arrowTexture = Assets.arrowTexture;
		if (arrowTexture != null) {
			com.badlogic.gdx.graphics.g2d.o_2 aimReg = new com.badlogic.gdx.graphics.g2d.o_2(arrowTexture);
			if (below) {
				aimReg.a(false, true);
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
		// The menu starts fully transparent so the 0.2 s fade-in is visible. It is also brought to
		// the front so it draws over other stage actors.
		actionGroup.getColor().a = 0.0F;
		stage.addActor(actionGroup);
		actionGroup.toFront();
		actionGroup.addAction(Actions.fadeIn(0.2F));
	}

	static Viewport getUiCache(GameScreen screen) { return screen.viewport; }

	private void closeNpcChat() {
		try { boardCallbacks.closeChatFromEsc(); }
		catch(Exception exc) { Engine.logger.error("NpcChat", "Falha ao fechar chat NPC via ESC", exc); }
	}

	private void forwardInputTouch(int x, int y, int pointer) {
		hud.dispatchInput(x, y, pointer);
	}

	/**
	 * Row-major index within the visible window, centred on the player's profile position. For
	 * example, wide = 9 with the profile at x = 50 gives startX = 46, so idx 10 maps to relX 1 and
	 * relY 1, that is (47, startY + 1).
	 */
	private Vector3 tileFromIndex(int idx) {
		int wide = gameState.getTilesWide();
		int high = gameState.getTilesHigh();
		int relX = idx % wide;
		int relY = idx / wide;

		int startX = gameState.getProfileX() - (wide / 2);
		int startY = gameState.getProfileY() - (high / 2);

		return new Vector3(startX + relX, startY + relY, gameState.getProfilePatch());
	}

	public static void flushEvent(GameScreen instance, int a, int b, int c, int d, int e, long f, long g, long h, int i, int j) {
		instance.applyPlayerState(a, b, c, d, e, f, g, h, i, j);
	}

	static void setPendingIndex(GameScreen instance, int val) { instance.pendingMap = val; }

	private EntityView findMonsterAt(Vector3 tile) {
		if (tile == null) return null;
		for (EntityView actor : actorsById.values()) {
			if (actor == null || !actor.isVisible()) continue;
			if (!isMovingState(actor.getUnitType())) continue;

			// A reserved tile in assignedTiles takes precedence over the entity's reported
			// position.
			Vector3 actorTile = assignedTiles.containsKey(actor.getUid())
					? assignedTiles.get(actor.getUid())
					: actor.getPosition();
			if (actorTile != null && actorTile.equals(tile)) return actor;
		}
		return null;
	}

	private void forwardDrag(int x, int y, int dx, int dy) {
		hud.handleShortcut(x, y, dx, dy);
	}

	private void selectTile(Vector3 tile) {
		if (tile == null) return;
		// Tiles on another floor are ignored. Selecting a tile resets any chase or follow state
		// and starts a fresh path.
		if (tile.z() != gameState.getProfilePatch()) return;

		fadingPopups.clear();
		pathQueue.clear();
		hasTarget   = false;
		fromCell    = null;
		nextTile    = tile;
		lastPoint = tile;
		holdCount    = 0;

		bestDistance = pathFinder.distance(gameState.getViewConfig(), nextTile);
		updatePath();
	}

	static void setTargetTile(GameScreen instance, Vector3 val) { instance.nextTile = val; }

	private EntityView findEntityAt(Vector3 tile) {
		if (tile == null) return null;
		EntityView priority = null;
		for (EntityView actor : actorsById.values()) {
			if (actor == null || !actor.isVisible()) continue;
			Vector3 actorTile = assignedTiles.containsKey(actor.getUid())
					? assignedTiles.get(actor.getUid())
					: actor.getPosition();
			if (actorTile == null || !actorTile.equals(tile)) continue;
			int type = actor.getUnitType();
			// Types 2, 3 and 4 are returned as soon as they are found. Among the other types on
			// the tile, a type-1 entity wins. Otherwise the last one seen is returned.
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
		if (!colDirty && !colDone) reset();
	}

	private void startAttack(EntityView actor) {
		anchorIndex = -1;
		hasTarget = false;
		fromCell  = null;

		hoverX = actor.getUid();
		hoverY = actor.getUnitType() == 3 ? 1 : 0;
		hoverCell2   = null;
		pathTime      = 0;
		awaitingTurn = false;

		updatePathing(0f);
	}

	static void setFollowUp(GameScreen instance, boolean val) { instance.boardFrozen = val; }

	private Vector3 currentTargetTile() {
		// While the camera is under manual control, pathing uses the anchor instead of the
		// player's own tile.
		if ((cameraLocked || cameraY > 0.0f) && anchor != null) return anchor;
		return gameState.getViewConfig();
	}

	private void drawLabel(Vector3 tile, int type, String text) {
		float world  = gameState.getBlockSize();
		float baseX = tile.x() * world + world / 2f;
		float baseY = tile.y() * world + world / 2f;
		backgroundRenderer.addText(baseX, baseY, type, text, elapsedTime, false);
	}

	private int distanceToTarget(int cx, int cy, int depth) {
		if (cursorCell == null) return Integer.MAX_VALUE;
		int d = Math.abs(cursorCell.x() - cx) + Math.abs(cursorCell.y() - cy);
		// Manhattan distance. A sum of two absolute values can only be negative on int overflow,
		// and in that case it is clamped to 0.
		return d < 0 ? 0 : d;
	}

	static void setHoverTile(GameScreen instance, Vector3 val) { instance.hoverCell = val; }

	private long packPair(int x, int y) {
		// y is masked to 32 bits so a negative y does not sign-extend over the x half. For
		// example, (1, -1) packs to 0x1_FFFFFFFF.
		return ((long) x << 32) | (y & 0xffffffffL);
	}

	private void showBoostEffect(int type, int value, int extra) {
		if (type == 1) hud.drawText("boost_ep", value, extra, Color.valueOf("66CCFF"), Assets.boostFonts[3]);
	}

	static void setMoving(GameScreen instance, boolean val) { instance.hasTarget = val; }

	private Vector3 tileUnderCamera() {
		float blockSize = gameState.getBlockSize();
		float offX = cachedOffsetX * blockSize;
		float offY = cachedOffsetY * blockSize;

		// Rounds to the nearest tile, so the tile changes halfway across a block, not at its edge.
		int x = (MathUtil.round((camera.position.x + offX) / blockSize));
		int y = (MathUtil.round((camera.position.y + offY) / blockSize));
		int z = gameState.getProfilePatch();

		return new Vector3(x, y, z);
	}

	private void forwardSync(long current, long max) {
		hud.updateXpBar(current, max);
	}

	/**
	 * Direction codes 100–103 are up, right, down and left (y grows downward), in the same order
	 * as DIRECTIONS. Any other code returns the base tile itself, not a copy.
	 */
	private Vector3 stepTile(Vector3 base, byte dir) {
		switch (dir) {
			case 100: return new Vector3(base.x(), base.y() - 1, base.z());
			case 101: return new Vector3(base.x() + 1, base.y(), base.z());
			case 102: return new Vector3(base.x(), base.y() + 1, base.z());
			case 103: return new Vector3(base.x() - 1, base.y(), base.z());
			default: return base;
		}
	}

	static void setPathTarget(GameScreen instance, Vector3 val) { instance.fromCell = val; }

	private void forwardAction(int value) {
		// Show a transient item dimmed when it is placed but not yet committed to the board.
		hud.setGoldAmount(value);
	}

	/**
	 * Same directions as stepTile, but indexed 0–3. A null tile yields null.
	 */
	private Vector3 offsetTile(Vector3 tile, int dir) {
		if (tile == null) return null;
		int x = tile.x(), y = tile.y(), z = tile.z();
		switch (dir) {
			case 0: return new Vector3(x, y - 1, z);
			case 1: return new Vector3(x + 1, y, z);
			case 2: return new Vector3(x, y + 1, z);
			case 3: return new Vector3(x - 1, y, z);
			default: return tile;
		}
	}

	static void setSelectedTile(GameScreen instance, Vector3 val) { instance.lastPoint = val; }

	private void sendAndNotify(int count) {
		hud.setUnreadCount(count);
		services.futureTracker.record(gameState.getStatusText(), count);
	}

	/**
	 * Runs each frame while a target entity is selected. Chases the target until the player stands
	 * on or next to its tile, then turns to face it. pathTime throttles re-pathing: 0.12 s after a
	 * route is found, 0.5 s after a failed search, so a target with no route is not searched every
	 * frame.
	 */
	private void updatePathing(float delta) {
		if (!hasSelection()) return;

		pathTime = Math.max(0f, pathTime - delta);

		EntityView going = actorsById.get(hoverX);
		if (going != null && going.isVisible()) {
			Vector3      entityTile   = gameState.getViewConfig();
			long now    = TimeUtils.now();
			Vector3 realTarget = going.getPosition();
			// Enquanto vale o cooldown, usa a célula reservada do alvo
			if ((Long) ConcurrentMap$_EL.getOrDefault(cooldownUntil, hoverX, 0L) > now) {
				Vector3 assigned = assignedTiles.get(hoverX);
				if (assigned != null) {
					realTarget = assigned;
				}
			}

			// Targets on another floor (different z) are dropped at once. The chase only runs on
			// the same floor.
			if (entityTile != null && realTarget != null && entityTile.z() == realTarget.z()) {
				if (!entityTile.equals(realTarget) && !isAdjacent(entityTile, realTarget)) {
					boolean targetChanged = hoverCell2 == null || !realTarget.equals(hoverCell2);
					boolean autoFollow  = !cameraLocked && cameraY <= 0.0f;

					// Re-path only when the target tile changed, and then only once the throttle
					// has run out or the current route is used up. Manual camera control (locked,
					// or cameraY > 0) suspends the auto-follow.
					if (targetChanged && (pathTime <= 0.0f || pathQueue.isEmpty()) && autoFollow) {
						fadingPopups.clear();
						hasTarget   = false;
						fromCell    = null;
						awaitingTurn = false;

						List<Byte> route = pathFinder.findPath(entityTile, realTarget, true, true);
						pathQueue.clear();

						// hoverCell2 is set even when no route exists. Without that, targetChanged
						// would stay true and the search would repeat after every 0.5 s wait.
						if (route != null && !route.isEmpty()) {
							pathQueue.addAll(route);
							hoverCell2   = realTarget;
							pathTime      = 0.12f;
						} else {
							hoverCell2  = realTarget;
							pathTime    = 0.50f;
							if (!cameraLocked) camera2.deactivate();
						}
					}
					return;
				}

				// The player is now on or next to the target. Face it and record it as the last
				// faced target.
				byte rotationDir = directionBetween(entityTile, realTarget);
				if (rotationDir != -1) {
					camera2.setState(directionIndex(rotationDir));
					markLastTile(lastFacedTargetId = hoverX);
				}

				// hoverY is 1 only when the attack began on a type-3 unit (see startAttack). The
				// unit type is checked again here in case the entity changed since.
				if (hoverY == 1 && going.getUnitType() == 3) handleTrailStep(hoverX);
				if (!pathQueue.isEmpty()) pathQueue.clear();
				resetHover();
				resetTurnState();
				return;
			}
			resetHover();
			return;
		}
		resetHover();
	}

	static void setFollowDirection(GameScreen instance, byte val) { instance.activeKey = val; }

	/**
	 * Returns true when the click was consumed, including clicks swallowed by the 100 ms debounce.
	 * This lets the caller skip its own tile handling.
	 */
	private boolean handleEntityClick(EntityView actor, Vector3 cell) {
		if (actor == null) return false;

		long nowMs = TimeUtils.now();
		// Ignora cliques repetidos em menos de 100 ms
		if (nowMs - colTimeMs < 100) return true;
		colTimeMs = nowMs;

		refreshSprite(actor);
		if (gameState.getUpdateCheck()) {
			startAttack(actor);
		} else {
			int type = actor.getUnitType();
			// Hostile units (modes two or four), or a mode-one player other than ourselves while
			// auto-rotate is on, are attacked at range at once. Anything else starts the
			// chase-and-face flow.
			if (GameSettings.isModeTwoOrFour(type) || (GameSettings.isModeOne(type) && gameState.getAutoRotate() && !actor.getName().equals(gameState.getStatusText()))) {
				resetHover();
				resetTurnState();

				try {
					boardCallbacks.sendRangedAttack(actor.getUid());
				} catch (Exception exc) {
					Engine.logger.error("GameScreen", "Falha ao enviar ataque Ranged pelo clique", exc);
				}
			} else {
				startAttack(actor);
			}
		}

		fadingPopups.clear();
		fadingPopups.add(new FadingPopup(cell, elapsedTime));
		return true;
	}

	private void forwardCommand(int value) {
		hud.setDiamondAmount(value);
	}

	static void setElapsed(GameScreen instance, float val) { instance.elapsed = val; }

	private void setCountdown(int value) {
		countdown = value;
		// Fires only on the first countdown value at or below zero. The connected flag stops later
		// values from repeating the turn start.
		if (value <= 0 && !connected) {
			connected  = true;
			awaitingTurn = true;
			reset();
			ChatPanel panel = hud;
			if (panel != null) {
				panel.setPanelOpen(true);
			}
			finishTurn();
		}
	}

	private void forwardUse(int flags) {
		hud.applyStateFlags(flags);
	}
}
