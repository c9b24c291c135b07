/*
 * Checks that two kinds of error bring up CrashScreen: an exception thrown in a screen's render,
 * and an uncaught exception on a separate thread. In the render case the test also expects exactly
 * one new log file under the local crashes folder, holding the message. Both tests share the
 * harness client, and CrashHandler's private static crashing flag is cleared after each test by
 * reflection.
 */
package app.cache;

import app.ClientHarness;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.files.FileHandle;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrashHandlerTest {
    // Only the first crash of a run is handled; the other tests share this client.
    @AfterEach
    void allowTheNextCrash() throws Exception {
        // The field is private and static, so it is read with get(null) once it has been made
        // accessible.
        Field crashing = CrashHandler.class.getDeclaredField("crashing");
        crashing.setAccessible(true);
        ((AtomicBoolean) crashing.get(null)).set(false);
    }

    @Test
    void errorInAScreensRenderShowsTheCrashScreenAndWritesTheLog() throws Exception {
        GameApp game = ClientHarness.start(1);
        // The files are counted beforehand because earlier runs may have left logs, so the check
        // is on the growth of one.
        int logsBefore = ClientHarness.onGl(() -> Gdx.files.local("crashes").list().length);
        ClientHarness.onGl(() -> {
            // This screen throws on every frame, so the first render after setScreen fails.
            game.setScreen(new ScreenAdapter() {
                @Override
                public void render(float delta) {
                    throw new IllegalStateException("render failed in test");
                }
            });
            return null;
        });
        ClientHarness.waitForScreen(CrashScreen.class, 10000);

        FileHandle[] logs = ClientHarness.onGl(() -> Gdx.files.local("crashes").list());
        assertEquals(logsBefore + 1, logs.length);
        boolean reported = false;
        for (FileHandle log : logs) {
            // Any file may hold the message, so every log is read, and |= keeps a true once it has
            // been found.
            reported |= log.readString("UTF-8").contains("render failed in test");
        }
        assertTrue(reported);
    }

    @Test
    void errorOnAnotherThreadShowsTheCrashScreen() throws Exception {
        GameApp game = ClientHarness.start(1);
        ClientHarness.onGl(() -> {
            game.setScreen(new ScreenAdapter());
            return null;
        });
        Thread worker = new Thread(() -> {
            // Nothing in the thread catches this exception, so it goes to the JVM's
            // uncaught-exception handling, not to the render loop.
            throw new IllegalStateException("worker failed in test");
        });
        worker.start();
        // Joining makes sure the thread has thrown and ended before the wait for the crash screen
        // begins.
        worker.join();
        ClientHarness.waitForScreen(CrashScreen.class, 10000);
    }
}
