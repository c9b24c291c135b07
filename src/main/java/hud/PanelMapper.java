package hud;

import q.l_2;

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
        // Raw Function; any input that is not an l_2 fails here with ClassCastException, and the
        // fixed scale and flag are passed with every element.
        return Transformer.transform(this.scale, this.flag, (l_2) obj);
    }
}
