/*
 * Keeps per-button effect state for a row of image buttons addressed by skill numbers. applyEffect
 * attaches a CountdownBar child over a button and records it in overlayActors, and the bar calls
 * back into clearEffect when its timer ends; resetButton detaches any recorded bar early.
 * setButtonState swaps the button's icon for a state icon, or for state 0 goes through
 * restoreButton, which puts back the drawables passed to the constructor. The drawable arrays
 * share the buttons' index, so they need at least as many entries as there are buttons.
 */
package app.ui;

import com.badlogic.gdx.math.MathUtils;

import com.badlogic.gdx.utils.Scaling;

import app.assets.Assets;
import app.assets.TintedEffectAnimation;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Manages timed state effects applied to {@link ImageButton}s. An effect is
 * a bar drawn on top of the button that shows either a running countdown or
 * a fixed progress value, and may disable the button while active.
 */
public class ButtonStateController
{
    private final ImageButton[] buttons;
    /**
     * One slot per button, so every index below the buttons length is valid.
     */
    private final Actor[] overlayActors;
    private final Drawable[] upDrawables;
    private final Drawable[] downDrawables;
    private final int[] effectStates;

    public ButtonStateController(ImageButton[] buttons, Drawable[] upDrawables, Drawable[] downDrawables)
    {
        this.buttons = buttons;
        this.overlayActors = new Actor[buttons.length];
        this.effectStates = new int[buttons.length];
        this.upDrawables = upDrawables;
        this.downDrawables = downDrawables;
    }

    /**
     * Run by the bar itself on completion; the bar removes itself from its parent right after, so
     * only the button and the slot are reset here.
     */
    private void clearEffect(int index)
    {
        buttons[index].setDisabled(false);
        overlayActors[index] = null;
    }

    public void resetButton(int skill)
    {
        // Skill numbers start at 101, so skill 103 addresses index 2; anything outside the buttons
        // range is ignored.
        int i = skill - 101;
        if (i < 0 || i >= buttons.length) return;

        if (overlayActors[i] != null)
        {
            overlayActors[i].remove();
            overlayActors[i] = null;
        }
        buttons[i].setDisabled(false);
    }

    public void restoreButton(int skill)
    {
        int i = skill - 101;
        if (i < 0 || i >= buttons.length) return;

        effectStates[i] = 0;
        ImageButton.ImageButtonStyle style = buttons[i].getStyle();
        style.imageUp   = upDrawables[i];
        style.imageDown = downDrawables[i];
        buttons[i].setStyle(style);
        buttons[i].getImage().setDrawable(null);
        // Runs after the style change so that any bar still attached is removed and the button is
        // re-enabled.
        resetButton(skill);
    }

    public void applyEffect(int skill, int kind, int duration)
    {
        // Clears any previous bar first, so even an unknown kind that returns from the switch
        // below still removes an old effect.
        resetButton(skill);
        int i = skill - 101;
        if (i < 0 || i >= buttons.length) return;

        Color color = Color.WHITE;
        float progress = 0f;

        switch (kind)
        {
            case 1:
            case 4:
                color = kind == 1 ? Color.RED : Color.GREEN;
                buttons[i].setDisabled(true);
                break;
            case 5:
                color = Color.GREEN;
                // Kind 5 reads duration as a percentage: 40 gives progress 0.4, and 150 is clamped
                // to 1; duration is zeroed because the bar never counts down for this kind.
                progress = MathUtils.clamp(duration / 100f, 0f, 1f);
                duration = 0;
                buttons[i].setDisabled(false);
                break;
            default:
                return;
        }

        ImageButton button = buttons[i];
        // Eight percent of the button height, capped at 6: a 50-high button gets 4, a 100-high one
        // gets 6.
        float barHeight = Math.min(6f, button.getHeight() * 0.08f);
        Actor bar = new CountdownBar(kind, color, duration, progress, () -> clearEffect(i));

        bar.setTouchable(Touchable.disabled);
        // The 4 units taken off the width and the 2-unit offset leave an equal 2-unit gap on the
        // left and right.
        bar.setSize(button.getWidth() - 4, barHeight);
        bar.setPosition(2, 2);
        button.addActor(bar);
        bar.toFront();

        overlayActors[i] = bar;
    }

    public void setButtonState(int skill, int state, int locked)
    {
        if (state == 0)
        {
            restoreButton(skill);
            return;
        }

        int i = skill - 101;
        if (i < 0 || i >= buttons.length) return;

        effectStates[i] = state;

        ImageButton button = buttons[i];
        button.getImage().setScaling(Scaling.fit);
        button.getImageCell().expand().center();

        ImageButton.ImageButtonStyle style = button.getStyle();
        TintedEffectAnimation icon = Assets.iconLoader != null ? Assets.iconLoader.getIcon(state) : null;

        if (icon != null)
        {
            // Only the icon's frame at time 0 is shown, and the same drawable serves both the up
            // and down look.
            TextureRegionDrawable tex = new TextureRegionDrawable(icon.spriteAt(0f));
            style.imageUp = tex;
            style.imageDown = tex;
        }
        else
        {
            style.imageUp   = upDrawables[i];
            style.imageDown = downDrawables[i];
        }

        button.setStyle(style);
        button.getImage().setSize(button.getWidth(), button.getHeight());
        button.getImage().setPosition(0, 0);

        // Any positive locked value disables the button; zero or below enables it.
        if (locked > 0) button.setDisabled(true);
        else button.setDisabled(false);
    }
}
