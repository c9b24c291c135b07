package hud;

import com.badlogic.gdx.graphics.Texture;

import java.util.function.Function;

public final class PanelMapper implements Function {
    public final float size;
    public final boolean stretch;

    public PanelMapper(float size, boolean stretch) {
        this.size = size;
        this.stretch = stretch;
    }

    @Override
    public final Object apply(Object obj) {
        // Raw Function; any input that is not a Texture fails here with ClassCastException, and the
        // fixed size and stretch flag are passed with every element.
        return GameScreen.createImageButton(this.size, this.stretch, (Texture) obj);
    }
}
