/*
 * Builds and shows list dialogs on a libGDX scene2d stage, one at a time. A Builder collects rows
 * into one Table and attaches each row's help text as it is added. build wraps the rows in a card
 * with a title bar, a vertical scroll pane, an optional yes/no row and an optional help box, and
 * returns a Popup. show closes whatever is open, records the new Popup in the static current field
 * and adds its root group, with a dimming backdrop, to the stage. closeAll removes the root
 * without running callbacks, while cancel, the back button and the yes/no buttons close first and
 * then run their action.
 */
package app.ui;

import app.assets.Assets;
import app.cache.AppCallbacks;
import app.cache.GameApp;
import app.cache.GameSettings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.function.Consumer;

/**
 * The list dialogs (options, controls, confirmations, death): built with a Builder and
 * shown one at a time.
 */
public final class Dialogs {
    /**
     * Set only by show and cleared only by closeAll; cancel and the built back button compare a
     * popup against it, so a popup that was already replaced never closes the one shown after it.
     */
    private static Popup current;

    private Dialogs() {
    }

    public static Builder builder(GameSettings settings) {
        return new Builder(settings);
    }

    /**
     * Shows the popup in place of the open one. Menus rebuild themselves through here, so the
     * old dialog goes at once and its callbacks do not run.
     */
    public static void show(Stage stage, Popup popup) {
        // closeAll removes the old root without calling its cancel, which is why the replaced
        // dialog's onCancel does not run.
        closeAll();
        current = popup;
        popup.open(stage);
    }

    /** Closes the open dialog without running its callbacks. */
    public static void closeAll() {
        if (current == null) return;
        // Clears the field before removing, so isOpen already reports false while the root leaves
        // the stage.
        Popup popup = current;
        current = null;
        popup.remove();
    }

    public static boolean isOpen() {
        return current != null;
    }

    /** Keeps the open dialog above what the screen added this frame. */
    public static void update() {
        // root is null before open and after remove; the check skips those states.
        if (current != null && current.root != null) {
            current.root.toFront();
        }
    }

    /** Runs the task on the render thread, after the current frame's input and callbacks. */
    public static void runOnMain(Runnable task) {
        Gdx.app.postRunnable(task);
    }

    /**
     * Text entry on a phone: the host's input dialog (game.callbacks) edits the field's text, and
     * its confirm runs onConfirm. Without a host dialog the field takes the on-screen keyboard.
     */
    public static void showTextInput(GameApp game, Stage stage, TextField input, Runnable onConfirm) {
        AppCallbacks callbacks = game.callbacks;
        // With no host callbacks the field falls back to scene2d keyboard focus and the platform
        // keyboard.
        if (callbacks == null) {
            stage.setKeyboardFocus(input);
            Gdx.input.setOnscreenKeyboardVisible(true);
            // Places the cursor after the existing text so typing appends to it.
            input.setCursorPosition(input.getText().length());
            return;
        }
        // The three listener methods serve as the edit, confirm and close signals; each posts its
        // work with postRunnable so the TextField and stage are only changed on the render thread.
        callbacks.setListener(new AppCallbacks.ErrorListener() {
            @Override
            public void notifyError(String text) {
                // The text while it is being edited.
                Gdx.app.postRunnable(() -> setFieldText(input, text));
            }

            @Override
            public void notifyWarning(String text) {
                // The confirmed text.
                Gdx.app.postRunnable(() -> {
                    setFieldText(input, text);
                    callbacks.onDispose();
                    // Runs after the text is set, so onConfirm reads the confirmed value from the
                    // field.
                    if (onConfirm != null) onConfirm.run();
                });
            }

            @Override
            public void notifyClose() {
                Gdx.app.postRunnable(() -> stage.unfocus(input));
            }
        });
        // Hands the host the field's current text; the listener must already be set, since its
        // methods are what write results back.
        callbacks.onError(input.getText());
    }

