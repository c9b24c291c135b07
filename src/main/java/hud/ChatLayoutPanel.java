/*
 * Lays out a touch-screen game HUD around a chat panel and lets the player move parts of it.
 * layoutPanel is the hub: the constructor, button clicks, handle drags, chat open and close,
 * orientation changes and several overrides all end in it. It places seven movable slot areas from
 * a per-orientation cache, from saved settings or from computed defaults, then lays out every
 * control relative to them and settles z-order and visibility. Chat focus runs through
 * activateChat and deactivateChat, which hand text entry to app.callbacks and keep unsent text in
 * pendingText. A repeating action keeps the private-chat bubble placed, and the inner AnalogStick
 * turns touches into a direction byte that the getters expose.
 */
package hud;

import app.assets.Assets;
import app.cache.AppCallbacks;
import app.cache.ConfigManager;
import app.cache.GameApp;
import app.cache.GameSettings;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import app.listener.Context;
import app.listener.EntityView;
import app.listener.PlayerRenderer;
import app.ui.UiHelper;
import audio.AudioManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.math.MathUtils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The concrete GUI chat layout. Lays out the chat panel together with the touch
 * controls: analog stick, action buttons, quick-slot grid and the status panel.
 */
public class ChatLayoutPanel extends ChatPanel {
    /**
     * Static, so every instance shares it; initChatScrollStyle builds it once with no background
     * and no vertical bar drawables.
     */
    private static ScrollPane.ScrollPaneStyle chatScrollStyle;
    /**
     * Info panel for tab 2, holding the gold and diamond rows; layoutPanel creates it on its first
     * run and rebuilds its rows whenever tab 2 is shown.
     */
    private Table infoTable;
    private ImageButton infoButton;
    /**
     * Full-stage actor that layoutPanel raises in front of the world while the chat is focused, so
     * a tap outside the chat widgets closes the chat; activateChat creates it and layoutPanel
     * makes it touchable only while focused.
     */
    private Actor touchBlocker;
    /**
     * Bubble shown above the input row while chatting privately; addChatBubble creates this
     * background and the label below on first use.
     */
    private Image chatBubbleBackground;
    private Label chatBubbleLabel;
    /**
     * Clear button at the right end of the focused input row, plus the background image that fills
     * the strip between the text field and the panel's right edge.
     */
    private ImageButton clearButton;
    private Image clearButtonBackground;
    /**
     * Cycles activeTab, which selects the quest panel, minimap or info table for slot 0.
     */
    private ImageButton tabSwitchButton;
    /**
     * Style-only button in the slot 1 cluster; avatarButton is later placed on the same spot.
     */
    private ImageButton saveButton2;
    private ImageButton sendButton;
    private ImageButton chatToggleButton;
    /**
     * Created by the first layoutPanel call, so it is null until then and the stick getters fall
     * back to zero or false.
     */
    private AnalogStick stick;
    /**
     * Makes buildChatControls run once, because it adds listeners that must not stack up.
     */
    private boolean layoutBuilt = false;
    /**
     * True while the text input is active; layoutPanel then expands the chat panel and shows the
     * touch blocker, clear button and bubble.
     */
    private boolean chatFocused = false;
    /**
     * Text taken out of the field when the chat loses focus; activateChat puts it back if the
     * field is still empty.
     */
    private String pendingText = "";
    /**
     * 0 shows the quest panel, 1 the minimap, 2 the info table, all at slot 0's position.
     */
    private int activeTab = 0;
    /**
     * Guards scheduleBubbleUpdate so only one repeating bubble action is attached to rootGroup.
     */
    private boolean refreshScheduled = false;
    /**
     * Written by AnalogStick.updateKnob: null inside the dead zone or after reset, otherwise one
     * of four byte values chosen by angle sector.
     */
    public Byte stickDirection = null;
    /**
     * While true the drag handles are visible and draggable, hidden areas stay visible, and the
     * save button sits next to the menu button.
     */
    private boolean editMode = false;
    /**
     * True once slotX/slotY hold the current orientation's layout; layoutPanel then uses them as
     * they are, so dragged positions survive relayouts. Cleared by an orientation change and by
     * resetLayout, set by applySlotPositions.
     */
    private boolean layoutDirty = false;
    /**
     * Bottom-left stage coordinates of the seven movable areas, indexed as the handle labels in
     * the constructor: 0 quest/map, 1 button cluster, 2 stick, 3 hotbar, 4 equipment grid, 5 and 6
     * the skill buttons.
     */
    protected float[] slotX = new float[7];
    protected float[] slotY = new float[7];
    /**
     * Edit-mode drag handles, one per slot; layoutPanel sizes each to the area it stands for.
     */
    private Group[] slotGroups = new Group[7];
    /**
     * Hidden flags per slot; only slots 0, 2, 3 and 4 get a checkbox, and applySlotVisibility
     * reads them.
     */
    private boolean[] slotHidden = new boolean[7];
    /**
     * Checkbox images on the handles; entries for slots 1, 5 and 6 stay null, and refreshSlotIcon
     * skips them.
     */
    private Image[] slotToggles = new Image[7];
    /**
     * True when the stage is at least as wide as it is tall, so a square stage counts as
     * landscape.
     */
    private boolean wide = false;
    /**
     * Orientation of the previous layoutPanel call; null before the first, so the first call has
     * no layout to save into a cache.
     */
    private Boolean lastWide = null;
    /**
     * Whether the portrait or landscape cache arrays hold a layout that layoutPanel may copy back
     * instead of recomputing.
     */
    private boolean portraitSaved = false;
    private boolean landscapeSaved = false;
    /**
     * Snapshots written by layoutPanel when the orientation changes away from portrait or
     * landscape, restored when it changes back.
     */
    private float[] cachedSlotXPortrait = new float[7];
    private float[] cachedSlotYPortrait = new float[7];
    private boolean[] cachedHiddenPortrait = new boolean[7];
    private float[] cachedSlotXLandscape = new float[7];
    private float[] cachedSlotYLandscape = new float[7];
    private boolean[] cachedHiddenLandscape = new boolean[7];
    /**
     * When set, these replace the computed landscape insets for the menu bar, the status block and
     * the focused chat panel.
     */
    protected Float overrideLeftInset = null;
    protected Float overrideRightInset = null;
    protected Float overrideBubbleInset = null;
    private GameScreen gameContext;
    /**
     * leftEdge is the left side bar in landscape and the bottom band in portrait; rightEdge is
     * used only in landscape.
     */
    private Image leftEdge;
    private Image rightEdge;
    /**
     * Commits edit-mode positions; layoutPanel shows it beside the menu button only while editMode
     * is set.
     */
    private ImageButton saveButton;
    /**
     * Drag sources are the seven slot handles; no drop target is registered, so dragStop receives
     * a null target and the handle's position is all that matters.
     */
    private DragAndDrop dragAndDrop;

