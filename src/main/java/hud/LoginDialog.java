/*
 * Runs a login progress dialog as a libGDX screen that reacts to login-client callbacks and ends
 * by opening the menu screen. Listener callbacks are posted to the main thread, where they change
 * shared state: the message and error text, the progress value and the showingError and
 * showingMessage flags. updateVisibility turns those flags into one of three views: progress with
 * cancel, message with cancel, or error with OK. The widgets are built from that same state, so a
 * change of orientation can rebuild them without losing what is shown. The container slides in
 * once when the dialog is built and slides out on close before the menu screen is set.
 */
package hud;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;

import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import app.assets.Assets;

import app.cache.ConfigManager;
import app.cache.GameApp;
import app.cache.GameSettings;

import audio.AudioManager;

import app.listener.LoginClient;
import app.listener.LoginListener;

import app.ui.UiHelper;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;

public class LoginDialog extends ScreenAdapter implements LoginListener, StageProvider {
    private final GameApp app;
    private final LoginClient loginClient;
    private final String characterName;
    private final int world;
    private final Stage stage;
    private final com.badlogic.gdx.graphics.g2d.SpriteBatch batch;
    private Table content;
    private Container<Table> container;
    private Actor dimmer;
    private ProgressBar progressBar;
    private Label progressLabel;
    private Label messageLabel;
    private Label errorLabel;
    private TextButton cancelButton;
    private TextButton okButton;
    /**
     * Set the first time layoutDialog animates, so the slide-in runs once and later layouts only
     * reposition.
     */
    private boolean entered;
    private boolean portrait;
    /**
     * Last status code from updateError; submit saves it together with the error label's text.
     */
    private int errorCode;
    private String message;
    private String errorText;
    private float progress;
    /**
     * With showingMessage, picks the view in updateVisibility; if both are set, the error view
     * wins.
     */
    private boolean showingError;
    private boolean showingMessage;
    /**
     * Set by close; it blocks a second close and stops updateMessage from suspending the character
     * during the exit.
     */
    private boolean closing;

    /**
     * The constructor leaves the dialog ready to draw: state is set before createContent reads
     * message, errorText and progress, and the container is placed only after its content exists.
     */
    public LoginDialog(GameApp gameApp, LoginClient loginClient, String characterName, int world) {
        this.entered = false;
        this.portrait = false;
        this.errorCode = 0;
        this.message = "";
        this.errorText = "";
        this.progress = 0.0f;
        this.showingError = false;
        this.showingMessage = false;
        this.closing = false;
        this.app = gameApp;
        this.loginClient = loginClient;
        this.characterName = characterName;
        this.world = world;
        this.stage = new Stage(new ScreenViewport());
        this.batch = new com.badlogic.gdx.graphics.g2d.SpriteBatch();
        // The stage becomes the input processor here; show() sets it again when the screen is shown
        // again.
        Gdx.input.setInputProcessor(this.stage);
        // The orientation must be known before createContent and layoutDialog, since both branch on it.
        updateOrientation();
        // The dimmer is sent behind the container by toBack, so it never covers the dialog even
        // though it is added first.
        createDimmer();
        this.content = createContent();
        this.container = new Container<>(this.content);
        this.container.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        this.container.fill();
        this.stage.addActor(this.container);
        // The animated layout with entered still false starts the container at x equal to the
        // world width and moves it to the centre over 0.3 seconds.
        layoutDialog(true);
        AudioManager.playSound(1);
        // The listener is on the stage itself, so Escape and Back work whichever actor has focus;
        // returning true marks the key as handled.
        this.stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
                // Escape or Android back key
                if (keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK) {
                    AudioManager.playSound(3);
                    LoginDialog.this.close();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The alpha is zeroed after setting the colour, so the action fades it from 0 to 0.55 over
     * 0.15 seconds; disabled touch lets input pass through to the dialog.
     */
    private void createDimmer() {
        this.dimmer = new Actor();
        this.dimmer.setColor(0.0f, 0.0f, 0.0f, 0.55f);
        Viewport viewport = this.stage.getViewport();
        this.dimmer.setBounds(0.0f, 0.0f, viewport.getWorldWidth(), viewport.getWorldHeight());
        this.dimmer.setTouchable(Touchable.disabled);
        this.dimmer.getColor().a = 0.0f;
        this.dimmer.addAction(Actions.color(new Color(0.0f, 0.0f, 0.0f, 0.55f), 0.15f));
        this.stage.addActor(this.dimmer);
        this.dimmer.toBack();
    }

    /**
     * Each branch sets every widget explicitly, so the result does not depend on the previous
     * view; exactly one of cancelButton and okButton is left visible, which the narrow layout's
     * overlapping button stack relies on.
     */
    private void updateVisibility() {
        if (this.showingError) {
            this.errorLabel.setVisible(true);
            this.okButton.setVisible(true);
            this.progressBar.setVisible(false);
            Actor labelActor = this.progressLabel;
            if (labelActor != null) {
                labelActor.setVisible(false);
            }
            this.cancelButton.setVisible(false);
            this.messageLabel.setVisible(false);
            return;
        }
        if (this.showingMessage) {
            this.messageLabel.setVisible(true);
            this.cancelButton.setVisible(true);
            this.progressBar.setVisible(false);
            Actor labelActor2 = this.progressLabel;
            if (labelActor2 != null) {
                labelActor2.setVisible(false);
            }
            this.errorLabel.setVisible(false);
            this.okButton.setVisible(false);
            return;
        }
        this.errorLabel.setVisible(false);
        this.okButton.setVisible(false);
        this.progressBar.setVisible(true);
        Actor labelActor3 = this.progressLabel;
        if (labelActor3 != null) {
            labelActor3.setVisible(true);
        }
        this.cancelButton.setVisible(true);
        this.messageLabel.setVisible(true);
    }

    /**
     * Both layouts fill the same widget fields, so the caller never needs to know which one was
     * chosen; layoutDialog uses the same test for its sizing.
     */
    private Table createContent() {
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeAndroid()) || this.portrait) {
            return buildNarrowContent();
        }
        return buildWideContent();
    }

