package hud;

import app.assets.Assets;
import app.assets.TileMovementRules;

import audio.AudioManager;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import app.cache.GameSettings;

import core.BaseScreen;
import core.Engine;

import app.listener.ActionEvent;
import app.listener.ClientListener;
import app.listener.EntityView;
import game.GameClient;
import app.listener.Layer;
import app.listener.PackState;
import app.listener.PlayerRenderer;
import app.listener.SpriteListener;
import app.listener.StatusListener;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import app.keybind.KeyAction;
import app.keybind.KeyBindings;

import math.MathUtil;
import math.Offset;
import math.Point;

import render.Camera;

import app.ui.Dialogs;
import app.ui.MessagePopup;
import app.ui.OutfitShop;
import app.ui.PopupManager;
import app.ui.PopupMessage;
import app.ui.PopupMessage2;

import util.ObjectList;
import util.TimeUtils;

import view.Viewport;

public class GameScreen extends BaseScreen
        implements Layer, StatusListener, SpriteListener, ClientListener, StageProvider {
    public static float playerStageX = -1.0f;
    public static float playerStageY = -1.0f;
    private boolean actionHeld = false;
    private boolean active;
    private float arrowAngle;
    private float arrowY;
    private final GameClient boardCallbacks;
    private int cachedX;
    private int cachedTargetX;
    private boolean colFinal;
    private float colSpeed;
    private float cursorX;
    private final com.badlogic.gdx.graphics.g2d.l_2 batch;
    private boolean connected;
    private final GameSettings gameState;
    private final TileMovementRules cellFactory;
    private Label statusLabel;
    private final int cellsTall;
    private final PlayerRenderer camera2;
    private final Camera camera;
    private final Hud hud;
    private boolean animating = false;
    private long checkpointTime;
    private final boolean debug;
    private Byte anchorKey;
    private int anchorIndex;
    private Byte activeKey2;
    private float fadeAlpha;
    private final Camera hudCam = new Camera();
    private boolean firstTouch = true;
    private Table infoTable;
    private boolean attached = false;
    private Byte dragKey = null;
    private boolean locked = false;
    private boolean busy = false;
    private final Offset focusPoint;
    private final Point pointerVec;
    private int hintCount = 0;
    private int comboTimer = 0;
    private ActionEvent hoverTile;
    private final ObjectList<FadingPopup> fadingPopups = new ObjectList<>(false, 16);
    private int activeFloor = -1;
    private long elapsedMs = 0L;
    private final PathFinder pathFinder;
    private final Deque<Byte> pathQueue = new ArrayDeque<>();
    private boolean cameraLocked;
    private float dragX;
    private float dragY;
    private float dragStartX;
    private float velocityX;
    private float velocityY;
    private boolean awaitingTurn;
    private boolean hasTarget;
    private boolean boardFrozen;
    private ActionEvent fromCell;
    private ActionEvent nextTile;
    private boolean attackRequested;
    private byte activeDirection = -1;
    private int activeIndex = -1;
    private float elapsed = 0.0f;
    private long frameTime = 0L;
    private ActionEvent lastPoint;
    private ActionEvent hoverCell;
    private byte dragDirection;
    private static final byte[] DIRECTIONS = { 100, 101, 102, 103 };
    private float bounceX;
    private float bounceY;
    private int mapOriginY;
    private int mapWidth;
    private int cols;
    private int dragStartY;
    private boolean colDirty;
    private boolean colDone;
    private final Viewport viewport;
    private final Stage stage;
    private PackState[][] grid;
    private float elapsedTime;
    private float cameraY;

    private byte activeKey = 102;

    @Override
    public void render(float delta) {
        // Once firstTouch is false, only the UI stage is cleared and drawn; all game input, camera
        // movement and world drawing are skipped for that frame.
        if (!firstTouch) {
            Engine.gl.glClearColor(0.00f, 0.00f, 0.00f, 1.00f);
            Engine.gl.glClear(16_384);
            if (stage != null) {
                stage.getViewport().apply();
                stage.act(delta);
                stage.draw();
            }
            return;
        }
        // A touch held for at least 400 ms without moving turns into a hold. animating is set
        // first so the hold starts only once per touch.
        if (locked && !busy && !animating && activeFloor != -1) {
            if (TimeUtils.millis() - elapsedMs >= 400) {
                animating = true;
                locked = false;
                highlightTileAt(hintCount, comboTimer);
            }
        }
        // The tracked pointer was released. The state is reset before releaseHold so that a hold
        // turned into an attached state is kept rather than ended.
        if (activeFloor != -1 && !Engine.input.isTouched(activeFloor)) {
            int released = activeFloor;
            activeFloor = -1;
            locked = false;
            animating = false;
            if (busy) {
                busy = false;
                if (!attached) {
                    releaseHold(released);
                }
            }
        }
        if (!Engine.input.isTouched()) {
            stage.cancelTouchFocus();
        }
        // Caps the frame step at 0.1 s so a long stall cannot make the camera slide or hold timers
        // jump in one step.
        if (delta > 0.10f) {
            delta = 0.10f;
        }
        elapsedTime += delta;
        // cameraY counts down to zero. While it is above zero, new moves are held back;
        // noRenderUpdate checks this.
        cameraY = Math.max(0f, cameraY - delta);
        updatePathPreview();

        List<EntityView.OverlayDraw> buf = EntityView.overlays;
        // Moves the overlays queued since the last frame into the draw list and then empties the
        // queue, so each one is drawn from this frame on and added only once.
        buf.addAll(EntityView.pendingOverlays);
        EntityView.pendingOverlays.clear();
        AudioManager.updateMusic(delta);
        // While a text field has keyboard focus, the movement keys type into it instead of moving
        // the player.
        boolean chatFocused = stage.getKeyboardFocus() instanceof com.badlogic.gdx.scenes.scene2d.ui.TextField;
        KeyBindings.loadBindings();
        if (!chatFocused && !isBusy()) {
            if (debug && hud instanceof ChatLayoutPanel) {
                ChatLayoutPanel cp = (ChatLayoutPanel) hud;
                Byte dir = cp.getStickDirection();
                if (dir != null) {
                    if (actionHeld && activeIndex == -2) {
                        activeKey = dir;
                    } else {
                        startTurn(-2, dir);
                    }
                } else if (actionHeld && activeIndex == -2) {
                    releaseHold(-2);
                }
            }
            // Each direction answers to two key codes, and either one counts as held.
            boolean upHeldAny = Engine.input.isKeyPressed(51) || Engine.input.isKeyPressed(19);
            boolean rightHeldAny = Engine.input.isKeyPressed(32) || Engine.input.isKeyPressed(22);
            boolean downHeldAny = Engine.input.isKeyPressed(47) || Engine.input.isKeyPressed(20);
            boolean leftHeldAny = Engine.input.isKeyPressed(29) || Engine.input.isKeyPressed(21);
            boolean upJustPressed = Engine.input.isKeyJustPressed(51) || Engine.input.isKeyJustPressed(19);
            boolean rightJustPressed = Engine.input.isKeyJustPressed(32) || Engine.input.isKeyJustPressed(22);
            boolean downJustPressed = Engine.input.isKeyJustPressed(47) || Engine.input.isKeyJustPressed(20);
            boolean leftJustPressed = Engine.input.isKeyJustPressed(29) || Engine.input.isKeyJustPressed(21);
            // A new direction press cancels colFinal so that held keys can keep the player moving
            // again.
            if (upJustPressed || rightJustPressed || downJustPressed || leftJustPressed) {
                colFinal = false;
            }
            // --- hotkeys configuráveis ---
            if (KeyBindings.isPressed(KeyAction.USE_SKILL_1)) {
                if (!Dialogs.isOpen()) {
                    // Errors from sending a skill are swallowed so a failed send cannot stop the
                    // render loop.
                    try {
                        boardCallbacks.useSkill(101);
                    } catch (Exception e) {
                    }
                }
            }
            if (KeyBindings.isPressed(KeyAction.USE_SKILL_2)) {
                if (!Dialogs.isOpen()) {
                    try {
                        boardCallbacks.useSkill(102);
                    } catch (Exception e) {
                    }
                }
            }
            if (KeyBindings.isPressed(KeyAction.OPEN_QUESTS)) {
                if (!Dialogs.isOpen()) {
                    boardCallbacks.requestWindow(0, 18);
                }
            }
            if (KeyBindings.isPressed(KeyAction.OPEN_CHARACTER_INFO)) {
                if (!Dialogs.isOpen()) {
                    boardCallbacks.requestWindow(0, 14);
                }
            }
            if (KeyBindings.isPressed(KeyAction.OPEN_BUY_POTION)) {
                if (!Dialogs.isOpen()) {
                    boardCallbacks.requestWindow(0, 141);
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
                        hud.openChatFrame();
                    }
                    hud.openInputPanel();
                }
            }
            if (KeyBindings.isPressed(KeyAction.SHOWEXTENDEDINVENTORY)) {
                if (!Dialogs.isOpen()) {
                    boardCallbacks.requestWindow(0, 118);
                }
            }
            if (!Dialogs.isOpen()) {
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
                // noRenderUpdate means a step or cooldown is still running, so a new direction
                // press can only be queued or cancel the current path, not start a move.
                boolean noRenderUpdate = cameraLocked || cameraY > 0f;
                boolean interruptPath = noRenderUpdate
                        && (!pathQueue.isEmpty() || nextTile != null || lastPoint != null || hasSelection());
                updateTurnPending();
                pathQueue.clear();
                fadingPopups.clear();
                hasTarget = false;
                lastPoint = null;
                fromCell = null;
                nextTile = null;
                // Maps the press to a direction code: 100 up, 101 right, 102 down, 103 left. The 0
                // fallback cannot be reached here because some press is known to be true.
                byte newDir = (byte) (upJustPressed ? 100
                        : (rightJustPressed ? 101 : (downJustPressed ? 102 : (leftJustPressed ? 103 : 0))));
                long now = TimeUtils.millis();
                // Pressing the same direction again within 250 ms counts as a repeat and does not
                // interrupt a path.
                boolean sameDir = newDir == activeDirection && (now - frameTime) < 250;
                activeDirection = newDir;
                frameTime = now;
                // A different direction pressed while walking a path stops the walk; the camera is
                // only deactivated when no step is running and no hold is active.
                if (interruptPath && !sameDir) {
                    activeKey2 = null;
                    if (!cameraLocked && !actionHeld) {
                        camera2.deactivate();
                        cameraY = 0f;
                    }
                } else if (!noRenderUpdate && !awaitingTurn) {
                    activeKey2 = null;
                    tryMove(newDir, true);
                } else if (!noRenderUpdate || newDir != dragDirection) {
                    // The direction is buffered in activeKey2 and runs when the current step ends.
                    // A repeat of the direction already being dragged is not buffered.
                    activeKey2 = newDir;
                }
            }
            if (awaitingTurn && (upJustPressed || rightJustPressed || downJustPressed || leftJustPressed)) {
                awaitingTurn = false;
            }
            boolean noRenderUpdate2 = cameraLocked || cameraY > 0f;
            // Handles the buffered direction first, and only then held keys. Each held-key move
            // clears any click path so the two cannot both drive movement.
            if (!noRenderUpdate2 && !awaitingTurn) {
                if (activeKey2 != null) {
                    byte next = activeKey2;
                    activeKey2 = null;
                    tryMove(next, true);
                } else if (!colFinal) {
                    if (upHeldAny) {
                        pathQueue.clear();
                        tryMove((byte) 100, true);
                    } else if (rightHeldAny) {
                        pathQueue.clear();
                        tryMove((byte) 101, true);
                    } else if (downHeldAny) {
                        pathQueue.clear();
                        tryMove((byte) 102, true);
                    } else if (leftHeldAny) {
                        pathQueue.clear();
                        tryMove((byte) 103, true);
                    }
                }
            }
        } else {
            // When the screen is busy, all movement state is cleared so no queued step or hold
            // carries over once it becomes free.
            if (isBusy()) {
                pathQueue.clear();
                fadingPopups.clear();
                hasTarget = false;
                lastPoint = null;
                fromCell = null;
                activeKey2 = null;
                actionHeld = false;
                activeIndex = -1;
                attached = false;
                elapsed = 0;
                dragKey = null;
                locked = false;
                busy = false;
                activeFloor = -1;
                colFinal = true;
                if (debug && hud instanceof ChatLayoutPanel) {
                    ((ChatLayoutPanel) hud).resetStick();
                }
            }
        }
        boolean keyboardBusy = isSimulationDone();
        // A held action keeps the player moving in activeKey. After 2 s of holding, it becomes
        // attached and is not ended when the touch is released.
        if (!isBusy() && actionHeld && (!chatFocused || keyboardBusy)) {
            if (activeIndex >= 0 && !chatFocused) {
                if (!attached) {
                    elapsed += delta;
                    if (elapsed >= 2.0f)
                        attached = true;
                }
                if (debug && hud instanceof ChatLayoutPanel) {
                    ((ChatLayoutPanel) hud).setStickDirection(activeKey, attached);
                }
            }
            boolean noRenderUpdate3 = cameraLocked || cameraY > 0f;
            if (!noRenderUpdate3 && !awaitingTurn) {
                pathQueue.clear();
                tryMove(activeKey, true);
            }
        }
        // Moves the camera by whole pixels only and keeps the fractional rest in dragX and dragY.
        // dragStartX counts the pixels left in the step and drops by the larger axis step each
        // frame.
        if (cameraLocked) {
            dragX += velocityX * delta;
            dragY += velocityY * delta;
            int dx = MathUtil.round(dragX);
            int dy = MathUtil.round(dragY);
            if (dx != 0 || dy != 0) {
                camera.translate((float) dx, (float) dy);
                dragX -= (float) dx;
                dragY -= (float) dy;
                dragStartX -= (float) Math.max(Math.abs(dx), Math.abs(dy));
            }
            // The step is finished: the camera snaps exactly onto the target so that rounding
            // leftovers do not build up from step to step.
            if (dragStartX <= 0) {
                camera.position.set(
                        (float) MathUtil.round(bounceX),
                        (float) MathUtil.round(bounceY),
                        0.0f);
                // colDirty and colDone end the movement outright. Any other case tries to chain
                // the next step from the buffer, then from the held key.
                if (colDirty) {
                    colDirty = false;
                    cameraLocked = false;
                    camera2.deactivate();
                    if (hud != null) {
                        hud.setPanelOpen(false);
                        hud.setChatVisible(false);
                    }
                    attackRequested = false;
                    hoverTile = null;
                    fromCell = null;
                    awaitingTurn = false;
                } else {
                    if (colDone) {
                        colDone = false;
                        cameraLocked = false;
                        camera2.deactivate();
                        awaitingTurn = false;
                        colFinal = true;
                        actionHeld = false;
                        if (hud != null)
                            hud.setPanelOpen(false);
                    } else {
                        if (activeKey2 != null) {
                            byte next = activeKey2;
                            activeKey2 = null;
                            cameraLocked = false;
                            tryMove(next, true);
                        } else {
                            boolean keyStillHeld = false;
                            switch (dragDirection) {
                                case (byte) 100: keyStillHeld = Engine.input.isKeyPressed(51) || Engine.input.isKeyPressed(19);
                                    break;
                                case (byte) 101: keyStillHeld = Engine.input.isKeyPressed(32) || Engine.input.isKeyPressed(22);
                                    break;
                                case (byte) 102: keyStillHeld = Engine.input.isKeyPressed(47) || Engine.input.isKeyPressed(20);
                                    break;
                                case (byte) 103: keyStillHeld = Engine.input.isKeyPressed(29) || Engine.input.isKeyPressed(21);
                                    break;
                            }
                            // A pending shop entry or stair use stops key-repeat movement, so the
                            // request below is sent from a still position.
                            if (hoverTile != null || anchorKey != null) {
                                cameraLocked = false;
                                camera2.deactivate();
                                if (debug && hud instanceof ChatLayoutPanel)
                                    ((ChatLayoutPanel) hud).resetStick();
                                keyStillHeld = false;
                            }
                            if (keyStillHeld) {
                                tryMove(dragDirection, true);
                            } else {
                                cameraLocked = false;
                                // The camera stays active while a path or hold still has steps
                                // left.
                                if (pathQueue.isEmpty() && (!actionHeld || (chatFocused && !keyboardBusy))) {
                                    camera2.deactivate();
                                }
                            }
                        }
                    }
                }
            }
        }
        if (attackRequested && !cameraLocked && cameraY <= 0f) {
            if (!hasSelectedThing()) {
                attackRequested = false;
                if (hud != null) {
                    hud.setPanelOpen(false);
                    hud.setChatVisible(false);
                }
            }
        }

        // The shop request is sent only after movement has stopped. It is cleared in finally, so a
        // failed send is never retried on every frame.
        if (hoverTile != null && !cameraLocked && cameraY <= 0f) {
            try {
                int[] dirOff = toScreenOffset(hoverTile);
                boardCallbacks.requestEnterShop(dirOff[0], dirOff[1]);
            } catch (IOException ex) {
                Engine.app.error("GameScreen", "falha ao enviar RequestEnterShop tardio", ex);
            } finally {
                hoverTile = null;
            }
        }

        // The stair request works the same way: it is sent once after movement stops and is always
        // cleared.
        if (anchorKey != null && !cameraLocked && cameraY <= 0f) {
            try {
                boardCallbacks.requestGo(anchorKey);
            } catch (IOException ex) {
                Engine.app.error("GameScreen", "falha ao enviar RequestGo de escada tardio", ex);
            } finally {
                anchorKey = null;
            }
        }

        boolean chatFocused2 = stage.getKeyboardFocus() instanceof com.badlogic.gdx.scenes.scene2d.ui.TextField;

        updatePathing(delta);
        {
            if (!cameraLocked && cameraY <= 0f && !pathQueue.isEmpty()) {
                ActionEvent pathFrom = gameState.getViewConfig();
                Byte pathDir = pathQueue.peekFirst();
                if (pathFrom != null && pathDir != null) {
                    ActionEvent nxtTile = stepTile(pathFrom, pathDir);
                    // The next path tile is occupied, so a new route to lastPoint is found. If no
                    // route exists, the turn state is reset.
                    if (nxtTile != null && isOccupied(nxtTile) && lastPoint != null) {
                        java.util.List<Byte> newPath = pathFinder.findPath(
                                pathFrom, lastPoint, true, true);
                        pathQueue.clear();
                        if (newPath != null && !newPath.isEmpty())
                            pathQueue.addAll(newPath);
                        else
                            resetTurnState();
                    } else if (!cellFactory.canStep(pathFrom, pathDir)) {
                        pathQueue.clear();
                        if (nextTile != null) {
                            updatePath();
                        } else if (lastPoint != null) {
                            java.util.List<Byte> recalc = pathFinder.findPath(
                                    pathFrom, lastPoint, true, true);
                            if (recalc != null && !recalc.isEmpty())
                                pathQueue.addAll(recalc);
                            else
                                resetTurnState();
                        } else {
                            camera2.deactivate();
                        }
                    } else {
                        // The path step is removed only if tryMove actually started a step, which
                        // cameraLocked becoming true shows. Otherwise the path is dropped.
                        boolean wasCamera = cameraLocked;
                        tryMove(pathDir, true);
                        if (!wasCamera && cameraLocked) {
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
            } else if (!cameraLocked && cameraY <= 0f && !chatFocused2) {
                boolean pathDeleted = false;
                if (nextTile != null) {
                    ActionEvent pathFrom = gameState.getViewConfig();
                    if (pathFrom != null && pathFrom.equals(nextTile)) {
                        nextTile = null;
                        lastPoint = null;
                    } else {
                        updatePath();
                        pathDeleted = !pathQueue.isEmpty();
                    }
                }
                if (!pathDeleted) {
                    if (lastPoint != null && !hasTarget) {
                        ActionEvent pathFrom = gameState.getViewConfig();
                        if (pathFrom != null && pathFrom.equals(lastPoint)) {
                            lastPoint = null;
                        } else {
                            boolean canStep = false;
                            // A target on an adjacent tile that cannot be stepped onto is looked
                            // at instead of walked to.
                            if (pathFrom != null && pathFrom.getZ() == lastPoint.getZ()
                                    && isAdjacent(pathFrom, lastPoint)) {
                                byte stepDir = directionBetween(pathFrom, lastPoint);
                                if (stepDir != (byte) -1) {
                                    canStep = !cellFactory.canStep(pathFrom, stepDir);
                                }
                            }
                            if (canStep) {
                                active = true;
                                hoverCell = lastPoint;
                            }
                            lastPoint = null;
                        }
                    }
                    if (active && hoverCell != null) {
                        ActionEvent pathFrom = gameState.getViewConfig();
                        if (pathFrom != null && pathFrom.getZ() == hoverCell.getZ()) {
                            int dcol = hoverCell.getX() - pathFrom.getX();
                            int drow = hoverCell.getY() - pathFrom.getY();
                            if (Math.abs(dcol) <= 1 && Math.abs(drow) <= 1 && (dcol != 0 || drow != 0)) {
                                int effDir;
                                // Turns the player toward the tile along the larger axis. On a
                                // diagonal tie, the horizontal direction wins: dcol = 1, drow = -1
                                // gives 101.
                                if (Math.abs(dcol) > Math.abs(drow))
                                    effDir = dcol > 0 ? 101 : 103;
                                else if (Math.abs(drow) > Math.abs(dcol))
                                    effDir = drow > 0 ? 102 : 100;
                                else
                                    effDir = dcol > 0 ? 101 : 103;
                                camera2.setState(directionIndex((byte) effDir));
                            }
                        }
                        EntityView onTile = findEntityAt(hoverCell);
                        if (onTile != null) {
                            lookAtEntity(onTile.getId());
                        } else {
                            int[] off = toScreenOffset(hoverCell);
                            try {
                                boardCallbacks.requestLookTile(off[0], off[1]);
                            } catch (IOException e) {
                                Engine.app.error("GameScreen", "RequestLookTile falhou", e);
                            }
                        }
                        active = false;
                        hoverCell = null;
                    } else if (hasTarget && lastPoint != null) {
                        if (hasItemAt(lastPoint)) {
                            // Picking up needs a free backpack slot. A slot value of -1 means none
                            // is free, and the player is told so.
                            int slot = findFreeBackpackSlot();
                            if (slot != -1) {
                                try {
                                    boardCallbacks.requestTake(slot);
                                } catch (IOException e) {
                                    Engine.app.error("GameScreen", "falha ao enviar RequestTake", e);
                                }
                            } else {
                                boardCallbacks.showMessage(Assets.translate(gameState.getLanguage(),
                                        "id_no_free_backpack_position_found"));
                            }
                        }
                        hasTarget = false;
                        lastPoint = null;
                    }
                }
            }
        }

        Engine.gl.glClearColor(0.00f, 0.00f, 0.00f, 1.00f);
        Engine.gl.glClear(16_384);
        updateCamera();

        if (debug) {
            drawEffects(delta);
        } else {
            drawScene(delta);
        }

        // Fades an overlay toward opaque while the board is frozen, at a rate set by the step
        // duration. With a 500 ms step, the rate is 2 per second, so the fade takes 0.5 s. The
        // duration is floored at 0.1 s, which avoids dividing by zero.
        float colTarget = (boardFrozen && !colDone) ? 1f : 0f;
        float colRate = 1f / Math.max(0.1f, camera2.getDuration() / 1000f);
        if (colSpeed < colTarget)
            colSpeed = Math.min(colTarget, colSpeed + colRate * delta);
        else if (colSpeed > colTarget)
            colSpeed = Math.max(colTarget, colSpeed - colRate * delta);

        if (colSpeed > 0f) {
            batch.setProjectionMatrix(hudCam.combined);
            batch.begin();
            batch.setColor(0f, 0f, 0f, colSpeed);
            batch.draw(
                    Assets.getBlankTexture(),
                    0f, 0f, hudCam.viewportWidth, hudCam.viewportHeight);
            batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
            batch.end();
        }

        if (gameState.getShowFps()) {
            cursorX += delta;
            // Updates the FPS and ping label every 0.25 s instead of every frame.
            if (cursorX >= 0.25f) {
                cursorX = 0.0f;
                int fps = Engine.graphics.getFramesPerSecond();
                int ping = boardCallbacks.getPing();
                statusLabel.setText("FPS: " + fps + "\nPing: " + ping + "ms");
            }
            if (!statusLabel.isVisible())
                statusLabel.setVisible(true);
        } else {
            if (statusLabel.isVisible())
                statusLabel.setVisible(false);
        }

        if (stage != null) {
            // Projects the player's center to the screen and then into stage coordinates, one axis
            // at a time, so HUD elements can follow the player.
            pointerVec.set(
                    camera2.getScreenX() + gameState.getBlockSize() / 2.0f, 0.0f, 0.0f);
            camera.project(
                    pointerVec, viewport.getScreenX(), viewport.getScreenY(),
                    viewport.getScreenWidth(), viewport.getScreenHeight());
            focusPoint.set(pointerVec.x, 0.0f);
            playerStageX = stage.screenToStageCoordinates(focusPoint).x;

            pointerVec.set(
                    0.0f, camera2.getScreenY() + gameState.getBlockSize() / 2.0f, 0.0f);
            camera.project(
                    pointerVec, viewport.getScreenX(), viewport.getScreenY(),
                    viewport.getScreenWidth(), viewport.getScreenHeight());
            // The screen Y is flipped, because screenToStageCoordinates expects a top-left origin
            // while project returns a bottom-left one.
            float libyY = Engine.graphics.getHeight() - pointerVec.y;
            focusPoint.set(0.0f, libyY);
            playerStageY = stage.screenToStageCoordinates(focusPoint).y;

            stage.getViewport().apply();
            stage.act(delta);
            if (Dialogs.isOpen())
                Dialogs.update();
            OutfitShop.update();
            MessagePopup.update();
            PopupMessage.update();
            PopupManager.update();
            PopupMessage2.update();
            // Brought to the front after the popups update, so the info table draws above them.
            if (infoTable != null)
                infoTable.toFront();
            stage.draw();
        }
    }

    private static class Cell2 {
        com.badlogic.gdx.graphics.g2d.o_2 region;
        float posX;
        float posY;
        float width;
        float height;
    }

    /**
     * Looks up a cached tile by row, column and layer. Returns null when nothing is cached or the
     * slot holds a different tile.
     */
    public PackState findTile(int row, int col, int layer) {
        // No grid loaded yet means no tile can be found; returns null rather than failing.
        if (grid == null)
            return null;
        // Wraps row into 0..mapWidth-1 even when row is negative; plain % would give a negative
        // index for row = -1 (-1 % 8 = -1, then (-1 + 8) % 8 = 7). Assumes mapWidth > 0, otherwise
        // this divides by zero.
        int ri = ((row % mapWidth) + mapWidth) % mapWidth;
        // Same wrap for columns: with cols = 10, col = 23 gives index 3 and col = -3 gives 7.
        // Requires cols > 0.
        int ci = ((col % cols) + cols) % cols;
        PackState t = grid[ri][ci];
        // The grid is a wrapped cache, so one slot is shared by many coordinates; the stored tile
        // is returned only if its own kind, group and index match the request, otherwise the slot
        // holds some other position and the result is null.
        return (t != null && t.getKind() == row && t.getGroup() == col && t.getIndex() == layer) ? t : null;
    }
}
