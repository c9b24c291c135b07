/*
 * Keeps a position, a flag and a scale, and builds a button actor through
 * ChatPanel.createButtonActor from any drawable and click listener it is given.
 */
package hud;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.function.BiFunction;

public final class DrawableClickFunction implements BiFunction<Drawable, ClickListener, Actor> {
    public final boolean flag;
    public final float x, y, scale;
    public DrawableClickFunction(float x, float y, boolean flag, float scale) {this.x = x; this.y = y; this.flag = flag; this.scale = scale;}
    /**
     * Each call creates a new actor with the same fixed position, flag and scale.
     */
    @Override public final Actor apply(Drawable drawable, ClickListener clickListener) {
        return ChatPanel.createButtonActor(this.x, this.y, this.flag, this.scale, drawable, clickListener);}
}
