package hud;

import com.badlogic.gdx.graphics.Texture;

import java.util.function.Function;

public final class PanelMapper implements Function {
    public final float scale;
    public final boolean flag;

    public PanelMapper(float scale, boolean flag) {
        this.scale = scale;
        this.flag = flag;
    }

    @Override
    public final Object apply(Object obj) {
        // Raw Function; any input that is not a Texture fails here with ClassCastException, and the
        // fixed scale and flag are passed with every element.
        return GameScreen.createImageButton(this.scale, this.flag, (Texture) obj);
    }
}
