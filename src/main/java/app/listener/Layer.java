/*
 * Declares the callbacks a listener implements to receive map and entity events. Every method
 * returns void, so the caller pushes each event and gets nothing back. With no default methods, an
 * implementation must define all twenty.
 */
package app.listener;

/**
 * Game events for the map and the entities on it: entities added, moved and removed, tile and
 * map data, and values shown on sprites.
 */
public interface Layer {
    void onStepDurationChanged(int entityId, int durationMs);
    void onTilePlaced(int tileIndex, int value);
    void onFacingChanged(int entityId, int direction);
    void onPlayerData(int first, int second, int third, int pathMode, int pathPos, int pathTile, int pathZ, int w, int xStep, int found, int draft);
    /**
     * Takes the direction as a byte, while onFacingChanged takes it as an int.
     */
    void onEntityAssigned(int slot, int tileIndex, byte direction);
    void onEntityMoved(int tileIndex);
    void onAnimationStarted(int id);
    void onTileStateChanged(int tileIndex, int state);
    void onFrameStart();
    void moveSprite(int spriteId, int value);
    void onLabelChange(int id, String text);
    /**
     * Carries a two-dimensional short grid alongside four ints; onVolumeData carries a
     * three-dimensional one alongside three ints.
     */
    void onTileData(int first, int second, int third, int fourth, short[][] data);
    void onPairUpdate(int first, int second, int third);
    void onVolumeData(int first, int second, int third, short[][][] data);
    void onNamedUpdate(int index, int value, String text);
    void onProgressValue(int index);
    void updateSprite(int id, int first, int second, int third, int fourth, int fifth,
                      int sixth, int seventh, int eighth, int ninth, int tenth, int eleventh);
    void onSpriteValue(int id, int value);
    /**
     * The position arrives packed into a single int; unpacking it is left to the implementation.
     */
    void addEntity(int entityId, int packedPosition, int typeId, String name, int variant, int group,
                   int attribute1, int attribute2, int attribute3, int attribute4, int attribute5, int attribute6,
                   int attribute7, int attribute8, int attribute9, int attribute10, int attribute11, int attribute12);
    void removeEntity(int entityId);
}
