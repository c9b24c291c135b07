/*
 * Presents a centered, scaled form panel over a dimmed backdrop where the player types a character
 * name and a world number, then saves the character into the settings and opens the character
 * screen. The constructor measures orientation, builds either a compact phone/portrait layout or a
 * fixed-size desktop layout, wraps it in a container that slides in from the right, and installs
 * keyboard listeners. Escape, Back and the header back button all go through animateOut, which
 * slides the panel out before switching to the menu. resize rebuilds the layout when orientation
 * flips, and dispose releases the stage, the batch and the caret and selection textures each build
 * creates.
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

import app.listener.Context;
import app.listener.LoginClient;

import app.cache.ConfigManager;
import app.cache.ConfigManager.SavedCharacter;
import app.cache.GameApp;
import app.cache.GameSettings;

import app.ui.Dialogs;
import app.ui.PopupMessage;
import app.ui.UiHelper;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/**
 * Shows a form to enter character name + world number
 * and then switches to CharacterScreen.
 * <p>
 * Android: taps anywhere dismiss focus (hide keyboard)
 * Background tap dismisses focus
 * ENTER key dismisses focus
 * Input wrapper background changes when focused
 */
public class CreateCharacterScreen extends ScreenAdapter implements StageProvider {

    // =====================================================================
    //  MEMBER VARIABLES
    // =====================================================================
    private final GameApp game;
    /**
     * Draws the full-screen menu background in render(), before the stage, using the stage
     * camera's projection.
     */
    private final SpriteBatch batch;
    /**
     * Caret and selection textures made by each build, released in dispose().
     */
    private final Array<Texture> textures = new Array<>();
    /**
     * Not used here except to be passed unchanged to CharacterScreen after a successful save.
     */
    private final Context context;
    private final LoginClient loginClient;
    /**
     * Uses a ScreenViewport, so world units match screen pixels; every layout computation reads
     * its world size.
     */
    private final Stage stage;

    /**
     * The current form table; replaced whenever rebuildContent() runs after an orientation flip.
     */
    private Table content;
    /**
     * Holds the form, draws the menu backdrop behind it, and is the actor that is scaled by the UI
     * scale and slid in and out.
     */
    private Container<Table> container;
    /**
     * Full-screen layer behind the panel that catches background taps.
     */
    private Actor dimmer;

    /**
     * Becomes true after the single slide-in animation, so later layoutWindow calls place the
     * panel directly.
     */
    private boolean positioned = false;
    /**
     * Set by the first slide-out, so a second Escape, Back or back tap during it queues no second
     * exit.
     */
    private boolean closing = false;
    /**
     * True when the viewport is taller than wide; forces the mobile layout and the mobile sizing
     * in layoutWindow.
     */
    private boolean portrait = false;

    /**
     * Reassigned by each build, so createCharacter reads the fields of the layout currently shown.
     */
    private TextField nameField, worldField;

