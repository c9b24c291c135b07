/*
 * Logs in a character that is already saved, once the player gives its password. The constructor
 * builds the whole window once: a header with a back button and the name, the world, a password
 * field, a keep-password box and a login button. It looks the character up in the settings to fill
 * in a kept password and to set the box. The login button or ENTER runs login(), which writes the
 * login values into the shared GameSettings, hands the login client to a new LoginDialog and
 * switches to it. The back button, ESC or BACK returns to a new MenuScreen.
 */
package hud;

import app.assets.Assets;

import app.cache.ConfigManager;
import app.cache.GameApp;
import app.cache.GameSettings;

import app.listener.Context;
import app.listener.LoginClient;

import app.ui.UiHelper;

import audio.AudioManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.io.IOException;

/**
 * Logs a saved character in: asks for its password, stores name, masked password and world where
 * the game client reads them, connects to the login server and shows the progress in LoginDialog.
 * A password the player chose to keep is stored masked with the saved character ("always") and
 * filled in; after a failed login LoginDialog suspends it, and the password is asked for again.
 * The context (the game client) takes the login over when the login server sends its address.
 */
public class CharacterScreen extends ScreenAdapter implements StageProvider {
    private final GameApp game;
    private final String name;
    private final int world;
    private final LoginClient loginClient;
    private final Stage stage;
    private final SpriteBatch batch;
    private final Container<Table> container;
    private final TextField passwordField;
    private final CheckBox keepPasswordBox;

