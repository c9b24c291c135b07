package app.ui;

import app.assets.Assets;
import app.cache.GameSettings;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;

/**
 * Static helpers shared by the screens and dialogs: labels and buttons in the font that fits their
 * text, font scaling under a scaled panel, the menu backdrop, and a few id and text helpers.
 */
public final class UiHelper {

    // Every key char lies in U+0100..U+01FF, so a masked ASCII char never becomes a control char.
    private static final String MASK_KEY = "\u0153\u01B7\u012D\u01E8\u0169\u019A";

    private UiHelper() {
    }

    /**
     * A label in the font chosen for its text (Assets.getFont), in the given colour, wrap and
     * alignment.
     */
    public static Label createLabel(String text, Color color, boolean wrap, int align) {
        // A null text is shown as an empty label, and its font is chosen for the empty string.
        if (text == null) text = "";
        Label label = new Label(text, new Label.LabelStyle(Assets.getFont(text), color));
        label.setWrap(wrap);
        label.setAlignment(align);
        return label;
    }

    /**
     * A text button on the default button nine-patches, with its text centred on one line.
     */
    public static TextButton createTextButton(String text) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = Assets.getFont(text != null ? text : "");
        if (Assets.buttonDefault != null) {
            style.up = new NinePatchDrawable(Assets.buttonDefault);
            // Hover reuses the idle patch. Without a default patch, up and over stay null and the
            // button draws only its text.
            style.over = style.up;
        }
        if (Assets.buttonDefaultActive != null) {
            style.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        } else {
            // Without an active patch the pressed look falls back to the idle one.
            style.down = style.up;
        }
        TextButton button = new TextButton(text == null ? "" : text, style);
        button.getLabel().setAlignment(Align.center);
        button.getLabel().setWrap(false);
        return button;
    }

    /**
     * Sets the button text and switches its label to the font for that text's script.
     */
    public static void setButtonText(TextButton button, String text) {
        if (button == null) return;
        Assets.setLabelText(button.getLabel(), text);
    }

    /**
     * The fonts are built at the screen density, so text under a panel drawn with setScale(scale)
     * is scaled back by 1/scale. The value is set, not multiplied, so layouts may call this again.
     */
    public static void applyFontScale(Actor root, float scale) {
        // A zero or negative scale would divide by zero or mirror the text, so such a call changes
        // nothing.
        if (root == null || scale <= 0f) return;
        // Every Label in the tree is counter-scaled, for example 0.5 under a panel at scale 2.
        // Other actors are only walked through.
        if (root instanceof Label) {
            ((Label) root).setFontScale(1f / scale);
        }
        if (root instanceof Group) {
            for (Actor child : ((Group) root).getChildren()) {
                applyFontScale(child, scale);
            }
        }
    }

    /**
     * Sets the font scale to baseScale and shrinks it just enough for the text to fit maxWidth.
     */
    public static void fitLabelScale(Label label, float maxWidth, float baseScale) {
        if (label == null) return;
        // The base scale is set first so the width is measured at the base and not at a shrink
        // left by an earlier call.
        label.setFontScale(baseScale);
        float width = label.getPrefWidth();
        // A maxWidth of zero or less means no limit.
        if (maxWidth > 0f && width > maxWidth) {
            // Example: pref width 200 at base 1 and maxWidth 150 give scale 0.75.
            label.setFontScale(baseScale * maxWidth / width);
        }
    }

    /**
     * Draws the texture centred on the viewport, scaled to cover all of it. The batch must be
     * between begin and end.
     */
    public static void drawCentered(Batch batch, Texture texture, float viewportWidth, float viewportHeight) {
        if (batch == null || texture == null) return;
        // The larger ratio covers the whole viewport and crops the rest. Example: an 800x600
        // viewport and a 400x400 texture give scale 2, so the texture is drawn 800x800 at y -100.
        float scale = Math.max(viewportWidth / texture.getWidth(), viewportHeight / texture.getHeight());
        float width = texture.getWidth() * scale;
        float height = texture.getHeight() * scale;
        batch.draw(texture, (viewportWidth - width) * 0.5f, (viewportHeight - height) * 0.5f, width, height);
    }

    public static String capitalizeFirst(String text) {
        // Null and empty text are returned as they are.
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Masks the text char by char with a repeating key. Applying it twice gives the text back.
     */
    public static String xorWithKey(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            // The key repeats every MASK_KEY.length() chars. With six key chars, text char 6 uses
            // key char 0 again. The result always has the same length as the text.
            sb.append((char) (text.charAt(i) ^ MASK_KEY.charAt(i % MASK_KEY.length())));
        }
        return sb.toString();
    }

    /**
     * True when the look id is a creature, drawn from the mob loader instead of outfit layers.
     * Creature and outfit ids come from different packs, so a mob entry decides it.
     */
    public static boolean isMobId(int typeId) {
        // With no mob loader, no id counts as a creature.
        return Assets.mobLoader != null && Assets.mobLoader.get(typeId) != null;
    }

    /**
     * The sub-outfit id for an effect code, or -1 when the code carries none (0 and 1) or the
     * sub-outfits are not loaded.
     */
    public static int subOutfitIdFromCode(int code) {
        // Any other code is returned unchanged as the sub-outfit id.
        if (code == 0 || code == 1 || Assets.subOutfitLoader == null) return -1;
        return code;
    }

    /**
     * Base size of one item cell: a tile, which is what an outfit preview shows.
     */
    public static float getItemHeight(GameSettings settings) {
        return settings.getBlockSize();
    }

    /**
     * Gap between grid cells: a sixth of the cell size (10 for a 60 cell).
     */
    public static float computeMargin(float size) {
        // Rounded, so sizes that don't divide by 6 still give a whole gap: 50 gives 8.
        return Math.round(size / 6f);
    }
}
