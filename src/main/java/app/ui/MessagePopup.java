/*
 * Shows a modal dialog on a libGDX stage: a dimming backdrop that takes every touch, a title bar
 * with a close button, a scrollable message list and a scrollable list of option rows ending in a
 * farewell row. open builds an instance and calls show, which first hides any popup held in the
 * static current, then adds a full-stage root group, slides the panel in from the right and
 * re-centers it whenever the stage size changes. Option rows report a 1-based index to onSelect,
 * the farewell row reports 0, and the close button, Escape and Back run onCancel. hide slides the
 * panel out to the left, then clearDialog removes the actors and runs onHidden.
 */
package app.ui;

import app.assets.Assets;
import app.cache.GameSettings;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MessagePopup {
    /**
     * The popup being shown, or null; show replaces it and hide clears it, so bringToFront and a
     * new show act on at most one popup.
     */
    public static MessagePopup current;
    /**
     * Shared 1x1 white texture, created on first use by getWhiteTexture and reused for the
     * backdrop and the fallback close button.
     */
    private static Texture whitePixel;
    private final GameSettings settings;
    private final Runnable onCancel;
    private final Consumer<Integer> onSelect;
    private final Runnable onHidden;
    /**
     * Set in show from platform and orientation; it selects the smaller paddings, near-full-stage
     * sizing and larger icons used by the builders below.
     */
    private boolean compact = false;
    /**
     * 2 in compact mode and 1 otherwise; only the option-row arrow icon reads it.
     */
    private float scale = 1f;
    /**
     * root, panel and backdrop are non-null only while the dialog is on the stage; clearDialog
     * resets them to null, which ends the resize action and turns layoutDialog and hide into
     * no-ops.
     */
    private Group root;
    private Table panel;
    private Actor backdrop;
    private Label titleLabel;
    /**
     * messageTable and optionTable are created by createContent, so update may only be called
     * after show.
     */
    private Table messageTable;
    private Table optionTable;

    private MessagePopup(GameSettings settings, Runnable onCancel, Consumer<Integer> onSelect, Runnable onHidden) {
        this.settings = settings;
        this.onCancel = onCancel;
        this.onSelect = onSelect;
        this.onHidden = onHidden;
    }

    /**
     * Rebuilds the label style with the font Assets.getFont picks for this text, so a changed
     * title may switch font; a null text becomes an empty string.
     */
    private void setLabel(Label l, String text, Color c, boolean wrap, int alignment) {
        if (l == null) return;
        if (text == null) text = "";
        BitmapFont f = Assets.getFont(text);
        l.setStyle(new Label.LabelStyle(f, c));
        l.setText(text);
        l.setWrap(wrap);
        l.setAlignment(alignment);
        l.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        l.setFontScale(1f);
    }

    /**
     * Lets code that adds actors later put the open popup back on top; does nothing when no popup
     * is showing.
     */
    public static void bringToFront() {
        if (current != null && current.root != null) {
            current.root.toFront();
        }
    }

    /**
     * Builds the panel at an unscaled size; show and layoutDialog apply uiScale afterwards.
     * Example: a 1280x720 stage at uiScale 2 in normal mode gives w = min(560, 608) = 560 and h =
     * min(510, 342) = 342, so the scaled panel is 1120x684, inside 95% of the stage.
     */
    private Table createContent(String title, List<String> messages, List<String> options, Stage stage) {
        float pad = compact ? 8f : 10f;
        float titleHeight = compact ? GameSettings.getCompactTitleHeight() : GameSettings.getRowHeight();
        float sw = stage.getWidth();
        float sh = stage.getHeight();
        float w;
        float h;
        if (compact) {
            w = sw * 0.95f / GameSettings.getUiScale();
            h = sh * 0.9f / GameSettings.getUiScale();
        } else {
            float maxW = Math.min(560f, sw * 0.95f / GameSettings.getUiScale());
            float maxH = Math.min(510f, sh * 0.95f / GameSettings.getUiScale());
            w = maxW;
            h = maxH;
        }
        w = Math.round(w);
        h = Math.round(h);
        Table card = new Table();
        card.top();
        card.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        // Extra bottom padding in compact mode
        float bottomPad = compact ? Math.max(pad, h * 0.12f) : pad;
        // Example in compact mode: h 600 gives a bottom padding of max(8, 72) = 72.
        card.pad(pad, pad, bottomPad, pad);

        Table titleBar = createTitleBar(title, titleHeight);
        messageTable = new Table();
        messageTable.center();
        if (messages != null) {
            for (String msg : messages) {
                Label lbl = createLabel(msg);
                messageTable.add(lbl).center().growX().padBottom(compact ? 12f : 6f).row();
            }
        }
        // Horizontal scrolling is disabled so the message table is sized to the pane's width and
        // the labels wrap; the vertical bar is always shown and never fades.
        ScrollPane textPane = new ScrollPane(messageTable);
        textPane.setScrollingDisabled(true, false);
        textPane.setFadeScrollBars(false);
        textPane.setForceScroll(false, true);
        textPane.setOverscroll(false, true);

        Table textWrapper = new Table();
        NinePatch bgPatch = Assets.conversationBackdrop;
        textWrapper.setBackground(new NinePatchDrawable(bgPatch));
        textWrapper.pad(compact ? 15f : 10f);
        textWrapper.add(textPane).grow().center();

        optionTable = new Table();
        optionTable.top().left();
        // setOptions writes into optionTable, so the table must be assigned just before this call.
        setOptions(options);
        ScrollPane optionsPane = new ScrollPane(optionTable);
        optionsPane.setScrollingDisabled(true, false);
        optionsPane.setFadeScrollBars(false);
        optionsPane.setForceScroll(false, true);
        optionsPane.setOverscroll(false, true);

        card.add(titleBar).growX().height(titleHeight).row();
        card.add(textWrapper).grow().padTop(8f).row();
        float fixedTitleHeight = titleHeight;
        // The option list takes 30% of the height left below the title bar.
        card.add(optionsPane).growX().height(new Value() {
            @Override
            public float get(Actor ctx) {
                // ctx is the options pane, whose parent is the card; before it is added there is
                // no parent and a fixed 100 is used. Example: a card 510 high with a 40 high title
                // bar gives (510 - 40) * 0.3 = 141.
                Group parent = ctx.getParent();
                if (parent == null) return 100f;
                return (parent.getHeight() - fixedTitleHeight) * 0.3f;
            }
        }).padTop(8f).row();

        // pack lays the card out from preferred sizes, then setSize forces the computed w and h.
        card.pack();
        card.setSize(w, h);
        return card;
    }

    /**
     * Only invokes the callback and does not hide the popup; exceptions from it are swallowed, as
     * for every callback in this class.
     */
    private void runCancel() {
        if (onCancel != null) {
            try {
                onCancel.run();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Creates the texture once; the Pixmap is disposed right after the upload, while the texture
     * stays in the static field.
     */
    private static Texture getWhiteTexture() {
        if (whitePixel != null) return whitePixel;
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        whitePixel = new Texture(pm);
        pm.dispose();
        return whitePixel;
    }

    /**
     * Runs as the last step of the slide-out started by hide, after current was already cleared
     * there.
     */
    private void clearDialog(Stage stage) {
        if (root != null) {
            root.remove();
        }
        if (stage != null && current == null) {
            // Returns keyboard focus to the stage root so the removed dialog does not keep key
            // events; a popup shown meanwhile keeps its focus.
            stage.setKeyboardFocus(stage.getRoot());
        }
        root = null;
        panel = null;
        backdrop = null;
        if (onHidden != null) {
            try {
                onHidden.run();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * idx is 1-based; 0 is reserved for the farewell row, see setOptions.
     */
    private void selectOption(int idx) {
        if (onSelect != null) {
            try {
                onSelect.accept(idx);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reports 0 to onSelect, a value option rows never send because their indexes start at 1.
     */
    private void selectFarewell() {
        if (onSelect != null) {
            try {
                onSelect.accept(0);
            } catch (Throwable ignored) {
            }
        }
    }

    private Label createLabel(String text) {
        Label label = UiHelper.createLabel(text == null ? "" : text, Color.WHITE, true, Align.center);
        // Keep message text at default scale. The panel itself is scaled up.
        label.setFontScale(1f);
        return label;
    }

    private ImageButton createCloseButton() {
        // Without a close texture the cached white texture is used.
        TextureRegion idle = Assets.closeIdleTexture != null ? new TextureRegion(Assets.closeIdleTexture) : new TextureRegion(getWhiteTexture());
        // With no pressed texture the idle region is reused, so the button looks the same when
        // pressed.
        TextureRegion active = Assets.closeActiveTexture != null ? new TextureRegion(Assets.closeActiveTexture) : idle;
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = new TextureRegionDrawable(idle);
        style.imageDown = new TextureRegionDrawable(active);
        ImageButton btn = new ImageButton(style);
        // The image fits its cell with no padding, so the icon fills the size set for the button
        // in createTitleBar.
        btn.getImage().setScaling(Scaling.fit);
        btn.getImageCell().pad(0f).expand().fill();
        btn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                runCancel();
            }
        });
        return btn;
    }

    /**
     * Starts fully transparent and fades to 55% black over 0.12 s; returning true from touchDown
     * claims each touch, so actors under the popup receive none.
     */
    private Actor createBackdrop(Stage stage) {
        Image bg = new Image(new TextureRegionDrawable(new TextureRegion(getWhiteTexture())));
        bg.setSize(stage.getWidth(), stage.getHeight());
        bg.setColor(0, 0, 0, 0);
        bg.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.12f, Interpolation.smooth));
        bg.setTouchable(Touchable.enabled);
        bg.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float tx, float ty, int pointer, int button) {
                return true;
            }
        });
        return bg;
    }

    /**
     * The spacer gets the same size and padding as the close button, so the title label, which
     * takes the remaining width, stays centered over the bar.
     */
    private Table createTitleBar(String title, float titleHeight) {
        Table header = new Table();
        NinePatch headerBg = Assets.headerBackdrop;
        if (headerBg != null) header.setBackground(new NinePatchDrawable(headerBg));
        header.pad(0f);

        float buttonSize = titleHeight * (compact ? 0.80f : 1.02f);
        // Width-to-height ratio of the close texture, computed in float; the height is clamped to
        // at least 1 so a zero height cannot divide by zero, and the constant is used when no
        // texture is loaded.
        float aspect = Assets.closeIdleTexture != null ? Assets.closeIdleTexture.getWidth() / Math.max(1f, Assets.closeIdleTexture.getHeight()) : 0.71875f;
        float buttonWidth = buttonSize * aspect;
        // In normal mode the negative pad shifts the spacer and close button 4 units outward.
        float closePad = compact ? 15f : -4f;

        Actor spacer = new Actor();
        spacer.setTouchable(Touchable.disabled);
        titleLabel = UiHelper.createLabel(title == null ? "" : title, Color.WHITE, false, Align.center);
        titleLabel.setFontScale(1f);
        ImageButton closeBtn = createCloseButton();
        header.add(spacer).size(buttonWidth, buttonSize).left().padLeft(closePad);
        header.add(titleLabel).expand().fill().center().minWidth(0f);
        header.add(closeBtn).size(buttonWidth, buttonSize).right().padRight(closePad);
        // pack sizes the header to its content, then setHeight forces the title height and
        // validate lays the cells out again at that height.
        header.pack();
        header.setHeight(titleHeight);
        header.invalidateHierarchy();
        header.validate();
        return header;
    }

    /**
     * Builds one tappable row that switches to the active background on touch down, back to idle
     * on touch up, and runs action on click.
     */
    private Table createOptionRow(String text, Runnable action) {
        float padX = compact ? 0f : 8f;
        // In compact mode rows follow the zoomed block size instead of the fixed row height.
        float baseHeight = settings.getBlockSize() * (compact ? settings.zoomScale : 1f);
        float rowHeight = compact ? baseHeight : GameSettings.getRowHeight();
        Table row = new Table();
        row.setBackground(new NinePatchDrawable(Assets.textfieldListItemIdle));
        row.setTouchable(Touchable.enabled);
        row.pad(0f, padX, 0f, padX);

        Label label = UiHelper.createLabel(text == null ? "" : text, Color.WHITE, true, Align.center);
        label.setFontScale(1f);
        row.add(label).expandX().fillX().center().minHeight(rowHeight);

        if (Assets.listItemArrowTexture != null) {
            Image icon = new Image(new TextureRegionDrawable(new TextureRegion(Assets.listItemArrowTexture)));
            icon.setScaling(Scaling.fit);
            // Example: compact mode with scale 2 gives iconScale 3, so the arrow is 27 by 69;
            // otherwise it is 9 by 23.
            float iconScale = compact ? scale * 1.5f : 1f;
            float iconSize = 9f * iconScale;
            float iconHeight = 23f * iconScale;
            float rightPad = compact ? 16f : 4f;
            row.add(icon).size(iconSize, iconHeight).padRight(rightPad).padLeft(8f).right();
        }

        row.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                NinePatch bg = Assets.textfieldListItemActive;
                if (bg != null) row.setBackground(new NinePatchDrawable(bg));
                // Calling super keeps ClickListener's press tracking, which clicked depends on;
                // the same holds for touchUp below.
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (action != null) {
                    action.run();
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                NinePatch bg = Assets.textfieldListItemIdle;
                if (bg != null) row.setBackground(new NinePatchDrawable(bg));
                super.touchUp(event, x, y, pointer, button);
            }
        });

        row.pack();
        return row;
    }

    private void show(Stage stage, String title, List<String> messages, List<String> options) {
        // The previous popup starts its slide-out here and current is set just after, so that
        // popup's later clearDialog leaves keyboard focus with this one.
        if (current != null) current.hide();
        current = this;
        boolean android = Gdx.app.getType() == Application.ApplicationType.Android;
        boolean largeAndroid = android && GameSettings.isLargeAndroid();
        boolean smallScreen = android && !largeAndroid;
        boolean portrait = stage.getHeight() > stage.getWidth();
        // Example: a portrait stage is compact on any platform; on Android a screen that
        // isLargeAndroid accepts is compact only in portrait, any other Android screen always.
        compact = smallScreen || portrait;
        scale = compact ? 2f : 1f;

        root = new Group();
        root.setSize(stage.getWidth(), stage.getHeight());
        root.setTouchable(Touchable.enabled);
        stage.addActor(root);
        root.toFront();
        // Focus on root routes Escape and Back to the keyDown listener added at the end of show.
        stage.setKeyboardFocus(root);

        backdrop = createBackdrop(stage);
        root.addActor(backdrop);
        panel = createContent(title, messages, options, stage);
        panel.setTouchable(Touchable.enabled);
        root.addActor(panel);
        float uiScale = GameSettings.getUiScale();
        // A Group draws its scale only when transform is on, so this must precede setScale for the
        // panel and its children to appear scaled.
        panel.setTransform(true);
        panel.setScale(uiScale);
        UiHelper.applyFontScale(panel, uiScale);
        float scaledW = panel.getWidth() * uiScale;
        float scaledH = panel.getHeight() * uiScale;
        float sw = stage.getWidth();
        float sh = stage.getHeight();
        // Example: a 1280 wide stage and a 560 wide panel at uiScale 1 give targetX = round(720 *
        // 0.5) = 360.
        float targetX = Math.round((sw - scaledW) * 0.5f);
        float targetY = Math.round((sh - scaledH) * 0.5f);
        // Slide in from the right edge.
        panel.setPosition(Math.round(sw), targetY);
        panel.addAction(Actions.moveTo(targetX, targetY, 0.18f, Interpolation.smooth));

        // Re-layout whenever the stage size changes while the popup is open.
        root.addAction(new Action() {
            // Stage size at the time show ran; layoutDialog runs only when the current size
            // differs from the last one seen.
            float lw = stage.getWidth();
            float lh = stage.getHeight();

            @Override
            public boolean act(float delta) {
                // Returning true ends the action once the dialog is cleared; returning false keeps
                // it running each frame.
                if (MessagePopup.this.root == null) return true;
                float cw = stage.getWidth();
                float ch = stage.getHeight();
                if (lw != cw || lh != ch) {
                    lw = cw;
                    lh = ch;
                    layoutDialog(stage);
                }
                return false;
            }
        });

        root.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    runCancel();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Rebuilds every row. Example: options ["A", "B"] give rows sending 1 and 2, then the farewell
     * row sending 0; a null list leaves only the farewell row.
     */
    private void setOptions(List<String> values) {
        optionTable.clearChildren();
        optionTable.defaults().growX().padBottom(compact ? 2f : 0f);
        if (values == null) values = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            // idx is copied per iteration so each lambda captures its own effectively final value.
            int idx = i + 1;
            optionTable.add(createOptionRow(values.get(i), () -> selectOption(idx))).row();
        }
        optionTable.add(createOptionRow(Assets.translate(settings.getLanguage(), "id_npc_farewell"), this::selectFarewell)).row();
        optionTable.invalidateHierarchy();
    }

    private static Texture makeWhiteRegion() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        Texture t = new Texture(pm);
        pm.dispose();
        return t;
    }

    /**
     * Static entry point; show also stores the returned popup in current.
     */
    public static MessagePopup open(Stage stage, GameSettings settings, String title, List<String> messages, List<String> options, Runnable onCancel, Consumer<Integer> onSelect, Runnable onHidden) {
        MessagePopup popup = new MessagePopup(settings, onCancel, onSelect, onHidden);
        popup.show(stage, title, messages, options);
        return popup;
    }

    /**
     * Recomputes the size rule of createContent for the new stage size, stops the running move so
     * the panel jumps straight to the new center, and scales it again.
     */
    private void layoutDialog(Stage stage) {
        if (root == null || panel == null || backdrop == null) return;
        float sw = stage.getWidth();
        float sh = stage.getHeight();
        backdrop.setSize(sw, sh);
        float uiScale = GameSettings.getUiScale();
        float w;
        float h;
        if (compact) {
            w = sw * 0.95f / uiScale;
            h = sh * 0.9f / uiScale;
        } else {
            // Dividing by uiScale keeps the scaled panel within 95% of the stage, as in
            // createContent.
            float maxW = Math.min(560f, sw * 0.95f / uiScale);
            float maxH = Math.min(510f, sh * 0.95f / uiScale);
            w = maxW;
            h = maxH;
        }
        w = Math.round(w);
        h = Math.round(h);
        panel.setSize(w, h);
        panel.clearActions();
        panel.setTransform(true);
        panel.setScale(uiScale);
        UiHelper.applyFontScale(panel, uiScale);
        // Centers using the scaled size, since the panel scales from its bottom-left origin.
        float targetX = Math.round((sw - w * uiScale) * 0.5f);
        float targetY = Math.round((sh - h * uiScale) * 0.5f);
        panel.setPosition(targetX, targetY);
        panel.invalidateHierarchy();
    }

    /**
     * Only the popup held in current can be hidden; calling hide on a replaced popup does nothing.
     */
    public void hide() {
        if (root == null || current != this) return;
        // current is cleared at once, though the actors are removed only after the 0.2 s
        // slide-out, so a second hide during it does nothing.
        if (current == this) current = null;
        Stage stage = root.getStage();
        try {
            if (panel != null) {
                // Moves the panel one unscaled width left of the stage origin, then clears the
                // dialog once the move ends.
                float targetX = -panel.getWidth();
                float targetY = panel.getY();
                panel.addAction(Actions.sequence(
                    Actions.moveTo(targetX, targetY, 0.2f, Interpolation.smooth),
                    Actions.run(() -> clearDialog(stage))
                ));
            } else {
                // Without a panel everything is removed at once, taking the same steps as
                // clearDialog.
                root.remove();
                if (stage != null) stage.setKeyboardFocus(stage.getRoot());
                root = null;
                panel = null;
                backdrop = null;
                if (onHidden != null) onHidden.run();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replaces title, messages and option rows in place, without animation; show must have built
     * the tables first. The 1 passed to setLabel is libGDX's Align.center.
     */
    public void update(String title, List<String> messages, List<String> options) {
        if (titleLabel != null) {
            setLabel(titleLabel, title == null ? "" : title, Color.WHITE, false, 1);
        }
        // Old labels are removed before new ones are added, so repeated updates do not pile up
        // rows.
        messageTable.clearChildren();
        if (messages != null) {
            for (String msg : messages) {
                Label lbl = createLabel(msg);
                messageTable.add(lbl).center().growX().padBottom(compact ? 12f : 6f).row();
            }
        }
        messageTable.invalidateHierarchy();
        setOptions(options);
    }
}
