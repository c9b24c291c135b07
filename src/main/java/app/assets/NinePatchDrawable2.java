/*
 * Draws a texture as a nine-slice frame: four corners at fixed size, four edges stretched along
 * one axis, and a center tiled at its native pixel size. The constructor cuts the nine regions
 * once from the patch sizes, and draw lays them out for any target rectangle. The layout sizes
 * reported through the Drawable getters start from the same patch sizes and can be changed by the
 * setters, while draw always uses the constructor values.
 */
package app.assets;

import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

public class NinePatchDrawable2 implements Drawable {
    private final TextureRegion bottomLeft;
    private final TextureRegion bottomRight;
    private final TextureRegion topLeft;
    private final TextureRegion topRight;

    private final TextureRegion bottomCenter;
    private final TextureRegion topCenter;

    private final TextureRegion middleLeft;
    private final TextureRegion middleRight;
    private final TextureRegion middleCenter;
    public final Texture texture;

    /**
     * Patch sizes in pixels, fixed at construction. draw uses these, not the settable widths and
     * heights below.
     */
    private final int leftPatch;
    private final int rightPatch;
    private final int topPatch;
    private final int bottomPatch;

    private float leftWidth, rightWidth, topHeight, bottomHeight, minWidth, minHeight;

    public NinePatchDrawable2(Texture texture, int left, int right, int top, int bottom) {
        this.texture = texture;
        this.leftPatch = left;
        this.rightPatch = right;
        this.topPatch = top;
        this.bottomPatch = bottom;

        // Changes the wrap mode on the texture passed in, which affects every other user of that
        // texture.
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

        int w = texture.getWidth();
        int h = texture.getHeight();


        // Region y counts down from the texture's top row, so the bottom patches start at h -
        // bottom. For a 64x64 texture with bottom 8, they cover rows 56 to 63. left + right must
        // not exceed w, and top + bottom must not exceed h, or the center sizes go negative.
        bottomLeft = new TextureRegion(texture, 0, h - bottom, left, bottom);
        bottomRight = new TextureRegion(texture, w - right, h - bottom, right, bottom);
        topLeft = new TextureRegion(texture, 0, 0, left, top);
        topRight = new TextureRegion(texture, w - right, 0, right, top);

        bottomCenter = new TextureRegion(texture, left, h - bottom, w - left - right, bottom);
        topCenter = new TextureRegion(texture, left, 0, w - left - right, top);

        middleLeft = new TextureRegion(texture, 0, top, left, h - top - bottom);
        middleRight = new TextureRegion(texture, w - right, top, right, h - top - bottom);

        middleCenter = new TextureRegion(texture, left, top, w - left - right, h - top - bottom);

        leftWidth = left; rightWidth = right; topHeight = top; bottomHeight = bottom;
        minWidth = left + right; minHeight = top + bottom;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {

        // Corners keep their pixel size at every target size; the edges and center fill what is
        // left.
        batch.draw(bottomLeft, x, y, leftPatch, bottomPatch);
        batch.draw(bottomRight, x + width - rightPatch, y, rightPatch, bottomPatch);
        batch.draw(topLeft, x, y + height - topPatch, leftPatch, topPatch);
        batch.draw(topRight, x + width - rightPatch, y + height - topPatch, rightPatch, topPatch);


        // If width is below leftPatch + rightPatch, this is negative: the edges then draw with
        // negative width and the center draws no tiles.
        float centerWidth = width - leftPatch - rightPatch;
        batch.draw(bottomCenter, x + leftPatch, y, centerWidth, bottomPatch);
        batch.draw(topCenter, x + leftPatch, y + height - topPatch, centerWidth, topPatch);

        float middleHeight = height - topPatch - bottomPatch;
        batch.draw(middleLeft, x, y + bottomPatch, leftPatch, middleHeight);
        batch.draw(middleRight, x + width - rightPatch, y + bottomPatch, rightPatch, middleHeight);


        // The center is tiled at its native size, with partial tiles at the far edges
        int tileW = middleCenter.getRegionWidth();
        int tileH = middleCenter.getRegionHeight();

        // With centerWidth 50 and a 16-pixel tile, tilesX is 3 and extraX is 2: three full tiles,
        // then a strip 2 wide at offset 48. Any fraction of a non-integer width is truncated away.
        // The center region must be at least one pixel wide and high, since its size is the
        // divisor here.
        int tilesX = (int) (centerWidth / tileW);
        int extraX = (int) (centerWidth % tileW);

        int tilesY = (int) (middleHeight / tileH);
        int extraY = (int) (middleHeight % tileH);

        float drawStartX = x + leftPatch;
        float drawStartY = y + bottomPatch;

        for (int ty = 0; ty < tilesY; ty++) {
            float drawY = drawStartY + (ty * tileH);
            for (int tx = 0; tx < tilesX; tx++) {
                batch.draw(middleCenter, drawStartX + (tx * tileW), drawY, tileW, tileH);
            }
            if (extraX > 0) {
                // The whole tile region is scaled into the narrower strip rather than cropped.
                batch.draw(middleCenter, drawStartX + (tilesX * tileW), drawY, extraX, tileH);
            }
        }

        // The leftover top row, extraY high, is drawn the same way, with tiles squeezed
        // vertically.
        if (extraY > 0) {
            float drawY = drawStartY + (tilesY * tileH);
            for (int tx = 0; tx < tilesX; tx++) {
                batch.draw(middleCenter, drawStartX + (tx * tileW), drawY, tileW, extraY);
            }
            if (extraX > 0) {
                batch.draw(middleCenter, drawStartX + (tilesX * tileW), drawY, extraX, extraY);
            }
        }
    }

    /**
     * These sizes only drive widget layout; changing them through the setters does not alter what
     * draw paints.
     */
    @Override public float getBottomHeight() { return bottomHeight; }
    @Override public float getLeftWidth() { return leftWidth; }
    @Override public float getMinHeight() { return minHeight; }
    @Override public float getMinWidth() { return minWidth; }
    @Override public float getRightWidth() { return rightWidth; }
    @Override public float getTopHeight() { return topHeight; }

    @Override public void setBottomHeight(float bottomHeight) { this.bottomHeight = bottomHeight; }
    @Override public void setLeftWidth(float leftWidth) { this.leftWidth = leftWidth; }
    @Override public void setMinHeight(float minHeight) { this.minHeight = minHeight; }
    @Override public void setMinWidth(float minWidth) { this.minWidth = minWidth; }
    @Override public void setRightWidth(float rightWidth) { this.rightWidth = rightWidth; }
    @Override public void setTopHeight(float topHeight) { this.topHeight = topHeight; }
}
