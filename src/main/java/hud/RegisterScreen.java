/*
 * Shows a character-registration form for a class and gender chosen earlier. The form slides in
 * over a dimmed backdrop, and a valid submission is turned into stored settings plus a game-server
 * connection. The constructor builds either a desktop panel or a mobile/portrait panel through
 * buildPanel. Both layouts share buildFormFields, which creates the four text fields that
 * submitRegistration later reads. Enter, the start button and the mobile text-input dialog lead to
 * submitRegistration, while Escape, Back and the header back button go through hidePanel to
 * VocationScreen. resize rebuilds the panel when the orientation flips; dispose frees the stage,
 * the batch and the generated textures.
 */
package hud;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import app.assets.Assets;

import audio.AudioManager;

import app.cache.GameApp;
import app.cache.GameSettings;

import app.listener.Context;
import app.listener.LoginClient;

import app.ui.Dialogs;
import app.ui.PopupMessage;
import app.ui.UiHelper;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Application;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.io.IOException;

/**
 * Exposes its stage through getStage so other code can place actors such as popups on the same
 * stage that handles this screen's input.
 */
public class RegisterScreen extends ScreenAdapter implements StageProvider {
    /**
     * Draws only the full-screen backdrop in render, before the stage draws the panel on top of
     * it.
     */
    private final com.badlogic.gdx.graphics.g2d.SpriteBatch batch;
    private final Stage stage;
    private final GameApp game;
    /**
     * Root table of the current layout, replaced whenever rebuildPanel runs.
     */
    private Table content;
    /**
     * Holds the panel, carries the menu backdrop and is the actor that is scaled, centred and slid
     * in and out.
     */
    private Container<Table> container;
    /**
     * Full-screen actor kept behind the container; its click listener drops keyboard focus when
     * the area outside the panel is tapped.
     */
    private Actor dimmer;
    /**
     * Becomes true after the first slide-in, so later layoutPanel calls only reposition the panel
     * and never replay the entrance.
     */
    private boolean animated = false;
    /** Set by the first slide-out, so a second Escape, Back or back tap during it queues no second exit. */
    private boolean closing = false;
    /**
     * True when the viewport is taller than wide; in that case the mobile layout is used even on
     * desktop.
     */
    private boolean portrait = false;
    /**
     * Row height for the form. It is set by each builder before buildFormFields reads it: 40 or 32
     * on desktop, 90 on mobile.
     */
    private float fieldHeight = 40f;
    /**
     * Cell padding around each form row. It is set alongside fieldHeight and also feeds the
     * desktop class icon size.
     */
    private float padding = 3f;
    /**
     * True when the viewport is narrower than 620 units; this selects smaller fonts, paddings and
     * a one-line class description.
     */
    private boolean compact = false;
    /**
     * Reassigned on every build, so these always point at the widgets of the layout currently
     * shown.
     */
    private TextField nameField, passwordField, repeatPasswordField, worldField;
    /**
     * Label and table of the desktop class description that fitDescription resizes. The mobile
     * builder uses its own local label and leaves these untouched.
     */
    private Label classLabel;
    private Table descriptionTable;
    private final int classId;
    private final int gender;
    private final Context connection;
    private final LoginClient loginClient;
    /** Set once the form passed its checks: only then does the game-server address log the player in. */
    private boolean submitted = false;
    /** Caret and selection textures made by each build, released in dispose(). */
    private final Array<Texture> textures = new Array<>();

    /**
     * The classId and gender values select the icon and the translation key of the class text. The
     * connection and the login client are kept both for submission and for returning to
     * VocationScreen.
     */
    public RegisterScreen(GameApp game, int classId, int gender, Context connection, LoginClient loginClient) {
        this.game = game;
        this.classId = classId;
        this.gender = gender;
        this.connection = connection;
        this.loginClient = loginClient;
        this.batch = new com.badlogic.gdx.graphics.g2d.SpriteBatch();
        this.stage = new Stage(new ScreenViewport());
        // Makes the stage the input processor before any listeners are added, so the keys and taps
        // below reach it.
        Gdx.input.setInputProcessor(stage);
        // Orientation must be known before buildPanel, which picks the layout from it.
        updateOrientation();
        // The overlay is added before the container; toBack keeps it under the panel either way.
        createOverlay();
        content = buildPanel();
        container = new Container<>(content);
        container.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        container.fill();
        // Clicks on the container's backdrop, outside any field, clear focus just as clicks on the
        // content do.
        addFocusClearListener(container);
        stage.addActor(container);
        // Passing true lets the first layout slide the panel in from the right edge.
        layoutPanel(true);
        AudioManager.playSound(1);
        // Stage-wide key handling. It catches Escape/Back and Enter when no text field stopped the
        // event first.
        stage.addListener(new InputListener() {
            private void openVocationScreen(GameApp game, Context connection, LoginClient loginClient) {
                game.setScreen(new VocationScreen(game, connection, loginClient));
            }

            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    AudioManager.playSound(3);
                    // The screen switch is deferred until the slide-out animation ends; hidePanel
                    // ignores repeats while that runs.
                    hidePanel(() -> openVocationScreen(game, connection, loginClient));
                    return true;
                }
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    // Focus and the on-screen keyboard are dropped first, so the form is not left
                    // focused when the login flow starts.
                    stage.setKeyboardFocus(null);
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    submitRegistration();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Gives the actor a click listener that drops keyboard focus and hides the on-screen keyboard.
     * Clicks whose target, or any ancestor, is a text field or a wrapper that wireFieldFocus named
     * INPUT_WRAPPER keep their focus.
     */
    private void addFocusClearListener(Actor actor) {
        // Touchable.enabled is needed, or tables with no own touch area would not receive the
        // click.
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Doğrudan hedef veya parentları dolaş: herhangi biri metin alanı ise odağı kaldırma
                Actor t = event.getTarget();
                while (t != null) {
                    if (t instanceof TextField) return;
                    String nm = t.getName();
                    if ("INPUT_WRAPPER".equals(nm)) return;
                    t = t.getParent();
                }
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        });
    }

