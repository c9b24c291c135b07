package app.listener;

public interface ClientListener {
    void onItemAdded(int some);
    void onItemRemoved(int slot);
    void onChatMessage(String message);
    /**
     * The player's health, mana, lives, cooldowns and level.
     */
    void onEntityUpdate(int health, int maxHealth, int mana, int maxMana, int lives, long cooldownMs, long durationMs, long remainingMs, int manaCooldown, int level);
    void onNamedValue(String message, String value);
    void onTileChanged(int x, int z, int tile);
    void onPositionSet(int x, int z);
    void onStringPair(String message, String value);
    void onStateChanged(int state);
    void onFlagSet(int flag);
    void onCounterChanged(int some, int value);
    void onHealthChanged(int health);
    void onTimeChanged(int time);
    void onScoreChanged(int score);
    void onRangeUpdate(long min, long max);
    void onSoundPlayed(int soundId);
    void onMapChanged(int mapId, int x, int z);
    /**
     * x and z give the origin, w and h the size.
     */
    void onRegionChanged(int x, int z, int w, int h);
}