    public CharacterScreen(GameApp game, String name, int world, Context context, LoginClient loginClient) {
        this.game = game;
        this.name = name;
        this.world = world;
        this.loginClient = loginClient;
        this.stage = new Stage(new ScreenViewport());
        this.batch = new SpriteBatch();
        // The stage takes input as soon as the screen is built; show() sets it again whenever the
        // screen is shown.
        Gdx.input.setInputProcessor(stage);
        String lang = game.getSettings().getLanguage();

        Table root = new Table();
        root.top().left();

        // Header: back button, character name
        Table header = new Table();
        if (Assets.headerBackdrop != null) header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        // Header height is the backdrop's total height with a floor of 32, and 32 when there is no
        // backdrop: a 24-high backdrop gives 32, a 40-high one gives 40.
        float headerH = (Assets.headerBackdrop != null) ? Math.max(Assets.headerBackdrop.getTotalHeight(), 32f) : 32f;
        // The back button keeps the idle texture's aspect ratio at header height, and Math.max(1f,
        // ...) keeps a zero-height texture from dividing by zero. For example, a 64x32 texture in
        // a 40 header gives 80 wide.
        float backW = headerH * Assets.buttonBackIdleTexture.getWidth() / Math.max(1f, Assets.buttonBackIdleTexture.getHeight());
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdleTexture));
        backStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActiveTexture));
        ImageButton backBtn = new ImageButton(backStyle);
        backBtn.getImage().setScaling(Scaling.fit);
        backBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                returnToMenu();
            }
        });
        header.add(backBtn).size(backW, headerH).left();
        // minWidth(0) lets a long name be clipped instead of widening the header past the screen.
        header.add(UiHelper.createLabel(name, Color.WHITE, false, Align.center)).expand().fill().center().minWidth(0);
        // An empty actor as large as the back button sits on the right, so the name stays centred
        // across the whole header.
        header.add(new Actor()).size(backW, headerH).right();
        root.add(header).growX().height(headerH).row();

        Table body = new Table();
        body.top().left();
        body.defaults().pad(8f).growX();
        body.add(UiHelper.createLabel(Assets.translate(lang, "id_world") + " " + world, Color.WHITE, false, Align.left)).row();

        String passwordTxt = Assets.translate(lang, "id_password");
        // The font is chosen for the translated hint text so its script renders; the typed
        // password only ever shows '*'.
        BitmapFont font = Assets.getFont(passwordTxt);
        TextureRegionDrawable caret = new TextureRegionDrawable(new TextureRegion(Assets.getBlankTexture()));
        caret.setMinWidth(2f);
        // The caret is a 2-pixel strip of the blank texture, and the selection is the same texture
        // tinted translucent blue.
        TextField.TextFieldStyle style = new TextField.TextFieldStyle(font, Color.WHITE, caret,
            new TextureRegionDrawable(new TextureRegion(Assets.getBlankTexture())).tint(new Color(0.25f, 0.55f, 1f, 0.45f)),
            new NinePatchDrawable(Assets.userTextIdlePatch));
        style.messageFontColor = new Color(1, 1, 1, 0.5f);
        passwordField = new TextField("", style);
        passwordField.setMessageText(passwordTxt);
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        // A negative index means the character is not saved, which is treated like "never".
        int index = ConfigManager.indexOfCharacter(game.getSettings(), name, world);
        ConfigManager.SavedCharacter saved = index < 0 ? null : game.getSettings().getSavedCharacters().get(index);
        String keep = saved == null ? "never" : saved.savePassword;
        // Only "always" fills the field. The kept password is stored masked, so masking it again
        // gives the plain text back.
        if ("always".equalsIgnoreCase(keep)) passwordField.setText(UiHelper.xorWithKey(saved.password));
        // The field is 85% of the list-item patch height, but at least 38: a 40-high patch gives
        // 34, so 38 is used.
        body.add(passwordField).height(Math.max(Assets.textfieldListItemIdle.getTotalHeight() * 0.85f, 38f)).row();
        String keepTxt = " " + Assets.translate(lang, "id_save_password");
        keepPasswordBox = new CheckBox(keepTxt, new CheckBox.CheckBoxStyle(
            new TextureRegionDrawable(new TextureRegion(Assets.checkboxIdleTexture)),
            new TextureRegionDrawable(new TextureRegion(Assets.checkboxActiveTexture)), Assets.getFont(keepTxt), Color.WHITE));
        keepPasswordBox.getImage().setScaling(Scaling.fit);
        keepPasswordBox.getImageCell().size(24f);
        // "suspended" leaves the field empty but keeps the box checked, so the player types the
        // password again and it is kept once more.
        keepPasswordBox.setChecked("always".equalsIgnoreCase(keep) || "suspended".equalsIgnoreCase(keep));
        body.add(keepPasswordBox.left()).row();
        root.add(body).grow().row();

        TextButton loginButton = UiHelper.createTextButton(Assets.translate(lang, "id_login"));
        loginButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                login();
            }
        });
        // The login button uses the same height rule as the password field.
        root.add(loginButton).height(Math.max(Assets.textfieldListItemIdle.getTotalHeight() * 0.85f, 38f)).width(160f).right().row();

        container = new Container<>(root);
        container.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        container.fill();
        stage.addActor(container);
        // Sizes and places the window in the stage; resize calls it again.
        MenuScreen.layoutWindow(stage, container);
        // With focus on the field, typing goes straight into it. Key events sent to the field
        // bubble up to the stage root, where the listener below handles ENTER.
        stage.setKeyboardFocus(passwordField);

        AudioManager.playSound(1);

        // ESC/BACK go back to the menu, ENTER logs in
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    returnToMenu();
                    // Returning true consumes the key, so the text field does not process it
                    // further.
                    return true;
                }
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    login();
                    return true;
                }
                return false;
            }
        });
    }

    private void returnToMenu() {
        AudioManager.playSound(3);
        game.setScreen(new MenuScreen(game));
    }

    /**
     * Stores what the game client logs in with (as RegisterScreen does for a new character), then
     * sends the hello and the world request; the login client reports progress and failure to the
     * dialog.
     */
    private void login() {
        AudioManager.playSound(3);
        GameSettings settings = game.getSettings();
        // Marks this as a login of an existing character rather than a registration.
        settings.setNewCharacter(false);
        settings.setPlayerName(name);
        // The game client reads the password from the settings in this masked form.
        settings.setMaskedPassword(UiHelper.xorWithKey(passwordField.getText()));
        settings.setWorldId(world);
        // With the box checked, the same masked password is passed to be kept with the saved
        // character. With it unchecked, null is passed in its place.
        ConfigManager.keepPassword(settings, name, world, keepPasswordBox.isChecked() ? settings.getMaskedPassword() : null);

        LoginDialog dialog = new LoginDialog(game, loginClient, name, world);
        // The dialog becomes the listener before connect, so any progress or failure reported from
        // connect onwards reaches it.
        loginClient.setListener(dialog);
        game.setLoginDialog(dialog);
        // The dialog is on screen before the network calls start.
        game.setScreen(dialog);
        try {
            loginClient.connect(settings.getLoginHost(), settings.getServerPort(), 5000);
            // The hello goes first, carrying the client version, language, client name and
            // platform code. The world request follows it.
            loginClient.sendLogin(
                settings.getClientVersion(),
                settings.getLanguage(),
                settings.getClientName(),
                settings.getPlatformCode()
            );
            loginClient.sendGameServerConnect(world);
        } catch (IOException e) {
            // disconnect reports the failure to the dialog.
            loginClient.disconnect();
        }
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
        // Centring the camera keeps the origin at the bottom-left of the new size, so the window
        // is laid out again for it.
        stage.getViewport().update(width, height, true);
        MenuScreen.layoutWindow(stage, container);
    }

    @Override
    public void dispose() {
        // The stage and batch are created by this screen, so it disposes them.
        stage.dispose();
        batch.dispose();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The backdrop is drawn in the stage camera's world units, so it covers the same area as
        // the stage.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        UiHelper.drawCentered(batch, Assets.menuScreenTexture, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        // The stage draws after the backdrop batch has ended, so the window appears over the
        // backdrop.
        stage.act(delta);
        stage.draw();
    }
}