    private static void setFieldText(TextField input, String text) {
        // The fields are single lines.
        String cleaned = text == null ? "" : text.replace("\n", "").replace("\r", "");
        input.setText(cleaned);
        // Uses the cleaned length, not the incoming one, so the cursor stays within the text.
        input.setCursorPosition(cleaned.length());
    }

    /**
     * A built dialog: its panel and what closing it runs. Shown by Dialogs.show.
     */
    public static final class Popup {
        /**
         * The card built by Builder.build; compact picks which sizing rule layout applies.
         */
        private final Table panel;
        private final boolean compact;
        private final boolean dismissable;
        private final Runnable onCancel;
        /**
         * null until open and again after remove, which makes a second remove a no-op.
         */
        private Group root;
        /**
         * The full-stage dimmer, resized with root on every layout.
         */
        private Actor backdrop;

        private Popup(Table panel, boolean compact, boolean dismissable, Runnable onCancel) {
            this.panel = panel;
            this.compact = compact;
            this.dismissable = dismissable;
            this.onCancel = onCancel;
        }

        private void open(Stage stage) {
            root = new Group();
            root.setTouchable(Touchable.enabled);
            Image dimmer = new Image(new TextureRegionDrawable(new TextureRegion(Assets.getBlankTexture())));
            // A blank texture tinted black at 55% opacity.
            dimmer.setColor(0f, 0f, 0f, 0.55f);
            dimmer.setTouchable(Touchable.enabled);
            dimmer.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Claiming every touch on the dimmer keeps taps outside the panel from
                    // reaching actors underneath; such taps do not close the dialog.
                    return true;
                }
            });
            backdrop = dimmer;
            root.addActor(dimmer);
            panel.setTouchable(Touchable.enabled);
            root.addActor(panel);
            // Key events reach this listener only because open gives root keyboard focus at its
            // end.
            root.addListener(new InputListener() {
                @Override
                public boolean keyDown(InputEvent event, int keycode) {
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                        if (dismissable) cancel();
                        // Escape and Back are consumed even when the dialog is not dismissable, so
                        // they do not fall through to other handlers.
                        return true;
                    }
                    return false;
                }
            });
            // Lays the dialog out again whenever the stage size changes.
            root.addAction(new Action() {
                // Starting at -1 makes the first act lay out again, matching the stage size as it
                // is then.
                float lw = -1f;
                float lh = -1f;

                @Override
                public boolean act(float delta) {
                    // Returning true ends the action once the popup is removed; returning false
                    // keeps it checking every frame.
                    if (Popup.this.root == null) return true;
                    if (lw != stage.getWidth() || lh != stage.getHeight()) {
                        lw = stage.getWidth();
                        lh = stage.getHeight();
                        layout(stage);
                    }
                    return false;
                }
            });
            // Added, laid out and brought to front before taking focus, so the first frame already
            // shows it sized and on top.
            stage.addActor(root);
            layout(stage);
            root.toFront();
            stage.setKeyboardFocus(root);
        }

        /**
         * Worked example, not compact, on a 1280 by 720 stage with uiScale 2: w = min(560, 1216 /
         * 2) = 560 and maxH = min(510, 684 / 2) = 342, so the panel is at most 560 by 342 before
         * scaling and 1120 by 684 on screen.
         */
        private void layout(Stage stage) {
            float sw = stage.getWidth();
            float sh = stage.getHeight();
            root.setSize(sw, sh);
            backdrop.setSize(sw, sh);
            float uiScale = GameSettings.getUiScale();
            float w;
            float maxH;
            if (compact) {
                w = sw * 0.95f;
                maxH = sh * 0.9f;
            } else {
                w = Math.min(560f, sw * 0.95f / uiScale);
                maxH = Math.min(510f, sh * 0.95f / uiScale);
            }
            panel.setWidth(Math.round(w));
            // Short dialogs (a confirmation) take only the height they need.
            panel.setHeight(Math.round(Math.min(panel.getPrefHeight(), maxH)));
            // scene2d applies a group's scale to its children only when transform is on, so the
            // setScale below needs this.
            panel.setTransform(true);
            panel.setScale(uiScale);
            UiHelper.applyFontScale(panel, uiScale);
            // The scale origin is the bottom-left corner, so centring uses the scaled size: with
            // the numbers above, x = round((1280 - 560 * 2) / 2) = 80.
            panel.setPosition(Math.round((sw - panel.getWidth() * uiScale) * 0.5f),
                    Math.round((sh - panel.getHeight() * uiScale) * 0.5f));
            // Makes the table lay out its cells again for the new size and scale.
            panel.invalidateHierarchy();
        }

        private void remove() {
            if (root == null) return;
            Stage stage = root.getStage();
            root.remove();
            root = null;
            // Focus goes back to the stage root so keys are not sent to the removed group.
            if (stage != null) stage.setKeyboardFocus(stage.getRoot());
        }

        private void cancel() {
            // Closes only if this popup is still the one shown; onCancel runs either way.
            if (current == this) closeAll();
            if (onCancel != null) onCancel.run();
        }
    }

    /**
     * Builds a dialog: a title bar, rows (headers, toggles, selectors, options, buttons), a
     * message, yes/no buttons and a help line. Each method returns the builder.
     */
    public static final class Builder {
        private final GameSettings settings;
        private final boolean compact;
        /**
         * Every row and every addButton button goes into this one table, which build places in the
         * scroll pane.
         */
        private final Table rows = new Table();
        private String title = "";
        private boolean dismissable = true;
        private Runnable onCancel;
        private Runnable onBack;
        private String defaultHelp;
        /**
         * Consumed and cleared by the next addRow or addButton, so it applies to one row only.
         */
        private String nextHelp;
        /**
         * Created on first need by helpLabel and shared by all rows, so the one label shows
         * whichever help was set last.
         */
        private Label helpLabel;
        /**
         * null until confirm; build adds the yes/no row only when it exists.
         */
        private Table buttonRow;

        private Builder(GameSettings settings) {
            this.settings = settings;
            // Compact on phones and in portrait, as the other popups.
            boolean phone = Gdx.app.getType() == Application.ApplicationType.Android && !GameSettings.isLargeAndroid();
            this.compact = phone || Gdx.graphics.getHeight() > Gdx.graphics.getWidth();
            rows.top();
            // Rows stretch to the full width; compact rows get 2 units of space below each.
            rows.defaults().growX().padBottom(compact ? 2f : 0f);
        }

        public Builder title(String title) {
            this.title = title == null ? "" : title;
            return this;
        }

        /** A dismissable dialog has a close button and closes on Escape/Back, running onCancel. */
        public Builder setDismissable(boolean dismissable) {
            this.dismissable = dismissable;
            return this;
        }

        public Builder onCancel(Runnable onCancel) {
            this.onCancel = onCancel;
            return this;
        }

        /** Gives the title bar a back button that closes the dialog and runs this. */
        public Builder onBack(Runnable onBack) {
            this.onBack = onBack;
            return this;
        }

        /** The help line shown while no row with its own help is touched. */
        public Builder setHelp(String help) {
            this.defaultHelp = help;
            return this;
        }

        /** The help line of the next row added. */
        public Builder helpText(String help) {
            this.nextHelp = help;
            return this;
        }

        /** A wrapped, centred message. */
        public Builder setMessage(String message) {
            Table row = new Table();
            Label label = UiHelper.createLabel(message, Color.WHITE, true, Align.center);
            row.add(label).growX().pad(compact ? 15f : 10f);
            rows.add(row).row();
            return this;
        }

        /** Type 1 is a category header; type 0 a row that runs onClick. */
        public Builder addHeader(int id, int type, String label, Runnable onClick) {
            // The arrow and click handling are added only when onClick is given, so without it the
            // row is a plain label.
            Table row = createRow(type, label);
            if (onClick != null) {
                addArrow(row);
                onClick(row, type, onClick);
            }
            addRow(row);
            return this;
        }

        /** A row with a check box; each click flips it and hands the new value on. */
        public Builder addToggle(int id, String label, boolean value, Consumer<Boolean> onChange) {
            Table row = createRow(0, label);
            // Held in a one-element array because the click lambda must change it and captured
            // locals must be effectively final.
            boolean[] state = {value};
            Image box = new Image(checkbox(value));
            box.setScaling(Scaling.fit);
            // A square box 60% of the row height.
            float size = rowHeight() * 0.6f;
            row.add(box).size(size, size).padRight(compact ? 16f : 8f).right();
            onClick(row, 0, () -> {
                state[0] = !state[0];
                box.setDrawable(checkbox(state[0]));
                if (onChange != null) onChange.accept(state[0]);
            });
            addRow(row);
            return this;
        }

        /** A row showing the selected option; each click steps to the next and hands its index on. */
        public Builder addSelector(int id, String label, String[] options, int selectedIndex, Consumer<Integer> onChange) {
            Table row = createRow(0, label);
            int count = options == null ? 0 : options.length;
            // Clamps the start index: with three options, 5 becomes 2 and -1 becomes 0; with none
            // it stays 0.
            int[] index = {count == 0 ? 0 : Math.max(0, Math.min(count - 1, selectedIndex))};
            Label value = UiHelper.createLabel(selectorText(options, index[0]), Color.WHITE, false, Align.right);
            row.add(value).right().padRight(compact ? 16f : 8f);
            onClick(row, 0, () -> {
                // With no options a click does nothing and onChange is never called.
                if (count == 0) return;
                // Wraps around: from index 2 of three options the next click gives 0.
                index[0] = (index[0] + 1) % count;
                Assets.setLabelText(value, selectorText(options, index[0]));
                if (onChange != null) onChange.accept(index[0]);
            });
            addRow(row);
            return this;
        }

        /** A row with a value on its right; type 1 is highlighted. The icon may be null. */
        public Builder addOption(int id, int type, String label, Texture icon, String value, Runnable onClick) {
            // Built directly rather than through createRow so the icon can go before the label.
            Table row = new Table();
            row.setBackground(new NinePatchDrawable(background(type, false)));
            row.pad(0f, compact ? 16f : 8f, 0f, compact ? 16f : 8f);
            if (icon != null) {
                Image image = new Image(new TextureRegionDrawable(new TextureRegion(icon)));
                image.setScaling(Scaling.fit);
                float size = rowHeight() * 0.7f;
                row.add(image).size(size, size).padRight(8f);
            }
            // The label expands to fill the width, pushing the value to the right edge.
            row.add(UiHelper.createLabel(label, Color.WHITE, false, Align.left)).expandX().fillX().left().minHeight(rowHeight());
            row.add(UiHelper.createLabel(value, Color.WHITE, false, Align.right)).right();
            if (onClick != null) onClick(row, type, onClick);
            addRow(row);
            return this;
        }

        public Builder addButton(int id, String label, Runnable onClick) {
            TextButton button = UiHelper.createTextButton(label);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Unlike the confirm buttons, this one leaves the dialog open.
                    if (onClick != null) onClick.run();
                }
            });
            // Clears nextHelp itself, since buttons do not go through addRow.
            attachHelp(button, nextHelp);
            nextHelp = null;
            rows.add(button).height(rowHeight()).padTop(compact ? 8f : 4f).row();
            return this;
        }

        /**
         * Yes and no buttons under the rows. Each closes the dialog and then runs its action (may
         * be null); a null or empty label leaves its button out.
         */
        public Builder confirm(String yes, String no, Runnable onYes, Runnable onNo) {
            // Created once; further confirm calls add more buttons to the same row.
            if (buttonRow == null) {
                buttonRow = new Table();
                // growX gives each button an equal share of the width, with space between them.
                buttonRow.defaults().growX().height(rowHeight()).space(compact ? 8f : 4f);
            }
            // Yes is added before no, so it sits on the left.
            addClosingButton(yes, onYes);
            addClosingButton(no, onNo);
            return this;
        }

        public Popup build() {
            // The order of the adds below sets the vertical order: title bar, scrolling rows,
            // button row, help box.
            float pad = compact ? 8f : 10f;
            float titleHeight = compact ? GameSettings.getCompactTitleHeight() : GameSettings.getRowHeight();
            Table card = new Table();
            card.top();
            card.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
            card.pad(pad);
            // A one-element holder: the button lambdas below need the Popup, which is only created
            // at the end.
            Popup[] built = new Popup[1];

            Table header = new Table();
            if (Assets.headerBackdrop != null) header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
            float buttonSize = titleHeight * (compact ? 0.80f : 1.02f);
            // Width over height of the close texture, with Math.max guarding against a zero
            // height: a 40 by 50 texture gives 0.8, so a 50-unit button is 40 wide.
            float aspect = Assets.closeIdleTexture != null ? Assets.closeIdleTexture.getWidth() / Math.max(1f, Assets.closeIdleTexture.getHeight()) : 0.71875f;
            float buttonWidth = buttonSize * aspect;
            // Empty actors fill the side cells when there is no button, keeping the title centred
            // between equal cells.
            Actor left = new Actor();
            if (onBack != null) {
                Runnable back = onBack;
                left = imageButton(Assets.buttonBackIdleTexture, Assets.buttonBackActiveTexture, () -> {
                    // Closes only if this dialog is still shown, then runs the back action.
                    if (current == built[0]) closeAll();
                    back.run();
                });
            }
            Actor right = new Actor();
            if (dismissable) {
                // Goes through cancel, so onCancel runs just as it does for Escape.
                right = imageButton(Assets.closeIdleTexture, Assets.closeActiveTexture, () -> built[0].cancel());
            }
            header.add(left).size(buttonWidth, buttonSize).left();
            // minWidth 0 lets a long title shrink instead of pushing the side buttons out.
            header.add(UiHelper.createLabel(title, Color.WHITE, false, Align.center)).expand().fill().center().minWidth(0f);
            header.add(right).size(buttonWidth, buttonSize).right();
            card.add(header).growX().height(titleHeight).row();

            ScrollPane pane = new ScrollPane(rows);
            // Scrolls vertically only; rows keep the pane's width.
            pane.setScrollingDisabled(true, false);
            pane.setFadeScrollBars(false);
            pane.setOverscroll(false, true);
            card.add(pane).grow().padTop(8f).row();

            if (buttonRow != null) {
                card.add(buttonRow).growX().padTop(8f).row();
            }
            // The help box appears when any help was set, including a setHelp called after all
            // rows.
            if (helpLabel != null || defaultHelp != null) {
                Table helpBox = new Table();
                if (Assets.conversationBackdrop != null) helpBox.setBackground(new NinePatchDrawable(Assets.conversationBackdrop));
                helpBox.add(helpLabel()).growX().pad(compact ? 12f : 8f);
                card.add(helpBox).growX().padTop(8f).row();
            }
            // built[0] is set before the popup can be shown, so the lambdas that read it always
            // find it.
            built[0] = new Popup(card, compact, dismissable, onCancel);
            return built[0];
        }

        private float rowHeight() {
            // Compact rows scale with block size and zoom; the others use the fixed row height
            // setting.
            return compact ? settings.getBlockSize() * settings.zoomScale : GameSettings.getRowHeight();
        }

        private Table createRow(int type, String label) {
            Table row = new Table();
            row.setBackground(new NinePatchDrawable(background(type, false)));
            row.pad(0f, compact ? 16f : 8f, 0f, compact ? 16f : 8f);
            row.add(UiHelper.createLabel(label, Color.WHITE, false, Align.left)).expandX().fillX().left().minHeight(rowHeight());
            return row;
        }

        private void addRow(Table row) {
            attachHelp(row, nextHelp);
            nextHelp = null;
            rows.add(row).row();
        }

        private static NinePatch background(int type, boolean pressed) {
            // Type 1 takes the highlighted patches; any other value takes the plain ones.
            if (type == 1) {
                return pressed ? Assets.textfieldListItemHighlightedActive : Assets.textfieldListItemHighlightedIdle;
            }
            return pressed ? Assets.textfieldListItemActive : Assets.textfieldListItemIdle;
        }

        private static TextureRegionDrawable checkbox(boolean on) {
            return new TextureRegionDrawable(new TextureRegion(on ? Assets.checkboxActiveTexture : Assets.checkboxIdleTexture));
        }

        private static String selectorText(String[] options, int index) {
            // With options {Low, High} and index 1 this gives "< High >"; no options or a null
            // entry gives "< >".
            if (options == null || options.length == 0 || options[index] == null) return "< >";
            return "< " + options[index] + " >";
        }

        private void addArrow(Table row) {
            if (Assets.listItemArrowTexture == null) return;
            Image arrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.listItemArrowTexture)));
            arrow.setScaling(Scaling.fit);
            float arrowScale = compact ? 1.5f : 1f;
            // 9 by 23 units, or 13.5 by 34.5 in compact mode.
            row.add(arrow).size(9f * arrowScale, 23f * arrowScale).padLeft(8f).right();
        }

        /** The row shows its pressed background while touched and runs the action on click. */
        private static void onClick(Table row, int type, Runnable action) {
            row.setTouchable(Touchable.enabled);
            row.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Shows the pressed background on touch; touchUp restores it even if the
                    // finger left the row.
                    row.setBackground(new NinePatchDrawable(background(type, true)));
                    // The super calls keep ClickListener's press tracking, without which clicked
                    // would not fire.
                    return super.touchDown(event, x, y, pointer, button);
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    row.setBackground(new NinePatchDrawable(background(type, false)));
                    super.touchUp(event, x, y, pointer, button);
                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // ClickListener calls this only when the touch is released over the row.
                    action.run();
                }
            });
        }

        private Label helpLabel() {
            if (helpLabel == null) {
                // Starts on the default help, or empty when there is none.
                helpLabel = UiHelper.createLabel(defaultHelp == null ? "" : defaultHelp, Color.WHITE, true, Align.center);
            }
            return helpLabel;
        }

        /** Hovering or touching the actor shows its help; leaving it shows the default again. */
        private void attachHelp(Actor actor, String help) {
            // With no help of its own and no default, the actor gets no listener at all.
            if (help == null && defaultHelp == null) return;
            Label label = helpLabel();
            // An actor without its own help shows the default when touched.
            String text = help != null ? help : defaultHelp;
            actor.addListener(new InputListener() {
                @Override
                public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                    Assets.setLabelText(label, text);
                }

                @Override
                public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                    // scene2d reports mouse hover with pointer -1, so only a mouse leaving resets
                    // the text; after a touch the row's help stays shown.
                    if (pointer == -1) Assets.setLabelText(label, defaultHelp == null ? "" : defaultHelp);
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    Assets.setLabelText(label, text);
                    // Returning false leaves the touch for the row's click listener.
                    return false;
                }
            });
        }

        private void addClosingButton(String label, Runnable action) {
            // A null or empty label adds no button.
            if (label == null || label.isEmpty()) return;
            TextButton button = UiHelper.createTextButton(label);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Closes first so that an action which shows another dialog does not have that
                    // dialog closed straight after.
                    closeAll();
                    if (action != null) action.run();
                }
            });
            buttonRow.add(button);
        }

        private static ImageButton imageButton(Texture idle, Texture active, Runnable action) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            // A missing idle texture falls back to the blank one, and a missing active texture to
            // the idle one.
            Texture up = idle != null ? idle : Assets.getBlankTexture();
            style.imageUp = new TextureRegionDrawable(new TextureRegion(up));
            style.imageDown = new TextureRegionDrawable(new TextureRegion(active != null ? active : up));
            ImageButton button = new ImageButton(style);
            button.getImage().setScaling(Scaling.fit);
            // The image fills the button, scaled to fit without distortion.
            button.getImageCell().pad(0f).expand().fill();
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    action.run();
                }
            });
            return button;
        }
    }
}