    /**
     * Creates the dimming layer sized to the viewport. Its colour is animated from fully
     * transparent up to 55% black in 0.15 seconds.
     */
    private void createOverlay() {
        dimmer = new Actor();
        dimmer.setColor(0f, 0f, 0f, 0.55f);
        Viewport vp = stage.getViewport();
        dimmer.setBounds(0f, 0f, vp.getWorldWidth(), vp.getWorldHeight());
        dimmer.setTouchable(Touchable.enabled);
        dimmer.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Boşluğa dokununca odağı temizle
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        });
        // Alpha is reset to zero after the colour was set, so the action below fades it in from
        // transparent rather than starting at 0.55.
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.15f));
        stage.addActor(dimmer);
        dimmer.toBack();
    }

    /**
     * Makes a field's background table the tap target for that field, and names it INPUT_WRAPPER
     * so the focus-clearing listener skips taps inside it.
     */
    private void wireFieldFocus(final Table container, final TextField input) {
        container.setTouchable(Touchable.enabled);
        container.setName("INPUT_WRAPPER");
        if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS) {
            // Mobilde alan tıklayınca diyaloğu aç
            input.setTouchable(Touchable.disabled);
            container.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // The dialog edits the given field and receives submitRegistration, so
                    // confirming the dialog can send the form.
                    Dialogs.showTextInput(game, stage, input, RegisterScreen.this::submitRegistration);
                }
            });
        } else {
            container.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // On desktop the wrapper forwards the tap as keyboard focus and moves the
                    // caret to the end of the existing text.
                    stage.setKeyboardFocus(input);
                    Gdx.input.setOnscreenKeyboardVisible(true);
                    input.setCursorPosition(input.getText().length());
                }
            });
        }
    }

    /**
     * A mobile platform counts as mobile unless GameSettings reports a large Android device;
     * mobile or portrait gives the tall single-column layout.
     */
    private Table buildPanel() {
        boolean mobile = Assets.isMobilePlatform() && !GameSettings.isLargeAndroid();
        if (mobile || portrait) return buildMobilePanel();
        return buildDesktopPanel();
    }

    /**
     * Lays out a header with a back button, a scrollable body with the form on the left and the
     * class info on the right, and a footer with the start button. compact, fieldHeight and
     * padding are set first, because buildFormFields and the class info sizes read them.
     */
    private Table buildDesktopPanel() {
        String language = game.getSettings().getLanguage();
        compact = isCompactViewport();
        fieldHeight = compact ? 32f : 40f;
        padding = compact ? 4f : 3f;
        Table root = new Table();
        root.top();
        root.left();
        addFocusClearListener(root);

        Table header = new Table();
        NinePatch headerDrawable = Assets.headerBackdrop;
        if (headerDrawable != null) header.setBackground(new NinePatchDrawable(headerDrawable));
        header.pad(0f);
        // Header height is the backdrop patch's total height with a floor of 32, shrunk 8% when
        // compact. For example, a 28-high patch gives 32, and 29.44 when compact.
        float headerHeight = headerDrawable != null ? Math.max(headerDrawable.getTotalHeight(), 32f) : 32f;
        headerHeight *= compact ? 0.92f : 1f;
        // The back button is slightly taller than the header. Its width follows the idle texture's
        // aspect ratio, or 0.71875 of its height when that texture is absent.
        float backSize = headerHeight * 1.02f;
        float backW = Assets.buttonBackIdleTexture != null ? backSize * (Assets.buttonBackIdleTexture.getWidth() / Math.max(1f, Assets.buttonBackIdleTexture.getHeight())) : backSize * 0.71875f;
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        TextureRegionDrawable idle = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdleTexture));
        backStyle.imageUp = idle;
        backStyle.imageDown = Assets.buttonBackActiveTexture != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActiveTexture))
                : idle;
        ImageButton backButton = new ImageButton(backStyle);
        backButton.getImage().setScaling(Scaling.fit);
        backButton.getImageCell().pad(0f).expand().fill();
        backButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                AudioManager.playSound(3);
                hidePanel(() -> openVocationScreen());
            }

            private void openVocationScreen() {
                game.setScreen(new VocationScreen(game, connection, loginClient));
            }
        });
        Label title = UiHelper.createLabel(Assets.translate(language, "id_new_game"), Color.WHITE, false, Align.center);
        if (compact) title.setFontScale(0.92f);
        // An empty untouchable actor the same size as the back button fills the right cell, so the
        // title sits centred across the whole header.
        Actor spacer = new Actor();
        spacer.setTouchable(Touchable.disabled);
        // A negative left pad pulls the button 4 units past the header's left edge; the spacer
        // mirrors it on the right.
        header.add(backButton).size(backW, backSize).left().padLeft(-4f);
        header.add(title).expand().fill().center().minWidth(0f);
        header.add(spacer).size(backW, backSize).right().padRight(-4f);
        root.add(header).growX().height(headerHeight).row();

        Table body = new Table();
        body.top();
        body.left();
        body.defaults().pad(compact ? 6f : 8f).space(0f).growX();

        Table formRow = new Table();
        formRow.top();
        formRow.left();
        float rowPad = compact ? 4f : 6f;
        formRow.defaults().pad(rowPad).space(0f);

        Table formTable = buildFormFields(language, 1f, false);
        // The form is packed so that its preferred height can size the description box below the
        // class icon.
        formTable.pack();
        float formHeight = formTable.getPrefHeight();
        formRow.add(formTable).expand().fill().left();

        float classPad = compact ? 4f : 6f;
        float infoPad = compact ? 4f : 6f;
        float infoSpacing = classPad * 2f + infoPad;
        // The icon matches one form row plus its padding, with a floor of 26. For example, 40 +
        // 3*2 = 46 normally and 32 + 4*2 = 40 when compact.
        float classIconSize = Math.max(26f, fieldHeight + padding * 2f);
        // Outside compact mode the description fills the form's height minus the icon and the
        // paddings, with a floor of 60. For example, four rows of 40+6 give 184, and 184 - 46 - 18
        // = 120. In compact mode it is max(44, 32*1.2) = 44.
        float desiredInfoHeight = compact ? Math.max(44f, fieldHeight * 1.2f) : Math.max(60f, formHeight - classIconSize - infoSpacing);
        Table classInfo = buildClassInfo(language, classIconSize, desiredInfoHeight);
        float infoPercent = compact ? 0.34f : 0.38f;
        // The class column takes 38% of the row width, or 34% when compact; the form cell expands
        // into the rest.
        formRow.add(classInfo).width(Value.percentWidth(infoPercent, formRow)).top().right();

        body.add(formRow).expand().fill().row();
        
        // The body scrolls vertically, so the form stays reachable when the panel is shorter than
        // its content.
        ScrollPane scrollPane = new ScrollPane(body);
        configureScrollPane(scrollPane);
        root.add(scrollPane).grow().row();

        float buttonBase = Assets.textfieldListItemIdle.getTotalHeight();
        // Start-button height comes from the list-item patch height: 85% of it with a floor of 38,
        // or 75% with a floor of 34 when compact.
        float startButtonHeight = Math.max(buttonBase * (compact ? 0.75f : 0.85f), compact ? 34f : 38f);
        String startText = Assets.translate(language, "id_start_game");
        TextButton startButton = createStartButton(startText == null ? "Start" : startText);
        if (compact) startButton.getLabel().setFontScale(0.95f);
        startButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                submitRegistration();
            }
        });

        Table footer = new Table();
        footer.top();
        footer.left();
        footer.defaults().pad(0f).space(0f).growX();
        // An empty expanding cell pushes the fixed-width start button to the right edge of the
        // footer.
        footer.add().expandX().height(startButtonHeight);
        footer.add(startButton).height(startButtonHeight).width(compact ? 176f : 200f).right();
        root.add(footer).growX().row();
        // Runs after buildFormFields has replaced the fields, so the Enter listeners attach to the
        // new widgets.
        bindEnterKeys();
        return root;
    }

    /**
     * Builds the stacked layout used on phones and in portrait. It has fixed large rows (90 high,
     * padding 10), a 120-unit class icon above the class name, then the form and a 110-high start
     * button.
     */
    private Table buildMobilePanel() {
        String language = game.getSettings().getLanguage();
        fieldHeight = 90f;
        padding = 10f;
        Table root = new Table();
        root.top();
        root.left();
        addFocusClearListener(root);

        Table header = new Table();
        NinePatch headerDrawable = Assets.headerBackdrop;
        if (headerDrawable != null) header.setBackground(new NinePatchDrawable(headerDrawable));
        header.pad(0f);
        // Header and back-button sizes come from GameSettings' compact title height, with the
        // button at 80% of it.
        float capW = GameSettings.getCompactTitleHeight();
        float capSize = capW * 0.8f;
        float backW = Assets.buttonBackIdleTexture != null ? capSize * (Assets.buttonBackIdleTexture.getWidth() / Math.max(1f, Assets.buttonBackIdleTexture.getHeight())) : capSize * 0.71875f;
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        TextureRegionDrawable idle = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdleTexture));
        backStyle.imageUp = idle;
        backStyle.imageDown = Assets.buttonBackActiveTexture != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActiveTexture))
                : idle;
        ImageButton backButton = new ImageButton(backStyle);
        backButton.getImage().setScaling(Scaling.fit);
        backButton.getImageCell().pad(0f).expand().fill();
        backButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                AudioManager.playSound(3);
                hidePanel(() -> openVocationScreen());
            }

            private void openVocationScreen() {
                game.setScreen(new VocationScreen(game, connection, loginClient));
            }
        });
        Label title = UiHelper.createLabel(Assets.translate(language, "id_new_game"), Color.WHITE, false, Align.center);
        Actor spacer = new Actor();
        spacer.setTouchable(Touchable.disabled);
        header.add(backButton).size(backW, capSize).left().padLeft(15f);
        header.add(title).expand().fill().center().minWidth(0f);
        header.add(spacer).size(backW, capSize).right().padRight(15f);
        root.add(header).growX().height(capW).row();

        Table body = new Table();
        body.top();
        body.left();
        body.defaults().pad(10f).space(0f).growX();

        Table classIcon = buildClassIcon(120f);
        body.add(classIcon).center().padBottom(5f).row();

        String classKey = getClassKey(classId, gender);
        // This local label shadows the classLabel field, so fitDescription and refitDescription do
        // not resize the mobile class text.
        Label classLabel = UiHelper.createLabel(Assets.translate(language, classKey), Color.WHITE, true, Align.center);
        Table classBox = new Table();
        classBox.setBackground(new NinePatchDrawable(Assets.questLogBackdrop));
        classBox.add(classLabel).growX().pad(15f);
        body.add(classBox).growX().padBottom(20f).row();

        Table formTable = buildFormFields(language, 1f, true);
        body.add(formTable).growX().row();

        ScrollPane scrollPane = new ScrollPane(body);
        configureScrollPane(scrollPane);
        root.add(scrollPane).grow().row();

        String startText = Assets.translate(language, "id_start_game");
        Actor startButton = createStartButton(startText == null ? "Start" : startText);
        startButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                submitRegistration();
            }
        });

        Table footer = new Table();
        footer.defaults().growX().height(110f);
        footer.add(startButton).pad(10f);
        root.add(footer).growX().padBottom(10f).row();
        bindEnterKeys();
        return root;
    }

    /**
     * Creates the four text fields with shared styles, their background tables, focus wiring and
     * input filters, and returns them as equal-height rows. fieldHeight and padding must be set by
     * the caller first; the created fields replace the screen's field references.
     */
    private Table buildFormFields(String language, float fontScale, boolean largePadding) {
        String hintName = Assets.translate(language, "id_name");
        String hintPassword = Assets.translate(language, "id_password");
        String hintRepeatPassword = Assets.translate(language, "id_repeat_password");
        String hintWorld = Assets.translate(language, "id_world");

        // One font is chosen for all four hint strings together, and its scale is set to
        // fontScale.
        BitmapFont labelFont = Assets.getFont(hintName + hintPassword + hintRepeatPassword + hintWorld);
        labelFont.getData().setScale(fontScale);
        // The caret is 2 pixels wide and as tall as the font's cap height times fontScale, but
        // never under 2 pixels, which keeps the Pixmap height valid.
        float lineHeight = Math.max(2f, labelFont.getCapHeight() * fontScale);
        Pixmap caretPixmap = new Pixmap(2, (int) lineHeight, Pixmap.Format.RGBA8888);
        caretPixmap.setColor(Color.WHITE);
        caretPixmap.fill();
        Texture caretTexture = new Texture(caretPixmap);
        // The texture is kept for dispose(); the Pixmap is freed right away, since its pixels now
        // live in the texture.
        textures.add(caretTexture);
        caretPixmap.dispose();
        TextureRegionDrawable caretDrawable = new TextureRegionDrawable(new TextureRegion(caretTexture));

        // Selection highlight is a 2x2 white texture at 28% alpha, stretched over the selected
        // text.
        Pixmap selPixmap = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        selPixmap.setColor(1f,1f,1f,0.28f);
        selPixmap.fill();
        Texture selTex = new Texture(selPixmap);
        textures.add(selTex);
        selPixmap.dispose();
        TextureRegionDrawable selDrawable = new TextureRegionDrawable(new TextureRegion(selTex));

        TextField.TextFieldStyle normalFieldStyle = new TextField.TextFieldStyle(
                labelFont,
                Color.WHITE,
                caretDrawable,
                selDrawable,
                null);
        // Hint text is drawn in half-transparent white, so it reads apart from typed text.
        normalFieldStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);

        TextField.TextFieldStyle focusFieldStyle = new TextField.TextFieldStyle(
                labelFont,
                Color.WHITE,
                caretDrawable,
                selDrawable,
                null);
        focusFieldStyle.messageFontColor = normalFieldStyle.messageFontColor;

        // Inner padding between each field and its background: 15 on mobile, 5 on desktop.
        float inputPadding = largePadding ? 15f : 5f;

        nameField = new TextField("", normalFieldStyle);
        nameField.setMessageText(hintName);
        nameField.setBlinkTime(0.5f);
        String firstMessage = game.getSettings().getFirstMessage();
        if (firstMessage != null && !firstMessage.isEmpty()) nameField.setText(firstMessage);
        // Only letters are accepted, up to 10 characters: a key is taken only while the current
        // text is shorter than 10.
        nameField.setTextFieldFilter((field, character) -> Character.isLetter(character) && field.getText().length() < 10);
        Table nameBg = new Table();
        nameBg.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        nameBg.add(nameField).growX().pad(inputPadding);
        wireFieldFocus(nameBg, nameField);
        nameField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                nameField.setStyle(focused ? focusFieldStyle : normalFieldStyle);
                // Focus swaps the background patch between the active and idle look; a new
                // drawable is made on each change.
                nameBg.setBackground(new NinePatchDrawable(focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
            }
        });

        passwordField = new TextField("", normalFieldStyle);
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        passwordField.setMessageText(hintPassword);
        passwordField.setBlinkTime(0.5f);
        // Any character is accepted here, with the same 10-character cap as the name.
        passwordField.setTextFieldFilter((field, character) -> field.getText().length() < 10);
        Table passwordBg = new Table();
        passwordBg.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        passwordBg.add(passwordField).growX().pad(inputPadding);
        wireFieldFocus(passwordBg, passwordField);
        passwordField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                passwordField.setStyle(focused ? focusFieldStyle : normalFieldStyle);
                passwordBg.setBackground(new NinePatchDrawable(focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
            }
        });

        repeatPasswordField = new TextField("", normalFieldStyle);
        repeatPasswordField.setPasswordMode(true);
        repeatPasswordField.setPasswordCharacter('*');
        repeatPasswordField.setMessageText(hintRepeatPassword);
        repeatPasswordField.setBlinkTime(0.5f);
        repeatPasswordField.setTextFieldFilter((field, character) -> field.getText().length() < 10);
        Table repeatBg = new Table();
        repeatBg.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        repeatBg.add(repeatPasswordField).growX().pad(inputPadding);
        wireFieldFocus(repeatBg, repeatPasswordField);
        repeatPasswordField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                repeatPasswordField.setStyle(focused ? focusFieldStyle : normalFieldStyle);
                repeatBg.setBackground(new NinePatchDrawable(focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
            }
        });

        worldField = new TextField("", normalFieldStyle);
        worldField.setMessageText(hintWorld);
        worldField.setBlinkTime(0.5f);
        // The world field starts at 200.
        worldField.setText(String.valueOf(200));
        // Digits only, at most 3 of them, so a typed world id lies between 0 and 999.
        worldField.setTextFieldFilter((field, character) -> Character.isDigit(character) && field.getText().length() < 3);
        Table worldBg = new Table();
        worldBg.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        worldBg.add(worldField).growX().pad(inputPadding);
        wireFieldFocus(worldBg, worldField);
        worldField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                worldField.setStyle(focused ? focusFieldStyle : normalFieldStyle);
                worldBg.setBackground(new NinePatchDrawable(focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
            }
        });

        Table formTable = new Table();
        formTable.top();
        formTable.left();
        // Every row shares growX, the height fieldHeight and pad on all sides. For example,
        // desktop rows take 40 + 2*3 = 46 units each.
        formTable.defaults().growX().height(fieldHeight).pad(padding);
        formTable.add(nameBg).row();
        formTable.add(passwordBg).row();
        formTable.add(repeatBg).row();
        formTable.add(worldBg).row();
        return formTable;
    }

    /**
     * Frames the class icon in a fixed square of the given size; the image is scaled to fit inside
     * it.
     */
    private Table buildClassIcon(float size) {
        TextureRegion iconRegion = getClassIconRegion();
        Image icon = new Image(new TextureRegionDrawable(iconRegion));
        icon.setScaling(Scaling.fit);
        Table frame = new Table();
        frame.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
        Container<Image> container = new Container<>(icon);
        container.fill();
        container.prefSize(size, size);
        frame.add(container).size(size, size).center();
        return frame;
    }

    /**
     * Builds the desktop class column: an icon locked to iconSize in every dimension, above a
     * backdrop box holding the wrapped class text. Sizing of the text is deferred through a stage
     * action, so the box width is read after construction instead of during it.
     */
    private Table buildClassInfo(String language, float iconSize, float descriptionHeight) {
        TextureRegion iconRegion = getClassIconRegion();
        Image icon = new Image(new TextureRegionDrawable(iconRegion));
        icon.setScaling(Scaling.fit);

        Table iconFrame = new Table();
        iconFrame.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
        iconFrame.defaults().pad(0f).space(0f);
        Container<Image> iconContainer = new Container<>(icon);
        iconContainer.fill();
        // Min, pref and max are all pinned so that the table layout cannot stretch or shrink the
        // icon.
        iconContainer.minSize(iconSize, iconSize).prefSize(iconSize, iconSize).maxSize(iconSize, iconSize);
        iconFrame.add(iconContainer).size(iconSize, iconSize).center().row();

        String descriptionKey = getClassKey(classId, gender);
        classLabel = UiHelper.createLabel(Assets.translate(language, descriptionKey), Color.WHITE, true, Align.center);
        classLabel.setEllipsis(false);
        if (compact) classLabel.setFontScale(0.95f);
        descriptionTable = new Table();
        descriptionTable.setBackground(new NinePatchDrawable(Assets.questLogBackdrop));
        descriptionTable.defaults().pad(compact ? 8f : 10f).space(0f).growX();
        descriptionTable.add(classLabel).growX().row();

        // Actions.run fires on a later stage act, not during this build.
        descriptionTable.addAction(Actions.run(() -> fitDescriptionDelayed(descriptionHeight)));

        Table layout = new Table();
        layout.top();
        layout.left();
        float classPad = compact ? 4f : 6f;
        layout.defaults().pad(classPad).space(0f).growX();
        layout.add(iconFrame).left().row();
        layout.add(descriptionTable).growX().row();
        return layout;
    }

    /**
     * Fits the class text into maxHeight at the description table's current width. Compact mode
     * goes straight to one line with ellipsis. Otherwise it wraps at full scale and shrinks in
     * 0.05 steps toward 0.85; if the text is still too tall, it falls back to one ellipsised line.
     */
    private void fitDescription(float maxHeight) {
        if (classLabel == null || descriptionTable == null) return;
        // The width excludes the table's padding on both sides: 2*8 = 16 in compact mode and 2*10
        // = 20 otherwise, with a floor of 10.
        float targetWidth = Math.max(10f, descriptionTable.getWidth() - (compact ? 16f : 20f));
        if (compact) {
            // Kompaktta tek satıra sabitle ve ellipsis gerekirse: küçük fontla sığdır
            classLabel.setWrap(false);
            classLabel.setEllipsis(true);
            classLabel.setFontScale(0.92f);
            classLabel.setWidth(targetWidth);
            // Each size change is followed by invalidate and layout, so getPrefHeight reflects the
            // new scale and width.
            classLabel.invalidateHierarchy();
            classLabel.layout();
            descriptionTable.setHeight(maxHeight);
            return;
        }
        classLabel.setWrap(true);
        classLabel.setEllipsis(false);
        float scale = 1f;
        classLabel.setFontScale(scale);
        classLabel.setWidth(targetWidth);
        classLabel.invalidateHierarchy();
        classLabel.layout();
        float pref = classLabel.getPrefHeight();
        // Stops once the text fits or the scale has reached about 0.85.
        while (pref > maxHeight && scale > 0.85f) {
            scale -= 0.05f;
            classLabel.setFontScale(scale);
            classLabel.setWidth(targetWidth);
            classLabel.invalidateHierarchy();
            classLabel.layout();
            pref = classLabel.getPrefHeight();
        }
        if (pref > maxHeight) {
            classLabel.setWrap(false);
            classLabel.setEllipsis(true);
            // Math.max keeps the single-line fallback no smaller than 0.85 scale.
            classLabel.setFontScale(Math.max(0.85f, scale));
            classLabel.setWidth(targetWidth);
            classLabel.invalidateHierarchy();
            classLabel.layout();
            descriptionTable.setHeight(maxHeight);
        } else {
            // When the text fits, the parent layout is invalidated so the table grows or shrinks
            // to the new label height.
            descriptionTable.invalidateHierarchy();
        }
    }

    /**
     * Gender 1 selects the male art and any other value the female art. Ids 2 and 3 both return
     * the wizard icons, and an unknown id shows the add-character texture.
     */
    private TextureRegion getClassIconRegion() {
        if (classId == 1) {
            return gender == 1 ? Assets.warriorMaleIcon : Assets.warriorFemaleIcon;
        } else if (classId == 2) {
            return gender == 1 ? Assets.wizardMaleIcon : Assets.wizardFemaleIcon;
        } else if (classId == 3) {
            return gender == 1 ? Assets.wizardMaleIcon : Assets.wizardFemaleIcon;
        }
        return new TextureRegion(Assets.mainMenuCharacterAddTexture);
    }

    /**
     * Maps class id and gender to a translation key; unknown ids fall back to the male warrior
     * key.
     */
    private String getClassKey(int classId, int gender) {
        if (classId == 1) {
            return gender == 1 ? "id_warrior_male" : "id_warrior_female";
        } else if (classId == 2) {
            return gender == 1 ? "id_wizard_male" : "id_wizard_female";
        } else if (classId == 3) {
            return gender == 1 ? "id_hunter_male" : "id_hunter_female";
        }
        return "id_warrior_male";
    }

    /**
     * With a ScreenViewport the world width equals the window width, so for example a 600-wide
     * window is compact.
     */
    private boolean isCompactViewport() {
        float worldWidth = stage.getViewport().getWorldWidth();
        return worldWidth < 620f;
    }

    private void fitDescriptionDelayed(float height) {
        fitDescription(height);
    }

    /**
     * In compact mode it uses the same 44-or-more height as the desktop build; otherwise the
     * table's current height is the limit.
     */
    private void refitDescription() {
        fitDescription(compact ? Math.max(44f, fieldHeight * 1.2f) : descriptionTable.getHeight());
    }

    /**
     * Text-field listener for typed characters: a carriage return or newline sends the form, like
     * the Enter key listeners do.
     */
    private void onTextFieldChar(TextField field, char c) {
        if (c == '\r' || c == '\n') {
            stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            submitRegistration();
        }
    }

    /**
     * Sizes the panel in unscaled units and then scales the container by the UI scale, so the size
     * on screen is the size times the scale. Desktop panels are capped at 680x510 and take at most
     * 95% of the viewport. For example, 1280x720 at scale 1 gives 680x510 at (300, 105).
     */
    private void layoutPanel(boolean animate) {
        Viewport vp = stage.getViewport();
        float vpW = vp.getWorldWidth();
        float vpH = vp.getWorldHeight();
        float scale = GameSettings.getUiScale();
        final float panelWidth;
        final float panelHeight;
        boolean mobile = Assets.isMobilePlatform() && !GameSettings.isLargeAndroid();
        if (mobile || portrait) {
            // Mobile and portrait panels ignore the caps and take 95% of the width and 90% of the
            // height.
            panelWidth = vpW * 0.95f / scale;
            panelHeight = vpH * 0.90f / scale;
        } else {
            panelWidth = Math.min(680f, (vpW * 0.95f) / scale);
            panelHeight = Math.min(510f, (vpH * 0.95f) / scale);
        }
        float pw = Math.round(panelWidth);
        float ph = Math.round(panelHeight);
        // The dimmer is kept covering the whole viewport after a resize.
        if (dimmer != null) dimmer.setBounds(0f, 0f, vpW, vpH);
        if (container != null) {
            // Running moves are cleared so that an earlier slide cannot finish at an old position
            // after the panel was re-centred.
            container.clearActions();
            container.setSize(pw, ph);
            // Transform must be on for setScale to affect how the container and its children are
            // drawn.
            container.setTransform(true);
            container.setScale(scale);
            UiHelper.applyFontScale(container, scale);
            float scaledW = pw * scale;
            float scaledH = ph * scale;
            float targetX = Math.round((vpW - scaledW) * 0.5f);
            float targetY = Math.round((vpH - scaledH) * 0.5f);
            if (animate && !animated) {
                // The panel starts just past the right edge and slides to centre over 0.3 seconds.
                container.setPosition(vpW, targetY);
                container.addAction(Actions.moveTo(targetX, targetY, 0.30f, Interpolation.smooth));
                animated = true;
            } else {
                container.setPosition(targetX, targetY);
            }
        }
    }

    /**
     * Builds a start button with no hover change, because the over state reuses the up patch. The
     * pressed state uses the active patch, or the normal patch when there is none.
     */
    private TextButton createStartButton(String text) {
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        // The font is chosen for the button text itself; null text is passed as an empty string.
        buttonStyle.font = Assets.getFont(text != null ? text : "");
        if (Assets.buttonDefault != null) {
            NinePatchDrawable startUp = new NinePatchDrawable(Assets.buttonDefault);
            buttonStyle.up = startUp;
            buttonStyle.over = startUp;
        }
        buttonStyle.down = Assets.buttonDefaultActive != null
                ? new NinePatchDrawable(Assets.buttonDefaultActive)
                : (Assets.buttonDefault != null ? new NinePatchDrawable(Assets.buttonDefault) : null);
        TextButton button = new TextButton(text == null ? "" : text, buttonStyle);
        button.getLabel().setAlignment(Align.center);
        button.getLabel().setWrap(false);
        return button;
    }

    /**
     * Checks the form in order and stops at the first failure with a popup: an empty name, a name
     * under 3 characters, a password under 6, mismatched passwords, then a world id that does not
     * parse. For example, the name "ab" gets id_name_not_available and a 5-character password is
     * refused. On success it stores name, password and world, installs a LoginDialog, then
     * connects.
     */
    private void submitRegistration() {
        AudioManager.playSound(3);
        String language = game.getSettings().getLanguage();
        // Only the name is trimmed; passwords are compared exactly as typed.
        String name = nameField.getText().trim();
        String password = passwordField.getText();
        String repeatPassword = repeatPasswordField.getText();
        if (name.isEmpty()) {
            PopupMessage.show(stage, Assets.translate(language, "id_name_empty"));
            return;
        }
        if (name.length() < 3) {
            PopupMessage.show(stage, Assets.translate(language, "id_name_not_available"));
            return;
        }
        if (password.length() <= 5) {
            PopupMessage.show(stage, "Password must be at least 6 characters long.");
            return;
        }
        if (!password.equals(repeatPassword)) {
            PopupMessage.show(stage, Assets.translate(language, "id_password_not_equal"));
            return;
        }
        int worldId;
        try {
            // An empty world field also throws here, so it reports an invalid world.
            worldId = Integer.parseInt(worldField.getText().trim());
        } catch (Exception ex) {
            PopupMessage.show(stage, Assets.translate(language, "id_invalid_world"));
            return;
        }
        // The repeat field is equal to the password at this point, so either one could be encoded.
        String encodedPassword = UiHelper.xorWithKey(repeatPassword);
        String encodedName = UiHelper.capitalizeFirst(name);
        GameSettings settings = game.getSettings();
        settings.setPlayerName(encodedName);
        settings.setMaskedPassword(encodedPassword);
        settings.setWorldId(worldId);
        submitted = true;
        // A lost game connection is reported in this dialog, as for a saved character.
        game.setLoginDialog(new LoginDialog(game, loginClient, encodedName, worldId));
        // Input is handed back to this stage after the dialog is installed.
        Gdx.input.setInputProcessor(stage);
        // A world other than the stored game-server world goes through the login client to get
        // that world's server. The same world connects straight to the stored host and port.
        if (worldId != settings.getGameServerWorld()) {
            try {
                loginClient.sendGameServerConnect(worldId);
            } catch (IOException ex) {
                ex.printStackTrace();
                PopupMessage.show(stage, Assets.translate(language, "id_connection_to_login_server_failed"));
            }
        } else {
            connection.connectToGame(settings.getGameServerHost(), settings.getGameServerPort());
        }
    }

    /**
     * Fades the dimmer out over 0.2 seconds and slides the panel to the right edge at its current
     * height over 0.3 seconds, then runs onComplete. Without a container, onComplete runs
     * immediately.
     */
    private void hidePanel(Runnable onComplete) {
        if (closing) return;
        closing = true;
        if (container == null) {
            if (onComplete != null) onComplete.run();
            return;
        }
        if (dimmer != null) dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.2f));
        float vpWidth = stage.getViewport().getWorldWidth();
        float targetX = vpWidth;
        float targetY = container.getY();
        AudioManager.playSound(2);
        container.addAction(Actions.sequence(
                Actions.moveTo(targetX, targetY, 0.30f, Interpolation.smooth),
                Actions.run(onComplete)));
    }

    /**
     * Swaps in a freshly built layout for the current orientation and re-centres it without the
     * slide-in. It runs when resize detects an orientation change.
     */
    private void rebuildPanel() {
        if (container == null) return;
        container.setActor(null);
        content = buildPanel();
        container.setActor(content);
        addFocusClearListener(container);
        layoutPanel(false);
    }

    /**
     * Attaches Enter handling to each of the current text fields, both as a key listener and as a
     * typed-character listener.
     */
    private void bindEnterKeys() {
        InputListener enterListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    stage.setKeyboardFocus(null);
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    submitRegistration();
                    event.stop(); // the stage's own Enter listener would send the form again
                    return true;
                }
                return false;
            }
        };
        TextField.TextFieldListener charListener = (field, c) -> onTextFieldChar(field, c);
        if (nameField != null) {
            nameField.addListener(enterListener);
            nameField.setTextFieldListener(charListener);
        }
        if (passwordField != null) {
            passwordField.addListener(enterListener);
            passwordField.setTextFieldListener(charListener);
        }
        if (repeatPasswordField != null) {
            repeatPasswordField.addListener(enterListener);
            repeatPasswordField.setTextFieldListener(charListener);
        }
        if (worldField != null) {
            worldField.addListener(enterListener);
            worldField.setTextFieldListener(charListener);
        }
    }

    /**
     * Scrolls vertically only, always keeps the vertical bar active, and disables the bounce past
     * either end.
     */
    private void configureScrollPane(ScrollPane pane) {
        pane.setFadeScrollBars(false);
        pane.setScrollingDisabled(true, false);
        pane.setForceScroll(false, true);
        pane.setOverscroll(false, false);
        pane.setFlickScroll(true);
        pane.setSmoothScrolling(true);
        pane.setTouchable(Touchable.enabled);
    }

    @Override
    public Stage getStage() { return stage; }

    /**
     * Reclaims input whenever the screen is shown again, since another screen may have taken it.
     */
    @Override
    public void show() {
        super.show();
        Gdx.input.setInputProcessor(stage);
    }

    /**
     * Updates the viewport with the camera centred, then checks whether the orientation flipped. A
     * flip rebuilds the panel; after that the panel is always re-centred. In landscape, compact is
     * recomputed and the description refit is queued for the next act, after the new layout.
     */
    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait;
        updateOrientation();
        if (wasPortrait != portrait) rebuildPanel();
        layoutPanel(false);
        if (!portrait) {
            compact = isCompactViewport();
            if (descriptionTable != null) descriptionTable.addAction(Actions.run(() -> refitDescription()));
        }
    }

    /**
     * Frees the stage, the batch and every caret and selection texture made by the builds.
     */
    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
        for (Texture texture : textures) texture.dispose();
    }

    /**
     * Clears the screen, draws the menu backdrop centred under the stage camera, then advances and
     * draws the stage on top.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        UiHelper.drawCentered(batch, Assets.menuScreenTexture, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    /**
     * A square viewport counts as landscape, because only a strictly greater height means
     * portrait.
     */
    private void updateOrientation() {
        float vpW = stage.getViewport().getWorldWidth();
        float vpH = stage.getViewport().getWorldHeight();
        portrait = vpH > vpW;
    }

    /**
     * Replaces the name field's text; the null check covers a form that has not been built yet.
     */
    public void setPlayerName(String name) {
        if (nameField != null) nameField.setText(name);
    }

    /**
     * Reports whether the form passed its checks; submitRegistration only ever sets this to true.
     */
    public boolean isSubmitted() {
        return submitted;
    }
}
