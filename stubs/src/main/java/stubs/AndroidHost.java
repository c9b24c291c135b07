package stubs;

import app.cache.AppCallbacks;
import app.cache.GameApp;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the Android host (not an Android build: there is no Android SDK here). It runs the
 * client on the desktop LWJGL3 backend but reports ApplicationType.Android, so the client takes its
 * touch branches: the phone HUD (ChatLayoutPanel), or on a large screen the tablet HUD
 * (StageLayoutScreen; GameSettings.isLargeAndroid counts a shorter side of 600 dp or more).
 * As on a device, the window keeps its size. It hands in the phone's native text-input bridge
 * (GameApp.callbacks) as a plain input dialog.
 * Usage: AndroidHost [phone|tablet]; login.host, login.port and news.url as for app.DesktopLauncher.
 * Needs the client's classes: it is compiled with the client's tests (see stubs/pom.xml).
 */
public class AndroidHost extends Lwjgl3Application {
    public AndroidHost(ApplicationListener listener, Lwjgl3ApplicationConfiguration config) {
        super(listener, config);
    }

    @Override
    public ApplicationType getType() {
        return ApplicationType.Android;
    }

    public static void main(String[] args) {
        boolean tablet = args.length > 0 && args[0].equals("tablet");
        // The phone's 340 px stay under 600 dp at any density from 0.6 up; the tablet's 800 px do not.
        int width = tablet ? 1280 : 740;
        int height = tablet ? 800 : 340;
        String host = System.getProperty("login.host", "127.0.0.1");
        int port = Integer.getInteger("login.port", 9191);
        System.setProperty("news.url", System.getProperty("news.url", "http://127.0.0.1:9190/news.json"));
        GameApp game = new GameApp() {
            @Override
            public void create() {
                super.create();
                // The client sizes its window from the settings; a device's screen keeps its size.
                // Posted after the client's own window limits.
                Gdx.app.postRunnable(() -> {
                    ((Lwjgl3Graphics) Gdx.graphics).getWindow().setSizeLimits(width, height, width, height);
                    Gdx.graphics.setWindowedMode(width, height);
                });
            }
        };
        game.settings.setLoginServer(host, port);
        game.callbacks = new TextInput();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Client (Android host stand-in, " + (tablet ? "tablet" : "phone") + ")");
        config.setWindowedMode(width, height);
        config.setResizable(false);
        config.setInitialVisible(false);
        new AndroidHost(game, config);
    }

    /**
     * The text-input bridge: onError opens the input with the field's text; the listener then
     * hears the confirmed text (notifyWarning) or the close (notifyClose). Showing and hiding the
     * keyboard (onCreate, onDispose) has nothing to do here: the dialog closes itself.
     */
    static final class TextInput implements AppCallbacks {
        private ErrorListener listener;

        @Override
        public void onCreate() {
        }

        @Override
        public void onError(String text) {
            ErrorListener target = listener;
            SwingUtilities.invokeLater(() -> {
                String line = JOptionPane.showInputDialog(null, "Text", text);
                if (line == null) {
                    target.notifyClose();
                } else {
                    target.notifyWarning(line);
                }
            });
        }

        @Override
        public void onDispose() {
        }

        @Override
        public void setListener(ErrorListener listener) {
            this.listener = listener;
        }
    }
}
