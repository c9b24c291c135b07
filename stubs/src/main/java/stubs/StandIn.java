package stubs;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the stand-in servers on this machine (none of them is the real one): the login server
 * (default port 9191), the game server (9192) and the news feed (9190).
 * Options: --login-port N, --game-port N, --news-port N, --worlds 200,201, --motd "text".
 */
public class StandIn {
    public static void main(String[] args) throws Exception {
        int loginPort = 9191;
        int gamePort = 9192;
        int newsPort = 9190;
        Set<Integer> worlds = new HashSet<>(Set.of(200));
        String motd = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--login-port" -> loginPort = Integer.parseInt(args[i + 1]);
                case "--game-port" -> gamePort = Integer.parseInt(args[i + 1]);
                case "--news-port" -> newsPort = Integer.parseInt(args[i + 1]);
                case "--worlds" -> {
                    worlds.clear();
                    for (String w : args[i + 1].split(",")) {
                        worlds.add(Integer.parseInt(w.trim()));
                    }
                }
                case "--motd" -> motd = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        File dir = new File("packs").isDirectory() ? new File(".") : new File("stubs");
        NewsServer news = new NewsServer(newsPort, new File(dir, "news.json"));
        LoginServer login = new LoginServer(loginPort, new File(dir, "packs"), worlds, "127.0.0.1", gamePort, motd);
        GameServer game = new GameServer(gamePort, new File(dir, "packs"));
        new Thread(game, "game-server").start();
        System.out.println("stand-in login server on " + login.getPort() + ", game server on " + game.getPort() + ", news on " + news.getPort());
        login.run();
    }
}
