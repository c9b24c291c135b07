package hud;

/** Applies an entity update to the game screen on the render thread. */
public final class EntityUpdateTask implements Runnable {
	public final GameScreen screen;
	public final int a;
	public final int b;
	public final int c;
	public final int d;
	public final int e;
	public final long f;
	public final long g;
	public final long h;
	public final int i;
	public final int j;

	public EntityUpdateTask(GameScreen screen, int a, int b, int c, int d, int e, long f, long g, long h, int i, int j) {
		this.screen = screen;
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
		this.g = g;
		this.h = h;
		this.i = i;
		this.j = j;
	}

	@Override
	public final void run() {
		// The values are passed on as received.
		GameScreen.flushEvent(screen, a, b, c, d, e, f, g, h, i, j);
	}
}
