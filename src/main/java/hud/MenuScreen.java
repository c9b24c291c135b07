/*
 * Builds the main menu on a scene2d Stage inside one Container that layoutWindow sizes, scales and
 * centres. buildContent rebuilds the whole root table: header, one row per saved character, the
 * add and new-game rows, the news table and a vertical scroll pane. It runs again after a language
 * switch or a confirmed deletion. render draws the menu backdrop with its own SpriteBatch before
 * the stage. resize and layoutWindow keep the window centred for the current viewport, and dispose
 * releases the stage and the batch.
 */
package hud;

import R.OptionsMenu;

import app.assets.Assets;

import app.cache.ConfigManager;
import app.cache.ConfigManager.SavedCharacter;
import app.cache.GameApp;
import app.cache.GameSettings;
import app.cache.OfficialNewsService;

import app.listener.Context;
import app.listener.LoginClient;

import app.ui.UiHelper;

import audio.AudioManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.List;

/**
 * Main menu: the saved characters (each one logs in through CharacterScreen, or is deleted), new
 * game, add character, the options, the language flag and the official news.
 */
public class MenuScreen extends ScreenAdapter implements StageProvider {
    private final GameApp game;
    private final Context context;
    private final LoginClient loginClient;
    private final Stage stage;
    private final SpriteBatch batch;
    /**
     * Holds one root table at a time; setActor in buildContent replaces the previous root, while
     * its size, scale and position come only from layoutWindow.
     */
    private final Container<Table> container;
    /**
     * Reassigned on every buildContent, so a news callback that arrives after a rebuild fills the
     * table of the latest build, which is the one on screen.
     */
    private Table newsTable;

    public MenuScreen(GameApp game) {
        this.game = game;
        this.context = game.getClientFactory().getGameClient();
        this.loginClient = game.getClientFactory().getLoginClient();
        this.stage = new Stage(new ScreenViewport());
        this.batch = new SpriteBatch();
        // Input goes to this stage from construction on; show sets it again whenever this screen
        // becomes current after another one took input.
        Gdx.input.setInputProcessor(stage);

        container = new Container<>();
        container.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        container.fill();
        stage.addActor(container);
        // buildContent creates newsTable, so it exists before fetchNews can call showNews with the
        // fetched items.
        buildContent();

        // The feed is fetched once per run; a menu opened later shows the items already read.
        OfficialNewsService.fetchNews(items -> showNews(items));
    }

    /**
     * Builds the panel again; called after the language changed or a character was deleted.
     */
    private void buildContent() {
        String lang = game.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();

        // Header: language flag, title, options
        Table header = new Table();
        if (Assets.headerBackdrop != null) header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        // The header is as tall as the backdrop nine-patch but never below 32; a 24-pixel backdrop
        // still gives 32, and no backdrop gives 32.
        float headerH = (Assets.headerBackdrop != null) ? Math.max(Assets.headerBackdrop.getTotalHeight(), 32f) : 32f;
        // The flag has no pressed texture, so createIconButton reuses the idle image; a tap moves
        // to the next language and rebuilds the panel.
        header.add(createIconButton(Assets.getFlagTexture(lang), null, this::switchLanguage)).size(headerH).padLeft(4f);
        // minWidth(0) lets the title cell shrink below its text width, so the two square buttons
        // keep their full size on narrow windows.
        header.add(UiHelper.createLabel(Assets.translate(lang, "id_login"), Color.WHITE, false, Align.center)).expand().fill().center().minWidth(0);
        header.add(createIconButton(Assets.settingsIdleTexture, Assets.settingsActiveTexture,
            () -> OptionsMenu.buildOptionsMenu(game, stage))).size(headerH).padRight(4f);
        root.add(header).growX().height(headerH).row();

        Table list = new Table();
        list.top().left();
        list.defaults().pad(4f).growX();
        // Rows are 85% of the list-item backdrop height but at least 38: a 60-pixel backdrop gives
        // 51, and a 40-pixel one gives 34, raised to 38.
        float rowH = Math.max(Assets.textfieldListItemIdle.getTotalHeight() * 0.85f, 38f);

        // Rows follow the stored order of saved characters. Each lambda captures its own c, so a
        // tap opens CharacterScreen for that name and world, and delete removes that very entry.
        for (SavedCharacter c : game.getSettings().getSavedCharacters()) {
            Table row = new Table();
            row.add(createRow(null, c.name + "  " + Assets.translate(lang, "id_world") + " " + c.worldNr,
                () -> game.setScreen(new CharacterScreen(game, c.name, c.worldNr, context, loginClient)))).grow();
            row.add(createIconButton(Assets.deleteIdleTexture, Assets.deleteActiveTexture,
                () -> deleteCharacter(c))).size(rowH).padLeft(4f);
            list.add(row).height(rowH).row();
        }
        list.add(createRow(Assets.mainMenuCharacterAddTexture, Assets.translate(lang, "id_add_character_header"),
            () -> game.setScreen(new CreateCharacterScreen(game, context, loginClient)))).height(rowH).row();
        list.add(createRow(Assets.charactersCreateTexture, Assets.translate(lang, "id_new_game"),
            () -> game.setScreen(new VocationScreen(game, context, loginClient)))).height(rowH).row();

        newsTable = new Table();
        newsTable.top().left();
        list.add(newsTable).row();
        // Items already held are shown at once, so a rebuild keeps the news. Before the first
        // fetch returns the list may be empty, and the table stays blank until the callback fills
        // it.
        showNews(OfficialNewsService.getNewsItems());

        ScrollPane scrollPane = new ScrollPane(list);
        scrollPane.setFadeScrollBars(false);
        // Horizontal scrolling is off so rows take the pane's width; only vertical scrolling
        // remains.
        scrollPane.setScrollingDisabled(true, false);
        root.add(scrollPane).grow().row();

        container.setActor(root);
        // Laying out after every rebuild also applies the UI font scale to the newly created
        // labels.
        layoutWindow(stage, container);
    }

