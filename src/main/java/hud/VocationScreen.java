/*
 * Shows the new-character vocation picker: a header with a back button, a sideways-scrolling strip
 * of vocation cards, a description box and an OK button, all inside a nine-patch holder that
 * slides in from the right. The layout is built for the current orientation, and resize rebuilds
 * it only when the viewport flips between portrait and landscape. Picking a card updates
 * selectedIndex and the shared description label. OK or Enter stores class and gender in the game
 * settings, logs in through the LoginClient and then moves to RegisterScreen. The back button,
 * Escape or the Back key slide the panel out and return to MenuScreen.
 */
package hud;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;

import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import app.assets.Assets;

import app.cache.GameApp;
import app.cache.GameSettings;

import app.listener.Context;
import app.listener.LoginClient;

import app.ui.PopupMessage;
import app.ui.UiHelper;

import audio.AudioManager;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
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
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VocationScreen extends ScreenAdapter implements StageProvider {
    private final SpriteBatch batch;
    private final Stage stage;

    private final GameApp game;
    private final Context context;
    /**
     * Handed on to RegisterScreen after a successful login, so the next screen uses the same
     * client object.
     */
    private final LoginClient loginClient;

    /**
     * Scaled and positioned by layoutContent; rebuildContent swaps the table it holds.
     */
    private Container<Table> contentHolder;
    private Table content;
    /**
     * Screen-sized actor kept at the back; layoutContent resizes it and animateOut fades its alpha
     * to zero.
     */
    private Actor backdrop;

    /**
     * Each build creates a new label here, and the card listeners write into whichever one is
     * current.
     */
    private Label description;
    /**
     * Makes the slide-in happen once; later layouts place the panel directly.
     */
    private boolean slidInDone = false;
    /** Set by the first slide-out, so a second Escape or Back during it queues no second exit. */
    private boolean closing = false;
    /**
     * True when the viewport is taller than wide; buildContent and layoutContent both read it to
     * pick the layout.
     */
    private boolean portrait = false;

    /**
     * Order here is the order of cards in the strip and the index space for selectedIndex.
     */
    private final List<Vocation> vocations = new ArrayList();
    /**
     * Refilled by each buildVocationStrip in the same order as vocations, so position i belongs to
     * vocations.get(i).
     */
    private final List<ImageButton> vocationButtons = new ArrayList();
    /**
     * -1 means nothing chosen, and startSelectedVocation refuses to go on. Each build with at
     * least one card sets it to 0, so an orientation change resets the choice to the first card.
     */
    private int selectedIndex = -1;

    public VocationScreen(GameApp game, Context context, LoginClient loginClient) {
        super();
        this.game = game;
        this.context = context;
        this.loginClient = loginClient;
        batch = new SpriteBatch();
        stage = new Stage(new ScreenViewport());
        // The stage takes input at once; show sets it again whenever the screen becomes current.
        Gdx.input.setInputProcessor(stage);

        // Must come before buildContent, because the content's layout choice reads portrait.
        updateOrientation();
        // Must run before buildContent, which reads vocations.get(0) for the first description.
        loadVocations();
        addBackdrop();
        content = buildContent();
        contentHolder = new Container<Table>(content);
        // Padding by the nine-patch's own pad values keeps the content inside the frame's border.
        contentHolder.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        contentHolder.fill();
        contentHolder.pad(Assets.mainMenuBackdrop.getPadTop(),
                Assets.mainMenuBackdrop.getPadLeft(),
                Assets.mainMenuBackdrop.getPadBottom(),
                Assets.mainMenuBackdrop.getPadRight());
        stage.addActor(contentHolder);
        // Passing true starts the slide-in from the right edge, since slidInDone is still false.
        layoutContent(true);

        // Play sound
        AudioManager.playSound(1);

        stage.addListener(new InputListener() {
            // Replaces this screen with a fresh MenuScreen.
            private static void returnToMenu(GameApp app) {
                app.setScreen(new MenuScreen(app));
            }

            @Override
            public boolean keyDown(InputEvent ev, int key) {
                // Escape or Back leaves the screen, Enter or numpad Enter confirms the choice
                if (key == Input.Keys.ESCAPE || key == Input.Keys.BACK) {
                    // The menu switch runs only after the slide-out ends, and animateOut ignores a
                    // repeat while closing.
                    AudioManager.playSound(3);
                    animateOut(() -> returnToMenu(game));
                    return true;
                }
                if (key == Input.Keys.ENTER || key == Input.Keys.NUMPAD_ENTER) {
                    // Focus and the onscreen keyboard are dropped first, so no text field keeps
                    // input while the login runs.
                    stage.setKeyboardFocus(null);
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    startSelectedVocation();
                    return true;
                }
                // Other keys stay unhandled so other listeners still receive them.
                return false;
            }
        });
    }

    /**
     * Adds a full-screen, untouchable actor whose alpha fades from 0 to 0.55 over 0.15 seconds;
     * toBack keeps it under the content holder.
     */
    private void addBackdrop() {
        backdrop = new Actor();
        backdrop.setColor(0, 0, 0, 0.55f);
        Viewport vp = stage.getViewport();
        backdrop.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        backdrop.setTouchable(Touchable.disabled);
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.15f));
        stage.addActor(backdrop);
        backdrop.toBack();
    }

    /**
     * Uses the same test as layoutContent's sizing, so the two conditions must change together.
     */
    private Table buildContent() {
        // Small mobile devices and tall viewports both get the mobile layout. Only desktop or
        // large Android in landscape gets the desktop one.
        return (Assets.isMobilePlatform() && !GameSettings.isLargeAndroid()) || portrait
            ? buildMobileLayout()
            : buildDesktopLayout();
    }

    /**
     * Builds the landscape layout: a header whose height follows the header nine-patch, a vertical
     * scroll area with the card strip at scale 1.1 and the description box, and a footer with a
     * 160-wide OK button on the right.
     */
    private Table buildDesktopLayout() {
        Table root;
        String lang;
        float headerHeight = 32f;
        float backButtonHeight = headerHeight * 1.02f;
        lang = game.getSettings().getLanguage();
        root = new Table();
        root.top().left();
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0f);
        if (Assets.headerBackdrop != null) {
            // The header is at least 32 tall; a 40-tall nine-patch gives 40 and a back button 40.8
            // tall.
            headerHeight = Math.max(Assets.headerBackdrop.getTotalHeight(), 32f);
        }
        backButtonHeight = headerHeight * 1.02f;
        // Keeps the back image's width-to-height ratio, with the max guarding a zero height; a
        // 64x64 texture gives 1, so the button is as wide as it is tall.
        float backBtnAspect = Assets.buttonBackIdleTexture != null
            ? Assets.buttonBackIdleTexture.getWidth() / Math.max(1.0f, Assets.buttonBackIdleTexture.getHeight())
            : 0.71875f;
        float backButtonWidth = backButtonHeight * backBtnAspect;

        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdleTexture));
        if (Assets.buttonBackActiveTexture != null) {
            backStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActiveTexture));
        } else {
            // Without an active texture the pressed state reuses the idle image.
            backStyle.imageDown = backStyle.imageUp;
        }
        ImageButton button = new ImageButton(backStyle);
        // Fit keeps the image's ratio while it fills the whole button cell.
        button.getImage().setScaling(Scaling.fit);
        button.getImageCell().pad(0f).expand().fill();
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor a) {
                AudioManager.playSound(3);
                // The menu switch waits until the slide-out finishes.
                animateOut(() -> returnToMenu());
            }

            private void returnToMenu() {
                game.setScreen(new MenuScreen(game));
            }
        });

        String title = Assets.translate(lang, "id_new_game_vocation");
        Label titleLabel = UiHelper.createLabel(title, Color.WHITE, false, Align.center);
        // An empty spacer the same size as the back button balances the row, so the title stays
        // centered.
        Actor headerSpacer = new Actor();
        headerSpacer.setTouchable(Touchable.disabled);

        // The -4 pads pull both side cells slightly past the header edges.
        header.add(button).size(backButtonWidth, backButtonHeight).left().padLeft(-4f);
        header.add(titleLabel).expand().fill().center().minWidth(0f);
        header.add(headerSpacer).size(backButtonWidth, backButtonHeight).right().padRight(-4f);
        root.add(header).growX().height(headerHeight).row();

        Table list = new Table();
        list.top().left();
        list.defaults().pad(8f).space(0f).growX();
        // At scale 1.1 a card is 259.6 tall, so the 309.6-high strip leaves room for the name
        // label and padding.
        float selectorHeight = 258f * 1.2f;
        list.add(buildVocationStrip(lang, 1.1f, 6f)).growX().height(selectorHeight).padBottom(2f).row();

        Color textColor = Color.WHITE;
        // Starts with the first vocation's text to match the card buildVocationStrip preselects.
        description = UiHelper.createLabel(
            Assets.translate(lang, vocations.get(0).descriptionKey),
            textColor, true, 8
        );
        Table descBox = new Table();
        descBox.setBackground(new NinePatchDrawable(Assets.questLogBackdrop));
        descBox.add(description).growX().pad(10f).minHeight(72f);
        list.add(descBox).growX().padTop(2f).row();

        // Strip and description scroll together vertically when the panel is too short for them.
        ScrollPane listScrollPane = new ScrollPane(list);
        configureScrollPane(listScrollPane);
        root.add(listScrollPane).grow().row();

        // Footer height is 85% of the list item nine-patch height but at least 38; a 40-tall patch
        // gives 34, raised to 38.
        float footerHeight = Math.max(Assets.textfieldListItemIdle.getTotalHeight() * 0.85f, 38f);
        String okText = Assets.translate(lang, "id_ok");
        // Falls back to OK when the translation yields null.
        Actor okButton = createButton(okText != null ? okText : "OK");
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor a) {
                startSelectedVocation();
            }
        });

        Table footer = new Table();
        footer.top().left();
        footer.defaults().pad(0f).space(0f).growX();
        // The empty expanding cell pushes the OK button to the right edge.
        footer.add().expandX().height(footerHeight);
        footer.add(okButton).height(footerHeight).width(160f).right();
        root.add(footer).growX().row();
        return root;
    }

    /**
     * Builds the compact layout for small mobile devices and tall viewports: the same parts as the
     * desktop layout, with larger padding, a card scale derived from viewport height and a
     * full-width OK button 110 tall.
     */
    private Table buildMobileLayout() {
        Table root;
        String lang;
        // The header height is taken from the compact title height setting, not a fixed size.
        float headerHeight = GameSettings.getCompactTitleHeight();
        // The back button takes 80% of the header height; its width follows the image ratio.
        float backButtonHeight = headerHeight * 0.8f;
        float backButtonRatio = Assets.buttonBackIdleTexture != null
            ? Assets.buttonBackIdleTexture.getWidth() / Math.max(1.0f, Assets.buttonBackIdleTexture.getHeight())
            : 0.71875f;
        lang = game.getSettings().getLanguage();
        root = new Table();
        root.top().left();
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0f);
        float backButtonWidth = backButtonHeight * backButtonRatio;

        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdleTexture));
        if (Assets.buttonBackActiveTexture != null) {
            backStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActiveTexture));
        } else {
            backStyle.imageDown = backStyle.imageUp;
        }
        ImageButton button = new ImageButton(backStyle);
        button.getImage().setScaling(Scaling.fit);
        button.getImageCell().pad(0f).expand().fill();
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor a) {
                AudioManager.playSound(3);
                animateOut(() -> returnToMenu());
            }

            private void returnToMenu() {
                game.setScreen(new MenuScreen(game));
            }
        });

        String title = Assets.translate(lang, "id_new_game_vocation");
        Label titleLabel = UiHelper.createLabel(title, Color.WHITE, false, Align.center);
        Actor headerSpacer = new Actor();
        headerSpacer.setTouchable(Touchable.disabled);

        // Here the side cells sit 15 inside the header edges instead of overlapping them.
        header.add(button).size(backButtonWidth, backButtonHeight).left().padLeft(15f);
        header.add(titleLabel).expand().fill().center().minWidth(0f);
        header.add(headerSpacer).size(backButtonWidth, backButtonHeight).right().padRight(15f);
        root.add(header).growX().height(headerHeight).row();

        Table list = new Table();
        list.top().left();
        list.defaults().pad(10f).space(4f).growX();
        float viewportHeight = stage.getViewport().getWorldHeight();
        // Aims for cards about 26% of the viewport height, kept within 1.65 to 2.6. A 1000-tall
        // viewport gives 1.10, raised to 1.65, and a strip of 1.65*236+70 = 459.4; a 2000-tall one
        // gives about 2.20 and a strip of about 590.
        float vocationScale = MathUtils.clamp(viewportHeight * 0.26f / 236f, 1.65f, 2.6f);
        float vocationStripHeight = vocationScale * 236f + 70f;
        list.add(buildVocationStrip(lang, vocationScale, 16f)).growX().height(vocationStripHeight).padBottom(2f).row();

        Color textColor = Color.WHITE;
        description = UiHelper.createLabel(
            Assets.translate(lang, vocations.get(0).descriptionKey),
            textColor, true, 8
        );
        Table descBox = new Table();
        descBox.setBackground(new NinePatchDrawable(Assets.questLogBackdrop));
        descBox.add(description).growX().pad(15f).minHeight(100f);
        list.add(descBox).growX().padTop(2f).row();

        ScrollPane listScrollPane = new ScrollPane(list);
        configureScrollPane(listScrollPane);
        root.add(listScrollPane).grow().row();

        String okText = Assets.translate(lang, "id_ok");
        Actor okButton = createButton(okText != null ? okText : "OK");
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor a) {
                startSelectedVocation();
            }
        });
        Table footer = new Table();
        // Each footer cell fills the width at a fixed height of 110.
        footer.defaults().growX().height(110f);
        footer.add(okButton).pad(10f);
        root.add(footer).growX().padBottom(10f).row();
        return root;
    }

    /**
     * Builds the card strip and resets vocationButtons and selectedIndex to match it. Each card is
     * an ImageButton of 118x236 times scale with a name label below, and itemPadding insets the
     * picture. Arrows on both sides show when more cards lie off-screen that way. Scale 1.1 gives
     * 129.8x259.6 cards, 6.49 side gaps and 36.34 arrows.
     */
    private Table buildVocationStrip(final String language, float scale, float itemPadding) {
        vocationButtons.clear();
        float cardW = 118f * scale;
        float cardH = 236f * scale;
        float sideGap = cardW * 0.05f;
        // Idle and selected card backgrounds, shared by all cards; selection is shown by swapping
        // which one a card's style uses.
        final NinePatchDrawable buttonUpDrawable = new NinePatchDrawable(Assets.vocationBackgroundIdle);
        final NinePatchDrawable buttonDownDrawable = new NinePatchDrawable(Assets.vocationBackgroundActive);

        Table strip = new Table();
        strip.top().left();
        strip.defaults().top().padLeft(sideGap).padRight(sideGap);

        for (int vocationIndex = 0; vocationIndex < vocations.size(); ++vocationIndex) {
            Vocation vocation = vocations.get(vocationIndex);
            // A fresh style per card, so changing one card's up and down leaves the others as they
            // are.
            ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
            backStyle.up = buttonUpDrawable;
            // Down mirrors up, so pressing a card has no separate look; only selection changes the
            // background.
            backStyle.down = buttonUpDrawable;
            backStyle.imageUp = new TextureRegionDrawable(vocation.image);
            backStyle.imageDown = backStyle.imageUp;
            ImageButton vocationButton = new ImageButton(backStyle);
            vocationButton.getImage().setScaling(Scaling.fit);
            vocationButton.pad(0f);
            vocationButton.getImageCell().pad(itemPadding);
            vocationButtons.add(vocationButton);

            Label nameLabel = UiHelper.createLabel(
                Assets.translate(language, vocation.nameKey), Color.WHITE, false, 1
            );
            Table item = new Table();
            item.top();
            item.add(vocationButton).size(cardW, cardH).row();
            item.add(nameLabel).growX().padTop(sideGap).row();

            // Copied into a final local so the listener captures this card's index, not the loop
            // counter.
            final int index = vocationIndex;
            vocationButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent e, Actor a) {
                    // Clears every highlight before marking the clicked card, so one card looks
                    // selected.
                    for (ImageButton button : vocationButtons) {
                        button.getStyle().up = buttonUpDrawable;
                        button.getStyle().down = buttonUpDrawable;
                    }
                    ImageButton selected = (ImageButton) a;
                    selected.getStyle().up = buttonDownDrawable;
                    selected.getStyle().down = buttonDownDrawable;
                    selectedIndex = index;
                    AudioManager.playSound(3);
                    // A null description key falls back to the warrior description.
                    String descKey = vocation.descriptionKey != null ? vocation.descriptionKey : "id_warrior_description";
                    String label = Assets.translate(language, descKey);
                    // Writes into the description field, which after a rebuild points at the new
                    // layout's label.
                    Assets.setLabelText(description, label);
                }
            });
            strip.add(item);
        }

        // Preselects the first card so OK works without a click.
        if (!vocationButtons.isEmpty()) {
            vocationButtons.get(0).getStyle().up = buttonDownDrawable;
            vocationButtons.get(0).getStyle().down = buttonDownDrawable;
            selectedIndex = 0;
        }

        // Expanding empty cells on both sides center the strip when it is narrower than the pane.
        Table scrollContent = new Table();
        scrollContent.top().left();
        scrollContent.add().expandX().fillX();
        scrollContent.add(strip);
        scrollContent.add().expandX().fillX();

        // Horizontal only: vertical scrolling is disabled and horizontal scrolling is forced.
        ScrollPane scrollPane = new ScrollPane(scrollContent);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(false, true);
        scrollPane.setForceScroll(true, false);
        scrollPane.setOverscroll(false, false);
        scrollPane.setFlickScroll(true);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setTouchable(Touchable.enabled);
        // Laying out first gives the pane its sizes, so scrolling to 0 starts at the leftmost
        // card.
        scrollPane.layout();
        scrollPane.setScrollX(0f);

        float arrowSize = cardW * 0.28f;
        Image leftArrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.listItemArrowTexture)));
        leftArrow.setScaling(Scaling.fit);
        leftArrow.setSize(arrowSize, arrowSize);
        leftArrow.setOrigin(Align.center);
        // The same texture is turned -90 and 90 degrees about its center so the two arrows point
        // opposite ways.
        leftArrow.setRotation(-90f);
        leftArrow.setTouchable(Touchable.disabled);
        leftArrow.setVisible(false);

        Image rightArrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.listItemArrowTexture)));
        rightArrow.setScaling(Scaling.fit);
        rightArrow.setSize(arrowSize, arrowSize);
        rightArrow.setOrigin(Align.center);
        rightArrow.setRotation(90f);
        rightArrow.setTouchable(Touchable.disabled);
        rightArrow.setVisible(false);

        // Updates the arrows every frame: overflow means more than 1 unit of scrollable width; the
        // left arrow shows once scrolled past 2% and the right one until 98%, so at either end
        // only the opposite arrow shows.
        Table row = new Table() {
            @Override
            public void act(float delta) {
                super.act(delta);
                boolean overflow = scrollPane.getMaxX() > 1f;
                leftArrow.setVisible(overflow && scrollPane.getScrollPercentX() > 0.02f);
                rightArrow.setVisible(overflow && scrollPane.getScrollPercentX() < 0.98f);
            }
        };
        row.add(leftArrow).size(arrowSize).padRight(4f);
        row.add(scrollPane).grow();
        row.add(rightArrow).size(arrowSize).padLeft(4f);
        return row;
    }

    /**
     * Fills four entries pairing classId 1 and 2 with genderId 1 and 2; clearing first keeps a
     * second call from duplicating cards.
     */
    private void loadVocations() {
        vocations.clear();
        vocations.add(new Vocation(1, 1, Assets.warriorMaleImage, "id_warrior_male", "id_warrior_description"));
        vocations.add(new Vocation(1, 2, Assets.warriorFemaleImage, "id_warrior_female", "id_warrior_description"));
        vocations.add(new Vocation(2, 1, Assets.wizardMaleImage, "id_wizard_male", "id_wizard_description"));
        vocations.add(new Vocation(2, 2, Assets.wizardFemaleImage, "id_wizard_female", "id_wizard_description"));
    }

    /**
     * Reads the viewport's current world size, so it must run after any viewport update.
     */
    private void updateOrientation() {
        Viewport vp = stage.getViewport();
        float w = vp.getWorldWidth();
        // Portrait means a viewport taller than it is wide.
        portrait = vp.getWorldHeight() > w;
    }

    /**
     * Validates the choice, stores it in the settings, runs the login sequence and on success
     * switches to RegisterScreen. An index outside vocations shows a popup and changes nothing.
     */
    private void startSelectedVocation() {
        if (selectedIndex < 0 || selectedIndex >= vocations.size()) {
            String lang = game.getSettings().getLanguage();
            PopupMessage.show(stage, Assets.translate(lang, "id_select_vocation_first"));
            return;
        }

        Vocation vocation = vocations.get(selectedIndex);
        AudioManager.playSound(3);
        int classId = vocation.classId;
        int genderId = vocation.genderId;
        GameSettings settings = game.getSettings();
        // The chosen class and gender are stored through setClassId and setGender, and
        // enterGame reads them back from there.
        settings.setNewCharacter(true);
        settings.setClassId(classId);
        settings.setGender(genderId);
        try {
            // The connect uses a 5000 timeout, then sends the login and the game-server connect in
            // this order. Any IOException disconnects and leaves the player on this screen with a
            // message.
            loginClient.connect(settings.getLoginHost(), settings.getServerPort(), 5000);
            loginClient.sendLogin(
                settings.getClientVersion(),
                settings.getLanguage(),
                settings.getClientName(),
                settings.getPlatformCode()
            );
            loginClient.sendGameServerConnect(settings.getGameServerWorld());
        } catch (IOException e) {
            loginClient.disconnect();
            PopupMessage.show(stage, Assets.translate(settings.getLanguage(), "id_connection_to_login_server_failed"));
            return;
        }
        // Runs enterGame on a later pass of the render loop, after the current input handling has
        // returned.
        Gdx.app.postRunnable(() -> enterGame(settings));
    }

    /**
     * Hands the stored class and gender, plus the same context and loginClient, to RegisterScreen.
     */
    private void enterGame(GameSettings settings) {
        game.setScreen(
            new RegisterScreen(
                game,
                settings.getClassId(),
                settings.getGender(),
                context,
                loginClient
            )
        );
    }

    /**
     * Sizes the holder in unscaled units, scales it by the UI scale and centers it. Compact
     * layouts take 95% by 90% of the viewport; desktop caps at 680x510. A 1280x720 viewport at
     * scale 2 gives 608x342, drawn at 1216x684 and placed at 32,18.
     */
    private void layoutContent(boolean animate) {
        Viewport vp = stage.getViewport();
        float w = vp.getWorldWidth();
        float h = vp.getWorldHeight();
        float s = GameSettings.getUiScale();
        float cw;
        float ch;
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeAndroid()) || portrait) {
            cw = w * 0.95f / s;
            ch = h * 0.9f / s;
        } else {
            cw = Math.min(680f, w * 0.95f / s);
            ch = Math.min(510f, h * 0.95f / s);
        }
        cw = Math.round(cw);
        ch = Math.round(ch);
        if (backdrop != null) backdrop.setBounds(0, 0, w, h);
        if (contentHolder != null) {
            // Cancels any running move so an older slide does not override the new position.
            contentHolder.clearActions();
            contentHolder.setSize(cw, ch);
            // Transform must be on for setScale to affect how the holder's children are drawn.
            contentHolder.setTransform(true);
            contentHolder.setScale(s);
            UiHelper.applyFontScale(contentHolder, s);
            float scaledW = cw * s;
            float scaledH = ch * s;
            float x = Math.round((w - scaledW) * 0.5f);
            float y = Math.round((h - scaledH) * 0.5f);
            // The first animated call starts off the right edge at x = w and glides to the center
            // in 0.3 seconds.
            if (animate && !slidInDone) {
                contentHolder.setPosition(w, y);
                contentHolder.addAction(
                    Actions.moveTo(x, y, 0.3f, Interpolation.smooth)
                );
                slidInDone = true;
            } else {
                contentHolder.setPosition(x, y);
            }
        }
    }

    /**
     * Builds the OK button: nine-patch backgrounds if loaded, hover using the idle look, and
     * pressed falling back to idle when there is no active patch. The font is chosen from the text
     * itself.
     */
    private TextButton createButton(String text) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = Assets.getFont(text != null ? text : "");
        if (Assets.buttonDefault != null) {
            style.up = new NinePatchDrawable(Assets.buttonDefault);
            style.over = style.up;
        }
        if (Assets.buttonDefaultActive != null) {
            style.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        } else if (Assets.buttonDefault != null) {
            style.down = new NinePatchDrawable(Assets.buttonDefault);
        }

        TextButton button = new TextButton(text == null ? "" : text, style);
        button.getLabel().setAlignment(Align.center);
        // No wrap keeps the label on one line inside the fixed-width button.
        button.getLabel().setWrap(false);
        return button;
    }

    /**
     * Slides the panel off the right edge in 0.3 seconds while the backdrop fades to clear in 0.2,
     * then runs next. Without a holder next runs at once.
     */
    private void animateOut(final Runnable next) {
        if (closing) return;
        closing = true;
        if (contentHolder == null) {
            if (next != null) next.run();
            return;
        }
        if (backdrop != null) {
            backdrop.addAction(Actions.color(new Color(0, 0, 0, 0f), 0.2f));
        }
        final float w = stage.getViewport().getWorldWidth();
        // Keeps the current y so the panel moves only sideways.
        float y = contentHolder.getY();
        AudioManager.playSound(2);
        contentHolder.addAction(
            Actions.sequence(
                Actions.moveTo(w, y, 0.3f, Interpolation.smooth),
                Actions.run(next)
            )
        );
    }

    /**
     * Swaps in a table built for the current orientation and places it without the slide. Building
     * resets vocationButtons, description and selectedIndex, so the choice returns to the first
     * card.
     */
    private void rebuildContent() {
        if (contentHolder == null) return;
        // Detaches the old table before the new one is built.
        contentHolder.setActor(null);
        content = buildContent();
        contentHolder.setActor(content);
        layoutContent(false);
    }

    /**
     * Vertical-only scrolling with forced vertical scroll and no overscroll, for the area holding
     * the strip and description.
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

    /**
     * Gives other code this screen's stage through StageProvider.
     */
    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void show() {
        super.show();
        // Takes input again each time the screen is shown.
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void resize(int w, int h) {
        // Passing true recenters the camera, so world coordinates start at the bottom-left corner.
        stage.getViewport().update(w, h, true);
        boolean before = portrait;
        updateOrientation();
        // Rebuilds only on a portrait/landscape flip; every resize still recenters and rescales.
        if (before != portrait) {
            rebuildContent();
        }
        layoutContent(false);
    }

    @Override
    public void dispose() {
        // Releases only the stage and batch created here; the Assets textures are left alone.
        stage.dispose();
        batch.dispose();
    }

    @Override
    public void render(float delta) {
        // 16384 clears the color buffer
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The background uses the stage camera, so it shares the UI's world units; the stage draws
        // after it and so sits on top.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        UiHelper.drawCentered(
            batch,
            Assets.menuScreenTexture,
            stage.getViewport().getWorldWidth(),
            stage.getViewport().getWorldHeight()
        );
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    /**
     * One selectable card: the ids written to the settings and the translation keys for its name
     * and description.
     */
    private static class Vocation {
        final int classId;
        final int genderId;
        final TextureRegion image;
        final String nameKey;
        final String descriptionKey;

        Vocation(int classId,
                 int genderId,
                 TextureRegion image,
                 String nameKey,
                 String descriptionKey) {
            this.classId = classId;
            this.genderId = genderId;
            this.image = image;
            this.nameKey = nameKey;
            this.descriptionKey = descriptionKey;
        }
    }
}
