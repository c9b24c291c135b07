/*
 * Builds and runs the in-game HUD. The constructor creates every actor once, in a fixed build
 * order, and adds them straight to the stage, except that the chat's parts live inside rootGroup.
 * Player values such as health, mana and quick-slot counts are kept in fields, and refreshBars and
 * layoutQuickSlots turn them into bar widths and labels. layoutPanel places everything for a stage
 * size; resize, refresh and toggleExpanded call it, while narrower calls such as layoutStatus only
 * redo their own area. Chat lines are stored per tab, capped at MAX_LINES, and only the shown tab
 * is rebuilt. The panels that can cover others (minimap, message panel, tooltip, logout confirm)
 * are raised with toFront when laid out.
 */
package hud;

import app.assets.Assets;
import app.assets.SubOutfitAnimation;
import app.assets.TintedEffectAnimation;
import app.cache.GameApp;
import app.cache.GameSettings;
import app.listener.ActionEvent;
import app.listener.Context;
import app.listener.EntityView;
import app.listener.PackState;
import app.listener.PlayerRenderer;
import app.ui.ButtonStateController;
import app.ui.CountdownBar;
import audio.AudioManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The in-game HUD on the desktop, and the base of the touch layouts ({@link ChatLayoutPanel} on a
 * phone, {@link StageLayoutScreen} on a tablet). It builds every HUD actor on the stage: the status
 * panel (health, mana and experience bars, level), gold and diamonds, the target panel, the
 * destination panel, the minimap, the chat with its four tabs and its input, the quick slots, the
 * equipment slots, the two skill buttons with their cooldown bars, the menu buttons, the message
 * panel and the logout confirm. The touch layouts reuse these actors and only place them
 * differently, so everything they read is protected here.
 */
public class ChatPanel {
    /** Each channel keeps at most this many lines; the oldest is dropped first. */
    private static final int MAX_LINES = 25;
    /** The target panel hides itself after this long without a new value. */
    private static final long TARGET_TIMEOUT_MS = 10000L;
    /** Width of the bars on the status panel, in its unscaled units. */
    private static final float BAR_WIDTH = 105f;

    protected final Stage stage;
    protected final GameSettings settings;
    /**
     * This is the same object as settings; the constructor assigns both from one argument.
     */
    protected final GameSettings playerState;
    protected final GameApp app;
    protected final Context context;
    private final GameScreen gameScreen;
    private final Map<Integer, EntityView> entityMap;
    private final PlayerRenderer renderer;
    private final BitmapFont font;

    /** True on a touch device; the touch layouts raise the controls above the chat there. */
    protected boolean compactLayout;
    /** Set while the HUD is attached to a screen action; the menu buttons are ignored meanwhile. */
    protected boolean attached;

    // --- chat ---
    protected Group rootGroup;
    protected Image rootBackground;
    protected TextField inputField;
    protected TextField.TextFieldStyle fieldStyle;
    protected TextField.TextFieldStyle fieldStyleAlt;
    protected Stack inputStack;
    protected Container<Label> fieldHolder;
    protected Label hintLabel;
    protected Container<Label> chatWithContainer;
    protected Label channelLabel;
    protected ScrollPane hintScroll;
    protected Table contentTable;
    protected ScrollPane detailScroll;
    protected ImageButton globalButton;
    protected ImageButton localButton;
    protected ImageButton privateButton;
    protected ImageButton guildButton;
    /**
     * The tab that is shown and that sendMessage sends on.
     */
    protected ChatChannel chatChannel = ChatChannel.LOCAL;
    /**
     * True while the private tab is open with no recipient; the next line typed becomes the
     * recipient instead of being sent.
     */
    protected boolean awaitingNickname;
    /**
     * Null until sendMessage or openChat sets it; no method here sets it back to null.
     */
    protected String privateTarget;
    /** Lines of the local tab. */
    protected final List<String> localMessages = new ArrayList<>();
    /** Lines of the global tab. */
    protected final List<String> globalMessages = new ArrayList<>();
    /** Lines of the guild tab. */
    protected final List<String> guildMessages = new ArrayList<>();
    /** Lines of the private tab. */
    protected final List<String> privateMessages = new ArrayList<>();

    // --- status panel: health (y 40), mana (y 21) and experience (y 10) on the anchor image ---
    protected Image anchorImage;
    protected Image healthBarBackground;
    protected Image healthBar;
    protected Image manaBar;
    protected Image xpBar;
    protected Label healthLabel;
    protected Label manaLabel;
    protected Label levelLabel;
    protected Label hiddenLabel;
    protected Group badgeGroup;
    /**
     * Container i shows status symbol i and is visible when bit i of the state flags is set.
     */
    protected List<Container<Image>> borderContainers;

    // --- gold and diamonds ---
    protected Table currencyTable;
    protected Image goldIcon;
    protected Label goldLabel;
    protected Image diamondIcon;
    protected Label diamondLabel;

    // --- target panel ---
    protected Group targetPanel;
    protected Image targetBackground;
    protected Image targetHealthBar;
    protected Label targetNameLabel;

    // --- destination panel and minimap ---
    protected Table questPanel;
    protected ImageButton destinationButton;
    protected Container<Label> destinationContainer;
    protected Label destinationLabel;
    protected Container<Image> minimapContainer;
    protected Image minimapImage;
    protected Image minimapMarker;

    // --- quick slots, equipment, skills and buttons ---
    protected ImageButton[] hotbarButtons = new ImageButton[9];
    /**
     * The index matches both the equipment texture table in buildSlots and the grid positions in
     * layoutPanel.
     */
    protected Stack[] slotStacks = new Stack[7];
    protected Image portraitImage;
    protected ImageButton inventoryButton;
    /**
     * Index 0 is skill 101 and index 1 is skill 102.
     */
    protected ImageButton[] skillButtons = new ImageButton[2];
    protected ImageButton menuButton;
    protected ImageButton emojiButton;
    protected ImageButton attachButton;
    protected ImageButton avatarButton;
    protected Image chatItem;
    protected Actor avatarOverlay;

    // --- overlays ---
    protected Group messagePanel;
    protected Actor clickBlocker;
    protected Group tooltipGroup;
    protected Group logoutConfirm;
    protected Actor anchorActor;

    /**
     * The count labels, codes and counts are indexed by quick slot minus one.
     */
    private final Label[] slotCountLabels = new Label[9];
    /**
     * 0 marks an empty slot, which has no icon and no tooltip.
     */
    private final int[] slotCodes = new int[9];
    private final int[] slotCounts = new int[9];
    private ButtonStateController skillStates;
    private Label overlayLabel;
    private Label tooltipLabel;
    private Label livesLabel;
    /**
     * Maps each timed-bar key to its row in badgeGroup, so the same key replaces the old row.
     */
    private final Map<String, Table> timedBars = new HashMap<>();
    private Consumer onMessageCallback;
    private Runnable onClose;
    /**
     * The destination passed to onMessageCallback when the destination panel is tapped.
     */
    private ActionEvent target;
    private boolean expanded;
    /**
     * Milliseconds since the last showTarget; onUpdate adds the frame time and hides the panel
     * past TARGET_TIMEOUT_MS.
     */
    private long targetAge;
    private int health;
    /**
     * It starts at 1, and updateStats keeps it at least 1, so the "value/max" label never shows 0
     * as a maximum.
     */
    private int maxHealth = 1;
    private int mana;
    private int maxMana = 1;
    private boolean manaCooldown;
    /** Ground sprite of each minimap cell, row by row from the north-west corner; 0 where no cell is held. */
    private int[] minimapCells = new int[0];
    /**
     * 0 until updateTiles runs; drawMinimap draws nothing while it is 0.
     */
    private int minimapSide;