    // =====================================================================
    //  CONSTRUCTOR
    // =====================================================================
    public CreateCharacterScreen(GameApp game, Context context, LoginClient loginClient) {
        this.game = game;
        this.batch = new SpriteBatch();

        this.context = context;
        this.loginClient = loginClient;
        this.stage = new Stage(new ScreenViewport());

        // The stage must be the input processor so clicks and key events reach its listeners.
        // show() sets it again when the screen is shown a second time.
        Gdx.input.setInputProcessor(stage);

        // Orientation has to be known before buildContent(), because portrait picks the mobile
        // layout.
        updateOrientation();
        // The dimmer is added first and pushed to the back, so it sits under the container added
        // below.
        createBackdrop();
        content = buildContent();

        container = new Container<>(content);
        container.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        container.fill();

        // Clicks on the panel that miss the input fields drop focus and hide the keyboard.
        addDismissListener(container);

        stage.addActor(container);
        // animate=true triggers the slide-in from the right edge; the container must already be on
        // the stage.
        layoutWindow(true);

        AudioManager.playSound(1);

        // Keyboard: ESC/BACK go back to the menu, ENTER saves the character
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                switch (keycode) {
                    case Input.Keys.ESCAPE:
                    case Input.Keys.BACK:
                        AudioManager.playSound(3);
                        // animateOut ignores calls once closing is set, so repeated presses switch
                        // screens only once.
                        animateOut(() -> returnToMenu(game));
                        return true;

                    case Input.Keys.ENTER:
                    case Input.Keys.NUMPAD_ENTER:
                        // Focus is cleared before saving so the on-screen keyboard closes even
                        // when validation shows a popup.
                        stage.setKeyboardFocus(null);
                        Gdx.input.setOnscreenKeyboardVisible(false);
                        createCharacter();
                        return true;

                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Used by the Escape/Back key path; the header back buttons build the same MenuScreen inline.
     */
    private static void returnToMenu(GameApp game) {
        game.setScreen(new MenuScreen(game));
    }

    // =====================================================================
    //  BACKDROP + INPUT WRAPPER
    // =====================================================================
    private void createBackdrop() {
        dimmer = new Actor();
        dimmer.setColor(0, 0, 0, 0.55f);

        Viewport vp = stage.getViewport();
        // Covers the whole viewport; layoutWindow resets these bounds on every resize.
        dimmer.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        dimmer.setTouchable(Touchable.enabled);

        dimmer.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Background tap dismisses focus
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        });

        // Starts fully transparent and fades to 55% black over 0.15 seconds.
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.15f));
        stage.addActor(dimmer);
        // Kept behind the container so taps on the panel reach the panel first.
        dimmer.toBack();
    }

    /**
     * - Mobile: wrapper click opens a text input dialog for the field
     * - Desktop: wrapper click focuses field
     */
    private void setupInputWrapper(Table wrapper, final TextField input) {
        // The wrapper is made touchable so taps on its padding, not just on the field, are
        // handled.
        wrapper.setTouchable(Touchable.enabled);
        // This name is what addDismissListener looks for to skip dismissing on taps inside an
        // input.
        wrapper.setName("INPUT_WRAPPER");

        if (Gdx.app.getType() == Application.ApplicationType.Android ||
            Gdx.app.getType() == Application.ApplicationType.iOS) {

            // On phones the field itself ignores touches, so every tap lands on the wrapper and
            // opens the text input dialog instead of focusing the field.
            input.setTouchable(Touchable.disabled);

            wrapper.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Dialogs.showTextInput(game, stage, input, () -> createCharacter());
                }
            });

        } else {
            wrapper.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    stage.setKeyboardFocus(input);
                    Gdx.input.setOnscreenKeyboardVisible(true);
                    // Caret goes to the end so typing appends rather than inserting where the tap
                    // happened.
                    input.setCursorPosition(input.getText().length());
                }
            });
        }
    }

    // =====================================================================
    //  BUILD UI
    // =====================================================================
    private Table buildContent() {

        // Mobile/portrait uses the mobile layout, everything else the desktop one
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeAndroid()) || portrait) {
            return buildMobileLayout();
        } else {
            return buildDesktopLayout();
        }
    }

    // =====================================================================
    //  LAYOUT A: DESKTOP (desktop / large Android in landscape)
    // =====================================================================
    private Table buildDesktopLayout() {
        String lang = game.getSettings().getLanguage();
        final Table root = new Table();
        root.top().left();
        // The root also dismisses focus on taps that miss the inputs.
        addDismissListener(root);

        // Header
        Table header = new Table();
        NinePatch hb = Assets.headerBackdrop;
        if (hb != null) header.setBackground(new NinePatchDrawable(hb));
        header.pad(0);

        // Header is at least 32 units tall: a 24-unit backdrop patch still yields 32, a 40-unit
        // one yields 40.
        float headerH = (hb != null) ? Math.max(hb.getTotalHeight(), 32f) : 32f;
        // The back button is 2% taller than the header; the negative side padding below lets it
        // overhang slightly.
        float backH = headerH * 1.02f;

        // Aspect ratio of the back button texture, 23/32 when it is missing
        float backAR = (Assets.buttonBackIdleTexture != null)
            ? Assets.buttonBackIdleTexture.getWidth() / Math.max(1f, Assets.buttonBackIdleTexture.getHeight())
            : (23f / 32f);

        // Width follows the texture's aspect ratio; with the 23/32 fallback and a 32-unit header,
        // backH = 32.64 and backW ≈ 23.46.
        float backW = backH * backAR;

        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        TextureRegionDrawable up = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdleTexture));
        backStyle.imageUp = up;
        if (Assets.buttonBackActiveTexture != null) {
            backStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActiveTexture));
        } else backStyle.imageDown = up;

        ImageButton backBtn = new ImageButton(backStyle);
        // Scaling.fit keeps the icon's proportions inside its cell.
        backBtn.getImage().setScaling(Scaling.fit);

        backBtn.getImageCell().pad(0).expand().fill();

        backBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                AudioManager.playSound(3);
                animateOut(() -> game.setScreen(new MenuScreen(game)));
            }
        });

        Label titleLabel = UiHelper.createLabel(Assets.translate(lang, "id_add_character_header"), Color.WHITE, false, Align.center);

        // An invisible spacer the same size as the back button balances the header so the title
        // stays visually centered.
        Actor spacerRight = new Actor();
        spacerRight.setTouchable(Touchable.disabled);

        header.add(backBtn).size(backW, backH).left().padLeft(-4f);
        // minWidth(0) lets a long title shrink instead of widening the header.
        header.add(titleLabel).expand().fill().center().minWidth(0);
        header.add(spacerRight).size(backW, backH).right().padRight(-4f);

        root.add(header).growX().height(headerH).row();

        final Table centerContainer = new Table();
        centerContainer.top().left();
        // Rows get 8 units of padding and fill the width; space(0) means only the padding
        // separates them.
        centerContainer.defaults().pad(8f).space(0).growX();

        String nameTxt = Assets.translate(lang, "id_name");
        String worldTxt = Assets.translate(lang, "id_world");

        BitmapFont font = Assets.getFont(nameTxt + worldTxt);
        // Scale is reset to 1 before createCaretDrawable measures the cap height from this font.
        font.getData().setScale(1.0f);

        // Each build creates a fresh caret and selection texture, added to textures for dispose().
        TextureRegionDrawable caret = createCaretDrawable(font);
        TextureRegionDrawable selection = createSelectionDrawable();

        // Neither style has a background (null); the wrapper table draws the field frame instead.
        TextField.TextFieldStyle idleStyle =
            new TextField.TextFieldStyle(font, Color.WHITE, caret, selection, null);
        idleStyle.messageFontColor = new Color(1, 1, 1, 0.5f);

        // activeStyle carries the same values as idleStyle, so on focus only the wrapper patch
        // changes visibly.
        TextField.TextFieldStyle activeStyle =
            new TextField.TextFieldStyle(font, Color.WHITE, caret, selection, null);
        activeStyle.messageFontColor = idleStyle.messageFontColor;

        nameField = new TextField("", idleStyle);
        nameField.setMessageText(nameTxt);
        // Names are letters only, at most 10 characters. In the desktop layout the world field
        // takes at most 3 digits.
        nameField.setTextFieldFilter(CreateCharacterScreen::isNameChar);
        nameField.setBlinkTime(0.5f);

        Table nameWrapper = new Table();
        nameWrapper.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        nameWrapper.add(nameField).expandX().fillX();
        setupInputWrapper(nameWrapper, nameField);

        // Focus swaps the field style and the wrapper patch; a new NinePatchDrawable is built on
        // every focus change.
        nameField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                nameField.setStyle(focused ? activeStyle : idleStyle);
                nameWrapper.setBackground(new NinePatchDrawable(
                    focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch
                ));
            }
        });

        worldField = new TextField("", idleStyle);
        worldField.setMessageText(worldTxt);
        worldField.setTextFieldFilter(CreateCharacterScreen::isWorldDigit);
        worldField.setBlinkTime(0.5f);

        Table worldWrapper = new Table();
        worldWrapper.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        worldWrapper.add(worldField).expandX().fillX();
        setupInputWrapper(worldWrapper, worldField);

        worldField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                worldField.setStyle(focused ? activeStyle : idleStyle);
                worldWrapper.setBackground(new NinePatchDrawable(
                    focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch
                ));
            }
        });

        centerContainer.add(nameWrapper).row();
        centerContainer.add(worldWrapper).row();
        // grow() lets the field area take all the height left between the header and the save row.
        root.add(centerContainer).grow().row();

        // Save row height is 85% of the list item patch height, at least 38: a 40-unit patch gives
        // 34, so 38 is used; a 60-unit one gives 51.
        float btnH = Math.max(Assets.textfieldListItemIdle.getTotalHeight() * 0.85f, 38f);
        String saveText = Assets.translate(lang, "id_save");
        // Uses "Save" when the translation lookup returns null.
        Actor saveButton = createButton(saveText != null ? saveText : "Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                createCharacter();
            }
        });
        Table bottomPanel = new Table();
        bottomPanel.top().left();
        bottomPanel.defaults().pad(0f).space(0f).growX();
        // An empty expanding cell pushes the 160-wide save button to the right edge.
        bottomPanel.add().expandX().height(btnH);
        bottomPanel.add(saveButton).height(btnH).width(160f).right();
        root.add(bottomPanel).growX().row();

        // Must run after both fields exist, since it attaches Enter handling to nameField and
        // worldField.
        bindKeyListeners();
        return root;
    }

    // =====================================================================
    //  LAYOUT B: MOBILE (phones / portrait)
    // =====================================================================
    private Table buildMobileLayout() {
        String lang = game.getSettings().getLanguage();

        final Table root = new Table();
        root.top().left();
        addDismissListener(root);

        // Header
        Table header = new Table();
        NinePatch hb = Assets.headerBackdrop;
        if (hb != null) header.setBackground(new NinePatchDrawable(hb));
        header.pad(0);

        // The header height here comes from the compact title height setting, not from the backdrop, and the
        // back button is 80% of it.
        float headerH = GameSettings.getCompactTitleHeight();
        // With a 60-unit header and the 23/32 fallback, backH = 48 and backW = 34.5.
        float backH = headerH * 0.80f;

        float backAR = (Assets.buttonBackIdleTexture != null)
            ? Assets.buttonBackIdleTexture.getWidth() / Math.max(1f, Assets.buttonBackIdleTexture.getHeight())
            : (23f / 32f);

        float backW = backH * backAR;

        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        TextureRegionDrawable up = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdleTexture));
        backStyle.imageUp = up;
        if (Assets.buttonBackActiveTexture != null) {
            backStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActiveTexture));
        } else backStyle.imageDown = up;

        ImageButton backBtn = new ImageButton(backStyle);
        backBtn.getImage().setScaling(Scaling.fit);

        backBtn.getImageCell().pad(0).expand().fill();

        backBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                AudioManager.playSound(3);
                animateOut(() -> game.setScreen(new MenuScreen(game)));
            }
        });

        Label titleLabel = UiHelper.createLabel(Assets.translate(lang, "id_add_character_header"), Color.WHITE, false, Align.center);

        Actor spacerRight = new Actor();
        spacerRight.setTouchable(Touchable.disabled);

        // Inset by 15 units on both sides instead of the desktop overhang, with the spacer
        // mirroring the button.
        header.add(backBtn).size(backW, backH).left().padLeft(15f);
        header.add(titleLabel).expand().fill().center().minWidth(0);
        header.add(spacerRight).size(backW, backH).right().padRight(15f);

        root.add(header).growX().height(headerH).row();

        Table centerContainer = new Table();
        centerContainer.top().left();
        // 10 units of padding around each field row and 15 units of spacing between them.
        centerContainer.defaults().pad(10f).space(15f).growX();

        String nameTxt = Assets.translate(lang, "id_name");
        String worldTxt = Assets.translate(lang, "id_world");

        // Unlike the desktop layout, the font scale is not reset here, so the caret height uses
        // whatever scale the font already has.
        BitmapFont font = Assets.getFont(nameTxt + worldTxt);

        TextureRegionDrawable caret = createCaretDrawable(font);
        TextureRegionDrawable selection = createSelectionDrawable();

        TextField.TextFieldStyle idleStyle =
            new TextField.TextFieldStyle(font, Color.WHITE, caret, selection, null);
        idleStyle.messageFontColor = new Color(1, 1, 1, 0.5f);

        TextField.TextFieldStyle activeStyle =
            new TextField.TextFieldStyle(font, Color.WHITE, caret, selection, null);
        activeStyle.messageFontColor = idleStyle.messageFontColor;

        // ==== NAME FIELD ====
        nameField = new TextField("", idleStyle);
        nameField.setMessageText(nameTxt);
        // Same rule as the desktop name filter: letters only, up to 10 characters.
        nameField.setTextFieldFilter(CreateCharacterScreen::isLetterFilter);
        nameField.setBlinkTime(0.5f);

        Table nameWrapper = new Table();
        nameWrapper.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        // 15 units of padding inside the wrapper around the field.
        nameWrapper.add(nameField).expandX().fillX().pad(15f);
        setupInputWrapper(nameWrapper, nameField);

        nameField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                nameField.setStyle(focused ? activeStyle : idleStyle);
                nameWrapper.setBackground(new NinePatchDrawable(
                    focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch
                ));
            }
        });

        // ==== WORLD FIELD ====
        worldField = new TextField("", idleStyle);
        worldField.setMessageText(worldTxt);
        // Digits only, at most 3, so world numbers range from 0 to 999.
        worldField.setTextFieldFilter(CreateCharacterScreen::isDigitFilter);
        worldField.setBlinkTime(0.5f);

        Table worldWrapper = new Table();
        worldWrapper.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        worldWrapper.add(worldField).expandX().fillX().pad(15f);
        setupInputWrapper(worldWrapper, worldField);

        worldField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                worldField.setStyle(focused ? activeStyle : idleStyle);
                worldWrapper.setBackground(new NinePatchDrawable(
                    focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch
                ));
            }
        });

        // The mobile layout uses fixed 90-unit rows and 15-unit padding, giving bigger touch targets
        // on phones.
        centerContainer.add(nameWrapper).height(90f).row();
        centerContainer.add(worldWrapper).height(90f).row();

        root.add(centerContainer).grow().row();

        // Save button
        String saveText = Assets.translate(lang, "id_save");
        Actor saveButton = createButton(saveText != null ? saveText : "Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                createCharacter();
            }
        });

        Table bottomPanel = new Table();
        // The save button fills the row width at 110 units tall, unlike the fixed 160-wide desktop
        // button.
        bottomPanel.defaults().growX().height(110f);
        bottomPanel.add(saveButton).pad(10f);

        root.add(bottomPanel).growX().padBottom(10f).row();

        bindKeyListeners();
        return root;
    }

    // =====================================================================
    //  LAYOUT LOGIC
    // =====================================================================
    private void updateOrientation() {
        // A square viewport counts as landscape, since only a strictly greater height sets
        // portrait.
        float w = stage.getViewport().getWorldWidth();
        float h = stage.getViewport().getWorldHeight();
        portrait = h > w;
    }

    /**
     * Validates the form, rejects a duplicate name/world pair, stores the new character, writes
     * the settings and switches to CharacterScreen; each failed check shows a translated popup and
     * returns with the form untouched.
     */
    private void createCharacter() {
        String lang = game.getSettings().getLanguage();
        // Trimming means a name of only spaces counts as empty.
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            PopupMessage.show(stage, Assets.translate(lang, "id_name_empty"));
            return;
        }

        int world;
        try {
            // An empty world field throws NumberFormatException too and gets the invalid-world
            // popup; with the 3-digit filter the value is 0 to 999, and "007" parses to 7.
            world = Integer.parseInt(worldField.getText().trim());
        } catch (NumberFormatException e) {
            PopupMessage.show(stage, Assets.translate(lang, "id_invalid_world"));
            return;
        }

        // The duplicate check ignores case: "anna" on world 5 collides with a saved "Anna" on
        // world 5, but the same name on world 6 is allowed.
        for (SavedCharacter c : game.settings.getSavedCharacters()) {
            if (c.name.equalsIgnoreCase(name) && c.worldNr == world) {
                PopupMessage.show(stage, Assets.translate(lang, "id_character_already_exist"));
                return;
            }
        }

        // The capitalized name, not the typed one, is what is stored and handed to
        // CharacterScreen.
        String nameUp = UiHelper.capitalizeFirst(name);

        SavedCharacter newChar = new SavedCharacter(
            "1.6",
            nameUp,
            "", world, 1, "0",
            "none", "none", "never"
        );

        // The character is added in memory first and then persisted, so the new screen and the
        // saved settings agree.
        game.settings.addSavedCharacter(newChar);
        ConfigManager.saveSettings(game.settings);

        AudioManager.playSound(3);

        // This switch skips the slide-out animation used by the back paths.
        game.setScreen(new CharacterScreen(game, nameUp, world, context, loginClient));
    }

    // =====================================================================
    //  LAYOUT HELPERS
    // =====================================================================
    private void layoutWindow(boolean animate) {
        // Sizes the panel in unscaled units, then scales the container by uiScale and centers its
        // scaled size in the viewport.
        Viewport vp = stage.getViewport();
        float vW = vp.getWorldWidth();
        float vH = vp.getWorldHeight();

        float uiScale = GameSettings.getUiScale();

        float targetW, targetH;

        if ((Assets.isMobilePlatform() && !GameSettings.isLargeAndroid()) || portrait) {
            // Mobile takes 95% by 90% of the viewport divided by uiScale, so after scaling it
            // covers that share; 1080x1920 at scale 2 gives 513x864 units, drawn as 1026x1728.
            targetW = vW * 0.95f / uiScale;
            targetH = vH * 0.90f / uiScale;

        } else {

            float baseW = 680f;
            float baseH = 510f;

            float maxVpWidth = vW * 0.95f;
            float maxVpHeight = vH * 0.95f;

            // Desktop uses a 680x510 base, shrunk only when 95% of the viewport is smaller after
            // unscaling; 1280x720 at scale 1.5 gives min(680, 810.67) = 680 and min(510, 456) =
            // 456.
            targetW = Math.min(baseW, maxVpWidth / uiScale);
            targetH = Math.min(baseH, maxVpHeight / uiScale);
        }

        // Rounding keeps the panel size on whole units.
        targetW = Math.round(targetW);
        targetH = Math.round(targetH);

        if (dimmer != null) {
            dimmer.setBounds(0, 0, vW, vH);
        }

        if (container != null) {
            // Any running action is cleared so it cannot move the panel away from the new center.
            container.clearActions();
            container.setSize(targetW, targetH);

            // Transform must be on for setScale to affect how the children are drawn and
            // hit-tested.
            container.setTransform(true);
            container.setScale(uiScale);

            UiHelper.applyFontScale(container, uiScale);

            float scaledW = targetW * uiScale;
            float scaledH = targetH * uiScale;
            // Centering uses the scaled size: a 1280-wide viewport and a scaled width of 680 * 1.5
            // = 1020 give x = 130.
            float centeredX = Math.round((vW - scaledW) * 0.5f);
            float centeredY = Math.round((vH - scaledH) * 0.5f);

            if (animate && !positioned) {
                // The first animated call starts the panel at the right edge, off screen, and
                // slides it to the center in 0.3 seconds.
                container.setPosition(vW, centeredY);
                container.addAction(Actions.moveTo(centeredX, centeredY, 0.3f, Interpolation.smooth));
                positioned = true;
            } else {
                container.setPosition(centeredX, centeredY);
            }
        }
    }

    private TextureRegionDrawable createCaretDrawable(BitmapFont font) {
        // Caret height is the font's cap height times its vertical scale; below 10 it becomes 14,
        // so 8 becomes 14 while 22 stays 22.
        float lineHeight = font.getCapHeight() * font.getScaleY();

        float caretHeight = (lineHeight < 10f) ? 14f : lineHeight;
        // 2 pixels wide; the height is truncated to an int, so 21.7 gives 21.
        Pixmap pixmap = new Pixmap(2, (int) caretHeight, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        textures.add(texture);
        // The Texture holds its own copy of the pixels, so the pixmap can be freed here. Each call
        // makes a new texture, which dispose() releases.
        pixmap.dispose();
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    private TextButton createButton(String text) {
        // Builds a TextButton from the default nine-patches; over shares the up drawable, so
        // hovering shows no change.
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();

        // A null text is treated as empty for both the font lookup and the label.
        style.font = Assets.getFont(text != null ? text : "");

        if (Assets.buttonDefault != null)
            style.up = style.over = new NinePatchDrawable(Assets.buttonDefault);

        // The pressed state uses the active patch and falls back to the idle patch when there is
        // no active one.
        if (Assets.buttonDefaultActive != null)
            style.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        else if (Assets.buttonDefault != null)
            style.down = new NinePatchDrawable(Assets.buttonDefault);

        TextButton button = new TextButton(text != null ? text : "", style);

        button.getLabel().setAlignment(Align.center); // center
        // No wrapping keeps the label on one line.
        button.getLabel().setWrap(false);

        return button;
    }

    private TextureRegionDrawable createSelectionDrawable() {
        // A 2x2 tile is enough because the drawable is stretched over the selected text range.
        Pixmap pixmap = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        pixmap.setColor(0.25f, 0.55f, 1f, 0.45f); // soft blue tint
        pixmap.fill();

        Texture texture = new Texture(pixmap);
        textures.add(texture);
        pixmap.dispose();
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    private void animateOut(Runnable onComplete) {
        // Runs at most once per screen instance, since closing is never cleared.
        if (closing) return;
        closing = true;
        // Without a container there is nothing to animate, so the callback runs immediately.
        if (container == null) {
            if (onComplete != null) onComplete.run();
            return;
        }

        if (dimmer != null) {
            // The dimmer fades to transparent in 0.2 seconds while the panel slides for 0.3.
            dimmer.addAction(Actions.color(new Color(0, 0, 0, 0), 0.2f));
        }

        Viewport vp = stage.getViewport();
        float vW = vp.getWorldWidth();
        // Keeps the current height, so the panel leaves horizontally toward the right edge.
        float curY = container.getY();

        AudioManager.playSound(2);
        // The callback runs only after the slide ends, so the screen switch follows the animation.
        container.addAction(Actions.sequence(
            Actions.moveTo(vW, curY, 0.3f, Interpolation.smooth),
            Actions.run(onComplete)
        ));
    }

    // Rebuild content after orientation change
    private void rebuildContent() {
        // Called from resize only when orientation flips; returns early until the constructor has
        // set container.
        if (container == null) return;

        // The old table is detached before building, and the new build replaces nameField and
        // worldField, so typed text is not carried over.
        container.setActor(null);
        content = buildContent();
        container.setActor(content);

        addDismissListener(container);

        // No animation here; the panel is placed at the center at once.
        layoutWindow(false);
    }

    private void bindKeyListeners() {
        // Attached to each text field, so it sees Enter before the event bubbles up to the stage's
        // listener.
        InputListener keyListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                switch (keycode) {
                    case Input.Keys.ENTER:
                    case Input.Keys.NUMPAD_ENTER:
                        // Dismisses focus/keyboard and then creates
                        stage.setKeyboardFocus(null);
                        Gdx.input.setOnscreenKeyboardVisible(false);
                        createCharacter();
                        event.stop(); // the stage's own Enter listener would save again
                        return true;
                }
                return false;
            }
        };

        // The text field listener also reacts to Enter when it arrives as a typed '\r' or '\n'
        // character.
        TextField.TextFieldListener tfListener = (field, c) -> this.onEnterPressed(field, c);

        if (nameField != null) {
            nameField.addListener(keyListener);
            nameField.setTextFieldListener(tfListener);
        }
        if (worldField != null) {
            worldField.addListener(keyListener);
            worldField.setTextFieldListener(tfListener);
        }
    }

    // ENTER dismisses focus and creates the character
    private void onEnterPressed(TextField field, char key) {
        // Only carriage return or line feed trigger a save; every other typed character is ignored
        // here.
        if (key == '\r' || key == '\n') {
            stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            createCharacter();
        }
    }

    /**
     * Accepts a letter only while fewer than 10 characters are present, so a 10th letter is
     * accepted and an 11th rejected.
     */
    private static boolean isNameChar(TextField field, char c) {
        return Character.isLetter(c) && field.getText().length() < 10;
    }

    /**
     * Accepts a digit only while fewer than 3 are present, so the field holds at most 3 digits.
     */
    private static boolean isWorldDigit(TextField field, char c) {
        return Character.isDigit(c) && field.getText().length() < 3;
    }

    /**
     * Same rule as isNameChar; used by the mobile layout.
     */
    private static boolean isLetterFilter(TextField field, char c) {
        return Character.isLetter(c) && field.getText().length() < 10;
    }

    /**
     * Same rule as isWorldDigit; used by the mobile layout.
     */
    private static boolean isDigitFilter(TextField field, char c) {
        return Character.isDigit(c) && field.getText().length() < 3;
    }

    // Add click-dismiss listener (Android taps on background dismiss keyboard)
    private void addDismissListener(Actor actor) {
        // Enabled so the actor receives clicks in its own area as well as through its children.
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // If click was on a TextField (or its wrapper), don't dismiss
                Actor target = event.getTarget();
                while (target != null) {
                    if (target instanceof TextField) return;
                    if ("INPUT_WRAPPER".equals(target.getName())) return;
                    target = target.getParent();
                }
                // Otherwise dismiss focus and keyboard
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        });
    }

    /**
     * Exposes the stage through StageProvider.
     */
    @Override
    public Stage getStage() {
        return stage;
    }

    // =====================================================================
    //  SCREEN LIFECYCLE
    // =====================================================================
    @Override
    public void show() {
        super.show();
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void resize(int width, int height) {
        // true recenters the camera so world coordinates start at the bottom-left, which the
        // layout math assumes.
        stage.getViewport().update(width, height, true);

        // Rebuilding only on a real flip keeps the typed text through ordinary resizes.
        boolean was = portrait;
        updateOrientation();
        if (was != portrait) rebuildContent();

        // After a flip rebuildContent has already laid out, so this places the panel a second time
        // with the same result.
        layoutWindow(false);
    }

    @Override
    public void dispose() {
        // The stage and batch belong to this screen; textures holds every caret and selection
        // texture created across rebuilds.
        stage.dispose();
        batch.dispose();
        for (Texture texture : textures) texture.dispose();
    }

    @Override
    public void render(float delta) {
        // The screen is cleared, the menu background is drawn with the stage camera so it matches
        // the viewport, then the stage draws on top.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        UiHelper.drawCentered(batch, Assets.menuScreenTexture,
            stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        // act advances the slide and fade actions before draw.
        stage.act(delta);
        stage.draw();
    }
}