    /**
     * Wide layout for desktop or large Android in landscape: a fixed-height header, a scrolling
     * body and a bottom button row.
     */
    private Table buildWideContent() {
        float headerHeight;
        String language = this.app.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0.0f);
        if (Assets.headerBackdrop != null) {
            // The header is never shorter than 32 units, even when the backdrop patch is smaller
            // or absent.
            headerHeight = Math.max(Assets.headerBackdrop.getTotalHeight(), 32.0f);
        } else {
            headerHeight = 32.0f;
        }
        float backButtonHeight = headerHeight * 1.02f;
        float backButtonRatio = 0.71875f;
        if (Assets.buttonBackIdleTexture != null) {
            // The texture height is floored at 1 so a zero height cannot divide by zero; with the
            // default ratio and a 40-unit header the spacers are 29.325 by 40.8.
            backButtonRatio = Assets.buttonBackIdleTexture.getWidth() / Math.max(1.0f, Assets.buttonBackIdleTexture.getHeight());
        }
        float backButtonWidth = backButtonRatio * backButtonHeight;
        Label title = UiHelper.createLabel(Assets.translate(language, "id_login"), Color.WHITE, false, Align.center);
        Actor leftSpacer = new Actor();
        leftSpacer.setTouchable(Touchable.disabled);
        Actor rightSpacer = new Actor();
        rightSpacer.setTouchable(Touchable.disabled);
        // Equal spacers on both sides keep the title centred; the negative pads push them 4 units
        // past the header edges.
        header.add(leftSpacer).size(backButtonWidth, backButtonHeight).left().padLeft(-4.0f);
        header.add(title).expand().fill().center().minWidth(0.0f);
        header.add(rightSpacer).size(backButtonWidth, backButtonHeight).right().padRight(-4.0f);
        root.add(header).growX().height(headerHeight).row();
        Table body = new Table();
        body.top().left();
        body.defaults().pad(8.0f).space(0.0f).growX();
        this.messageLabel = UiHelper.createLabel(this.message, Color.WHITE, true, Align.center);
        this.errorLabel = UiHelper.createLabel(this.errorText, Color.WHITE, true, Align.center);
        this.errorLabel.setVisible(false);
        // Message and error labels share one cell in a Stack, so only their visibility decides
        // which text shows, and switching between them does not resize the layout.
        Stack errorStack = new Stack();
        errorStack.add(this.messageLabel);
        errorStack.add(this.errorLabel);
        body.add(errorStack).expandX().fillX().row();
        NinePatchDrawable progressBackground = new NinePatchDrawable(Assets.statusLoadingBackdropPatch);
        progressBackground.setMinHeight(40.0f);
        NinePatchDrawable progressKnob = new NinePatchDrawable(Assets.statusLoadingPatch);
        progressKnob.setMinHeight(34.0f);
        ProgressBar.ProgressBarStyle progressStyle = new ProgressBar.ProgressBarStyle();
        progressStyle.background = progressBackground;
        progressStyle.knobBefore = progressKnob;
        // Range 0 to 1 in 0.01 steps matches the progress fraction from onProgress; the 0.2-second
        // animation smooths jumps between updates.
        this.progressBar = new ProgressBar(0.0f, 1.0f, 0.01f, false, progressStyle);
        this.progressBar.setValue(this.progress);
        this.progressBar.setAnimateDuration(0.2f);
        // Percent is truncated then clamped, so 0.456 shows 45% and 1.2 shows 100%.
        this.progressLabel = UiHelper.createLabel(MathUtils.clamp((int) (this.progress * 100.0f), 0, 100) + "%", Color.WHITE, false, Align.center);
        Stack progressStack = new Stack();
        progressStack.add(this.progressBar);
        progressStack.add(this.progressLabel);
        body.add(progressStack).expandX().fillX().height(40.0f).row();
        ScrollPane scrollPane = new ScrollPane(body);
        configureScrollPane(scrollPane);
        root.add(scrollPane).grow().row();
        // Buttons take 0.85 of the text-field patch height, but never less than 38 units.
        float buttonHeight = Math.max(Assets.textfieldListItemIdle.getTotalHeight() * 0.85f, 38.0f);
        String cancelText = Assets.translate(language, "id_cancel");
        this.cancelButton = UiHelper.createTextButton(cancelText);
        UiHelper.setButtonText(this.cancelButton, cancelText);
        // In this layout cancel plays sound 2 and the narrow layout plays sound 3; both then close
        // the dialog.
        this.cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                AudioManager.playSound(2);
                LoginDialog.this.close();
            }
        });
        String okText = Assets.translate(language, "id_ok");
        this.okButton = UiHelper.createTextButton(okText);
        UiHelper.setButtonText(this.okButton, okText);
        this.okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                AudioManager.playSound(3);
                LoginDialog.this.submit();
            }
        });
        this.okButton.setVisible(false);
        Table buttonRow = new Table();
        buttonRow.top().left();
        buttonRow.defaults().pad(0.0f).space(0.0f).growX();
        buttonRow.add(this.cancelButton).height(buttonHeight).left();
        // The empty expanding cell pushes cancel left and the fixed 160-unit OK button right.
        buttonRow.add().expandX().height(buttonHeight);
        buttonRow.add(this.okButton).height(buttonHeight).width(160.0f).right();
        root.add(buttonRow).growX().row();
        // Applies the current flags to the new widgets, so a rebuild during an error or message
        // keeps that view.
        updateVisibility();
        return root;
    }

    /**
     * Portrait or phone layout. The header height is the compact title height, and the spacers
     * and back button are 0.8 of it.
     */
    private Table buildNarrowContent() {
        String language = this.app.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0.0f);
        // Unlike the wide layout, the header height comes from settings rather than the backdrop
        // patch, and the spacers sit 15 units in from the edges.
        float headerHeight = GameSettings.getCompactTitleHeight();
        float backButtonHeight = 0.8f * headerHeight;
        float backButtonRatio = 0.71875f;
        if (Assets.buttonBackIdleTexture != null) {
            backButtonRatio = Assets.buttonBackIdleTexture.getWidth() / Math.max(1.0f, Assets.buttonBackIdleTexture.getHeight());
        }
        float backButtonWidth = backButtonHeight * backButtonRatio;
        Label title = UiHelper.createLabel(Assets.translate(language, "id_login"), Color.WHITE, false, Align.center);
        Actor leftSpacer = new Actor();
        leftSpacer.setTouchable(Touchable.disabled);
        Actor rightSpacer = new Actor();
        rightSpacer.setTouchable(Touchable.disabled);
        header.add(leftSpacer).size(backButtonWidth, backButtonHeight).left().padLeft(15.0f);
        header.add(title).expand().fill().center().minWidth(0.0f);
        header.add(rightSpacer).size(backButtonWidth, backButtonHeight).right().padRight(15.0f);
        root.add(header).growX().height(headerHeight).row();
        Table body = new Table();
        body.top().left();
        body.defaults().pad(15.0f).space(0.0f).growX();
        this.messageLabel = UiHelper.createLabel(this.message, Color.WHITE, true, Align.center);
        this.errorLabel = UiHelper.createLabel(this.errorText, Color.WHITE, true, Align.center);
        this.errorLabel.setVisible(false);
        Stack errorStack = new Stack();
        errorStack.add(this.messageLabel);
        errorStack.add(this.errorLabel);
        // The extra 30 units below the text separate it from the taller 70-unit progress bar used
        // in this layout.
        body.add(errorStack).expandX().fillX().padBottom(30.0f).row();
        NinePatchDrawable progressBackground = new NinePatchDrawable(Assets.statusLoadingBackdropPatch);
        progressBackground.setMinHeight(70.0f);
        NinePatchDrawable progressKnob = new NinePatchDrawable(Assets.statusLoadingPatch);
        progressKnob.setMinHeight(64.0f);
        ProgressBar.ProgressBarStyle progressStyle = new ProgressBar.ProgressBarStyle();
        progressStyle.background = progressBackground;
        progressStyle.knobBefore = progressKnob;
        this.progressBar = new ProgressBar(0.0f, 1.0f, 0.01f, false, progressStyle);
        this.progressBar.setValue(this.progress);
        this.progressBar.setAnimateDuration(0.2f);
        this.progressLabel = UiHelper.createLabel(MathUtils.clamp((int) (this.progress * 100.0f), 0, 100) + "%", Color.WHITE, false, Align.center);
        Stack progressStack = new Stack();
        progressStack.add(this.progressBar);
        progressStack.add(this.progressLabel);
        body.add(progressStack).expandX().fillX().height(70.0f).row();
        ScrollPane scrollPane = new ScrollPane(body);
        configureScrollPane(scrollPane);
        root.add(scrollPane).grow().row();
        String cancelText = Assets.translate(language, "id_cancel");
        this.cancelButton = UiHelper.createTextButton(cancelText);
        UiHelper.setButtonText(this.cancelButton, cancelText);
        this.cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                AudioManager.playSound(3);
                LoginDialog.this.close();
            }
        });
        String okText = Assets.translate(language, "id_ok");
        this.okButton = UiHelper.createTextButton(okText);
        UiHelper.setButtonText(this.okButton, okText);
        this.okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                AudioManager.playSound(3);
                LoginDialog.this.submit();
            }
        });
        this.okButton.setVisible(false);
        Table buttonRow = new Table();
        buttonRow.defaults().growX().height(110.0f).pad(10.0f);
        // Cancel and OK occupy the same stacked cell, which works because updateVisibility never
        // shows both at once.
        Stack buttonStack = new Stack();
        buttonStack.add(this.cancelButton);
        buttonStack.add(this.okButton);
        buttonRow.add(buttonStack).growX();
        // Every row cell defaults to 110 units high with 10 padding, giving large touch targets.
        root.add(buttonRow).growX().padBottom(10.0f).row();
        updateVisibility();
        return root;
    }

    /**
     * Sets closing before disconnecting, so a failure that arrives during the exit animation does
     * not suspend the character. The menu opens only after the slide-out ends, and a second
     * close during it does nothing.
     */
    private void close() {
        if (this.closing) {
            return;
        }
        this.closing = true;
        // Without a client there is nothing to disconnect, but the exit animation still runs.
        if (this.loginClient != null) {
            this.loginClient.disconnect();
        }
        // The menu is opened from the animation's end callback, so the slide-out finishes before
        // the screen changes.
        animateOut(new Runnable() {
            @Override
            public void run() {
                LoginDialog.this.openNextScreen();
            }
        });
    }

    private void updateOrientation() {
        float width = this.stage.getViewport().getWorldWidth();
        float height = this.stage.getViewport().getWorldHeight();
        // A square viewport counts as landscape, since only a strictly greater height sets
        // portrait.
        this.portrait = height > width;
    }

    private void submit() {
        // Saves the code with the text the error label actually shows, then leaves the error view;
        // updateError cleared showingMessage, so the progress view returns.
        ConfigManager.saveLastNews(this.app.getSettings(), this.errorCode, this.errorLabel.getText().toString());
        this.showingError = false;
        updateVisibility();
        if (this.loginClient != null) {
            // Without a client, the dialog just returns to the progress view and nothing is
            // resent.
            this.loginClient.resendGameConnect();
        }
    }

    /**
     * A new MenuScreen is built on each call; the dialog is left for the app to replace.
     */
    private void openNextScreen() {
        this.app.setScreen(new MenuScreen(this.app));
    }

    private void onMainThread(Runnable runnable) {
        // Callbacks from the login client go through here, so widget and state changes run on the
        // render thread before a later frame.
        Gdx.app.postRunnable(runnable);
    }

    private void updateError(int code, String error) {
        this.errorCode = code;
        // Only codes that ConfigManager reports as unread show the error with OK; other codes are
        // saved and the connect is resent at once without user input.
        if (ConfigManager.isNewsUnread(code)) {
            // A null error becomes an empty string so the label and later saves get text.
            this.errorText = error != null ? error : "";
            Assets.setLabelText(this.errorLabel, this.errorText);
            this.showingError = true;
            this.showingMessage = false;
            updateVisibility();
        } else {
            ConfigManager.saveLastNews(this.app.getSettings(), code, error);
            if (this.loginClient != null) {
                this.loginClient.resendGameConnect();
            }
        }
    }

    private void updateMessage(String text, int code) {
        // A failure switches to the message view with cancel and clears any error view; null text
        // is shown as empty, while saveLastError below receives the text as given.
        this.message = text != null ? text : "";
        Assets.setLabelText(this.messageLabel, this.message);
        this.showingMessage = true;
        this.showingError = false;
        updateVisibility();
        ConfigManager.saveLastError(code, text);
        // The character is suspended only while this dialog is the current screen and not closing,
        // so a failure that arrives during or after exit changes nothing.
        boolean isActive = !this.closing && this.app.getScreen() == this;
        if (isActive) {
            ConfigManager.suspendCharacter(this.app.getSettings(), this.characterName, this.world);
        }
    }

    private void updateProgress(float value) {
        // Stored even before the widgets exist, because the builders read progress when content is
        // rebuilt.
        this.progress = value;
        if (this.progressBar != null) {
            this.progressBar.setValue(value);
        }
        if (this.progressLabel != null) {
            int progressPercent = MathUtils.clamp((int) (value * 100.0f), 0, 100);
            this.progressLabel.setText(progressPercent + "%");
        }
        // Progress updates never hide an error or message view; they only refresh the progress
        // view.
        if (!this.showingError && !this.showingMessage) {
            updateVisibility();
        }
    }

    /**
     * Changes the text without touching the flags, so the current view stays as it is.
     */
    private void updateMessageText(String text) {
        this.message = text;
        Assets.setLabelText(this.messageLabel, text);
        if (!this.showingError && !this.showingMessage) {
            this.messageLabel.setVisible(true);
        }
    }

    private void layoutDialog(boolean animate) {
        float dialogWidth;
        float dialogHeight;
        Viewport viewport = this.stage.getViewport();
        float width = viewport.getWorldWidth();
        float height = viewport.getWorldHeight();
        float scale = GameSettings.getUiScale();
        // The narrow layout takes 95 by 90 percent of the world; the wide one takes 95 by 95
        // percent, capped at 680 by 510, all in units before scaling.
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeAndroid()) || this.portrait) {
            dialogWidth = (width * 0.95f) / scale;
            dialogHeight = (height * 0.9f) / scale;
        } else {
            // Example: a 1920 by 1080 world at scale 1.5 gives min(680, 1216) = 680 and min(510,
            // 684) = 510.
            dialogWidth = Math.min(680.0f, (width * 0.95f) / scale);
            dialogHeight = Math.min(510.0f, (height * 0.95f) / scale);
        }
        float dialogWidth1 = Math.round(dialogWidth);
        float dialogHeight1 = Math.round(dialogHeight);
        if (this.dimmer != null) {
            this.dimmer.setBounds(0.0f, 0.0f, width, height);
        }
        if (this.container != null) {
            // Any running move is cancelled, so a resize places the container directly instead of
            // finishing an older slide.
            this.container.clearActions();
            this.container.setSize(dialogWidth1, dialogHeight1);
            this.container.setTransform(true);
            this.container.setScale(scale);
            UiHelper.applyFontScale(this.container, scale);
            // Centring uses the scaled size because the container is transformed by scale;
            // continuing the example, 680 by 510 at 1.5 is 1020 by 765, giving x = 450 and y =
            // round(157.5) = 158.
            float x = Math.round((width - (dialogWidth1 * scale)) * 0.5f);
            float y = Math.round((height - (dialogHeight1 * scale)) * 0.5f);
            if (animate && !this.entered) {
                this.container.setPosition(width, y);
                this.container.addAction(Actions.moveTo(x, y, 0.3f, Interpolation.smooth));
                this.entered = true;
                return;
            }
            this.container.setPosition(x, y);
        }
    }

    private void animateOut(Runnable onComplete) {
        // Without a container there is nothing to animate, so the callback runs at once.
        if (this.container == null) {
            if (onComplete != null) {
                onComplete.run();
                return;
            }
            return;
        }
        if (this.dimmer != null) {
            this.dimmer.addAction(Actions.color(new Color(0.0f, 0.0f, 0.0f, 0.0f), 0.2f));
        }
        float width = this.stage.getViewport().getWorldWidth();
        float y = this.container.getY();
        AudioManager.playSound(2);
        // The callback is queued after the move in one sequence, so it runs only once the
        // container has left the right edge at its current height.
        this.container.addAction(Actions.sequence(Actions.moveTo(width, y, 0.3f, Interpolation.smooth), Actions.run(onComplete)));
    }

    /**
     * Detaches the old table before building, since the builders reassign every widget field; the
     * layout is not animated, as entry already happened.
     */
    private void rebuildContent() {
        if (this.container == null) {
            return;
        }
        this.container.setActor(null);
        this.content = createContent();
        this.container.setActor(this.content);
        layoutDialog(false);
    }

    private void configureScrollPane(ScrollPane pane) {
        pane.setFadeScrollBars(false);
        // Horizontal scrolling is off and the vertical bar is forced, with fading and overscroll
        // disabled, so the bar stays visible and content stops at its ends.
        pane.setScrollingDisabled(true, false);
        pane.setForceScroll(false, true);
        pane.setOverscroll(false, false);
        pane.setFlickScroll(true);
        pane.setSmoothScrolling(true);
        pane.setTouchable(Touchable.enabled);
    }

    @Override
    public Stage getStage() {
        return this.stage;
    }

    @Override
    public void show() {
        super.show();
        // Input is routed to the stage again each time the screen is shown.
        Gdx.input.setInputProcessor(this.stage);
    }

    @Override
    public void resize(int width, int height) {
        // The viewport must be updated before updateOrientation reads its size. The layout is rebuilt
        // only when the orientation class changes.
        this.stage.getViewport().update(width, height, true);
        boolean wasPortrait = this.portrait;
        updateOrientation();
        if (wasPortrait != this.portrait) {
            rebuildContent();
        }
        // Runs on every resize, rebuilt or not, so the dialog is re-centred and the dimmer resized
        // to the new world size.
        layoutDialog(false);
    }

    @Override
    public void dispose() {
        // Both are owned by this screen, as the constructor created them.
        this.stage.dispose();
        this.batch.dispose();
    }

    /**
     * Public entry point; it can be called from any thread because the update is posted to the
     * main thread.
     */
    public void setMessage(final String message) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                LoginDialog.this.updateMessageText(message);
            }
        });
    }

    @Override
    public void onMessage(String message) {
        setMessage(message);
    }

    /**
     * Progress is passed as a fraction, which the 0-to-1 bar range expects.
     */
    @Override
    public void onProgress(final float progress) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                LoginDialog.this.updateProgress(progress);
            }
        });
    }

    /**
     * Failures go to updateMessage, which shows the message with cancel and may suspend the
     * character.
     */
    @Override
    public void onFailure(final int code, final String message) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                LoginDialog.this.updateMessage(message, code);
            }
        });
    }

    /**
     * Status codes go to updateError, which either asks for OK or resends the connect on its own.
     */
    @Override
    public void onStatusCode(final int code, final String message) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                LoginDialog.this.updateError(code, message);
            }
        });
    }

    @Override
    public void render(float delta) {
        // clears the color buffer
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The separate batch uses the stage camera, so the backdrop is drawn in the same world
        // units as the stage.
        this.batch.setProjectionMatrix(this.stage.getCamera().combined);
        this.batch.begin();
        UiHelper.drawCentered(this.batch, Assets.menuScreenTexture, this.stage.getViewport().getWorldWidth(), this.stage.getViewport().getWorldHeight());
        this.batch.end();
        // The stage acts and draws after the backdrop, so the dialog, its slides and the dimmer's
        // fade update and appear on top of it.
        this.stage.act(delta);
        this.stage.draw();
    }
}