    public ChatPanel(GameScreen gameScreen, Stage stage, GameApp app, Context context, GameSettings settings, Map<Integer, EntityView> entityMap, PlayerRenderer renderer) {
        this.gameScreen = gameScreen;
        this.stage = stage;
        this.app = app;
        this.context = context;
        this.settings = settings;
        this.playerState = settings;
        this.entityMap = entityMap;
        this.renderer = renderer;
        this.font = Assets.getFont(null);
        // Only Android counts as a touch device here.
        this.compactLayout = Gdx.app.getType() == Application.ApplicationType.Android;

        anchorActor = new Image(Assets.interfaceDrawable);
        anchorActor.setTouchable(Touchable.disabled);
        anchorActor.setVisible(false);
        stage.addActor(anchorActor);

        // Each build step adds its actors to the stage in turn, so later ones draw over earlier
        // ones until toFront reorders them.
        buildStatus();
        buildTarget();
        buildDestination();
        buildChat();
        buildSlots();
        buildButtons();
        buildOverlays();
    }

    // ------------------------------------------------------------------ building

    private Label newLabel(String text, Color color) {
        // Labels are untouchable, so a label placed over a button does not take its clicks.
        Label label = new Label(text, new Label.LabelStyle(font, color));
        label.setTouchable(Touchable.disabled);
        return label;
    }

