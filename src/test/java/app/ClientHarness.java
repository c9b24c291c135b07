package app;

import app.cache.GameApp;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the real client (GameApp in an LWJGL3 window, under Xvfb where there is no
 * display) once per test JVM, as DesktopLauncher does, and runs test code on its render thread.
 * Its local data folder and preferences live under the tests' working directory (target/).
 */
public final class ClientHarness {
    /** Port of the news feed the tests may serve; the client never reaches the feed named in the code. */
    public static final int NEWS_PORT = 19190;
    /**
     * There is one client per JVM; later calls to start reuse it.
     */
    private static GameApp game;

    private ClientHarness() {
    }

    /** Starts the client once, pointed at a login server on this machine, and waits for its first screen. */
    public static synchronized GameApp start(int loginPort) throws Exception {
        // A running client only has its login server changed, and the change is made on the render
        // thread.
        if (game != null) {
            onGl(() -> {
                game.settings.setLoginServer("127.0.0.1", loginPort);
                return null;
            });
            return game;
        }
        // Set before the client starts, pointing the news feed at NEWS_PORT on this machine.
        System.setProperty("news.url", "http://127.0.0.1:" + NEWS_PORT + "/news.json");
        // Each test class starts a client of its own, with no settings (saved characters) of an earlier one.
        File[] prefs = new File("test-prefs").listFiles();
        // listFiles returns null when the folder does not exist yet.
        for (File f : prefs == null ? new File[0] : prefs) {
            f.delete();
        }
        game = new GameApp();
        game.settings.setLoginServer("127.0.0.1", loginPort);
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(800, 600);
        config.setPreferencesConfig(new File("test-prefs").getAbsolutePath(), Files.FileType.Absolute);
        // The Lwjgl3Application constructor runs the main loop and returns only on exit, so it
        // gets its own thread. The thread is a daemon so the JVM can still end.
        Thread loop = new Thread(() -> new Lwjgl3Application(game, config), "client");
        loop.setDaemon(true);
        loop.start();
        // Waits up to 30 seconds for the first screen to be set.
        waitFor(() -> game.getScreen() != null, 30000);
        return game;
    }

    /** The stubs/ folder of the stand-in servers: the stubs.dir property, else found above the working directory. */
    public static File stubsDir() {
        String dir = System.getProperty("stubs.dir");
        if (dir != null) {
            return new File(dir);
        }
        // Walks up from the working directory; getParentFile returns null at the root, which ends
        // the search.
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/packs").isDirectory()) {
                return new File(d, "stubs");
            }
        }
        throw new IllegalStateException("stubs/ not found");
    }

    /** Runs the call on the render thread and returns its result. */
    public static <T> T onGl(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The call runs on the next frame. Any throwable is passed into the future, so it reaches
        // the test thread wrapped in an ExecutionException.
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // A render thread that never gets to the call ends in a TimeoutException after 30 seconds.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the condition, checked on the render thread between frames, holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Gdx.app stays null until the application starts, so no check is posted before then.
            if (Gdx.app != null && onGl(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until the client shows a screen of the given class, and returns it. */
    public static <S extends Screen> S waitForScreen(Class<S> type, long timeoutMs) throws Exception {
        waitFor(() -> type.isInstance(game.getScreen()), timeoutMs);
        return type.cast(game.getScreen());
    }
}
