package app;

import app.cache.GameApp;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start: runs the game client in an LWJGL3 window.
 * The login server and the news feed are pointed at this machine unless the system properties
 * login.host, login.port and news.url say otherwise (the stand-in servers in stubs/ listen there).
 */
public class DesktopLauncher {
   public static void main(String[] args) {
      String host = System.getProperty("login.host", "127.0.0.1");
      // Integer.getInteger falls back to 9191 when login.port is unset or not a valid integer.
      int port = Integer.getInteger("login.port", 9191);
      // Written back as a system property so later readers of news.url see the default too.
      System.setProperty("news.url", System.getProperty("news.url", "http://127.0.0.1:9190/news.json"));
      GameApp game = new GameApp();
      game.settings.setLoginServer(host, port);
      Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
      config.setTitle("Client");
      config.setWindowedMode(800, 600);
      // GameApp shows the window itself once the first frame has run.
      config.setInitialVisible(false);
      new Lwjgl3Application(game, config);
   }
}