    /**
     * Each part of the style is set only when its texture or patch is loaded. Scaling.fit keeps
     * the icon's aspect ratio inside the button.
     */
    private static ImageButton newButton(Texture idle, Texture active) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        if (Assets.buttonDefault != null) style.up = new NinePatchDrawable(Assets.buttonDefault);
        if (Assets.buttonDefaultActive != null) style.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        if (idle != null) style.imageUp = new TextureRegionDrawable(new TextureRegion(idle));
        if (active != null) style.imageDown = new TextureRegionDrawable(new TextureRegion(active));
        ImageButton button = new ImageButton(style);
        button.getImage().setScaling(Scaling.fit);
        return button;
    }

    /**
     * Every bar starts BAR_WIDTH wide and 14 high; setBar narrows it to the current value.
     */
    private Image barImage(com.badlogic.gdx.graphics.g2d.NinePatch patch) {
        Image image = new Image(new NinePatchDrawable(patch));
        image.setTouchable(Touchable.disabled);
        image.setSize(BAR_WIDTH, 14f);
        stage.addActor(image);
        return image;
    }

    private void buildStatus() {
        anchorImage = new Image(Assets.playerStatusBackground);
        anchorImage.setTouchable(Touchable.disabled);
        stage.addActor(anchorImage);
        // The grey background is added before the health bar, so the health bar draws on top of
        // it.
        healthBarBackground = barImage(Assets.statusBarGreyPatch);
        healthBar = barImage(Assets.healthBarPatch);
        manaBar = barImage(Assets.manaBarPatch);
        xpBar = barImage(Assets.xpBarPatch);
        xpBar.setHeight(7f);
        healthLabel = newLabel("", Color.WHITE);
        manaLabel = newLabel("", Color.WHITE);
        levelLabel = newLabel("", Color.WHITE);
        // This label shows the unread count from setUnreadCount and is hidden at zero.
        hiddenLabel = newLabel("", Color.YELLOW);
        hiddenLabel.setVisible(false);
        stage.addActor(healthLabel);
        stage.addActor(manaLabel);
        stage.addActor(levelLabel);
        stage.addActor(hiddenLabel);

        Table badges = new Table();
        badges.left();
        // badgeGroup is the Table built here, held as a Group; layoutStatus and showTimedBar cast
        // it back to pack and fill it.
        badgeGroup = badges;
        badgeGroup.setVisible(false);
        stage.addActor(badgeGroup);

        // One container per state flag bit, each showing the matching status symbol.
        borderContainers = new ArrayList<>();
        // At most 16 containers are made, one for each of the low 16 bits of the flags, or none
        // when the symbols are not loaded.
        int count = Assets.statusSymbolsRegions != null ? Math.min(16, Assets.statusSymbolsRegions.length) : 0;
        for (int i = 0; i < count; i++) {
            Container<Image> container = new Container<>(new Image(Assets.statusSymbolsRegions[i]));
            container.fill();
            container.setVisible(false);
            container.setTouchable(Touchable.disabled);
            borderContainers.add(container);
            stage.addActor(container);
        }

        currencyTable = new Table();
        currencyTable.setBackground(new NinePatchDrawable(Assets.goldPlatinumPatch));
        // Region 0 is the gold icon and region 1 the diamond icon; without the icon regions each
        // Image gets null.
        goldIcon = new Image(Assets.iconsSymbolsRegions != null ? Assets.iconsSymbolsRegions[0] : null);
        diamondIcon = new Image(Assets.iconsSymbolsRegions != null ? Assets.iconsSymbolsRegions[1] : null);
        goldLabel = newLabel("0", Color.WHITE);
        diamondLabel = newLabel("0", Color.WHITE);
        livesLabel = newLabel("", Color.WHITE);
        currencyTable.add(goldIcon).size(16f).padRight(4f);
        currencyTable.add(goldLabel).expandX().right().padRight(8f);
        currencyTable.add(diamondIcon).size(16f).padRight(4f);
        currencyTable.add(diamondLabel).expandX().right().padRight(8f);
        currencyTable.add(livesLabel).right();
        stage.addActor(currencyTable);
        // Shows the starting values: bars empty, labels "0/1".
        refreshBars();
    }

    private void buildTarget() {
        targetPanel = new Group();
        targetBackground = new Image(Assets.monsterStatusBackdrop);
        targetHealthBar = new Image(new NinePatchDrawable(Assets.monsterBarPatch));
        // The bar starts full width; showTarget narrows it to the health fraction.
        targetHealthBar.setWidth(BAR_WIDTH);
        targetNameLabel = newLabel("", Color.WHITE);
        targetPanel.addActor(targetBackground);
        targetPanel.addActor(targetHealthBar);
        targetPanel.addActor(targetNameLabel);
        targetPanel.setTouchable(Touchable.disabled);
        targetPanel.setVisible(false);
        stage.addActor(targetPanel);
    }

    private void buildDestination() {
        questPanel = new Table();
        // The backdrop is the button's own drawable. The label sits over it in a Stack with touch
        // disabled, so taps fall through to the button.
        destinationButton = new ImageButton(new NinePatchDrawable(Assets.questLogBackdrop));
        destinationLabel = newLabel("", Color.WHITE);
        destinationLabel.setWrap(true);
        destinationLabel.setAlignment(Align.center);
        destinationContainer = new Container<>(destinationLabel);
        destinationContainer.fill().pad(6f);
        destinationContainer.setTouchable(Touchable.disabled);
        Stack stack = new Stack(destinationButton, destinationContainer);
        questPanel.add(stack).expand().fill();
        // A tap on the destination walks there and tells how far it still is.
        destinationButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioManager.playSound(3);
                gameScreen.showDestinationMessage();
                // The callback gets the destination only when both are set; the distance message
                // is shown even without them.
                if (target != null && onMessageCallback != null) onMessageCallback.accept(target);
            }
        });
        questPanel.setVisible(false);
        stage.addActor(questPanel);

        // The drawable paints the current minimap cells whenever the Image draws, so updateTiles
        // only has to refresh the array.
        BaseDrawable minimap = new BaseDrawable() {
            @Override
            public void draw(Batch batch, float x, float y, float width, float height) {
                drawMinimap(batch, x, y, width, height);
            }
        };
        // A 1x1 minimum with Scaling.fit makes the Image draw a square as large as the shorter
        // side of the container.
        minimap.setMinSize(1f, 1f);
        minimapImage = new Image(minimap);
        minimapImage.setScaling(Scaling.fit);
        minimapContainer = new Container<>(minimapImage);
        minimapContainer.fill().pad(4f);
        minimapContainer.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
        minimapContainer.setVisible(false);
        stage.addActor(minimapContainer);
        // Without the marker texture the marker is an empty Image, and layoutPanel never shows it.
        minimapMarker = Assets.minimapPlayerTexture != null ? new Image(Assets.minimapPlayerTexture) : new Image();
        minimapMarker.setTouchable(Touchable.disabled);
        minimapMarker.setVisible(false);
        stage.addActor(minimapMarker);
    }

    private void buildChat() {
        rootGroup = new Group();
        rootBackground = new Image(new NinePatchDrawable(Assets.chatBackdrop));
        rootBackground.setTouchable(Touchable.disabled);
        rootGroup.addActor(rootBackground);

        // One label per chat line goes into contentTable; hintScroll scrolls it only vertically.
        contentTable = new Table();
        contentTable.top().left();
        hintScroll = new ScrollPane(contentTable);
        hintScroll.setScrollingDisabled(true, false);
        hintScroll.setFadeScrollBars(false);
        rootGroup.addActor(hintScroll);

        globalButton = newButton(Assets.chatGlobalIdleTexture, Assets.chatGlobalActiveTexture);
        localButton = newButton(Assets.chatPublicIdleTexture, Assets.chatPublicActiveTexture);
        privateButton = newButton(Assets.chatPrivateIdleTexture, Assets.chatPrivateActiveTexture);
        guildButton = newButton(Assets.chatGuildIdleTexture, Assets.chatGuildActiveTexture);
        Table tabs = new Table();
        tabs.top();
        // The tabs go down one column in this order: local, global, guild, private.
        addTab(tabs, localButton, ChatChannel.LOCAL);
        addTab(tabs, globalButton, ChatChannel.GLOBAL);
        addTab(tabs, guildButton, ChatChannel.GUILD);
        addTab(tabs, privateButton, ChatChannel.PRIVATE);
        detailScroll = new ScrollPane(tabs);
        detailScroll.setScrollingDisabled(true, false);
        rootGroup.addActor(detailScroll);

        fieldStyle = new TextField.TextFieldStyle();
        fieldStyle.font = font;
        fieldStyle.fontColor = Color.WHITE;
        if (Assets.userTextIdlePatch != null) fieldStyle.background = new NinePatchDrawable(Assets.userTextIdlePatch);
        if (Assets.userTextActivePatch != null) fieldStyle.focusedBackground = new NinePatchDrawable(Assets.userTextActivePatch);
        fieldStyle.cursor = Assets.cursorDrawable;
        // A separate copy of the input style, so a change to one style does not alter the other.
        fieldStyleAlt = new TextField.TextFieldStyle(fieldStyle);
        inputField = new TextField("", fieldStyle);
        inputField.setMaxLength(120);
        // ENTER sends the line; any other key only updates whether the hint over the input shows.
        inputField.setTextFieldListener((field, c) -> {
            if (c == '\r' || c == '\n') {
                sendMessage(field.getText());
            } else {
                updateHint();
            }
        });
        // The hint lies over the input in the same Stack and is untouchable, so taps reach the
        // field.
        hintLabel = newLabel("", Color.LIGHT_GRAY);
        fieldHolder = new Container<>(hintLabel);
        fieldHolder.left().padLeft(8f);
        fieldHolder.setTouchable(Touchable.disabled);
        inputStack = new Stack(inputField, fieldHolder);
        rootGroup.addActor(inputStack);

        channelLabel = newLabel("", Color.WHITE);
        chatWithContainer = new Container<>(channelLabel);
        chatWithContainer.setBackground(new NinePatchDrawable(Assets.textfieldListItemIdle));
        chatWithContainer.left().padLeft(8f);
        chatWithContainer.setVisible(false);
        rootGroup.addActor(chatWithContainer);

        stage.addActor(rootGroup);
        // This runs last because it sets the checked state of the tab buttons built above.
        selectChannel(ChatChannel.LOCAL);
    }

    private void addTab(Table tabs, ImageButton button, ChatChannel channel) {
        // The checked drawable is the pressed one, so the selected tab keeps looking pressed.
        button.getStyle().checked = button.getStyle().down;
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioManager.playSound(3);
                selectChannel(channel);
            }
        });
        tabs.add(button).size(44f).row();
    }

    private void buildSlots() {
        for (int i = 0; i < hotbarButtons.length; i++) {
            // Quick slots are numbered 1 to 9; the button at index i is slot i + 1.
            final int slot = i + 1;
            ImageButton button = newButton(null, null);
            Label count = newLabel("", Color.WHITE);
            count.setAlignment(Align.bottomRight);
            count.setFillParent(true);
            button.addActor(count);
            slotCountLabels[i] = count;
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    handleSlot(slot);
                }

                @Override
                public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                    super.enter(event, x, y, pointer, fromActor);
                    // scene2d reports mouse hover with pointer -1, so tooltips show on desktop
                    // hover and not on touches.
                    if (pointer == -1) showTooltip(slot);
                }

                @Override
                public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                    super.exit(event, x, y, pointer, toActor);
                    if (pointer == -1 && tooltipGroup != null) tooltipGroup.setVisible(false);
                }
            });
            hotbarButtons[i] = button;
            stage.addActor(button);
        }

        Texture[][] equipment = {
                {Assets.helmetIdleTexture, Assets.helmetActiveTexture},
                {Assets.amuletIdleTexture, Assets.amuletActiveTexture},
                {Assets.equippedIdleTexture, Assets.equippedActiveTexture},
                {Assets.armorIdleTexture, Assets.armorActiveTexture},
                {Assets.shieldIdleTexture, Assets.shieldActiveTexture},
                {Assets.ringIdleTexture, Assets.ringActiveTexture},
                {Assets.legsIdleTexture, Assets.legsActiveTexture}};
        for (int i = 0; i < slotStacks.length; i++) {
            // Each equipment slot is a Stack holding one button, built from the idle and active
            // textures of its row.
            Stack stack = new Stack(newButton(equipment[i][0], equipment[i][1]));
            slotStacks[i] = stack;
            stage.addActor(stack);
        }
        portraitImage = new Image();
        portraitImage.setScaling(Scaling.fit);
        portraitImage.setTouchable(Touchable.disabled);
        stage.addActor(portraitImage);
        inventoryButton = newButton(Assets.inventoryIdleTexture, Assets.inventoryActiveTexture);
        // Goes through onClick, so it is ignored while attached or while the message panel is up.
        onClick(inventoryButton, () -> context.requestWindow(0, 118));
        stage.addActor(inventoryButton);

        // Skill buttons: index = skill id - 101, as ButtonStateController expects.
        Texture[][] skills = {
                {Assets.skillAttackIdleTexture, Assets.skillAttackActiveTexture},
                {Assets.skillDefenseIdleTexture, Assets.skillDefenseActiveTexture}};
        Drawable[] ups = new Drawable[2];
        Drawable[] downs = new Drawable[2];
        for (int i = 0; i < 2; i++) {
            final int skill = 101 + i;
            ImageButton button = newButton(skills[i][0], skills[i][1]);
            // The button's own image drawables are handed to ButtonStateController, which swaps
            // them by state.
            ups[i] = button.getStyle().imageUp;
            downs[i] = button.getStyle().imageDown;
            onClick(button, () -> {
                try {
                    context.useSkill(skill);
                } catch (java.io.IOException e) {
                    // A failed send is only logged; the button stays usable.
                    Gdx.app.error("ChatPanel", "Falha ao usar a habilidade", e);
                }
            });
            skillButtons[i] = button;
            stage.addActor(button);
        }
        skillStates = new ButtonStateController(skillButtons, ups, downs);
    }

    private void buildButtons() {
        menuButton = newButton(Assets.logoutIdleTexture, Assets.logoutActiveTexture);
        // The menu button only opens the logout confirm; logging out needs the Yes button.
        onClick(menuButton, () -> showLogoutConfirm());
        // The same texture is used for idle and pressed, so only the button background changes
        // when pressed.
        emojiButton = newButton(Assets.contextLookTexture, Assets.contextLookTexture);
        onClick(emojiButton, () -> context.requestWindow(0, 18));
        attachButton = newButton(Assets.buypotIdleTexture, Assets.buypotActiveTexture);
        onClick(attachButton, () -> context.requestWindow(0, 141));
        avatarButton = newButton(null, null);
        onClick(avatarButton, () -> context.requestWindow(0, 14));
        chatItem = new Image();
        chatItem.setScaling(Scaling.fit);
        chatItem.setTouchable(Touchable.disabled);
        stage.addActor(menuButton);
        stage.addActor(emojiButton);
        stage.addActor(attachButton);
        stage.addActor(avatarButton);
        stage.addActor(chatItem);
    }

    /** Menu buttons are ignored while the HUD is attached to an action or a panel is up. */
    private void onClick(ImageButton button, Runnable action) {
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (attached || isMessagePanelVisible() || button.isDisabled()) return;
                AudioManager.playSound(3);
                action.run();
            }
        });
    }

    private void buildOverlays() {
        // An undrawn actor that layoutChildren stretches over the whole stage. Under the message
        // panel, it turns any tap outside the panel into a close.
        clickBlocker = new Actor();
        clickBlocker.setVisible(false);
        clickBlocker.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                closeMessagePanel();
            }
        });
        stage.addActor(clickBlocker);

        Table overlay = new Table();
        overlay.setBackground(new NinePatchDrawable(Assets.conversationBackdrop));
        overlayLabel = newLabel("", Color.WHITE);
        overlayLabel.setWrap(true);
        overlayLabel.setAlignment(Align.center);
        overlay.add(overlayLabel).width(360f).pad(12f);
        overlay.setTouchable(Touchable.enabled);
        // A tap on the panel itself closes it as well.
        overlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                closeMessagePanel();
            }
        });
        messagePanel = overlay;
        messagePanel.setVisible(false);
        stage.addActor(messagePanel);

        Table tooltip = new Table();
        tooltip.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
        tooltipLabel = newLabel("", Color.WHITE);
        tooltip.add(tooltipLabel).pad(4f);
        tooltip.setTouchable(Touchable.disabled);
        tooltipGroup = tooltip;
        tooltipGroup.setVisible(false);
        stage.addActor(tooltipGroup);

        // The popup is packed once when built, so its size stays fixed and layoutOverlay only
        // centres it.
        logoutConfirm = buildLogoutConfirm();
        logoutConfirm.setVisible(false);
        stage.addActor(logoutConfirm);
    }

    private Table buildLogoutConfirm() {
        String lang = playerState.getLanguage();
        Table popup = new Table();
        popup.setBackground(new NinePatchDrawable(Assets.conversationBackdrop));
        Label question = newLabel(Assets.translate(lang, "id_logout_confirm"), Color.WHITE);
        popup.add(question).colspan(2).pad(12f).row();
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = font;
        style.up = new NinePatchDrawable(Assets.buttonDefault);
        style.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        TextButton yes = new TextButton(Assets.translate(lang, "id_yes"), style);
        TextButton no = new TextButton(Assets.translate(lang, "id_no"), style);
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioManager.playSound(1);
                logoutConfirm.setVisible(false);
                // The popup is hidden before the shutdown is scheduled.
                gameScreen.scheduleShutdown();
            }
        });
        no.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioManager.playSound(2);
                logoutConfirm.setVisible(false);
            }
        });
        popup.add(yes).width(120f).pad(8f);
        popup.add(no).width(120f).pad(8f);
        popup.pack();
        return popup;
    }

    // ------------------------------------------------------------------ layout

    /** Lays the whole desktop HUD out for the given stage size. */
    protected void layoutPanel(float viewportWidth, float viewportHeight) {
        // Cells are 40 square with 2 between them, so each step is 42.
        float size = 40f;
        float gap = 2f;

        layoutStatus(viewportWidth, viewportHeight);
        layoutRoot();

        // Quick slots along the bottom right, the two skills left of them.
        float hotbarX = viewportWidth - 4 - hotbarButtons.length * (size + gap);
        for (int i = 0; i < hotbarButtons.length; i++) {
            hotbarButtons[i].setBounds(hotbarX + i * (size + gap), 4, size, size);
        }
        for (int i = 0; i < skillButtons.length; i++) {
            // The skills sit 8 further left of the slots: for hotbarX 898, skill 101 is at 806 and
            // skill 102 at 848.
            skillButtons[i].setBounds(hotbarX - (2 - i) * (size + gap) - 8, 4, size, size);
        }

        // Equipment: a 3x3 grid above the quick slots with the portrait in the middle and the
        // inventory button below it.
        float gridX = viewportWidth - 4 - 3 * (size + gap);
        // The grid starts 12 above the quick slots, at y 56. With a 1280 stage, gridX is 1150.
        float gridY = 4 + size + 12;
        // Each entry is {column, row} with row 0 at the bottom, in the order of the equipment
        // table. For example, the helmet at index 0 is {1, 2}, the top middle cell. The middle
        // column below it is left for the portrait and the inventory button.
        int[][] positions = new int[][]{{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}};
        for (int i = 0; i < slotStacks.length; i++) {
            slotStacks[i].setBounds(gridX + positions[i][0] * (size + gap), gridY + positions[i][1] * (size + gap), size, size);
        }
        portraitImage.setBounds(gridX + (size + gap), gridY + (size + gap), size, size);
        inventoryButton.setBounds(gridX + (size + gap), gridY, size, size);

        // The menu buttons in a column left of the equipment.
        ImageButton[] column = {avatarButton, emojiButton, attachButton, menuButton};
        // The column stands 8 to the left of the grid, and its buttons stack upwards from the
        // grid's bottom row.
        float columnX = gridX - size - 8;
        for (int i = 0; i < column.length; i++) {
            column[i].setBounds(columnX, gridY + i * (size + gap), size, size);
        }
        // The character icon is inset 4 on each side inside the avatar button.
        chatItem.setBounds(avatarButton.getX() + 4, avatarButton.getY() + 4, size - 8, size - 8);

        // Destination under the target panel; the minimap under it when expanded.
        float right = viewportWidth - 4;
        // The panel is 180x56 and its bottom is 144 below the top: on a 720 stage it spans y 576
        // to 632.
        questPanel.setBounds(right - 180, viewportHeight - 4 - 80 - 60, 180, 56);
        minimapContainer.setVisible(expanded);
        // The minimap is a 180 square 4 below the destination panel; on a 720 stage it spans y 392
        // to 572.
        minimapContainer.setBounds(right - 180, questPanel.getY() - 4 - 180, 180, 180);
        minimapMarker.setVisible(expanded && Assets.minimapPlayerTexture != null);
        // The 6x6 marker is centred at (90, 90) of the 180 square. The minimap is centred on the
        // player's cell, so the marker sits on that cell.
        minimapMarker.setBounds(minimapContainer.getX() + 90 - 3, minimapContainer.getY() + 90 - 3, 6, 6);
        if (expanded) {
            // On a low stage the minimap reaches over the equipment and the menu buttons.
            minimapContainer.toFront();
            minimapMarker.toFront();
        }

        // The overlays are laid out last, so their toFront calls lift them above the minimap
        // raised above.
        layoutQuickSlots();
        layoutChildren(viewportWidth, viewportHeight);
        layoutOverlay(viewportWidth, viewportHeight);
    }

    /** Status panel at the top left with its bars, labels, timed bars and state icons. */
    private void layoutStatus(float viewportWidth, float viewportHeight) {
        float x = 4;
        // The panel hangs 4 below the top edge and 4 from the left.
        float y = viewportHeight - 4 - anchorImage.getHeight();
        anchorImage.setPosition(x, y);
        // The bars sit at fixed offsets on the status image: health at 40, mana at 21 and
        // experience at 10, all 6 from its left edge.
        healthBarBackground.setPosition(x + 6, y + 40);
        healthBar.setPosition(x + 6, y + 40);
        manaBar.setPosition(x + 6, y + 21);
        xpBar.setPosition(x + 6, y + 10);
        placeLabel(healthLabel, x + 6, y + 40, BAR_WIDTH);
        placeLabel(manaLabel, x + 6, y + 21, BAR_WIDTH);
        // The level and unread labels start at 111, which is the bar's start at 6 plus BAR_WIDTH.
        // They span the rest of the status image, or 0 if the image is narrower.
        placeLabel(levelLabel, x + 111, y + 40, Math.max(0, anchorImage.getWidth() - 111));
        placeLabel(hiddenLabel, x + 111, y + 21, Math.max(0, anchorImage.getWidth() - 111));

        // Under the status image the currency, the timed bars and the state symbols stack
        // downward, each 4 below the one above.
        float below = y - 4;
        currencyTable.pack();
        currencyTable.setPosition(x, below - currencyTable.getHeight());
        below = currencyTable.getY() - 4;
        if (badgeGroup.isVisible()) {
            ((Table) badgeGroup).pack();
            badgeGroup.setPosition(x, below - badgeGroup.getHeight());
            below = badgeGroup.getY() - 4;
        }
        for (Container<Image> container : borderContainers) {
            if (!container.isVisible()) continue;
            // Only visible symbols take a place, so they pack left without gaps. For flags with
            // bits 0 and 3 set, two 27-square icons go at x 4 and x 35.
            container.setBounds(x, below - 27, 27, 27);
            x += 31;
        }

        // The target panel takes its background's size, and its bar and name are placed in the
        // panel's own coordinates.
        targetPanel.setSize(targetBackground.getWidth(), targetBackground.getHeight());
        targetHealthBar.setPosition(30, 11);
        targetHealthBar.setHeight(14);
        targetNameLabel.setSize(BAR_WIDTH, 24);
        targetNameLabel.setPosition(30, 32);
        targetNameLabel.setAlignment(Align.center);
        // The target panel sits at the top right corner, 4 in from each edge.
        targetPanel.setPosition(viewportWidth - 4 - targetPanel.getWidth(), viewportHeight - 4 - targetPanel.getHeight());
    }

    private static void placeLabel(Label label, float x, float y, float width) {
        label.setSize(width, 14f);
        label.setAlignment(Align.center);
        label.setPosition(x, y);
    }

    /** Places the chat at the bottom left: tabs on the left, lines above the input. */
    protected void layoutRoot() {
        // The chat takes 45% of the stage width up to 480: 360 on an 800 stage, 480 on a 1280
        // stage.
        float width = Math.min(480f, stage.getWidth() * 0.45f);
        float height = 190f;
        float tabWidth = 48f;
        float inputHeight = 30f;
        rootGroup.setBounds(4, 4, width, height);
        rootBackground.setBounds(0, 0, width, height);
        detailScroll.setBounds(2, 2, tabWidth, height - 4);
        inputStack.setBounds(tabWidth + 4, 2, width - tabWidth - 6, inputHeight);
        chatWithContainer.setBounds(tabWidth + 4, inputHeight + 4, width - tabWidth - 6, inputHeight);
        // The line list starts above the input (34), and above the recipient bar too when that
        // shows (66).
        float listBottom = inputHeight + 4 + (chatWithContainer.isVisible() ? inputHeight + 2 : 0);
        hintScroll.setBounds(tabWidth + 4, listBottom, width - tabWidth - 6, height - listBottom - 2);
        // The lines are rebuilt to wrap at the new width, keeping the reader at the end only if
        // they were there.
        refreshMessages(false);
    }

    /** Sizes the quick-slot count labels to their buttons. */
    protected void layoutQuickSlots() {
        for (int i = 0; i < hotbarButtons.length; i++) {
            // A count of 0 or less shows nothing.
            slotCountLabels[i].setText(slotCounts[i] > 0 ? String.valueOf(slotCounts[i]) : "");
            hotbarButtons[i].invalidate();
        }
    }

    /** The message panel in the middle of the stage with the click blocker under it. */
    protected void layoutChildren(float viewportWidth, float viewportHeight) {
        clickBlocker.setBounds(0, 0, viewportWidth, viewportHeight);
        ((Table) messagePanel).pack();
        messagePanel.setPosition((viewportWidth - messagePanel.getWidth()) / 2, (viewportHeight - messagePanel.getHeight()) / 2);
        if (isMessagePanelVisible()) {
            // The blocker is raised first and the panel after it, so the panel stays above the
            // blocker.
            clickBlocker.toFront();
            messagePanel.toFront();
        }
    }

    /** The tooltip and the logout confirm stay above everything. */
    protected void layoutOverlay(float viewportWidth, float viewportHeight) {
        logoutConfirm.setPosition((viewportWidth - logoutConfirm.getWidth()) / 2, (viewportHeight - logoutConfirm.getHeight()) / 2);
        if (isTooltipVisible()) tooltipGroup.toFront();
        if (logoutConfirm.isVisible()) logoutConfirm.toFront();
    }

    public void resize(int width, int height) {
        layoutPanel(width, height);
    }

    public void refresh() {
        refreshBars();
        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
    }

    public void onResize(long elapsedMs) {
        // Only the status area is laid out again here.
        layoutStatus(stage.getWidth(), stage.getHeight());
    }

    /** Per-frame tick: the target panel hides itself when no value came for a while. */
    public void onUpdate(long elapsedMs) {
        // The timer only runs while the panel shows; showTarget sets the age back to 0.
        if (targetPanel == null || !targetPanel.isVisible()) return;
        targetAge += elapsedMs;
        // At about 16 ms a frame, the panel hides after roughly 625 frames without a new
        // showTarget.
        if (targetAge > TARGET_TIMEOUT_MS) targetPanel.setVisible(false);
    }

    protected void updateScrollArrows() {
        if (detailScroll == null) return;
        detailScroll.layout();
        // The tab scroll bars show only when the tab column is taller than its pane.
        detailScroll.setScrollbarsVisible(detailScroll.isScrollY());
    }

    // ------------------------------------------------------------------ chat

    private List<String> messagesOf(ChatChannel channel) {
        switch (channel) {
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

    private void selectChannel(ChatChannel channel) {
        chatChannel = channel;
        localButton.setChecked(channel == ChatChannel.LOCAL);
        globalButton.setChecked(channel == ChatChannel.GLOBAL);
        guildButton.setChecked(channel == ChatChannel.GUILD);
        privateButton.setChecked(channel == ChatChannel.PRIVATE);
        // Switching to any other tab clears the flag; returning to the private tab sets it again
        // if there is still no recipient.
        awaitingNickname = channel == ChatChannel.PRIVATE && privateTarget == null;
        // The prompt depends on awaitingNickname, so the flag is set before it. The recipient bar
        // may then relayout the chat, and the forced rebuild opens the tab at its newest line.
        updatePrompt();
        updateHint();
        updateHintVisibility();
        refreshMessages(true);
    }

    /** Rebuilds the line list of the shown tab; it stays at the end when it was there. */
    private void refreshMessages(boolean force) {
        if (contentTable == null || hintScroll == null) return;
        // Read before the rebuild, because clearing the table changes the scroll range. The 0.97
        // lets "almost at the end" count as at the end.
        boolean atBottom = hintScroll.getScrollPercentY() >= 0.97f;
        // 6 pixels are left for the scroll bar.
        float width = Math.max(0, hintScroll.getWidth() - 6);
        contentTable.clear();
        // Markup is switched on in the font's data, which all HUD labels share, so the colour tags
        // from formatMessage take effect in every label that uses this font.
        font.getData().markupEnabled = true;
        for (String line : messagesOf(chatChannel)) {
            Label label = newLabel(line, Color.WHITE);
            label.setWrap(true);
            contentTable.add(label).width(width).left().row();
        }
        contentTable.pack();
        hintScroll.layout();
        if (force || atBottom) {
            // Setting the visual scroll as well jumps to the end at once instead of gliding there.
            hintScroll.setScrollY(hintScroll.getMaxY());
            hintScroll.updateVisualScroll();
        }
    }

    private void addLine(ChatChannel channel, String message) {
        List<String> lines = messagesOf(channel);
        lines.add(formatMessage(message, channel));
        // One line is added per call, so removing one keeps the cap: the 26th line drops the
        // oldest.
        if (lines.size() > MAX_LINES) lines.remove(0);
        // Lines for other tabs are only stored; they appear when that tab is selected.
        if (chatChannel == channel) refreshMessages(false);
    }

    /** Colours a line by its tab; brackets in the text are escaped so they stay plain text. */
    protected String formatMessage(String message, ChatChannel channel) {
        // Doubled brackets print as a literal "[", so text can't open colour tags, and "[]" ends
        // the tab colour. For example, "a[b" on the local tab becomes "[#FFFFFF]a[[b[]".
        String text = message == null ? "" : message.replace("[", "[[");
        switch (channel) {
            case GLOBAL:
                return "[#FFD24D]" + text + "[]";
            case GUILD:
                return "[#7CFC7C]" + text + "[]";
            case PRIVATE:
                return "[#FF99E6]" + text + "[]";
            case LOCAL:
            default:
                return "[#FFFFFF]" + text + "[]";
        }
    }

    public void addLocalMessage(String message) {
        addLine(ChatChannel.LOCAL, message);
    }

    public void addGlobalMessage(String message) {
        addLine(ChatChannel.GLOBAL, message);
    }

    public void addGuildMessage(String message) {
        addLine(ChatChannel.GUILD, message);
    }

    public void addPrivateMessage(String message) {
        addLine(ChatChannel.PRIVATE, message);
    }

    /**
     * Sends the typed line on the shown tab. On the private tab without a recipient the line is
     * the recipient's name instead.
     */
    public void sendMessage(String text) {
        String line = text == null ? "" : text.trim();
        // A blank line sends nothing and leaves the field as it is.
        if (line.isEmpty()) return;
        if (chatChannel == ChatChannel.PRIVATE && awaitingNickname) {
            // The typed name becomes the recipient and nothing is sent.
            privateTarget = line;
            awaitingNickname = false;
            channelLabel.setText(privateTarget);
        } else {
            // privateTarget is passed on every tab, so once a recipient is set it goes along with
            // local, global and guild lines too.
            context.sendMessage(chatChannel, line, privateTarget);
        }
        inputField.setText("");
        // After a recipient is chosen the hint changes from the name prompt to the message prompt,
        // and the recipient bar appears.
        updatePrompt();
        updateHint();
        updateHintVisibility();
    }

    /** Opens the private tab towards the given name. */
    public void openChat(String target) {
        // The recipient is set before selectChannel, so the private tab opens with the recipient
        // bar and without the name prompt.
        privateTarget = target;
        channelLabel.setText(target);
        showChat();
        selectChannel(ChatChannel.PRIVATE);
    }

    /** The hint over the input shows while the input is empty. */
    protected void updateHint() {
        if (hintLabel != null && inputField != null) {
            hintLabel.setVisible(inputField.getText().isEmpty());
        }
    }

    /** The hint text tells what the input expects on the shown tab. */
    protected void updatePrompt() {
        if (hintLabel == null) return;
        String lang = playerState.getLanguage();
        if (chatChannel == ChatChannel.PRIVATE && awaitingNickname) {
            hintLabel.setText(Assets.translate(lang, "id_enter_name"));
        } else {
            hintLabel.setText(Assets.translate(lang, "id_enter_message"));
        }
    }

    /** The recipient bar shows on the private tab once a recipient is known. */
    protected void updateHintVisibility() {
        boolean show = chatChannel == ChatChannel.PRIVATE && privateTarget != null && !awaitingNickname;
        if (chatWithContainer != null && chatWithContainer.isVisible() != show) {
            chatWithContainer.setVisible(show);
            // Relayout only when the bar really changes, so the line list moves up or down to
            // match. The check keeps layoutRoot from running before rootGroup is on a stage.
            if (rootGroup != null && rootGroup.getParent() != null && stage != null) layoutRoot();
        }
    }

    public void openInput() {
        // A hidden chat is opened first, so focus never goes to an invisible field.
        if (!isChatVisible()) showChat();
        stage.setKeyboardFocus(inputField);
        updateHint();
    }

    public void closeInput() {
        onChatClosed();
    }

    protected void onChatClosed() {
        // Dropping focus sends keys back to the game, and the hint shows again if the field is
        // empty.
        if (stage != null) stage.unfocus(inputField);
        updateHint();
    }

    public void showChat() {
        rootGroup.setVisible(true);
        updatePrompt();
        updateHint();
        // Opening the chat jumps to the newest line of the shown tab.
        refreshMessages(true);
    }

    public void hideChat() {
        // Focus is dropped before hiding, so no keys go into the hidden field.
        onChatClosed();
        rootGroup.setVisible(false);
    }

    public boolean isChatVisible() {
        return rootGroup != null && rootGroup.isVisible();
    }

    public void setChatVisible(boolean visible) {
        if (visible) showChat();
        else hideChat();
    }

    /** The switch button shows or hides the chat. */
    protected void toggleChat() {
        setChatVisible(!isChatVisible());
    }

    // ------------------------------------------------------------------ player values

    private void refreshBars() {
        setBar(healthBar, health, maxHealth);
        setBar(manaBar, mana, maxMana);
        healthLabel.setText(health + "/" + maxHealth);
        manaLabel.setText(mana + "/" + maxMana);
        manaBar.setColor(manaCooldown ? Color.GRAY : Color.WHITE);
    }

    private static void setBar(Image bar, long value, long max) {
        // The ratio is clamped to 0..1, and a max of 0 or less counts as empty. For example, 30 of
        // 120 gives 0.25, so the bar is 26.25 wide; values above max show full.
        float ratio = max > 0 ? Math.max(0f, Math.min(1f, (float) value / max)) : 0f;
        // The touch HUDs draw the bars with Scaling.fit: a drawable as wide as the bar keeps its full height.
        bar.getDrawable().setMinWidth(BAR_WIDTH * ratio);
        bar.setWidth(BAR_WIDTH * ratio);
        // An empty bar is hidden rather than drawn at zero width.
        bar.setVisible(ratio > 0f);
    }

    public void updateStats(int health, int maxHealth, int mana, int maxMana, int lives, long cooldownMs, long durationMs, long remainingMs, int manaCooldown, int level) {
        this.health = health;
        // Maxima below 1 are raised to 1, so the labels show at least "/1".
        this.maxHealth = Math.max(1, maxHealth);
        this.mana = mana;
        this.maxMana = Math.max(1, maxMana);
        levelLabel.setText(String.valueOf(level));
        livesLabel.setText(String.valueOf(lives));
        refreshBars();
    }

    /** Current health. */
    public void setHealth(int value) {
        health = value;
        refreshBars();
    }

    /** Current mana. */
    public void setMana(int value) {
        mana = value;
        refreshBars();
    }

    public void setManaCooldown(int cooldown) {
        // Any positive cooldown greys the mana bar until a call with 0 or less.
        manaCooldown = cooldown > 0;
        refreshBars();
    }

    public void setCounter(int value) {
        livesLabel.setText(String.valueOf(value));
    }

    public void updateXpBar(long current, long max) {
        // The experience bar has no label; its fraction comes straight from current and max.
        setBar(xpBar, current, max);
    }

    public void setGoldAmount(int value) {
        goldLabel.setText(String.valueOf(value));
    }

    public void setDiamondAmount(int value) {
        diamondLabel.setText(String.valueOf(value));
    }

    public void setUnreadCount(int count) {
        hiddenLabel.setText(String.valueOf(count));
        // The unread label is hidden at zero.
        hiddenLabel.setVisible(count > 0);
    }

    /** Bit i of the flags shows status symbol i under the status panel. */
    public void applyStateFlags(int flags) {
        for (int i = 0; i < borderContainers.size(); i++) {
            // For example, flags 5 (bits 0 and 2) shows symbols 0 and 2. The status area is laid
            // out again so they pack left.
            borderContainers.get(i).setVisible((flags & (1 << i)) != 0);
        }
        if (stage != null) layoutStatus(stage.getWidth(), stage.getHeight());
    }

    /**
     * Timed bar with an icon under the status panel, e.g. a boost. It empties over value seconds;
     * a bar with the same key is replaced.
     */
    public void showTimedBar(String key, float value, float max, Color color, TextureRegion icon) {
        Table old = timedBars.remove(key);
        // Any bar with the same key is taken off the stage first, so one key has at most one row.
        if (old != null) old.remove();
        if (value <= 0) {
            // A zero or negative value only removes the bar; the badge area hides when no bars
            // remain.
            badgeGroup.setVisible(timedBars.size() > 0);
            return;
        }
        Table row = new Table();
        if (icon != null) row.add(new Image(icon)).size(16f).padRight(4f);
        // The bar starts full and empties over value seconds, then takes its row with it.
        CountdownBar bar = new CountdownBar(4, color, value, 1f, () -> {
            // The map entry is removed only if it still holds this row, so a replaced bar cannot
            // remove its successor's entry.
            if (timedBars.get(key) == row) timedBars.remove(key);
            row.remove();
            badgeGroup.setVisible(timedBars.size() > 0);
        });
        // Each bar is 80x6, after the optional 16-square icon.
        row.add(bar).size(80f, 6f);
        timedBars.put(key, row);
        ((Table) badgeGroup).add(row).left().row();
        badgeGroup.setVisible(true);
        // The symbols below are moved down to make room for the new row.
        if (stage != null) layoutStatus(stage.getWidth(), stage.getHeight());
    }

    /** Target panel: the entity's name and health fraction; zero or less hides it. */
    public void showTarget(int entityId, float fraction) {
        // Every call restarts the timeout, including one that hides the panel.
        targetAge = 0;
        if (fraction <= 0) {
            targetPanel.setVisible(false);
            return;
        }
        EntityView entity = entityMap.get(entityId);
        // An id missing from the entity map shows an empty name.
        targetNameLabel.setText(entity != null ? entity.getName() : "");
        // The fraction is capped at 1: 0.5 gives a bar 52.5 wide.
        targetHealthBar.setWidth(BAR_WIDTH * Math.min(1f, fraction));
        targetPanel.setVisible(true);
        // Raised so the panel draws over any HUD actor placed near it.
        targetPanel.toFront();
    }

    public void setHighlighted(boolean highlighted) {
        if (!highlighted) targetPanel.setVisible(false);
    }

    public void setSelected(boolean selected) {
        if (!selected) {
            // Unselecting clears the checked look from all quick slots.
            for (ImageButton button : hotbarButtons) button.setChecked(false);
        }
    }

    // ------------------------------------------------------------------ quick slots and skills

    public void setShortcutIcons(int[] codes) {
        for (int i = 0; i < hotbarButtons.length; i++) {
            // Slots beyond the array, or all slots for a null array, get code 0 and are shown
            // empty.
            int code = codes != null && i < codes.length ? codes[i] : 0;
            slotCodes[i] = code;
            TintedEffectAnimation icon = code > 0 && Assets.iconLoader != null ? Assets.iconLoader.getIcon(code) : null;
            ImageButton.ImageButtonStyle style = hotbarButtons[i].getStyle();
            // The icon's first frame is used for both states, and setStyle applies the changed
            // style.
            style.imageUp = icon != null ? new TextureRegionDrawable(icon.spriteAt(0f)) : null;
            style.imageDown = style.imageUp;
            hotbarButtons[i].setStyle(style);
        }
        layoutQuickSlots();
    }

    /** Amount shown on quick slot 1 to 9. */
    public void setQuickSlotAmount(int index, int amount) {
        // Slots are 1-based; out-of-range indexes are ignored.
        if (index < 1 || index > slotCounts.length) return;
        slotCounts[index - 1] = amount;
        layoutQuickSlots();
    }

    /** Uses quick slot 1 to 9. */
    public void handleSlot(int slot) {
        // Slot clicks do not go through onClick, so the attached check is repeated here.
        if (slot < 1 || slot > hotbarButtons.length || attached) return;
        AudioManager.playSound(3);
        context.useQuickSlot(slot);
    }

    private void showTooltip(int slot) {
        int code = slotCodes[slot - 1];
        if (code <= 0) return;
        // Shows "slot: code" plus the amount when there is one. For example, slot 3 holding code
        // 250 with 4 items shows "3: 250 x4", 4 above the button.
        tooltipLabel.setText(slot + ": " + code + (slotCounts[slot - 1] > 0 ? " x" + slotCounts[slot - 1] : ""));
        ((Table) tooltipGroup).pack();
        ImageButton button = hotbarButtons[slot - 1];
        tooltipGroup.setPosition(button.getX(), button.getY() + button.getHeight() + 4);
        tooltipGroup.setVisible(true);
        tooltipGroup.toFront();
    }

    /** Cooldown bar on a skill button: kind 1 fills, 4 empties, 5 shows a percentage. */
    public void applySkillEffect(int skill, int kind, int duration) {
        skillStates.applyEffect(skill, kind, duration);
    }

    /** Skill button state: the icon of the state and whether the button is locked. */
    public void setSkillState(int skill, int state, int locked, int unused) {
        skillStates.setButtonState(skill, state, locked);
    }

    // ------------------------------------------------------------------ panels

    /** The player's portrait from its outfit values. */
    public void updatePortrait(int secondaryId, int primaryId, int backId, int middleId, int frontId, int extraSlot, int backColor, int middleColor, int tertiaryColor, int quaternaryColor, int extraId) {
        // The portrait is built into Assets.portraitTexture; if none results, the previous
        // portrait stays.
        Assets.buildPortraitTexture(playerState, secondaryId, primaryId, backId, middleId, frontId, extraSlot, backColor, middleColor, tertiaryColor, quaternaryColor, extraId);
        if (Assets.portraitTexture != null) portraitImage.setDrawable(new TextureRegionDrawable(new TextureRegion(Assets.portraitTexture)));
    }

    /** The icon on the character button. */
    public void updateIcon(int code) {
        TintedEffectAnimation icon = Assets.iconLoader != null ? Assets.iconLoader.getIcon(code) : null;
        // An unknown code, or missing icons, clears the icon.
        chatItem.setDrawable(icon != null ? new TextureRegionDrawable(icon.spriteAt(0f)) : null);
    }

    /**
     * The minimap takes the ground sprite of each cell the client holds around the player: half
     * the view and the held margin of 4 cells on each side.
     */
    public void updateTiles() {
        // Half the larger view side plus 4. For a 15x11 view, half is 7 + 4 = 11, so the grid is
        // 23 cells per side, 529 in all.
        int half = Math.max(playerState.getTilesWide(), playerState.getTilesHigh()) / 2 + 4;
        int side = 2 * half + 1;
        // The array is reallocated only when the view size changes.
        if (minimapCells.length != side * side) minimapCells = new int[side * side];
        int left = playerState.getPlayerX() - half;
        int top = playerState.getPlayerY() - half;
        for (int i = 0; i < minimapCells.length; i++) {
            // Row-major from the north-west: column i % side and row i / side, so the player is at
            // row and column half.
            PackState cell = gameScreen.findTile(left + i % side, top + i / side, playerState.getPlayerZ());
            // The ground sprite is the low 16 bits of the cell's first entry; 0 marks a missing or
            // empty cell.
            minimapCells[i] = cell != null && cell.getEntries().size > 0 ? cell.getEntries().get(0) & 0xFFFF : 0;
        }
        minimapSide = side;
    }

    /** Each held cell's ground sprite drawn small, north at the top; the marker sits on the centre cell. */
    private void drawMinimap(Batch batch, float x, float y, float width, float height) {
        if (minimapSide == 0 || Assets.tileLoader == null) return;
        // Cells are square, with the drawn square divided by the grid side: 172 / 23 is about 7.5
        // each.
        float size = Math.min(width, height) / minimapSide;
        for (int i = 0; i < minimapCells.length; i++) {
            SubOutfitAnimation ground = minimapCells[i] != 0 ? Assets.tileLoader.getTile(minimapCells[i]) : null;
            if (ground == null) continue;
            // The y is flipped because the batch counts up from the bottom, so row 0 draws at the
            // top.
            batch.draw(ground.regionAt(0f), x + (i % minimapSide) * size, y + height - (i / minimapSide + 1) * size, size, size);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        expanded = false;
        // Hides the minimap without a relayout; the next layoutPanel keeps it hidden while
        // expanded is false.
        minimapContainer.setVisible(false);
        minimapMarker.setVisible(false);
    }

    /** The minimap key shows or hides the minimap. */
    public void toggleExpanded() {
        expanded = !expanded;
        // The tiles are refreshed before the relayout shows the minimap, so it does not open on
        // stale cells.
        updateTiles();
        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
    }

    /** Destination: a tap on the panel walks there. Null clears it; the panel shows only with the Quest indicator option on. */
    public void setTarget(ActionEvent pos) {
        target = pos;
        if (pos == null) {
            destinationLabel.setText("");
            questPanel.setVisible(false);
            return;
        }
        destinationLabel.setText(pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        // The label is updated even while the setting keeps the panel hidden.
        questPanel.setVisible(settings.getQuestIndicator());
    }

    public void setOnMessageCallback(Consumer callback) {
        onMessageCallback = callback;
    }

    public void showMessage(String message) {
        overlayLabel.setText(message);
        messagePanel.setVisible(true);
        clickBlocker.setVisible(true);
        // The layout centres the panel and raises the blocker and then the panel over the HUD.
        if (stage != null) layoutChildren(stage.getWidth(), stage.getHeight());
    }

    private void closeMessagePanel() {
        messagePanel.setVisible(false);
        clickBlocker.setVisible(false);
        // The onClose callback runs after both are hidden, whether the close came from the panel,
        // the blocker or the back key.
        if (onClose != null) onClose.run();
    }

    public boolean isMessagePanelVisible() {
        return messagePanel != null && messagePanel.isVisible();
    }

    protected boolean isTooltipVisible() {
        return tooltipGroup != null && tooltipGroup.isVisible();
    }

    /** Closing the panels also closes the tooltip and the minimap. */
    public void setPanelOpen(boolean open) {
        // Opening a panel changes nothing here; only closing hides the tooltip and the minimap.
        if (!open) {
            tooltipGroup.setVisible(false);
            collapse();
        }
    }

    // Nothing on this HUD shows auto-walk or the turn mode.
    public void setAutoWalk(boolean autoWalk) {
    }

    public void setTurnMode(boolean turnMode) {
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean isAttached() {
        return attached;
    }

    /** True while the logout confirm waits for an answer. */
    public boolean isLogoutConfirmVisible() {
        return logoutConfirm != null && logoutConfirm.isVisible();
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    public void showLogoutConfirm() {
        logoutConfirm.setVisible(true);
        if (stage != null) layoutOverlay(stage.getWidth(), stage.getHeight());
    }

    /** Back key: closes the topmost HUD element; false when there was none. */
    public boolean handleBack() {
        // Each back press closes only the topmost open element: the logout confirm, then the
        // message panel, then the chat input, then the minimap.
        if (logoutConfirm.isVisible()) {
            logoutConfirm.setVisible(false);
            return true;
        }
        if (isMessagePanelVisible()) {
            closeMessagePanel();
            return true;
        }
        if (stage.getKeyboardFocus() == inputField) {
            closeInput();
            return true;
        }
        if (expanded) {
            collapse();
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ statics

    // Called by the option consumers (the hud/*Setter classes); nothing on this HUD uses the values.
    static void forwardBossFlag(ChatPanel hud, Boolean value) {
    }

    static void forwardCityFlag(ChatPanel hud, Boolean value) {
    }

    static void forwardFlag(ChatPanel hud, Boolean value) {
    }

    static void forwardOreFlag(ChatPanel hud, Boolean value) {
    }

    static void setCtrlPressed(ChatPanel hud, Boolean value) {
    }

    static void setEmergencyFlag(ChatPanel hud, Boolean value) {
    }

    static void setWeaponFlag(ChatPanel hud, Boolean value) {
    }

    static void forwardFloorLevel(ChatPanel hud, Integer value) {
    }

    static void setPromotionPreference(ChatPanel hud, Integer value) {
    }

    static void setRetailValue(ChatPanel hud, Integer value) {
    }

    static void applySelection(ChatPanel hud, Integer value) {
    }

    static void applyToggle(ChatPanel hud, Boolean value) {
    }

    /** A button from a drawable at x, y; on a touch device (flag) it is scaled by scale. */
    static Actor createButtonActor(float x, float y, boolean flag, float scale, Drawable drawable, ClickListener clickListener) {
        ImageButton button = new ImageButton(drawable);
        float factor = flag ? scale : 1f;
        // The size is the drawable's minimum size, times scale on a touch device: a 48x48 drawable
        // at scale 1.5 gives 72x72.
        button.setBounds(x, y, drawable.getMinWidth() * factor, drawable.getMinHeight() * factor);
        button.getImage().setScaling(Scaling.fit);
        button.addListener(clickListener);
        return button;
    }
}