    /**
     * Title, date and summary of each item under the news banner; nothing while the feed has not
     * arrived, failed or is empty.
     */
    private void showNews(List<OfficialNewsService.NewsItem> items) {
        // Clearing first lets showNews run on each build and again from the callback without
        // stacking banners or items.
        newsTable.clearChildren();
        if (items == null || items.isEmpty()) return;
        Image banner = new Image(Assets.newsTexture);
        banner.setScaling(Scaling.fit);
        // The banner spans both columns; each item then adds its title with its right-aligned date
        // in one row, and its summary across both columns.
        newsTable.add(banner).colspan(2).height(48f).left().row();
        for (OfficialNewsService.NewsItem item : items) {
            newsTable.add(UiHelper.createLabel(item.title, Color.WHITE, true, Align.left)).growX().padTop(6f);
            newsTable.add(UiHelper.createLabel(item.date, Color.LIGHT_GRAY, false, Align.right)).right().padTop(6f).row();
            newsTable.add(UiHelper.createLabel(item.summary, Color.WHITE, true, Align.left)).colspan(2).growX().row();
        }
        // Scaled here because these labels can be added after layoutWindow has already scaled the
        // rest of the container.
        UiHelper.applyFontScale(newsTable, GameSettings.getUiScale());
    }

    private void switchLanguage() {
        GameSettings settings = game.getSettings();
        // setLanguage saves the settings.
        settings.setLanguage(Assets.nextLanguage(settings.getLanguage()));
        buildContent();
    }

    private void deleteCharacter(SavedCharacter c) {
        // Removal, saving and the rebuild run only from the dialog's confirm callback; the list is
        // changed in place and saved explicitly, and the rebuild drops the deleted row.
        OptionsMenu.buildDeleteDialog(game, stage, () -> {
            game.getSettings().getSavedCharacters().remove(c);
            ConfigManager.saveSettings(game.getSettings());
            buildContent();
        });
    }

    /**
     * A list entry: an optional icon and a text on the list-item backdrop; a tap runs onClick.
     */
    private Table createRow(Texture icon, String text, Runnable onClick) {
        Table row = new Table();
        row.setBackground(new NinePatchDrawable(Assets.textfieldListItemIdle));
        // A Table lets only its children be touched by default, so without this a tap on the
        // backdrop beside the label would never reach the ClickListener.
        row.setTouchable(Touchable.enabled);
        if (icon != null) {
            Image image = new Image(icon);
            image.setScaling(Scaling.fit);
            row.add(image).width(48f).growY().pad(2f);
        }
        row.add(UiHelper.createLabel(text, Color.WHITE, false, Align.left)).expandX().fillX().padLeft(8f);
        row.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioManager.playSound(3);
                onClick.run();
            }
        });
        return row;
    }

    private ImageButton createIconButton(Texture idle, Texture active, Runnable onClick) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = new TextureRegionDrawable(new TextureRegion(idle));
        // Without an active texture the pressed state reuses the up image, so the button shows no
        // pressed look.
        style.imageDown = (active != null) ? new TextureRegionDrawable(new TextureRegion(active)) : style.imageUp;
        ImageButton button = new ImageButton(style);
        button.getImage().setScaling(Scaling.fit);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                AudioManager.playSound(3);
                onClick.run();
            }
        });
        return button;
    }

    /**
     * Same window as the other menu screens: at most 680 by 510 before the UI scale on desktop,
     * nearly the whole viewport on phones and in portrait. CharacterScreen uses it too.
     */
    static void layoutWindow(Stage stage, Container<Table> container) {
        float vW = stage.getViewport().getWorldWidth();
        float vH = stage.getViewport().getWorldHeight();
        float uiScale = GameSettings.getUiScale();
        float targetW, targetH;
        // Phones that are not large Android devices, and any portrait viewport, get a near-full
        // window; only landscape desktop and large Android get the capped size.
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeAndroid()) || vH > vW) {
            targetW = vW * 0.95f / uiScale;
            targetH = vH * 0.90f / uiScale;
        } else {
            // Sizes are divided by uiScale because the container is scaled by it afterwards. At
            // 1280 by 720 with scale 1.5: width min(680, 810.67) is 680, height min(510, 456) is
            // 456, drawn as 1020 by 684.
            targetW = Math.min(680f, vW * 0.95f / uiScale);
            targetH = Math.min(510f, vH * 0.95f / uiScale);
        }
        targetW = Math.round(targetW);
        targetH = Math.round(targetH);
        container.setSize(targetW, targetH);
        // A Group's scale takes effect in drawing and hit tests only when transform is enabled.
        container.setTransform(true);
        container.setScale(uiScale);
        UiHelper.applyFontScale(container, uiScale);
        // Centring uses the scaled size: in the 1280 by 720 example, x is (1280 - 1020) / 2 = 130
        // and y is (720 - 684) / 2 = 18; rounding keeps the window on whole pixels.
        container.setPosition(Math.round((vW - targetW * uiScale) * 0.5f), Math.round((vH - targetH * uiScale) * 0.5f));
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void show() {
        super.show();
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recentres the camera on the new world size before layoutWindow recomputes
        // the window from it.
        stage.getViewport().update(width, height, true);
        layoutWindow(stage, container);
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
    }

    @Override
    public void render(float delta) {
        // The backdrop is drawn first in stage camera coordinates, then the stage is acted and
        // drawn on top of it.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        UiHelper.drawCentered(batch, Assets.menuScreenTexture, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta);
        stage.draw();
    }
}
