/*
 * Runs the application. create installs the crash handler, loads saved settings, applies graphics
 * and window size, starts asset loading, shows the splash screen and posts the desktop window
 * limits for a later frame. render delegates to the current screen, sends anything it throws to
 * CrashHandler, and on Android sleeps to keep to the frame rate limit. dispose saves a large
 * enough desktop window size, flushes the log sink, and releases the screen and the assets.
 */
package app.cache;

import app.assets.Assets;

import app.listener.ClientFactory;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;

import hud.LoginDialog;
import hud.SplashScreen;

public class GameApp extends Game {
   public final GameSettings settings = new GameSettings();
   /**
    * Field order matters: settings is initialised above this line, so the factory receives the
    * real settings object and not null.
    */
   private final ClientFactory clientFactory = new ClientFactory(this.settings, this);
   public AppCallbacks callbacks;
   public Logger logSink;
   private LoginDialog loginDialog;
   private long lastFrameNanos;

   public GameApp() {
      // NONE is a no-op sink, so the logSink.flush call in dispose needs no null check unless
      // another sink is assigned.
      this.logSink = Logger.NONE;
      this.lastFrameNanos = 0L;
   }

   // Desktop (LWJGL3) only: shows the window and sets its minimum size to 800x600 via reflection
   private static void applyWindowLimits() {
      try {
         // Reflection keeps this class loadable without the LWJGL3 backend; on any other graphics
         // backend the isInstance check returns early.
         Class<?> graphicsClass = Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics");
         if (!graphicsClass.isInstance(Gdx.graphics)) {
            return;
         }

         Object lwjglWindow = graphicsClass.getMethod("getWindow").invoke(Gdx.graphics);
         lwjglWindow.getClass().getMethod("setVisible", Boolean.TYPE).invoke(lwjglWindow, true);
         long handle = (Long) lwjglWindow.getClass().getMethod("getWindowHandle").invoke(lwjglWindow);
         Class<?> glfwClass = Class.forName("org.lwjgl.glfw.GLFW");
         // Minimum size 800x600; -1 is GLFW_DONT_CARE, which leaves the maximum size unlimited.
         glfwClass.getMethod("glfwSetWindowSizeLimits", long.class, int.class, int.class, int.class, int.class).invoke(null, handle, 800, 600, -1, -1);
      } catch (Throwable ignored) {
      }
   }

   @Override
   public void create() {
      CrashHandler.install(this);
      ConfigManager.loadSettings(this.settings);
      // The Back key is caught by the app instead of being handled by the system.
      Gdx.input.setCatchKey(Input.Keys.BACK, true);
      this.settings.applyGraphics();

      try {
         Gdx.graphics.setWindowedMode(this.settings.getWindowWidth(), this.settings.getWindowHeight());
      } catch (Throwable e) {
         Gdx.app.log("Game", "Falha ao aplicar resolu\u00e7\u00e3o", e);
      }

      Assets.queueAssets(this.settings);
      Assets.loadUiAssets(this.settings);
      this.setScreen(new SplashScreen(this));
      // Posted, so it runs on a later frame after create returns.
      Gdx.app.postRunnable(() -> applyWindowLimits());
   }

   @Override
   public void dispose() {
      if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
         int currentWidth = Gdx.graphics.getWidth();
         int currentHeight = Gdx.graphics.getHeight();
         // Smaller sizes are not saved, which matches the 800x600 minimum set in
         // applyWindowLimits.
         if (currentWidth >= 800 && currentHeight >= 600) {
            this.settings.setWindowWidth(currentWidth);
            this.settings.setWindowHeight(currentHeight);
            ConfigManager.saveSettings(this.settings);
         }
      }

      this.logSink.flush();
      super.dispose();
      Assets.disposeAll();
   }

   @Override
   public void render() {
      try {
         super.render();
      } catch (Throwable e) {
         // Any Throwable from the current screen, errors included, goes to CrashHandler together
         // with the render thread.
         CrashHandler.handleCrash(this, Thread.currentThread(), e);
      }

      // Android: sleep out the rest of the frame to honour the frame rate limit
      if (Gdx.app.getType() == Application.ApplicationType.Android) {
         int targetFps = this.settings.getFrameRateLimit();
         if (targetFps > 0) {
            // Example: a limit of 60 gives 16,666,666 ns per frame; if 10 ms have passed since the
            // last frame ended, it sleeps 6 ms plus 666,666 ns.
            long targetFrameNanos = 1000000000L / targetFps;
            long elapsed = System.nanoTime() - this.lastFrameNanos;
            long sleepNanos = targetFrameNanos - elapsed;
            if (sleepNanos > 0L) {
               try {
                  Thread.sleep(sleepNanos / 1000000L, (int)(sleepNanos % 1000000L));
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
               }
            }
         }

         // Stamped after the sleep, so the next frame's elapsed time includes that frame's own
         // render work.
         this.lastFrameNanos = System.nanoTime();
      }
   }

   public ClientFactory getClientFactory() {
      return this.clientFactory;
   }

   public LoginDialog getLoginDialog() {
      return this.loginDialog;
   }

   public GameSettings getSettings() {
      return this.settings;
   }

   /**
    * Changes the screen on the next frame, outside the current screen's own code.
    */
   public void execute(Screen screen) {
      Gdx.app.postRunnable(() -> this.setScreen(screen));
   }

   public void setLoginDialog(LoginDialog dialog) {
      this.loginDialog = dialog;
   }
}
