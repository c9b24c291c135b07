/*
 * Declares the callbacks a listener implements to receive game state as plain values: player stats
 * and changes to health, gold, diamonds, experience and mana cooldown, chat and private messages,
 * tile changes and per-entity bar percentages.
 */
package app.listener;

public interface ClientListener {
    void onItemAdded(int some);
    void onPlayerStepDurationChanged(int durationMs);
    void onOwnMessage(String text);
    /**
     * The player's health, mana, lives, cooldowns and level.
     */
    void onPlayerStats(int health, int maxHealth, int mana, int maxMana, int lives, long cooldownMs, long durationMs, long remainingMs, int manaCooldown, int level);
    void onChatMessage(String sender, String text);
    void onTileChanged(int x, int z, int tile);
    void onHealthBarChanged(int entityId, int percent);
    void onPrivateMessage(String sender, String text);
    void onPlayerFacingChanged(int direction);
    void onDiamondsChanged(int diamonds);
    void onTargetHealthChanged(int entityId, int percent);
    void onStatusFlagsChanged(int flags);
    void onManaCooldownChanged(int cooldown);
    void onGoldChanged(int gold);
    void onExperienceChanged(long current, long max);
    void onHealthChanged(int health);
    /**
     * Sends two percentages for one entity in a single call, where onHealthBarChanged and
     * onTargetHealthChanged each send one.
     */
    void onDualBarsChanged(int entityId, int healthPercent, int manaPercent);
    /**
     * Two bar percentages and a rank for the entity.
     */
    void onTripleBarsChanged(int entityId, int firstPercent, int secondPercent, int rank);
}
