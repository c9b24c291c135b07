/*
 * Carries one snapshot of the player's numbers as a Runnable; run passes them unchanged, with the
 * screen as first argument, to the static GameScreen.applyPlayerState. All fields are final, so
 * the values fixed at construction are the ones applied, however late the task runs.
 */
package hud;

/** Applies the player's stats to the game screen on the render thread. */
public final class EntityUpdateTask implements Runnable {
	public final GameScreen screen;
	public final int health;
	public final int maxHealth;
	public final int mana;
	public final int maxMana;
	public final int lives;
	public final long cooldownMs;
	public final long durationMs;
	public final long remainingMs;
	public final int manaCooldown;
	public final int level;

	public EntityUpdateTask(GameScreen screen, int health, int maxHealth, int mana, int maxMana, int lives, long cooldownMs, long durationMs, long remainingMs, int manaCooldown, int level) {
		this.screen = screen;
		this.health = health;
		this.maxHealth = maxHealth;
		this.mana = mana;
		this.maxMana = maxMana;
		this.lives = lives;
		this.cooldownMs = cooldownMs;
		this.durationMs = durationMs;
		this.remainingMs = remainingMs;
		this.manaCooldown = manaCooldown;
		this.level = level;
	}

	@Override
	public final void run() {
		// The values are passed on as received.
		GameScreen.applyPlayerState(screen, health, maxHealth, mana, maxMana, lives, cooldownMs, durationMs, remainingMs, manaCooldown, level);
	}
}
