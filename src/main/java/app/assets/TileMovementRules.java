package app.assets;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;
import app.listener.ActionEvent;
import app.listener.PackState;
import hud.GameScreen;

/**
 * Encapsula as regras de movimento/navegação baseadas nas propriedades
 * dos tiles vizinhos.
 *
 * Atualmente contém:
 *  - canStep
 *  - canClimbInto
 *  - canJumpInto
 *  - isBlockingTile
 *  - isSlowTile
 */
public class TileMovementRules {

    /** IDs de tiles considerados bloqueantes. */
    private static final IntSet blockingTiles;
    /** IDs de tiles considerados lentos. */
    private static final IntSet slowTiles;

    static {
        blockingTiles = new IntSet();
        blockingTiles.addAll(
                2586,
                2588,
                2590,
                2592,
                2594,
                6965,
                5583,
                6312,
                6058,
                5570,
                6148,
                6966
        );

        slowTiles = new IntSet();
        slowTiles.addAll(
                2587,
                2589,
                2591,
                2593,
                6967
        );
    }

    private final GameScreen world;
    /**
     * Shared reusable position, so this class is not thread-safe and results from stepInDirection
     * are overwritten by the next call.
     */
    private final ActionEvent scratchPos = new ActionEvent(0, 0, 0);

    public TileMovementRules(GameScreen world) {
        this.world = world;
    }

    // ── Helpers internos ─────────────────────────────────────────────── //

    /**
     * Retorna a posição do tile na direção dada relativa a {@code from}
     * (códigos 100 a 103); para outros códigos retorna {@code from}.
     */
    private ActionEvent stepInDirection(ActionEvent from, byte direction) {
        int x = from.getX(), y = from.getY(), z = from.getZ();
        switch (direction) {
            case 100 -> this.scratchPos.set(x, y - 1, z);
            case 101 -> this.scratchPos.set(x + 1, y, z);
            case 102 -> this.scratchPos.set(x, y + 1, z);
            case 103 -> this.scratchPos.set(x - 1, y, z);
            default -> { return from; }
        }
        return this.scratchPos;
    }

    // ── Regras públicas ──────────────────────────────────────────────── //

    /**
     * Retorna {@code true} quando o Player pode caminhar para a direção dada.
     * <p>
     * Regra: se algum ID do tile de destino for PINGPONG ou espelhado, é
     * caminhável; senão, qualquer ID com bit BLOCKING bloqueia o caminho.
     */
    public boolean canStep(ActionEvent from, byte direction) {
        ActionEvent target = stepInDirection(from, direction);
        PackState ground = world.findTile(target.getX(), target.getY(), target.getZ());
        if (ground == null) return false;

        IntArray ids = ground.getEntries();

        for (int i = 0; i < ids.size; i++) {
            // Ids with no entry in tileLoader are ignored by every rule.
            SubOutfitAnimation prop = Assets.tileLoader.getTile(ids.get(i));
            if (prop != null && prop.isPingPong()) return true;
        }
        for (int i = 0; i < ids.size; i++) {
            SubOutfitAnimation prop = Assets.tileLoader.getTile(ids.get(i));
            if (prop != null && prop.isMirrored()) return true;
        }

        for (int i = 0; i < ids.size; i++) {
            SubOutfitAnimation prop = Assets.tileLoader.getTile(ids.get(i));
            if (prop != null && prop.isBlocking()) return false;
        }

        return true;
    }

    /**
     * Retorna {@code true} quando algum ID do tile de destino na direção dada
     * tem o bit espelhado.
     */
    public boolean canClimbInto(ActionEvent from, byte direction) {
        ActionEvent target = stepInDirection(from, direction);
        PackState ground = world.findTile(target.getX(), target.getY(), target.getZ());
        if (ground == null) return false;

        IntArray ids = ground.getEntries();
        for (int i = 0; i < ids.size; i++) {
            SubOutfitAnimation prop = Assets.tileLoader.getTile(ids.get(i));
            if (prop == null || !prop.isMirrored()) continue;

            return true;
        }
        return false;
    }

    /**
     * Retorna {@code true} quando algum ID do tile de destino na direção dada
     * tem o bit PINGPONG.
     */
    public boolean canJumpInto(ActionEvent from, byte direction) {
        ActionEvent target = stepInDirection(from, direction);
        PackState ground = world.findTile(target.getX(), target.getY(), target.getZ());
        if (ground == null) return false;

        IntArray ids = ground.getEntries();
        for (int i = 0; i < ids.size; i++) {
            SubOutfitAnimation prop = Assets.tileLoader.getTile(ids.get(i));
            if (prop == null || !prop.isPingPong()) continue;
            return true;
        }

        return false;
    }

    /**
     * Retorna {@code true} quando qualquer ID do tile de destino na direção dada
     * está na lista de tiles bloqueantes.
     */
    public boolean isBlockingTile(ActionEvent from, byte direction) {
        ActionEvent target = stepInDirection(from, direction);
        PackState ground = world.findTile(target.getX(), target.getY(), target.getZ());
        if (ground == null) return false;

        IntArray ids = ground.getEntries();
        for (int i = 0; i < ids.size; i++) {
            if (blockingTiles.contains(ids.get(i))) return true;
        }
        return false;
    }

    /**
     * Retorna {@code true} quando qualquer ID do tile de destino na direção dada
     * está na lista de tiles lentos.
     */
    public boolean isSlowTile(ActionEvent from, byte direction) {
        ActionEvent target = stepInDirection(from, direction);
        PackState ground = world.findTile(target.getX(), target.getY(), target.getZ());
        if (ground == null) return false;

        IntArray ids = ground.getEntries();
        for (int i = 0; i < ids.size; i++) {
            if (slowTiles.contains(ids.get(i))) return true;
        }
        return false;
    }

}
