/*
 * Callbacks for a changed rectangular area and for one drawn tile.
 */
package app.listener;

public interface SpriteListener {
    void onAreaChanged(int x, int y, int w, int h);
    void onTileDrawn(int x, int y, int tile);
}
