package hud;

/**
 * The chat tabs of the HUD. Each tab keeps its own message list in {@link ChatPanel}.
 */
public enum ChatChannel {
    /**
     * LOCAL is the tab selected when the HUD is built.
     */
    LOCAL,
    GLOBAL,
    GUILD,
    PRIVATE
}
