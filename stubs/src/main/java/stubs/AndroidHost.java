package stubs;

import app.cache.AppCallbacks;
import app.cache.GameApp;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.lang.reflect.Proxy;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the Android host (not an Android build: there is no Android SDK here). It runs the
 * client on the desktop LWJGL3 backend but reports ApplicationType.Android, so the client takes its
 * touch branches: the phone HUD (ChatLayoutPanel), or on a large screen the tablet HUD
 * (StageLayoutScreen; GameSettings.isLargeAndroid counts a shorter side of 600 dp or more).
 * As on a device, the window keeps its size and the screen reports the device's density. It hands
 * in the phone's native text-input bridge (GameApp.callbacks) as a plain input dialog.
 * Usage: AndroidHost [phone|tablet]; login.host, login.port and news.url as for app.DesktopLauncher.
 * Needs the client's classes: it is compiled with the client's tests (see stubs/pom.xml).
 */
public class AndroidHost extends Lwjgl3Application {
    public AndroidHost(ApplicationListener listener, Lwjgl3ApplicationConfiguration config) {
        super(listener, config);
    }

    @Override
    public ApplicationType getType() {
        // Lwjgl3Application itself reports ApplicationType.Desktop. This override is what makes
        // the client take its Android branches.
        return ApplicationType.Android;
    }

    public static void main(String[] args) {
        boolean tablet = args.length > 0 && args[0].equals("tablet");
        // A phone of 360 dp across its short side (3 px per dp), a tablet of 800 dp: the
        // density is the device's, not the desktop monitor's, which has well under 1 px per dp.
        int width = tablet ? 1280 : 1920;
        int height = tablet ? 800 : 1080;
        float density = tablet ? 1f : 3f;
        String host = System.getProperty("login.host", "127.0.0.1");
        int port = Integer.getInteger("login.port", 9191);
        System.setProperty("news.url", System.getProperty("news.url", "http://127.0.0.1:9190/news.json"));
        GameApp game = new GameApp() {
            private Graphics device;

            @Override
            public void create() {
                asDevice();
                super.create();
                // The client sizes its window from the settings; a device's screen keeps its size.
                Gdx.graphics.setWindowedMode(width, height);
            }

            @Override
            public void resize(int w, int h) {
                asDevice();
                super.resize(w, h);
            }

            @Override
            public void render() {
                asDevice();
                super.render();
            }

            /** The backend sets Gdx.graphics before every frame; the device's screen answers the density. */
            private void asDevice() {
                if (device == null) {
                    Graphics screen = Gdx.graphics;
                    device = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] {Graphics.class},
                            (proxy, method, values) -> method.getName().equals("getDensity") ? density : method.invoke(screen, values));
                }
                Gdx.graphics = device;
            }
        };
        game.settings.setLoginServer(host, port);
        game.callbacks = new TextInput();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Client (Android host stand-in, " + (tablet ? "tablet" : "phone") + ")");
        config.setWindowedMode(width, height);
        config.setResizable(false);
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