    public ChatLayoutPanel(GameScreen gameScreen, Stage stage, GameApp app, Context context, GameSettings settings, Map<Integer, EntityView> entityMap, PlayerRenderer renderer) {
        super(gameScreen, stage, app, context, settings, entityMap, renderer);
        gameContext = gameScreen;

        // The edge images exist only when the interface drawable loaded, and every later use
        // checks them for null; toBack keeps them beneath the HUD, and layoutPanel sends them back
        // again after raising other actors.
        if (Assets.interfaceDrawable != null) {
            leftEdge = new Image(Assets.interfaceDrawable);
            leftEdge.setTouchable(Touchable.enabled);
            stage.addActor(leftEdge);
            leftEdge.toBack();

            rightEdge = new Image(Assets.interfaceDrawable);
            rightEdge.setTouchable(Touchable.enabled);
            rightEdge.setVisible(false);
            stage.addActor(rightEdge);
            rightEdge.toBack();
        }

        // Runs after the super constructor has built the input widgets it reparents;
        // scheduleBubbleUpdate does nothing while rootGroup is null, and later calls retry it.
        buildChatControls();
        scheduleBubbleUpdate();

        // Starts these labels unscaled; layoutPanel and layoutTopBar later set inverse font scales
        // to offset their containers' transforms.
        if (goldLabel != null) goldLabel.setFontScale(1.0f);
        if (diamondLabel != null) diamondLabel.setFontScale(1.0f);
        if (targetNameLabel != null) targetNameLabel.setFontScale(1.0f);
        if (destinationLabel != null) destinationLabel.setFontScale(1.0f);

        // Both image states use the same texture, so only the grid background changes while
        // pressed.
        ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle();
        saveButtonStyle.up = Assets.gridIdleDrawable;
        saveButtonStyle.down = Assets.gridActiveDrawable;
        saveButtonStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.saveButtonTexture));
        saveButtonStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.saveButtonTexture));

        saveButton = new ImageButton(saveButtonStyle);
        saveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // editMode is cleared before the relayout so the handles and this button hide
                // again. The arrays are cloned, so settings hold a snapshot that later drags do
                // not change until the next save, and each orientation's flag and arrays are
                // stored separately.
                editMode = false;
                if (wide) {
                    settings.setCustomUiPosXLandscape(slotX.clone());
                    settings.setCustomUiPosYLandscape(slotY.clone());
                    settings.setCustomUiHiddenLandscape(slotHidden.clone());
                    settings.setHasCustomUiLandscape(true);
                } else {
                    settings.setCustomUiPosX(slotX.clone());
                    settings.setCustomUiPosY(slotY.clone());
                    settings.setCustomUiHidden(slotHidden.clone());
                    settings.setHasCustomUi(true);
                }
                ConfigManager.saveSettings(settings);
                context.showMessage(Assets.translate(settings.getLanguage(), "id_msg_layout_saved"));
                // The relayout keeps the current positions, since layoutDirty is already true.
                layoutPanel(stage.getWidth(), stage.getHeight());
            }
        });
        stage.addActor(saveButton);

        // A long press on the menu button opens the layout editor; in the editor it restores the
        // default layout. The press then does not reach the button's click.
        menuButton.addListener(new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                // Toggles between the editor and a restore: the same long press enters edit mode,
                // or, inside it, discards the custom layout for the current orientation.
                if (editMode) resetLayout();
                else enterEditMode();
                stage.cancelTouchFocusExcept(this, actor);
                return true;
            }
        });

        dragAndDrop = new DragAndDrop();
        // Order of these labels fixes the slot index meaning used by slotX, slotY, slotHidden and
        // layoutPanel.
        String[] labels = new String[]{"Quest/Map", "Buttons", "AnalogStick", "Inventory", "Equipment", "Skill 1", "Skill 2"};

        // A 1x1 translucent green pixel stretched over each handle; the Texture keeps the uploaded
        // pixels, so the Pixmap can be disposed right after.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0.0f, 0.8f, 0.0f, 0.45f);
        pixmap.fill();

        // One drawable, and so one Texture, is shared by all seven handle backgrounds.
        TextureRegionDrawable colorDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();

        for (int i = 0; i < 7; i++) {
            final int slotId = i;
            Group slotGroup = new Group();

            Image bg = new Image(colorDrawable);
            bg.setFillParent(true);
            slotGroup.addActor(bg);

            Label label = UiHelper.createLabel(labels[i], Color.WHITE, true, Align.center);
            label.setFillParent(true);
            slotGroup.addActor(label);

            // Checkbox only for slots 0, 2, 3 and 4; slot 1 and the two skill slots never get one,
            // so nothing here can hide them.
            if (i < 5 && i != 1) {
                Image check = new Image(new TextureRegionDrawable(new TextureRegion(Assets.checkboxIdleTexture)));
                check.setTouchable(Touchable.enabled);
                final int index = i;
                check.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Flipping the flag shows no change while editing, because
                        // applySlotVisibility shows every slot in edit mode; the hide takes effect
                        // once edit mode ends.
                        slotHidden[index] = !slotHidden[index];
                        refreshSlotIcon(index);
                        layoutPanel(stage.getWidth(), stage.getHeight());
                    }
                });
                slotGroup.addActor(check);
                slotToggles[slotId] = check;
            }

            // Handles start hidden; layoutPanel shows them only while editMode is set.
            slotGroup.setVisible(false);
            stage.addActor(slotGroup);
            slotGroups[slotId] = slotGroup;

            dragAndDrop.addSource(new DragAndDrop.Source(slotGroup) {
                float startX;
                float startY;

                @Override
                public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
                    // Returning null stops DragAndDrop from starting a drag, so handles move only
                    // in edit mode.
                    if (!editMode) return null;
                    slotGroup.toFront();
                    // startX/startY are the touch point inside the handle, subtracted in drag so
                    // the handle keeps the same offset under the finger. Grabbing at 30,20 and
                    // moving to stage point 500,400 puts the handle at 470,380.
                    startX = x;
                    startY = y;
                    DragAndDrop.Payload payload = new DragAndDrop.Payload();
                    payload.setObject(slotId);
                    // DragAndDrop shows the payload's drag actor; a zero-size actor means nothing
                    // is drawn besides the handle that drag moves itself.
                    Actor dragActor = new Actor();
                    dragActor.setSize(0, 0);
                    payload.setDragActor(dragActor);
                    return payload;
                }

                @Override
                public void drag(InputEvent event, float x, float y, int pointer) {
                    float newX = event.getStageX() - startX;
                    float newY = event.getStageY() - startY;
                    // Clamped so the whole handle stays on the stage. If a handle is larger than
                    // the stage, the upper bound goes negative and the result depends on
                    // MathUtils.clamp.
                    newX = MathUtils.clamp(newX, 0, stage.getWidth() - slotGroup.getWidth());
                    newY = MathUtils.clamp(newY, 0, stage.getHeight() - slotGroup.getHeight());
                    slotGroup.setPosition(newX, newY);
                }

                @Override
                public void dragStop(InputEvent event, float x, float y, int pointer, DragAndDrop.Payload payload, DragAndDrop.Target target) {
                    if (editMode) {
                        // The final position becomes the slot's position; layoutDirty stays true,
                        // so the following relayout keeps it and moves the real controls onto the
                        // handle.
                        slotX[slotId] = slotGroup.getX();
                        slotY[slotId] = slotGroup.getY();
                        layoutPanel(stage.getWidth(), stage.getHeight());
                    }
                }
            });
        }
    }

    private void addInputBackground() {
        // Created once; prefers fieldStyle and falls back to fieldStyleAlt, and with neither the
        // image has no drawable. It ignores touches, so taps reach the clear button above it.
        if (clearButtonBackground != null) return;
        TextField.TextFieldStyle style = (fieldStyle != null) ? fieldStyle : fieldStyleAlt;
        Drawable bg = null;
        if (style != null) bg = style.background;
        clearButtonBackground = new Image(bg);
        clearButtonBackground.setTouchable(Touchable.disabled);
        stage.addActor(clearButtonBackground);
    }

    private void addTouchBlocker() {
        if (touchBlocker != null) return;
        touchBlocker = new Actor();
        // Starts untouchable; layoutPanel enables it and gives it full-stage bounds only while
        // chatFocused is true.
        touchBlocker.setTouchable(Touchable.disabled);
        touchBlocker.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same sequence as closeInput: callbacks.onCreate first, then deactivateChat.
                if (app.callbacks != null) {
                    app.callbacks.onCreate();
                }
                deactivateChat();
            }
        });
        stage.addActor(touchBlocker);
    }

    private static void initChatScrollStyle() {
        if (chatScrollStyle != null) return;
        ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
        style.background = null;
        style.vScroll = null;
        style.vScrollKnob = null;
        chatScrollStyle = style;
    }

    private void scheduleBubbleUpdate() {
        // Returns without setting the flag when rootGroup is null, so a later call can still
        // schedule the action.
        if (refreshScheduled || rootGroup == null) return;
        refreshScheduled = true;
        // Repeats forever with a 0.033 s delay, about 30 times a second, so the bubble follows
        // inputStack while the panel moves.
        rootGroup.addAction(Actions.forever(Actions.sequence(Actions.delay(0.033f), Actions.run(() -> updateChatBubble()))));
    }

    private void addChatBubble() {
        if (chatBubbleBackground == null) {
            chatBubbleBackground = new Image(new NinePatchDrawable(Assets.textfieldListItemIdle));
            chatBubbleBackground.setTouchable(Touchable.disabled);
            stage.addActor(chatBubbleBackground);
        }
        if (chatBubbleLabel == null) {
            Label.LabelStyle labelStyle = new Label.LabelStyle(Assets.getFont(null), Color.WHITE);
            chatBubbleLabel = new Label("", labelStyle);
            chatBubbleLabel.setTouchable(Touchable.disabled);
            stage.addActor(chatBubbleLabel);
        }
    }

    private void activateChat() {
        addTouchBlocker();
        if (stage != null && inputField != null) {
            stage.setKeyboardFocus(inputField);
        }
        // In private chat while waiting for a nickname the stash is dropped; otherwise it is
        // restored only into an empty field, so text already present is kept, and the cursor goes
        // to its end.
        if (chatChannel == ChatChannel.PRIVATE && awaitingNickname) {
            pendingText = "";
        } else if (inputField != null && !pendingText.isEmpty() && inputField.getText().isEmpty()) {
            inputField.setText(pendingText);
            inputField.setCursorPosition(pendingText.length());
        }
        // Relayout happens only on the change from unfocused to focused; a repeated call skips it
        // but still refreshes prompt, hint and list, and the list is forced to the bottom.
        boolean prev = chatFocused;
        chatFocused = true;
        if (!prev && stage != null) {
            layoutPanel(stage.getWidth(), stage.getHeight());
        }
        updatePrompt();
        updateHint();
        refreshMessageList(true);
    }

    private void deactivateChat() {
        boolean prev = chatFocused;
        if (stage != null) {
            stage.setKeyboardFocus(null);
            if (inputField != null) stage.unfocus(inputField);
        }
        // Runs before the text is stashed; in nickname mode it empties the field, so the stash
        // becomes empty too.
        resetPendingInput();
        // Only a focused chat gives up its text; the field is emptied so the unfocused input row
        // shows its hint instead.
        if (prev && inputField != null) {
            pendingText = inputField.getText();
            if (!pendingText.isEmpty()) {
                inputField.setText("");
            }
        }
        chatFocused = false;
        if (prev && stage != null) {
            layoutPanel(stage.getWidth(), stage.getHeight());
        }
        updatePrompt();
        updateHint();
        refreshMessageList(true);
    }

    private void updateChatBubble() {
        // Called by the repeating action; it changes nothing unless the chat panel is visible,
        // focused and its input stack is shown.
        if (!isChatVisible2() || !chatFocused || chatWithContainer == null || inputStack == null || !inputStack.isVisible()) {
            return;
        }
        // updateHintVisibility decides whether chatWithContainer is visible, and the bubble
        // follows that decision.
        updateHintVisibility();
        if (!chatWithContainer.isVisible()) {
            hideChatBubble();
            return;
        }
        // Uses the scaled height; at 1 or less the input stack has not been laid out yet and the
        // bubble is left as it is.
        float anchorHeight = inputStack.getHeight() * inputStack.getScaleY();
        if (anchorHeight > 1.0f) {
            float bubbleX = inputStack.getX();
            // Bubble sits 2 above the input row with the same width and height: an input at y 400
            // with height 60 puts the bubble at y 462.
            float bubbleY = inputStack.getY() + anchorHeight + 2.0f;
            float bubbleWidth = inputStack.getWidth() * inputStack.getScaleX();
            showChatBubble(bubbleX, bubbleY, bubbleWidth, anchorHeight);
        }
    }

    /**
     * Resets the name label to unscaled, unwrapped, left-and-vertically-centred text (Align.center
     * | Align.left) before showChatBubble applies its own font scale.
     */
    private void prepareBubbleLabel() {
        if (chatWithContainer == null) return;
        // Transform off and scale 1, so the container draws at the size showChatBubble gives it
        // through setBounds.
        chatWithContainer.setTransform(false);
        chatWithContainer.setScale(1.0f);
        Actor content = chatWithContainer.getActor();
        if (content instanceof Label) {
            ((Label) content).setFontScale(1.0f);
            ((Label) content).setWrap(false);
            ((Label) content).setAlignment(Align.center | Align.left);
        }
        // Invalidating before pack makes the container's size follow the label just reset, before
        // showChatBubble sets its own font scale.
        chatWithContainer.invalidateHierarchy();
        chatWithContainer.pack();
    }

    private void hideChatBubble() {
        if (chatBubbleBackground != null) chatBubbleBackground.setVisible(false);
        if (chatBubbleLabel != null) chatBubbleLabel.setVisible(false);
        if (chatWithContainer != null) chatWithContainer.setVisible(false);
    }

    private void buildChatControls() {
        // Set before the body runs, so a second call returns at once even if the first skipped the
        // input section.
        if (layoutBuilt) return;
        layoutBuilt = true;
        if (inputField != null && inputStack != null) {
            // Moves each input widget straight onto the stage root, so the bounds layoutPanel
            // gives them are stage coordinates and toFront orders them against the rest of the
            // HUD.
            if (inputStack.getParent() != stage.getRoot()) {
                inputStack.remove();
                stage.addActor(inputStack);
            }
            if (chatWithContainer != null && chatWithContainer.getParent() != stage.getRoot()) {
                chatWithContainer.remove();
                stage.addActor(chatWithContainer);
            }
            if (fieldHolder != null && fieldHolder.getParent() != stage.getRoot()) {
                fieldHolder.remove();
                stage.addActor(fieldHolder);
            }
            if (inputField.getParent() != stage.getRoot()) {
                inputField.remove();
                stage.addActor(inputField);
            }
            // The real field stays hidden and untouchable here; the stack takes the taps, and
            // showChat makes field and holder visible.
            inputField.setVisible(false);
            if (fieldHolder != null) fieldHolder.setVisible(false);
            inputField.setTouchable(Touchable.disabled);
            inputStack.setTouchable(Touchable.enabled);
            // Tapping the input bar hands text entry to app.callbacks. It installs a listener
            // for that input before activating the chat and seeding it with the current text.
            // Without callbacks the tap does nothing.
            inputStack.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (app.callbacks != null) {
                        // A fresh listener is passed on each tap; its three callbacks map to
                        // preview, send and close.
                        app.callbacks.setListener(new AppCallbacks.ErrorListener() {
                            @Override
                            public void notifyError(final String text) {
                                // Each callback is queued through Gdx.app.postRunnable instead of
                                // touching the UI inline.
                                Gdx.app.postRunnable(() -> applyTextPreview(text));
                            }

                            @Override
                            public void notifyWarning(final String text) {
                                Gdx.app.postRunnable(() -> applyEditedText(text));
                            }

                            @Override
                            public void notifyClose() {
                                Gdx.app.postRunnable(() -> releaseFocusAndClose());
                            }

                            // Mirrors text into the field without sending it; CR and LF are
                            // stripped so the field stays one line, and the hint shows only for
                            // empty text.
                            private void applyTextPreview(String text) {
                                String cleaned = text.replace("\n", "").replace("\r", "");
                                inputField.setText(cleaned);
                                inputField.setCursorPosition(cleaned.length());
                                if (hintLabel != null) hintLabel.setVisible(cleaned.isEmpty());
                            }

                            // Sends the cleaned text through sendMessage even when it is blank,
                            // then calls onDispose; blank text also calls onCreate and drops field
                            // focus.
                            private void applyEditedText(String raw) {
                                String cleaned = raw.replace("\n", "").replace("\r", "");
                                inputField.setText(cleaned);
                                boolean empty = cleaned.trim().isEmpty();
                                sendMessage(cleaned);
                                if (app.callbacks != null) {
                                    app.callbacks.onDispose();
                                    if (empty) app.callbacks.onCreate();
                                }
                                if (empty && stage != null) {
                                    stage.unfocus(inputField);
                                }
                            }

                            // Unfocuses the field before deactivateChat, which also clears
                            // keyboard focus.
                            private void releaseFocusAndClose() {
                                if (stage != null) stage.unfocus(inputField);
                                deactivateChat();
                            }
                        });
                        // activateChat restores any stash first, so onError receives the restored
                        // field text.
                        activateChat();
                        app.callbacks.onError(inputField.getText());
                    }
                }
            });
        }

        // One listener shared by the four channel buttons; the forced refresh rebuilds the list
        // and scrolls it to the bottom.
        ClickListener refreshListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                refreshMessageList(true);
            }
        };
        if (globalButton != null) globalButton.addListener(refreshListener);
        if (localButton != null) localButton.addListener(refreshListener);
        if (privateButton != null) privateButton.addListener(refreshListener);
        if (guildButton != null) guildButton.addListener(refreshListener);
        // Vertical-only scroll bars 8 wide with a knob at least 18 tall, never faded;
        // setCancelTouchFocus(false) keeps a scroll from cancelling a touch already on a button
        // inside.
        if (detailScroll != null) {
            ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
            style.vScroll = new NinePatchDrawable(Assets.scrollbarBackdrop);
            style.vScrollKnob = new NinePatchDrawable(Assets.scrollbar);
            if (style.vScroll instanceof BaseDrawable) ((BaseDrawable) style.vScroll).setMinWidth(8);
            if (style.vScrollKnob instanceof BaseDrawable) {
                ((BaseDrawable) style.vScrollKnob).setMinWidth(8);
                ((BaseDrawable) style.vScrollKnob).setMinHeight(18);
            }
            detailScroll.setStyle(style);
            detailScroll.setFlickScroll(true);
            detailScroll.setFadeScrollBars(false);
            detailScroll.setScrollingDisabled(true, false);
            detailScroll.setCancelTouchFocus(false);
        }
    }

    private boolean isChatVisible2() {
        // Only a visible rootGroup counts; a null one reads as hidden.
        return rootGroup != null && rootGroup.isVisible();
    }

    private void layoutTopBar(float viewportWidth, float viewportHeight) {
        // Runs only while currencyTable is visible; layoutPanel hides it on each call.
        if (currencyTable != null && currencyTable.isVisible()) {
            // Same formula as stickSize in layoutPanel: three scaled block sizes plus 4.
            float avatarSize = playerState.getBlockSize() * playerState.zoomScale * 3f + 4;
            float x = viewportWidth - 4 - avatarSize;
            currencyTable.pack();
            float barWidth = currencyTable.getWidth();
            // Stretches the bar to avatarSize but never below scale 1, and the labels get the
            // inverse font scale so the text keeps its pixel size. avatarSize 100 with a bar 50
            // wide gives scale 2 and font 0.5; a bar 200 wide gives 0.5, raised to 1.
            float scale = barWidth > 0 ? avatarSize / barWidth : playerState.zoomScale;
            scale = Math.max(scale, 1.0f);
            if (goldLabel != null) goldLabel.setFontScale(1.0f / scale);
            if (diamondLabel != null) diamondLabel.setFontScale(1.0f / scale);
            currencyTable.setTransform(true);
            currencyTable.setScale(scale);
            currencyTable.setOrigin(Align.bottomLeft);
            // Anchored at the right edge, 2 above a square of avatarSize that starts 4 from the
            // bottom, rounded to whole pixels.
            float barY = 4 + avatarSize + 2;
            currencyTable.setPosition(Math.round(x), Math.round(barY));
            currencyTable.toFront();
            // After raising the bar above anchorImage, the message panel, tooltip and logout
            // confirmation are raised again so they stay on top.
            if (anchorImage != null && currencyTable.getZIndex() <= anchorImage.getZIndex()) {
                currencyTable.setZIndex(anchorImage.getZIndex() + 1);
            }
            if (isMessagePanelVisible() && messagePanel != null) {
                if (clickBlocker != null) clickBlocker.toFront();
                messagePanel.toFront();
                if (inventoryButton != null) inventoryButton.toFront();
            }
            if (isTooltipVisible() && tooltipGroup != null) {
                tooltipGroup.toFront();
            }
            if (logoutConfirm != null) {
                logoutConfirm.toFront();
            }
        }
    }

    private void showChatBubble(float x, float y, float width, float height) {
        if (chatWithContainer == null) return;
        addChatBubble();
        chatBubbleBackground.setVisible(true);
        chatBubbleBackground.setPosition(Math.round(x), Math.round(y));
        chatBubbleBackground.setSize(Math.round(width), Math.round(height));
        chatBubbleBackground.toFront();

        // Without playerState the language is null; a null translation falls back to the literal
        // prefix.
        String language = playerState != null ? playerState.getLanguage() : null;
        String chatWithText = Assets.translate(language, "id_chat_with");
        if (chatWithText == null) chatWithText = "Chat com";

        // The label starts 10 in from the left, and the first 70% of the width is left for it
        // before the container.
        float labelX = x + 10;
        float labelWidth = width * 0.7f;

        chatBubbleLabel.setVisible(true);
        chatBubbleLabel.setText(chatWithText + ":");
        chatBubbleLabel.setFontScale(1.15f);
        chatBubbleLabel.setAlignment(Align.left);
        chatBubbleLabel.pack();
        // Packs first, so the label's real height is known when centring it vertically in the
        // bubble.
        float labelY = y + (height - chatBubbleLabel.getHeight()) / 2;
        chatBubbleLabel.setPosition(Math.round(labelX), Math.round(labelY));
        chatBubbleLabel.toFront();

        // channelLabel is set to the private target's name before prepareBubbleLabel resets the
        // container content.
        if (privateTarget != null) channelLabel.setText(privateTarget);

        prepareBubbleLabel();
        Actor content = chatWithContainer.getActor();
        if (content instanceof Label) {
            ((Label) content).setFontScale(0.85f);
        }
        chatWithContainer.pack();

        float containerX = x + labelWidth;

        // Container runs from the 70% mark to 10 short of the right edge, but is never narrower
        // than the bubble is tall. x 4, width 300, height 40 gives x 214 and width 4+300-10-214 =
        // 80.
        float containerWidth = x + width - 10 - containerX;
        containerWidth = Math.max(height, containerWidth);

        chatWithContainer.setVisible(true);
        chatWithContainer.setBounds(Math.round(containerX), Math.round(y), Math.round(containerWidth), Math.round(height));
        chatWithContainer.toFront();
    }

    private float computeBottomBarHeight(float iconSize, float gap, float headerHeight) {
        // Header plus two icons and two gaps. With the stick size 196 passed as icon, a gap of 4
        // and a header of 20 this is 420.
        return headerHeight + iconSize + iconSize + gap + gap;
    }

    private void refreshMessageList(boolean force) {
        // Needs both the table and the scroll pane; otherwise nothing is rebuilt.
        if (contentTable == null || hintScroll == null) return;
        hintScroll.setTouchable(Touchable.enabled);
        hintScroll.setFlickScroll(true);
        hintScroll.setScrollingDisabled(true, false);
        hintScroll.setFadeScrollBars(false);

        float scrollbarWidth = 16;
        // Leaves 16 for the scroll bar and 6 spare: a pane 300 wide gives labels 278 wide, and a
        // width under 22 gives 0.
        float contentWidth = Math.max(0, hintScroll.getWidth() - scrollbarWidth - 6);
        // Measured before clearing, because the rebuild changes the content height and the scroll
        // percentage.
        boolean atBottom = hintScroll.getScrollPercentY() >= 0.97f;

        // Every label is rebuilt on each call; the channel lists are capped at 25 entries by the
        // add methods.
        contentTable.clear();
        contentTable.setTouchable(Touchable.disabled);
        contentTable.top().left().pad(4);
        contentTable.defaults().expandX().fillX().left();

        List<String> messages = currentMessages();
        for (int i = 0; i < messages.size(); i++) {
            String message = messages.get(i);
            // A null entry shows as an empty line.
            if (message == null) message = "";
            Label label = UiHelper.createLabel(message, Color.WHITE, true, Align.left);
            // markupEnabled is set on the font's shared data, so colour markup is parsed for every
            // label drawn with that font.
            label.getStyle().font.getData().markupEnabled = true;
            label.setText(message);
            label.setFontScale(1.0f);
            label.setWrap(true);
            label.setAlignment(Align.left);
            label.setTouchable(Touchable.disabled);
            label.setWidth(contentWidth);
            contentTable.add(label).width(contentWidth).expandX().fillX().left().row();
        }
        contentTable.invalidateHierarchy();
        contentTable.pack();
        hintScroll.layout();
        // Jumps to the newest line when forced or when the user was already within the last 3%;
        // otherwise the scroll position stays.
        if (force || atBottom) {
            hintScroll.setScrollY(hintScroll.getMaxY());
            hintScroll.updateVisualScroll();
        }
    }

    private void placeTabIcon(Actor actor, float x, float y, float offsetX, float offsetY, float scale) {
        if (actor == null) return;
        // Offsets are in unscaled status-panel units: x 10, offset 6 and scale 2 give 22.
        actor.setPosition(Math.round(x + offsetX * scale), Math.round(y + offsetY * scale));
        actor.setOrigin(Align.bottomLeft);
        if (actor instanceof Image) {
            ((Image) actor).setScaling(Scaling.fit);
        }
        // Labels are scaled through their font, with 1 used when the scale is 0.01 or less; other
        // actors get actor scale about their bottom-left corner.
        if (actor instanceof Label) {
            float fontScale = scale > 0.01f ? scale : 1f;
            ((Label) actor).setFontScale(fontScale);
        } else {
            actor.setScale(scale);
        }
        actor.toFront();
    }

    private void relayoutIfStage() {
        if (stage != null) {
            layoutPanel(stage.getWidth(), stage.getHeight());
        }
    }

    private void refreshSlotIcon(int index) {
        // Slots without a checkbox are skipped; a hidden slot shows the active checkbox texture.
        if (slotToggles[index] == null) return;
        Texture icon = slotHidden[index] ? Assets.checkboxActiveTexture : Assets.checkboxIdleTexture;
        slotToggles[index].setDrawable(new TextureRegionDrawable(new TextureRegion(icon)));
    }

    /** Leaves the private-recipient entry mode and clears the input. */
    private void resetPendingInput() {
        // Does nothing unless the panel is waiting for a private-chat nickname.
        if (!awaitingNickname) return;
        awaitingNickname = false;
        if (inputField != null) {
            inputField.setText("");
        }
        updatePrompt();
        updateHint();
        updateHintVisibility();
    }

    private void layoutMessageList(float width) {
        // Re-applies width and wrapping to the labels already in the table without rebuilding
        // them, after the scroll pane has changed size.
        if (contentTable == null) return;
        float scrollbarWidth = 16;
        // Same 16 bar plus 6 spare as refreshMessageList, so both paths give labels the same
        // width.
        float contentWidth = Math.max(0, width - scrollbarWidth - 6);
        for (Actor actor : contentTable.getChildren()) {
            if (actor instanceof Label) {
                Label label = (Label) actor;
                label.setFontScale(1.0f);
                label.setWrap(true);
                label.setAlignment(Align.left);
                label.setWidth(contentWidth);
                label.setTouchable(Touchable.disabled);
                Cell cell = contentTable.getCell(label);
                if (cell != null) {
                    cell.width(contentWidth).expandX().fillX().left();
                }
            }
        }
        contentTable.invalidateHierarchy();
    }

    private void initScrollPane() {
        if (hintScroll == null) return;
        // The shared style has no bar drawables; the pane scrolls vertically only, keeps its bar
        // position on the right and forces vertical scrolling even when the content fits.
        initChatScrollStyle();
        hintScroll.setStyle(chatScrollStyle);
        hintScroll.setFadeScrollBars(false);
        hintScroll.setScrollingDisabled(true, false);
        hintScroll.setFlickScroll(true);
        hintScroll.setTouchable(Touchable.enabled);
        hintScroll.setScrollBarPositions(false, true);
        hintScroll.setForceScroll(false, true);
    }

    private void applySlotVisibility() {
        if (slotHidden == null) return;
        // Slot 0 is only hidden here and only outside edit mode; the tab code in layoutPanel has
        // already set visibility for the active tab.
        if (!editMode) {
            if (slotHidden[0]) {
                if (questPanel != null) questPanel.setVisible(false);
                if (minimapContainer != null) minimapContainer.setVisible(false);
                if (minimapMarker != null) minimapMarker.setVisible(false);
                if (infoTable != null) infoTable.setVisible(false);
                if (infoButton != null) infoButton.setVisible(false);
            }
        }
        // Slots 2, 3 and 4 show in edit mode whatever their flag, so the player can still see what
        // they are moving.
        boolean movementVisible = editMode || !slotHidden[2];
        if (stick != null) stick.setVisible(movementVisible);
        boolean mainVisible = editMode || !slotHidden[3];
        for (ImageButton b : hotbarButtons) {
            if (b != null) b.setVisible(mainVisible);
        }
        // Slot 4 covers the equipment stacks, the portrait and the inventory button together.
        boolean extraVisible = editMode || !slotHidden[4];
        for (Stack stack : slotStacks) {
            if (stack != null) stack.setVisible(extraVisible);
        }
        if (portraitImage != null) portraitImage.setVisible(extraVisible);
        if (inventoryButton != null) inventoryButton.setVisible(extraVisible);
    }

    private void layoutIconButton(ImageButton button, float rawSize, float scale, float x, float y) {
        // Sized in unscaled units and scaled about the bottom-left corner, so the button covers
        // rawSize × scale on screen at (x, y): 32 at scale 2 covers 64.
        button.setSize(Math.round(rawSize), Math.round(rawSize));
        button.setPosition(Math.round(x), Math.round(y));
        button.setTransform(true);
        button.setScale(scale);
        button.setOrigin(Align.bottomLeft);
        // Every call makes the button visible and touchable, so hide decisions have to come later;
        // layoutPanel calls applySlotVisibility last for that reason.
        button.setVisible(true);
        button.toFront();
        button.setTouchable(Touchable.enabled);
        if (button.getImageCell() != null) {
            // The image cell is fixed at the raw size and centred, with fit scaling, so icons keep
            // their aspect ratio inside the button.
            button.getImageCell().size(Math.round(rawSize), Math.round(rawSize)).align(Align.center);
        }
        if (button.getImage() != null) {
            button.getImage().setScaling(Scaling.fit);
            button.getImage().setTouchable(Touchable.disabled);
        }
    }

    private List<String> currentMessages() {
        // LOCAL and any other channel value fall through to localMessages.
        switch (chatChannel) {
            case PRIVATE:
                return privateMessages;
            case GUILD:
                return guildMessages;
            case GLOBAL:
                return globalMessages;
            case LOCAL:
            default:
                return localMessages;
        }
    }

    private void addClearButton() {
        // Built once; later calls return the existing button.
        if (clearButton != null) return;
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.eraseLineIdleTexture));
        style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.eraseLineActiveTexture));
        clearButton = new ImageButton(style);
        clearButton.getImage().setScaling(Scaling.fit);
        clearButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioManager.playSound(3);
                // Empties the field and calls onDispose but leaves the chat focused.
                inputField.setText("");
                if (app.callbacks != null) {
                    app.callbacks.onDispose();
                }
                updatePrompt();
                updateHint();
            }
        });
        stage.addActor(clearButton);
    }

    @Override
    public void showTarget(int entityId, float fraction) {
        // The parent handles the target update first; this override only adds the immediate hide.
        super.showTarget(entityId, fraction);
        // A fraction of zero or less hides the target panel immediately and stops any pending actions on
        // it.
        if (fraction <= 0 && targetPanel != null) {
            targetPanel.clearActions();
            targetPanel.setVisible(false);
        }
    }

    @Override
    protected void updateHint() {
        if (hintLabel != null && inputField != null) {
            // While unfocused the hint is always shown; the parent rules apply only during input.
            if (!chatFocused) {
                hintLabel.setVisible(true);
            } else {
                super.updateHint();
            }
        }
    }

    public Byte getStickDirection() {
        return stickDirection;
    }

    public float getStickX() {
        // Knob offset from the stick's centre, clamped to its radius; zero after release or before
        // the stick exists.
        return stick != null ? stick.knobX : 0;
    }

    public float getStickY() {
        return stick != null ? stick.knobY : 0;
    }

    @Override
    protected void layoutPanel(float viewportWidth, float viewportHeight) {
        // Rebuilds any slot array that is null or shorter than seven before indexing it.
        if (slotX == null || slotX.length < 7) slotX = new float[7];
        if (slotY == null || slotY.length < 7) slotY = new float[7];
        if (slotGroups == null || slotGroups.length < 7) slotGroups = new Group[7];
        if (slotHidden == null || slotHidden.length < 7) slotHidden = new boolean[7];
        if (slotToggles == null || slotToggles.length < 7) slotToggles = new Image[7];
        wide = viewportWidth >= viewportHeight;
        // On a real orientation change the outgoing layout is saved into the cache of the
        // orientation it belonged to, layoutDirty is cleared so the new orientation is reloaded,
        // and edit mode ends.
        if (lastWide == null || lastWide != wide) {
            if (lastWide != null) {
                float[] targetX = lastWide ? cachedSlotXLandscape : cachedSlotXPortrait;
                float[] targetY = lastWide ? cachedSlotYLandscape : cachedSlotYPortrait;
                boolean[] targetHidden = lastWide ? cachedHiddenLandscape : cachedHiddenPortrait;
                System.arraycopy(slotX, 0, targetX, 0, 7);
                System.arraycopy(slotY, 0, targetY, 0, 7);
                System.arraycopy(slotHidden, 0, targetHidden, 0, 7);
            }
            lastWide = wide;
            layoutDirty = false;
            if (editMode) editMode = false;
        }
        if (playerState != null) {
            // Zoom scale is recomputed from the smaller stage side on every call, before the sizes
            // below read it.
            playerState.setZoomScale(Math.min(viewportWidth, viewportHeight));
        }
        float rawSize = playerState.getBlockSize();
        float scale = playerState.zoomScale;
        // Sizes derive from one block: raw 32 at zoom 2 gives slotSize 64 and stickSize 64×3+4 =
        // 196.
        float slotSize = rawSize * scale;
        float stickSize = slotSize * 3f + 4;
        // Runs only when slotX/slotY do not yet hold this orientation's layout; the order is
        // cache, then saved settings, then computed defaults.
        if (!layoutDirty) {
            boolean hasCache = wide ? landscapeSaved : portraitSaved;
            if (hasCache) {
                float[] cachedX = wide ? cachedSlotXLandscape : cachedSlotXPortrait;
                float[] cachedY = wide ? cachedSlotYLandscape : cachedSlotYPortrait;
                boolean[] cachedHidden = wide ? cachedHiddenLandscape : cachedHiddenPortrait;
                // Cache restore also refreshes every checkbox icon, because the hidden flags may
                // differ from the other orientation.
                System.arraycopy(cachedX, 0, slotX, 0, 7);
                System.arraycopy(cachedY, 0, slotY, 0, 7);
                System.arraycopy(cachedHidden, 0, slotHidden, 0, 7);
                for (int j = 0; j < 7; j++) refreshSlotIcon(j);
            } else {
                // The saved-layout flags differ by orientation. Landscape uses getHasCustomUiLandscape and
                // portrait uses getHasCustomUi, and these are the same flags the save button sets
                // to true and resetLayout sets to false.
                boolean hasSaved = wide ? playerState.getHasCustomUiLandscape() : playerState.getHasCustomUi();
                if (hasSaved) {
                    float[] xValues = wide ? playerState.getCustomUiPosXLandscape() : playerState.getCustomUiPosX();
                    float[] yValues = wide ? playerState.getCustomUiPosYLandscape() : playerState.getCustomUiPosY();
                    for (int j = 0; j < 7; j++) {
                        // Saved position arrays are read at indices 0 to 6, so they must hold at
                        // least seven entries.
                        slotX[j] = xValues[j];
                        slotY[j] = yValues[j];
                    }
                    boolean[] savedToggles = wide ? playerState.getCustomUiHiddenLandscape() : playerState.getCustomUiHidden();
                    if (savedToggles != null) {
                        // Only the first five saved toggles are read, and slot 1 is forced
                        // visible; slots 5 and 6 keep their current flags.
                        for (int j = 0; j < 5 && j < savedToggles.length; j++) {
                            slotHidden[j] = (j != 1) && savedToggles[j];
                            refreshSlotIcon(j);
                        }
                    }
                } else if (wide) {
                    // Landscape defaults put map, button cluster and stick down the left column
                    // and equipment, skills and hotbar down the right. At 1000×600 with slotSize
                    // 64 and stickSize 196: rightX 800, map at 13.8,419.6, cluster y 287.6, stick
                    // y 89.6, equipment y 365, skills at 829 and 903 with y 281, hotbar y 65.
                    float rightX = viewportWidth - 4 - stickSize;
                    float mapSize = stickSize * 0.9f;
                    float doubleSlot = slotSize * 2f;
                    slotX[0] = (stickSize - mapSize) / 2f + 4;
                    float mapY = slotY[0] = viewportHeight - 4 - mapSize;
                    slotX[1] = 4;
                    float buttonsY = slotY[1] = mapY - 2 - (doubleSlot + 2);
                    slotX[2] = 4;
                    slotY[2] = buttonsY - 2 - stickSize;
                    slotX[4] = rightX;
                    float equipmentY = slotY[4] = viewportHeight - 39 - stickSize;
                    float skillX = slotX[5] = (stickSize - (doubleSlot + 10)) / 2f + rightX;
                    float skillY = equipmentY - 20 - slotSize;
                    slotY[5] = skillY;
                    slotX[6] = skillX + slotSize + 10;
                    slotY[6] = skillY;
                    slotX[3] = rightX;
                    slotY[3] = skillY - 20 - stickSize;
                } else {
                    // Portrait defaults put the stick bottom-left and equipment bottom-right, with
                    // map, cluster and hotbar on a second row and the skills above. At 600 wide
                    // with slotSize 64 and stickSize 196: row2Y 220, row3Y 418, map y 229.8,
                    // cluster x 260, stick x 29.6, skills at x 466 and 532.
                    float topRowH = slotSize * 2f + 2;
                    float rightEdgeX = viewportWidth - 4;
                    float rightX = rightEdgeX - stickSize;
                    float row2Y = stickSize + 4 + 20;
                    float row3Y = row2Y + stickSize + 2;
                    float skillX = rightEdgeX - topRowH;
                    slotX[0] = 4;
                    slotY[0] = row2Y + (stickSize - stickSize * 0.9f) / 2f;
                    slotX[1] = rightX - 10 - topRowH;
                    slotY[1] = row2Y;
                    slotX[2] = 0.4f * slotSize + 4;
                    slotY[2] = 4;
                    slotX[3] = rightX;
                    slotY[3] = row2Y;
                    slotX[4] = rightX;
                    slotY[4] = 4;
                    slotX[5] = skillX;
                    slotY[5] = row3Y;
                    slotX[6] = skillX + slotSize + 2;
                    slotY[6] = row3Y;
                }
            }
            // Marks this orientation's cache as usable and layoutDirty true, so later calls keep
            // slotX/slotY, drags included, until orientation changes or resetLayout.
            if (wide) landscapeSaved = true;
            else portraitSaved = true;
            layoutDirty = true;
        }

        float x0 = slotX[0];
        float y0 = slotY[0];
        float x1 = slotX[1];
        float y1 = slotY[1];
        float x2 = slotX[2];
        float y2 = slotY[2];
        float x3 = slotX[3];
        float y3 = slotY[3];
        float x4 = slotX[4];
        float y4 = slotY[4];

        // New drawables on each call, null when the asset is missing; buttons created below keep
        // those from their creating call, while restyled buttons receive new ones each time.
        NinePatchDrawable buttonUp = (Assets.buttonDefault != null) ? new NinePatchDrawable(Assets.buttonDefault) : null;
        NinePatchDrawable buttonDown = (Assets.buttonDefaultActive != null) ? new NinePatchDrawable(Assets.buttonDefaultActive) : null;

        // currencyTable is hidden on each layout, which also stops layoutTopBar from placing it.
        if (currencyTable != null) {
            currencyTable.setVisible(false);
        }

        if (wide) {
            // Side bars are stickSize + 8 wide, and GameScreen's world area is the span between
            // them: width 1000 with stickSize 196 gives bars 204 wide and a world area from 204 to
            // 796.
            float barWidth = stickSize + 8;
            if (leftEdge != null) {
                leftEdge.setVisible(true);
                leftEdge.setSize(barWidth, viewportHeight);
                leftEdge.setPosition(0, 0);
                leftEdge.toBack();
            }
            if (rightEdge != null) {
                rightEdge.setVisible(true);
                rightEdge.setSize(barWidth, viewportHeight);
                rightEdge.setPosition(viewportWidth - barWidth, 0);
                rightEdge.toBack();
            }
            GameScreen.worldAreaLeft = barWidth;
            GameScreen.worldAreaRight = viewportWidth - barWidth;
        } else {
            GameScreen.worldAreaLeft = 0;
            GameScreen.worldAreaRight = viewportWidth;

            // Portrait uses one bottom band as tall as computeBottomBarHeight and hides the right
            // bar, and the world area spans the full width.
            float bubbleHeight = computeBottomBarHeight(stickSize, 4, 20);
            if (rightEdge != null) rightEdge.setVisible(false);
            if (leftEdge != null) {
                leftEdge.setVisible(true);
                leftEdge.setSize(viewportWidth, bubbleHeight);
                leftEdge.setPosition(0, 0);
                leftEdge.toBack();
            }
        }

        // Column and row within a 3×3 grid anchored at slot 4 (the equipment area), one entry per
        // slot stack. Each cell steps slotSize + 2. Cell (1,1) is left free for portraitImage and
        // cell (1,0) for inventoryButton.
        int[][] positions = new int[][]{{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}};

        // Stops early if slotStacks has fewer than seven entries.
        for (int i = 0; i < 7 && i < slotStacks.length; i++) {
            int[] pos = positions[i];
            int col = pos[0];
            int row = pos[1];

            Stack stack = slotStacks[i];
            if (stack != null) {
                stack.setSize(rawSize, rawSize);
                stack.setTransform(true);
                stack.setScale(scale);
                stack.setOrigin(Align.bottomLeft);
                // The stack is sized in unscaled units and scaled about its bottom-left corner
                // (origin Align.bottomLeft). Its position is therefore the on-screen corner, and
                // its visual size is rawSize × scale.
                stack.setPosition(col * (slotSize + 2) + x4, y4 + row * (slotSize + 2));
                stack.setVisible(true);
                stack.toFront();
                stack.setTouchable(Touchable.childrenOnly);
                for (Actor child : stack.getChildren()) {
                    if (child instanceof ImageButton) {
                        ImageButton button = (ImageButton) child;
                        button.setFillParent(true);
                        if (button.getImage() != null) button.getImage().setScaling(Scaling.fit);
                    } else if (child instanceof Image) {
                        ((Image) child).setFillParent(true);
                        ((Image) child).setScaling(Scaling.fit);
                    }
                }
            }
        }

        // Portrait goes in the centre cell (1,1) of the equipment grid and the inventory button in
        // cell (1,0), the two cells the positions table leaves free.
        if (portraitImage != null) {
            portraitImage.setSize(rawSize, rawSize);
            portraitImage.setOrigin(Align.bottomLeft);
            portraitImage.setScale(scale);
            portraitImage.setPosition(x4 + (slotSize + 2) * 1, y4 + (slotSize + 2) * 1);
            portraitImage.setScaling(Scaling.fit);
            portraitImage.setTouchable(Touchable.disabled);
            portraitImage.toFront();
        }

        if (inventoryButton != null) {
            layoutIconButton(inventoryButton, rawSize, scale, x4 + (slotSize + 2) * 1, y4);
        }

        // Buttons below are created once, on the first layout, and added to the stage; afterwards
        // only their placement changes.
        if (tabSwitchButton == null) {
            ImageButton.ImageButtonStyle tabStyle = new ImageButton.ImageButtonStyle();
            tabStyle.up = buttonUp;
            tabStyle.down = buttonDown;
            tabStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.okChatIdleTexture));
            tabStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.okChatActiveTexture));
            tabSwitchButton = new ImageButton(tabStyle);
            tabSwitchButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Cycles 0, 1, 2, 0 and relayouts so the matching slot 0 panel is shown.
                    activeTab = (activeTab + 1) % 3;
                    if (stage != null) {
                        layoutPanel(stage.getWidth(), stage.getHeight());
                    }
                }
            });
            stage.addActor(tabSwitchButton);
        }

        if (saveButton2 == null) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = buttonUp;
            style.down = buttonDown;
            saveButton2 = new ImageButton(style);
            stage.addActor(saveButton2);
        }

        if (sendButton == null) {
            ImageButton.ImageButtonStyle sendStyle = new ImageButton.ImageButtonStyle();
            sendStyle.up = buttonUp;
            sendStyle.down = buttonDown;
            sendStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.menuIdleTexture));
            sendStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.menuActiveTexture));
            sendButton = new ImageButton(sendStyle);
            sendButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Ignored while the HUD is attached or the message panel is open.
                    if (!attached && !isMessagePanelVisible()) {
                        AudioManager.playSound(3);
                        context.requestWindow(0, 141);
                    }
                }
            });
            stage.addActor(sendButton);
        }

        if (chatToggleButton == null) {
            ImageButton.ImageButtonStyle stackStyle = new ImageButton.ImageButtonStyle();
            stackStyle.up = buttonUp;
            stackStyle.down = buttonDown;
            stackStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.switchIdleTexture));
            stackStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.switchActiveTexture));
            chatToggleButton = new ImageButton(stackStyle);
            chatToggleButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    toggleChat();
                }
            });
            stage.addActor(chatToggleButton);
        }

        float sendX, sendY;
        // Landscape cluster is 3 columns by 2 rows from (x1, y1): tab switch, saveButton2 and
        // emoji on top; send, attach and chat toggle below. Portrait is 2 columns by 3 rows.
        if (wide) {
            sendX = x1 + (slotSize + 2) * 1;
            float attachX = x1 + (slotSize + 2) * 2;
            sendY = y1 + (slotSize + 2) * 1;
            layoutIconButton(tabSwitchButton, rawSize, scale, x1, sendY);
            layoutIconButton(saveButton2, rawSize, scale, sendX, sendY);
            if (emojiButton != null) {
                layoutIconButton(emojiButton, rawSize, scale, attachX, sendY);
            }
            layoutIconButton(sendButton, rawSize, scale, x1, y1);
            if (attachButton != null) {
                layoutIconButton(attachButton, rawSize, scale, sendX, y1);
            }
            layoutIconButton(chatToggleButton, rawSize, scale, attachX, y1);
        } else {
            sendY = y1 + (slotSize + 2) * 2;
            layoutIconButton(tabSwitchButton, rawSize, scale, x1, sendY);
            sendX = x1 + (slotSize + 2) * 1;
            layoutIconButton(saveButton2, rawSize, scale, sendX, sendY);
            float midButtonY = y1 + (slotSize + 2) * 1;
            if (attachButton != null) {
                layoutIconButton(attachButton, rawSize, scale, sendX, midButtonY);
            }
            layoutIconButton(sendButton, rawSize, scale, x1, midButtonY);
            if (emojiButton != null) {
                layoutIconButton(emojiButton, rawSize, scale, x1, y1);
            }
            layoutIconButton(chatToggleButton, rawSize, scale, sendX, y1);
        }

        // Attach and emoji get the shared button backgrounds again on every layout.
        if (attachButton != null) {
            Button.ButtonStyle style = attachButton.getStyle();
            style.up = buttonUp;
            style.down = buttonDown;
            attachButton.setStyle(style);
        }
        if (emojiButton != null) {
            Button.ButtonStyle style = emojiButton.getStyle();
            style.up = buttonUp;
            style.down = buttonDown;
            emojiButton.setStyle(style);
        }

        // avatarButton and chatItem go to the same cell as saveButton2; avatarOverlay is removed
        // and nulled, so later layouts skip it.
        if (avatarButton != null) {
            Button.ButtonStyle avatarStyle = avatarButton.getStyle();
            avatarStyle.up = buttonUp;
            avatarStyle.down = buttonDown;
            avatarButton.setStyle(avatarStyle);
            layoutIconButton(avatarButton, rawSize, scale, sendX, sendY);
            if (avatarOverlay != null) {
                avatarOverlay.remove();
                avatarOverlay = null;
            }
            if (chatItem != null) {
                chatItem.setOrigin(Align.bottomLeft);
                chatItem.setScale(scale);
                chatItem.setSize(rawSize, rawSize);
                chatItem.setPosition(sendX, sendY);
            }
        }

        // Hotbar is a 3×3 grid at slot 3 with hotbarButtons index 0 in the top-left, since row 0
        // sits two cells up; hotbarButtons needs at least nine entries.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int index = row * 3 + col;
                if (index < 9) {
                    ImageButton button = hotbarButtons[index];
                    if (button != null) {
                        layoutIconButton(button, rawSize, scale, x3 + (slotSize + 2) * col, y3 + (slotSize + 2) * (2 - row));
                    }
                }
            }
        }

        // Slot 0's panels are 90% of the stick size on screen; groupWidth is their unscaled size,
        // so stickSize 196 at scale 2 gives 176.4 on screen and 88.2 unscaled.
        float icon = stickSize * 0.9f;
        float groupWidth = icon / scale;

        if (questPanel != null) {
            // Only the active tab's panel is shown and laid out; the others are hidden.
            questPanel.setVisible(activeTab == 0);
            if (activeTab == 0) {
                questPanel.setSize(Math.round(groupWidth), Math.round(groupWidth));
                questPanel.setOrigin(Align.bottomLeft);
                questPanel.setTransform(true);
                questPanel.setScale(scale);
                questPanel.setPosition(Math.round(x0), Math.round(y0));
                questPanel.setTouchable(Touchable.childrenOnly);
                questPanel.toFront();
                if (destinationButton != null) {
                    destinationButton.setFillParent(true);
                    if (destinationButton.getImageCell() != null) destinationButton.getImageCell().expand().fill();
                }
                if (destinationContainer != null) destinationContainer.setFillParent(true);
                if (destinationLabel != null) destinationLabel.setFontScale(1.0f / scale);
            }
        }

        if (minimapContainer != null) {
            minimapContainer.setVisible(activeTab == 1);
            if (activeTab == 1) {
                minimapContainer.setSize(Math.round(groupWidth), Math.round(groupWidth));
                minimapContainer.setOrigin(Align.bottomLeft);
                minimapContainer.setTransform(true);
                minimapContainer.setScale(scale);
                minimapContainer.setPosition(Math.round(x0), Math.round(y0));
                minimapContainer.toFront();
                if (minimapImage != null) {
                    float iPadL = minimapContainer.getPadLeft();
                    float iPadR = minimapContainer.getPadRight();
                    float iPadT = minimapContainer.getPadTop();
                    float iPadB = minimapContainer.getPadBottom();
                    minimapImage.setSize(groupWidth - iPadL - iPadR, groupWidth - iPadT - iPadB);
                    minimapImage.setPosition(iPadL, iPadB);
                }
                if (minimapMarker != null) {
                    minimapMarker.setVisible(true);
                    // The marker is 8 in the compact layout and 3 otherwise; as an unscaled stage
                    // actor, its position converts the container's padding by scale and centres it
                    // in the inner area.
                    float badgeSize = compactLayout ? 8 : 3;
                    minimapMarker.setSize(badgeSize, badgeSize);
                    float iPadL = minimapContainer.getPadLeft();
                    float iPadB = minimapContainer.getPadBottom();
                    float innerWidth = groupWidth - iPadL - minimapContainer.getPadRight();
                    float innerHeightFull = groupWidth - minimapContainer.getPadTop() - iPadB;
                    float badgeX = iPadL * scale + x0 + (innerWidth * scale - badgeSize) * 0.5f;
                    float badgeY = iPadB * scale + y0 + (innerHeightFull * scale - badgeSize) * 0.5f;
                    minimapMarker.setPosition(Math.round(badgeX), Math.round(badgeY));
                    minimapMarker.toFront();
                }
            } else if (minimapMarker != null) {
                minimapMarker.setVisible(false);
            }
        } else if (minimapMarker != null) {
            minimapMarker.setVisible(false);
        }

        // Built on the first layout; the currency icons and labels are removed from their previous
        // parent so they can be added to the info rows.
        if (infoTable == null) {
            infoTable = new Table();
            stage.addActor(infoTable);
            if (goldIcon != null) goldIcon.remove();
            if (goldLabel != null) goldLabel.remove();
            if (diamondIcon != null) diamondIcon.remove();
            if (diamondLabel != null) diamondLabel.remove();
            ImageButton.ImageButtonStyle infoButtonStyle = new ImageButton.ImageButtonStyle();
            infoButtonStyle.up = buttonUp;
            infoButtonStyle.down = buttonDown;
            infoButtonStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.moreIdleTexture));
            infoButtonStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.moreActiveTexture));
            infoButton = new ImageButton(infoButtonStyle);
            infoButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!attached && !isMessagePanelVisible()) {
                        context.requestWindow(0, 13);
                    }
                }
            });
            stage.addActor(infoButton);
        }

        if (infoTable != null && infoButton != null) {
            boolean visible = activeTab == 2;
            infoTable.setVisible(visible);
            infoButton.setVisible(visible);
            if (visible) {
                // Leaves room for the info button and a 2 px screen gap: groupWidth 88.2, rawSize
                // 32 and scale 2 give 55.2, or 110.4 on screen, plus 2 plus the 64 button fills
                // the 176.4 panel.
                float infoWidth = groupWidth - rawSize - 2 / scale;
                float infoHeight = rawSize / 2;
                infoTable.clear();

                Table topRow = new Table();
                topRow.setBackground(new NinePatchDrawable(Assets.goldPlatinumPatch));
                if (goldIcon != null) {
                    topRow.add(goldIcon).size(infoHeight * 0.8f, infoHeight * 0.8f).padRight(2);
                }
                float rowIconSize = 0.8f * infoHeight;
                float textW = infoWidth - rowIconSize - 2 - 4;
                if (goldLabel != null) {
                    // Font scale 1/scale offsets the table's transform; fitLabelScale then fits
                    // the text into textW.
                    goldLabel.setFontScale(1 / scale);
                    UiHelper.fitLabelScale(goldLabel, textW, 1 / scale);
                    topRow.add(goldLabel).expandX().right().padRight(4);
                }

                Table bottomRow = new Table();
                bottomRow.setBackground(new NinePatchDrawable(Assets.goldPlatinumPatch));
                if (diamondIcon != null) {
                    bottomRow.add(diamondIcon).size(rowIconSize, rowIconSize).padRight(2);
                }
                if (diamondLabel != null) {
                    diamondLabel.setFontScale(1 / scale);
                    UiHelper.fitLabelScale(diamondLabel, textW, 1 / scale);
                    bottomRow.add(diamondLabel).expandX().right().padRight(4);
                }

                infoTable.add(topRow).width(infoWidth).height(infoHeight).row();
                infoTable.add(bottomRow).width(infoWidth).height(infoHeight);

                infoTable.setSize(Math.round(infoWidth), Math.round(rawSize));
                infoTable.setOrigin(Align.bottomLeft);
                infoTable.setTransform(true);
                infoTable.setScale(scale);
                // Puts the table's top on the top edge of slot 0's panel area, with the info
                // button to its right.
                float infoY = y0 + icon - slotSize;
                infoTable.setPosition(Math.round(x0), Math.round(infoY));
                infoTable.toFront();
                layoutIconButton(infoButton, rawSize, scale, x0 + infoWidth * scale + 2, infoY);
            }
        }

        if (stick == null) {
            stick = new AnalogStick();
            stage.addActor(stick);
        }
        // The stick is not scaled; its bounds are stage coordinates at slot 2, stickSize square.
        stick.setBounds(x2, y2, stickSize, stickSize);

        float barY;
        float barX;

        // Menu bar: in landscape at the bottom just right of the left bar unless overridden; in
        // portrait at 4+stickSize+20+stickSize+2, the third-row height, at the left edge.
        if (wide) {
            barX = overrideRightInset != null ? overrideRightInset : (stickSize + 8 + 4);
            barY = 4;
        } else {
            barY = 4 + stickSize + 20 + stickSize + 2;
            barX = 4;
        }

        if (this.menuButton != null) {
            Button.ButtonStyle menuStyle = this.menuButton.getStyle();
            menuStyle.up = buttonUp;
            menuStyle.down = buttonDown;
            this.menuButton.setStyle(menuStyle);
            layoutIconButton(this.menuButton, rawSize, scale, barX, barY);
        }
        if (saveButton != null) {
            // Save button appears next to the menu button only in edit mode and is hidden
            // otherwise.
            if (editMode) {
                layoutIconButton(saveButton, rawSize, scale, barX + (slotSize + 2), barY);
            } else {
                saveButton.setVisible(false);
            }
        }

        // Channel buttons use the pressed look for their checked state.
        if (globalButton != null) {
            globalButton.getStyle().up = buttonUp;
            globalButton.getStyle().down = buttonDown;
            globalButton.getStyle().checked = buttonDown;
        }
        if (localButton != null) {
            localButton.getStyle().up = buttonUp;
            localButton.getStyle().down = buttonDown;
            localButton.getStyle().checked = buttonDown;
        }
        if (privateButton != null) {
            privateButton.getStyle().up = buttonUp;
            privateButton.getStyle().down = buttonDown;
            privateButton.getStyle().checked = buttonDown;
        }
        if (guildButton != null) {
            guildButton.getStyle().up = buttonUp;
            guildButton.getStyle().down = buttonDown;
            guildButton.getStyle().checked = buttonDown;
        }

        if (skillButtons[0] != null)
            layoutIconButton(skillButtons[0], rawSize, scale, slotX[5], slotY[5]);
        if (skillButtons[1] != null)
            layoutIconButton(skillButtons[1], rawSize, scale, slotX[6], slotY[6]);

        // The chat panel is laid out only while rootGroup is visible; the bubble action is
        // scheduled here too if it was not yet.
        if (this.rootGroup != null && this.rootGroup.isVisible()) {
            scheduleBubbleUpdate();
            // rowHeight is (rawSize + 8) × scale, the on-screen width of detailScroll in the
            // unfocused layout.
            float iconGap = slotSize * 0.95f;
            float rowHeight = slotSize + scale * 8;

            if (touchBlocker != null) {
                touchBlocker.setVisible(chatFocused);
                touchBlocker.setTouchable(chatFocused ? Touchable.enabled : Touchable.disabled);
                if (chatFocused) {
                    touchBlocker.setBounds(0, 0, viewportWidth, viewportHeight);
                    touchBlocker.toFront();
                }
            }

            if (chatFocused) {
                // Focused panel spans between the side bars in landscape, or nearly the full width
                // in portrait.
                float leftInset = wide ? (overrideBubbleInset != null ? overrideBubbleInset : (stickSize + 8 + 4)) : 4;
                float panelWidth = (wide ? viewportWidth - (stickSize + 8) - 4 : viewportWidth - 4) - leftInset;
                float panelX = leftInset;

                float inputHeight = iconGap;
                // Panel starts at 68% of the stage height and reaches to 35 below the top, but is
                // never shorter than the input row plus a slot: at height 600 it starts at 408
                // with height max(126.8, 157) = 157.
                float panelY = viewportHeight * 0.68f;
                float inputContentHeight = iconGap + 2;

                float panelHeight = Math.max(inputContentHeight + slotSize, viewportHeight - 35 - panelY);
                rootGroup.setPosition(Math.round(panelX), Math.round(panelY));
                rootGroup.setSize(Math.round(panelWidth), Math.round(panelHeight));

                if (rootBackground != null) {
                    rootBackground.setVisible(true);
                    rootBackground.setPosition(0, 0);
                    rootBackground.setSize(Math.round(panelWidth), Math.round(panelHeight));
                }
                if (detailScroll != null) {
                    detailScroll.setVisible(false);
                }
                updateScrollArrows();
                if (globalButton != null && globalButton.getParent() == rootGroup) {
                    globalButton.setVisible(false);
                }
                if (localButton != null && localButton.getParent() == rootGroup) {
                    localButton.setVisible(false);
                }
                if (privateButton != null && privateButton.getParent() == rootGroup) {
                    privateButton.setVisible(false);
                }
                if (guildButton != null && guildButton.getParent() == rootGroup) {
                    guildButton.setVisible(false);
                }

                addClearButton();
                float clearSize = slotSize;
                // Clear button is centred in a square of the input height: inputHeight 60.8 with
                // clearSize 64 gives margin max(0, -1.6) = 0 and a 64 wide area.
                float margin = Math.max(0, (inputHeight - clearSize) / 2f);
                float inputAreaWidth = clearSize + margin * 2;

                if (inputStack != null) {
                    inputStack.setTransform(false);
                    inputStack.setScale(1f);
                    inputStack.setOrigin(Align.bottomLeft);
                    inputStack.setBounds(
                            Math.round(panelX),
                            Math.round(panelY),
                            Math.round(panelWidth),
                            Math.round(inputHeight)
                    );
                }

                float fieldWidth = panelWidth - inputAreaWidth;
                if (inputField != null) {
                    inputField.setBounds(
                            Math.round(panelX),
                            Math.round(panelY),
                            Math.round(fieldWidth),
                            Math.round(inputHeight)
                    );
                }
                if (fieldHolder != null) {
                    fieldHolder.setBounds(
                            Math.round(panelX),
                            Math.round(panelY),
                            Math.round(fieldWidth),
                            Math.round(inputHeight)
                    );
                }
                // The background is created on first use here, then fills the strip between the
                // field and the panel's right edge.
                addInputBackground();
                clearButtonBackground.setVisible(true);
                clearButtonBackground.setBounds(
                        Math.round(panelX + fieldWidth),
                        Math.round(panelY),
                        Math.round(panelWidth - fieldWidth),
                        Math.round(inputHeight)
                );
                clearButton.setVisible(true);
                clearButton.setBounds(
                        Math.round(panelX + panelWidth - clearSize - margin),
                        Math.round(margin + panelY),
                        Math.round(clearSize),
                        Math.round(clearSize)
                );
                // Order makes the clear button draw over its background and the field.
                if (inputStack != null) inputStack.toFront();
                if (inputField != null) inputField.toFront();
                clearButtonBackground.toFront();
                if (fieldHolder != null) fieldHolder.toFront();
                clearButton.toFront();
                updateHintVisibility();

                // The bubble shows only when updateHintVisibility has made the container visible,
                // in private chat with a chosen target.
                boolean showBubble = chatWithContainer != null && chatWithContainer.isVisible();
                float bubbleHeight = showBubble ? inputHeight : 0;

                if (showBubble) {
                    showChatBubble(panelX, panelY + inputHeight + 2, panelWidth, inputHeight);
                } else {
                    hideChatBubble();
                }

                // The list is stacked above the input row and the bubble, measured from the
                // panel's bottom: inputContentHeight 62.8 with a 60.8 bubble gives listY
                // 62.8+62.8+2 = 127.6.
                float listY = inputContentHeight + (showBubble ? (bubbleHeight + 2) : 0) + 2;
                float listWidth = panelWidth - 4;
                float listHeight = panelHeight - listY - 2;

                if (hintScroll != null) {
                    hintScroll.setBounds(
                            Math.round(2),
                            Math.round(listY),
                            Math.round(listWidth),
                            Math.round(listHeight)
                    );
                    hintScroll.layout();
                    initScrollPane();
                    if (contentTable != null) {
                        contentTable.setWidth(listWidth);
                        contentTable.top().left();
                    }
                    layoutMessageList(listWidth);
                }
            } else {
                // Unfocused layout: a short panel beside the menu button with detailScroll on its
                // left and the message list to its right.
                if (chatWithContainer != null) chatWithContainer.setVisible(false);
                hideChatBubble();
                if (clearButton != null) clearButton.setVisible(false);
                // Panel starts right of the menu button in landscape and 6 past one slot in
                // portrait.
                float leftInset = wide ? (barX + slotSize + 2) : (slotSize + 4 + 2);
                float panelWidth = Math.max(slotSize, (wide ? viewportWidth - (stickSize + 8) - 4 : viewportWidth - 4) - leftInset);
                float headerHeight = iconGap + 2;
                float panelHeight = headerHeight + stickSize;

                rootGroup.setPosition(Math.round(leftInset), Math.round(barY));
                rootGroup.setSize(Math.round(panelWidth), Math.round(panelHeight));
                if (rootBackground != null) {
                    rootBackground.setVisible(true);
                    rootBackground.setPosition(0, 0);
                    rootBackground.setSize(Math.round(panelWidth), Math.round(panelHeight));
                }
                if (detailScroll != null) {
                    // detailScroll is scaled like the HUD buttons, and its table cells are set to
                    // the raw block size.
                    detailScroll.setTransform(true);
                    detailScroll.setScale(scale);
                    detailScroll.setOrigin(Align.bottomLeft);
                    detailScroll.setVisible(true);
                    detailScroll.setScrollBarPositions(false, true);
                    Actor widget = detailScroll.getWidget();
                    if (widget instanceof Table) {
                        Table table = (Table) widget;
                        for (Cell cell : table.getCells()) {
                            cell.size(rawSize, rawSize);
                            if (cell.getActor() instanceof ImageButton) {
                                ImageButton button = (ImageButton) cell.getActor();
                                button.getImageCell().expand().fill();
                                if (button.getImage() != null) button.getImage().setScaling(Scaling.fit);
                            }
                        }
                        table.invalidate();
                        table.pack();
                    }
                    // Width is rawSize + 8 unscaled; height (stickSize - 4) / scale covers
                    // stickSize - 4 on screen, the same height as the message list.
                    float scrollWidth = rawSize + 8;
                    float scrollHeight = (stickSize - 4) / scale;
                    detailScroll.setBounds(
                            0,
                            Math.round(headerHeight + 2),
                            scrollWidth,
                            scrollHeight
                    );
                    detailScroll.toFront();
                    detailScroll.layout();
                    updateScrollArrows();
                }
                if (globalButton != null && globalButton.getParent() == rootGroup) {
                    globalButton.setVisible(false);
                }
                if (localButton != null && localButton.getParent() == rootGroup) {
                    localButton.setVisible(false);
                }
                if (privateButton != null && privateButton.getParent() == rootGroup) {
                    privateButton.setVisible(false);
                }
                if (guildButton != null && guildButton.getParent() == rootGroup) {
                    guildButton.setVisible(false);
                }

                // The list starts 2 right of the scaled detailScroll, whose screen width is
                // rowHeight.
                float listX = rowHeight + 2;
                float listWidth = panelWidth - listX - 2;
                float listY = headerHeight + 2;
                float listHeight = stickSize - 4;

                if (hintScroll != null) {
                    hintScroll.setBounds(
                            Math.round(listX),
                            Math.round(listY),
                            Math.round(listWidth),
                            Math.round(listHeight)
                    );
                    hintScroll.layout();
                    initScrollPane();
                    if (contentTable != null) {
                        contentTable.setWidth(listWidth);
                        contentTable.top().left();
                    }
                    layoutMessageList(listWidth);
                }
                if (clearButtonBackground != null) clearButtonBackground.setVisible(false);
                // Unfocused input row runs along the panel's bottom at full width, iconGap tall.
                if (inputStack != null) {
                    inputStack.setTransform(false);
                    inputStack.setScale(1f);
                    inputStack.setOrigin(Align.bottomLeft);
                    inputStack.setBounds(
                            Math.round(leftInset),
                            Math.round(barY),
                            Math.round(panelWidth),
                            Math.round(iconGap)
                    );
                }
                if (inputField != null)
                    inputField.setBounds(
                            Math.round(leftInset),
                            Math.round(barY),
                            Math.round(panelWidth),
                            Math.round(iconGap)
                    );
                if (fieldHolder != null) {
                    fieldHolder.setBounds(
                            Math.round(leftInset),
                            Math.round(barY),
                            Math.round(panelWidth),
                            Math.round(iconGap)
                    );
                }
            }
            // rootGroup is raised, then the input widgets on top of it.
            rootGroup.toFront();
            if (inputStack != null) inputStack.toFront();
            if (inputField != null) inputField.toFront();
            if (fieldHolder != null) fieldHolder.toFront();
        }

        // Non-forced refresh keeps the scroll position unless the user was near the bottom.
        if (isChatVisible2()) {
            refreshMessageList(false);
        }
        // Status block zoom adds 30% of a slot relative to the anchor's height, with 62 used if
        // the height is unknown: scale 2, slotSize 64 and height 62 give 2 + 19.2/62 ≈ 2.31.
        float labelHeight = anchorImage != null && anchorImage.getHeight() > 0 ? anchorImage.getHeight() : 62;
        float tabZoom = scale + (slotSize * 0.3f) / labelHeight;

        float tabX = overrideLeftInset != null ? overrideLeftInset : (wide ? (stickSize + 8 + 4) : 4);
        float tabPadding = wide ? 8 : 35;
        float statusHeight = anchorImage != null ? anchorImage.getHeight() : 0;
        // Landscape leaves 8 below the top and portrait 35; baseY is set so the scaled anchor's
        // top edge is at topY.
        float topY = viewportHeight - 4 - tabPadding;
        float baseY = topY - statusHeight * tabZoom;

        if (anchorImage != null) {
            anchorImage.setOrigin(Align.bottomLeft);
            anchorImage.setScale(tabZoom);
            anchorImage.setPosition(Math.round(tabX), Math.round(baseY));
            anchorImage.toFront();

            // Bar offsets are unscaled anchor units, placed through placeTabIcon with the status
            // zoom.
            healthBarBackground.setSize(105f, 14f);
            placeTabIcon(healthBarBackground, tabX, baseY, 6, 40, tabZoom);
            placeTabIcon(healthBar, tabX, baseY, 6, 40, tabZoom);
            placeTabIcon(manaBar, tabX, baseY, 6, 21, tabZoom);
            placeTabIcon(xpBar, tabX, baseY, 6, 10, tabZoom);
            // The label is sized in stage pixels and its font reset to 1 after placeTabIcon set it
            // to tabZoom.
            healthLabel.setSize(tabZoom * 105f, tabZoom * 14f);
            healthLabel.setAlignment(Align.center);
            placeTabIcon(healthLabel, tabX, baseY, 6, 40, tabZoom);
            healthLabel.setFontScale(1.0f);
            manaLabel.setSize(tabZoom * 105f, tabZoom * 14f);
            manaLabel.setAlignment(Align.center);
            placeTabIcon(manaLabel, tabX, baseY, 6, 21, tabZoom);
            manaLabel.setFontScale(1.0f);

            if (hiddenLabel != null) {
                hiddenLabel.setVisible(false);
            }
            if (levelLabel != null) {
                // The level label fills the anchor's width from unit 111 onward, at the health
                // bar's height.
                float labelBandWidth = anchorImage.getWidth() * tabZoom;
                float labelStartX = tabZoom * 111f;
                float labelWidth = Math.max(0, labelBandWidth - labelStartX);
                levelLabel.setSize(labelWidth, tabZoom * 14f);
                levelLabel.setAlignment(Align.center);
                levelLabel.setFontScale(1.0f);
                levelLabel.setPosition(labelStartX + tabX, tabZoom * 40f + baseY);
                levelLabel.toFront();
            }

            // A visible badge group sits 5 units below the anchor and moves baseY down for the
            // border icons.
            if (badgeGroup != null && badgeGroup.isVisible()) {
                badgeGroup.setTransform(true);
                badgeGroup.setScale(tabZoom);
                badgeGroup.setOrigin(Align.bottomLeft);
                float badgeHeight = badgeGroup.getHeight() * tabZoom;
                if (badgeHeight > 0) {
                    baseY -= badgeHeight + tabZoom * 5;
                    badgeGroup.setPosition(tabX, baseY);
                    badgeGroup.toFront();
                }
            }

            // If any border icon is visible, they form a row below baseY, each 27 units plus a
            // 4-unit gap; the second container is placed first, then the rest in order, while tabX
            // advances.
            if (borderContainers != null) {
                float borderSize = tabZoom * 27;
                boolean any = false;
                for (Container<Image> container : borderContainers) {
                    if (container.isVisible()) {
                        any = true;
                        break;
                    }
                }
                if (any) {
                    float borderY = baseY - (tabZoom * 5 + borderSize);
                    if (borderContainers.size() > 1) {
                        Container<Image> second = borderContainers.get(1);
                        if (second.isVisible()) {
                            second.setTransform(true);
                            second.setScale(tabZoom);
                            second.setOrigin(Align.bottomLeft);
                            second.setSize(27, 27);
                            second.setPosition(tabX, borderY);
                            second.toFront();
                            tabX += tabZoom * 4 + borderSize;
                        }
                    }
                    for (int idx = 0; idx < borderContainers.size(); idx++) {
                        if (idx == 1) continue;
                        Container<Image> container = borderContainers.get(idx);
                        if (container.isVisible()) {
                            container.setTransform(true);
                            container.setScale(tabZoom);
                            container.setOrigin(Align.bottomLeft);
                            container.setSize(27, 27);
                            container.setPosition(tabX, borderY);
                            container.toFront();
                            tabX += tabZoom * 4 + borderSize;
                        }
                    }
                }
            }
        }
        // Target panel parts are laid out in unscaled units, with the name font at 1/tabZoom to
        // offset the panel's scale.
        if (targetPanel != null && targetBackground != null && targetHealthBar != null && targetNameLabel != null) {
            float gw = targetBackground.getWidth();
            float gh = targetBackground.getHeight();
            targetPanel.setSize(gw, gh);
            targetBackground.setPosition(0, 0);
            targetHealthBar.setPosition(30, 11);
            targetHealthBar.setHeight(14);
            targetNameLabel.setSize(105, 24);
            targetNameLabel.setPosition(30, 32);
            targetNameLabel.setAlignment(Align.center);
            targetNameLabel.setFontScale(1.0f / tabZoom);
        }

        if (targetPanel != null) {
            targetPanel.setTransform(true);
            targetPanel.setScale(tabZoom);
            targetPanel.setOrigin(Align.bottomLeft);
            float headerWidth = targetPanel.getWidth() * tabZoom;
            float headerHeightApp = targetPanel.getHeight() * tabZoom;
            // The target panel is right-aligned against the same inset as the chat panel, its top
            // at topY.
            float hx = (wide ? viewportWidth - (stickSize + 8) - 4 : viewportWidth - 4) - headerWidth;
            float hy = topY - headerHeightApp;
            targetPanel.setPosition(Math.round(hx), Math.round(hy));
            targetPanel.toFront();
        }
        // These run before the final z-ordering below, so the raises that follow win over theirs.
        layoutChildren(viewportWidth, viewportHeight);
        layoutOverlay(viewportWidth, viewportHeight);
        if (leftEdge != null) leftEdge.toBack();
        if (rightEdge != null) rightEdge.toBack();
        // In the compact layout the game controls are raised above everything laid out so far.
        if (compactLayout) {
            for (ImageButton slot : hotbarButtons) {
                if (slot != null) slot.toFront();
            }
            for (Stack stack : slotStacks) {
                if (stack != null) stack.toFront();
            }
            if (inventoryButton != null) inventoryButton.toFront();
            if (tabSwitchButton != null) tabSwitchButton.toFront();
            if (saveButton2 != null) saveButton2.toFront();
            if (avatarButton != null) avatarButton.toFront();
            if (chatItem != null) chatItem.toFront();
            if (sendButton != null) sendButton.toFront();
            if (chatToggleButton != null) chatToggleButton.toFront();
            if (stick != null) stick.toFront();
        }

        if (menuButton != null) menuButton.toFront();
        if (emojiButton != null) emojiButton.toFront();
        if (attachButton != null) attachButton.toFront();
        for (ImageButton button : skillButtons) {
            if (button != null) button.toFront();
        }

        // Final stacking for the chat: blocker, panel, input row, bubble, then clear button, each
        // raised only when visible.
        if (touchBlocker != null && touchBlocker.isVisible()) touchBlocker.toFront();
        if (rootGroup != null && rootGroup.isVisible()) rootGroup.toFront();
        if (inputStack != null && inputStack.isVisible()) inputStack.toFront();
        if (inputField != null && inputField.isVisible()) inputField.toFront();
        if (clearButtonBackground != null && clearButtonBackground.isVisible()) clearButtonBackground.toFront();
        if (fieldHolder != null && fieldHolder.isVisible()) fieldHolder.toFront();
        if (chatBubbleBackground != null && chatBubbleBackground.isVisible()) chatBubbleBackground.toFront();
        if (chatBubbleLabel != null && chatBubbleLabel.isVisible()) chatBubbleLabel.toFront();
        if (chatWithContainer != null && chatWithContainer.isVisible()) chatWithContainer.toFront();
        if (clearButton != null && clearButton.isVisible()) clearButton.toFront();

        if (activeTab == 0 && questPanel != null && questPanel.isVisible()) {
            questPanel.toFront();
        }
        if (activeTab == 1 && minimapContainer != null && minimapContainer.isVisible()) {
            minimapContainer.toFront();
            if (minimapMarker != null) minimapMarker.toFront();
        }
        if (activeTab == 2 && infoTable != null && infoTable.isVisible()) {
            infoTable.toFront();
            if (infoButton != null) infoButton.toFront();
        }

        // With the message panel open, a full-stage click blocker sits under it while hotbar,
        // equipment and inventory stay above and touchable; menu, emoji and attach take no touches
        // until it closes.
        if (isMessagePanelVisible() && messagePanel != null) {
            if (clickBlocker != null) {
                clickBlocker.setVisible(true);
                clickBlocker.setBounds(0, 0, viewportWidth, viewportHeight);
                clickBlocker.toFront();
            }
            messagePanel.toFront();
            for (ImageButton slot : hotbarButtons) {
                if (slot != null) {
                    slot.toFront();
                    slot.setTouchable(Touchable.enabled);
                }
            }
            for (Stack stack : slotStacks) {
                if (stack != null) {
                    stack.toFront();
                    stack.setTouchable(Touchable.childrenOnly);
                }
            }
            if (inventoryButton != null) {
                inventoryButton.toFront();
                inventoryButton.setTouchable(Touchable.enabled);
            }
            if (menuButton != null) menuButton.setTouchable(Touchable.disabled);
            if (emojiButton != null) emojiButton.setTouchable(Touchable.disabled);
            if (attachButton != null) attachButton.setTouchable(Touchable.disabled);
        } else {
            if (clickBlocker != null) clickBlocker.setVisible(false);
            if (menuButton != null) menuButton.setTouchable(Touchable.enabled);
            if (emojiButton != null) emojiButton.setTouchable(Touchable.enabled);
            if (attachButton != null) attachButton.setTouchable(Touchable.enabled);
            if (inventoryButton != null) inventoryButton.setTouchable(Touchable.enabled);
        }

        if (isTooltipVisible() && tooltipGroup != null) tooltipGroup.toFront();
        if (logoutConfirm != null) logoutConfirm.toFront();

        for (int index = 0; index < 7; index++) {
            if (slotGroups[index] == null) continue;
            float height, width;
            // Handles match their areas: slot 0 the panel square, slot 1 the cluster's shape for
            // the orientation, skills one slot, the rest stick size.
            if (index == 0) {
                height = icon;
                width = height;
            } else if (index == 1) {
                if (wide) {
                    height = slotSize * 2f + 2;
                    width = stickSize;
                } else {
                    width = slotSize * 2f + 2;
                    height = stickSize;
                }
            } else {
                if (index != 5 && index != 6) {
                    height = stickSize;
                } else {
                    height = slotSize;
                }
                width = height;
            }
            slotGroups[index].setBounds(slotX[index], slotY[index], width, height);
            slotGroups[index].setVisible(editMode);
            if (index < 5 && slotToggles[index] != null) {
                // Checkbox is half a slot, or half the handle's smaller side if that is less,
                // inset 4 from the top-right corner.
                float checkSize = Math.min(slotSize * 0.5f, Math.min(width, height) * 0.5f);
                slotToggles[index].setSize(checkSize, checkSize);
                slotToggles[index].setPosition(width - checkSize - 4, height - checkSize - 4);
                slotToggles[index].setVisible(editMode);
                if (editMode) slotToggles[index].toFront();
            }
            if (editMode) slotGroups[index].toFront();
        }
        // Runs last so its hides override the setVisible(true) calls above.
        applySlotVisibility();
    }

    public float measureLayoutHeight(float width, float height) {
        if (playerState != null) {
            // Same calculation as the portrait bottom band; it also updates the zoom scale as a
            // side effect.
            playerState.setZoomScale(Math.min(width, height));
        }
        float scale = playerState.getBlockSize() * playerState.zoomScale;
        float avatarSize = scale * 3f + 4;
        return computeBottomBarHeight(avatarSize, 4, 20);
    }

    @Override
    protected void layoutRoot() {
        super.layoutRoot();
        // Relayout follows the parent's root layout.
        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
    }

    public boolean isStickActive() {
        return stick != null && stick.longPressed;
    }

    public boolean isStickHeld() {
        return stick != null && stick.pressed;
    }

    @Override
    public void onResize(long elapsedMs) {
        super.onResize(elapsedMs);
        // layoutTopBar runs after every parent resize callback.
        if (stage != null) layoutTopBar(stage.getWidth(), stage.getHeight());
    }

    @Override
    protected void onChatClosed() {
        // Same stash as deactivateChat, but without a focus check and without resetting nickname
        // mode.
        chatFocused = false;
        if (inputField != null) {
            pendingText = inputField.getText();
            if (!pendingText.isEmpty()) {
                inputField.setText("");
            }
        }
        if (stage != null) stage.setKeyboardFocus(null);
        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
    }

    @Override
    public void onUpdate(long elapsedMs) {
        super.onUpdate(elapsedMs);
        // layoutTopBar runs on every update tick after the parent's update.
        if (stage != null) layoutTopBar(stage.getWidth(), stage.getHeight());
    }

    @Override
    public void openInput() {
        // Starts input like a tap on the input bar, without installing a new listener.
        activateChat();
        if (app.callbacks != null && inputField != null) {
            app.callbacks.onError(inputField.getText());
        }
        scheduleBubbleUpdate();
    }

    public void resetLayout() {
        // Clears layoutDirty and the current orientation's cache flag, and with the custom-layout
        // flag off the next layout uses computed defaults; the other orientation's cache is
        // untouched.
        layoutDirty = false;
        if (wide) {
            landscapeSaved = false;
        } else {
            portraitSaved = false;
        }
        editMode = false;
        for (int i = 0; i < 5; i++) {
            slotHidden[i] = false;
            refreshSlotIcon(i);
        }
        if (wide) {
            playerState.setHasCustomUiLandscape(false);
        } else {
            playerState.setHasCustomUi(false);
        }
        ConfigManager.saveSettings(playerState);
        context.showMessage(Assets.translate(playerState.getLanguage(), "id_msg_layout_restored"));
        layoutPanel(stage.getWidth(), stage.getHeight());
    }

    @Override
    public void showChat() {
        if (rootGroup == null) return;
        // Shows the panel and input row unfocused, with keyboard focus cleared.
        chatFocused = false;
        rootGroup.setVisible(true);
        if (inputStack != null) inputStack.setVisible(true);
        if (inputField != null) {
            inputField.setVisible(true);
            inputField.setDisabled(false);
        }
        if (fieldHolder != null) fieldHolder.setVisible(true);
        if (stage != null) stage.setKeyboardFocus(null);
        updatePrompt();
        updateHint();
        updateHintVisibility();
        scheduleBubbleUpdate();
        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
        refreshMessageList(true);
    }

    @Override
    protected void updateHintVisibility() {
        // The bubble shows only while focused, the input stack is visible and a private chat has a
        // chosen target and is not waiting for a nickname; every other case hides it.
        if (chatFocused) {
            if (inputStack != null && inputStack.isVisible() && chatChannel == ChatChannel.PRIVATE && privateTarget != null && !awaitingNickname) {
                if (chatWithContainer != null) chatWithContainer.setVisible(true);
                if (chatBubbleBackground != null) chatBubbleBackground.setVisible(true);
                if (chatBubbleLabel != null) chatBubbleLabel.setVisible(true);
                return;
            }
        }
        hideChatBubble();
    }

    protected void applySlotPositions(float[] xValues, float[] yValues) {
        if (slotX == null || slotX.length < 7) slotX = new float[7];
        if (slotY == null || slotY.length < 7) slotY = new float[7];
        if (slotHidden == null || slotHidden.length < 7) slotHidden = new boolean[7];
        // Both arrays must hold at least seven entries; all hidden flags are cleared and
        // layoutDirty set, so the next layout uses these positions as they are.
        System.arraycopy(xValues, 0, slotX, 0, 7);
        System.arraycopy(yValues, 0, slotY, 0, 7);
        Arrays.fill(slotHidden, false);
        layoutDirty = true;
        landscapeSaved = true;
    }

    protected void setEdgesVisible(boolean visible) {
        if (leftEdge != null) leftEdge.setVisible(visible);
        if (rightEdge != null) rightEdge.setVisible(visible);
    }

    public void enterEditMode() {
        // The relayout shows the handles and the save button.
        editMode = true;
        context.showMessage(Assets.translate(playerState.getLanguage(), "id_msg_edit_mode_active"));
        layoutPanel(stage.getWidth(), stage.getHeight());
    }

    @Override
    public void openChat(String target) {
        // After the parent opens the chat, the panel stays unfocused and is relaid out.
        super.openChat(target);
        scheduleBubbleUpdate();
        chatFocused = false;
        if (stage != null) stage.setKeyboardFocus(null);
        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
        refreshMessageList(true);
    }

    public void setStickDirection(Byte direction, boolean longPress) {
        // Drives the stick from outside: null releases it, a value presses it; both are ignored
        // while a finger holds the stick.
        if (stick == null) return;
        if (direction == null) {
            stick.release();
        } else {
            stick.press(direction, longPress);
        }
    }

    public void resetStick() {
        if (stick != null) stick.reset();
    }

    @Override
    public void addGlobalMessage(String message) {
        ChatChannel channel = ChatChannel.GLOBAL;
        // Keeps the newest 25 entries by dropping the oldest, and refreshes only when this channel
        // is showing; the other three add methods follow the same pattern.
        globalMessages.add(formatMessage(message, channel));
        if (globalMessages.size() > 25) globalMessages.remove(0);
        if (chatChannel == channel && isChatVisible2()) refreshMessageList(false);
    }

    @Override
    public void addGuildMessage(String message) {
        ChatChannel channel = ChatChannel.GUILD;
        guildMessages.add(formatMessage(message, channel));
        if (guildMessages.size() > 25) guildMessages.remove(0);
        if (chatChannel == channel && isChatVisible2()) refreshMessageList(false);
    }

    @Override
    public void showTimedBar(String key, float value, float max, Color color, TextureRegion icon) {
        super.showTimedBar(key, value, max, color, icon);
        // A new timed bar triggers a full relayout when a stage exists.
        relayoutIfStage();
    }

    @Override
    public void addLocalMessage(String message) {
        ChatChannel channel = ChatChannel.LOCAL;
        localMessages.add(formatMessage(message, channel));
        if (localMessages.size() > 25) localMessages.remove(0);
        if (chatChannel == channel && isChatVisible2()) refreshMessageList(false);
    }

    @Override
    public void addPrivateMessage(String message) {
        ChatChannel channel = ChatChannel.PRIVATE;
        privateMessages.add(formatMessage(message, channel));
        if (privateMessages.size() > 25) privateMessages.remove(0);
        if (chatChannel == channel && isChatVisible2()) refreshMessageList(false);
    }

    @Override
    protected void layoutQuickSlots() {
        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        layoutTopBar(width, height);
    }

    @Override
    public void closeInput() {
        if (app.callbacks != null) {
            app.callbacks.onCreate();
        }
        deactivateChat();
    }

    @Override
    public void hideChat() {
        if (rootGroup == null) return;
        // Returns when both the panel and the input row are already hidden.
        boolean inputShown = inputStack != null && inputStack.isVisible();
        if (!rootGroup.isVisible() && !inputShown) return;
        resetPendingInput();
        boolean prev = chatFocused;
        chatFocused = false;
        rootGroup.setVisible(false);
        // Text is stashed only if the chat was focused, as in deactivateChat.
        if (prev && inputField != null) {
            pendingText = inputField.getText();
            if (!pendingText.isEmpty()) {
                inputField.setText("");
            }
        }
        if (inputStack != null) inputStack.setVisible(false);
        if (inputField != null) inputField.setVisible(false);
        if (fieldHolder != null) fieldHolder.setVisible(false);
        if (clearButtonBackground != null) clearButtonBackground.setVisible(false);
        if (clearButton != null) clearButton.setVisible(false);
        hideChatBubble();
        if (touchBlocker != null) {
            touchBlocker.setVisible(false);
            touchBlocker.setTouchable(Touchable.disabled);
        }
        if (app.callbacks != null) {
            app.callbacks.onCreate();
        }
        if (stage != null) {
            stage.setKeyboardFocus(null);
            stage.unfocus(inputField);
        }
        updatePrompt();
        updateHint();
        updateHintVisibility();
    }

    /**
     * Stick actor: touches move a knob offset and pick a direction; holding one direction for 2 s
     * latches a long press that survives lifting the finger.
     */
    public class AnalogStick extends Actor {
        /**
         * Index into Assets.analogStickRegions; 0 is the idle frame.
         */
        private int stickFrame = 0;
        private float holdTime = 0;
        private boolean longPressed = false;
        private Byte lastDirection = null;
        /**
         * Set by press and cleared by release, so release undoes only an externally driven press.
         */
        private boolean pendingRelease = false;
        public float knobX = 0;
        public float knobY = 0;
        public boolean pressed = false;

        public AnalogStick() {
            setTouchable(Touchable.enabled);
            addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // A new touch restarts the hold timer.
                    pressed = true;
                    holdTime = 0;
                    updateKnob(x, y);
                    return true;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    updateKnob(x, y);
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // Lifting clears the knob; a latched long press keeps its direction, otherwise
                    // reset clears it.
                    pressed = false;
                    knobX = 0;
                    knobY = 0;
                    if (longPressed) {
                        return;
                    }
                    reset();
                }
            });
        }

        private void updateKnob(float x, float y) {
            // Knob offset is from the actor's centre, clamped to a radius of half the width: width
            // 200 and touch at 250,100 give offset 150,0, clamped to 100,0.
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float deltaX = x - centerX;
            float deltaY = y - centerY;
            float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            float radius = getWidth() / 2f;
            if (distance > radius) {
                knobX = deltaX / distance * radius;
                knobY = deltaY / distance * radius;
            } else {
                knobX = deltaX;
                knobY = deltaY;
            }
            // Dead zone is 20% of the width, 40 for width 200; inside it direction, frame, timer
            // and long press are all cleared.
            if (distance < getWidth() * 0.2f) {
                stickDirection = null;
                stickFrame = 0;
                holdTime = 0;
                lastDirection = null;
                longPressed = false;
                return;
            }
            // radians to degrees
            float angle = MathUtils.atan2(deltaY, deltaX) * MathUtils.radiansToDegrees;
            // Angle normalised to 0–360 so each 90° sector centred on an axis maps to one byte
            // value and frame; y grows upward, so 45–135 is above the centre.
            if (angle < 0) angle += 360;
            Byte newDirection;
            int frame;
            if (angle >= 45 && angle < 135) {
                newDirection = (byte) 100;
                frame = 3;
            } else if (angle >= 135 && angle < 225) {
                newDirection = (byte) 103;
                frame = 2;
            } else if (angle >= 225 && angle < 315) {
                newDirection = (byte) 102;
                frame = 1;
            } else {
                newDirection = (byte) 101;
                frame = 4;
            }
            // Byte.valueOf caches every byte value, so equal directions are the same object here;
            // a direction change restarts the hold timer unless already latched.
            if (newDirection != lastDirection) {
                if (!longPressed) holdTime = 0;
                lastDirection = newDirection;
            }
            stickFrame = frame;
            stickDirection = newDirection;
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            // Timer runs only while touched, outside the dead zone and not yet latched.
            if (pressed && !longPressed && stickDirection != null) {
                holdTime += delta;
                if (holdTime >= 2.0f) {
                    longPressed = true;
                }
            }
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // Draws nothing until at least five frames are loaded; a sixth frame, if present, is
            // drawn on top while long-pressed.
            if (Assets.analogStickRegions == null || Assets.analogStickRegions.length < 5) return;
            TextureRegion frame = Assets.analogStickRegions[stickFrame];
            Color color = getColor();
            batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
            batch.draw(frame, getX(), getY(), getWidth(), getHeight());
            if (longPressed && Assets.analogStickRegions.length >= 6) {
                batch.draw(Assets.analogStickRegions[5], getX(), getY(), getWidth(), getHeight());
            }
            batch.setColor(Color.WHITE);
        }

        public void release() {
            // Ignored while a finger holds the stick.
            if (pressed) return;
            if (pendingRelease) {
                pendingRelease = false;
                stickFrame = 0;
                longPressed = false;
            }
        }

        public void reset() {
            longPressed = false;
            stickFrame = 0;
            stickDirection = null;
            holdTime = 0;
            lastDirection = null;
            pendingRelease = false;
            // While touched the knob offset is kept, because it follows the finger.
            if (!pressed) {
                knobX = 0;
                knobY = 0;
            }
        }

        public void press(byte value, boolean longPress) {
            // Sets only the frame and long-press state, not stickDirection, and does nothing while
            // touched; unknown values show the idle frame.
            if (pressed) return;
            pendingRelease = true;
            longPressed = longPress;
            switch (value) {
                case 100:
                    stickFrame = 3;
                    break;
                case 101:
                    stickFrame = 4;
                    break;
                case 102:
                    stickFrame = 1;
                    break;
                case 103:
                    stickFrame = 2;
                    break;
                default:
                    stickFrame = 0;
                    break;
            }
        }
    }
}
