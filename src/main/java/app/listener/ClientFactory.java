package app.listener;

import app.cache.GameApp;
import app.cache.GameSettings;

/**
 * Fábrica das instâncias do cliente de login e do cliente de jogo.
 * Cada instância é criada na primeira chamada, já com as dependências
 * (GameSettings e GameApp) injetadas.
 */
public final class ClientFactory {
    /**
     * Both clients share the same settings and services.
     */
    private final GameSettings settings; // configurações globais do jogo
    private final GameApp services; // acesso à tela ativa e dados compartilhados
    private LoginClient loginClient; // instância única do cliente de login
    private Context gameClient;  // instância única do cliente de jogo

    /**
     * @param settings configurações do jogo
     * @param services facade de serviços do jogo
     */
    public ClientFactory(GameSettings settings, GameApp services) {
        this.settings = settings;
        this.services = services;
    }

    /**
     * Retorna (ou cria) a instância do cliente de login.
     * Thread-safe; a criação acontece apenas na primeira chamada.
     */
    public synchronized LoginClient getLoginClient() {
        if (loginClient == null) {
            loginClient = new LoginClient(settings, services);
        }
        return loginClient;
    }

    /**
     * Retorna (ou cria) a instância do cliente de jogo.
     * Antes de criar a instância, obtém o cliente de login (resolvendo a
     * dependência entre os dois clientes). Thread-safe.
     */
    public synchronized Context getGameClient() {
        if (gameClient == null) {
            // Created through getLoginClient, so the login client always exists before the game
            // client. The lock is re-entrant, so the nested call is allowed.
            gameClient = new Context(settings, services, getLoginClient());
        }
        return gameClient;
    }
}
