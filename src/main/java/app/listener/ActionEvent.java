package app.listener;

/**
 * Posição inteira de um tile no mapa (x, y e andar z).
 * Comparada por valor, serve de chave em mapas.
 */
public class ActionEvent {
    private int x;
    private int y;
    private int z;

    public ActionEvent(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    /** Altera a posição no lugar. */
    public void set(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActionEvent)) {
            return false;
        }
        final ActionEvent other = (ActionEvent) o;
        return this.x == other.x && this.y == other.y && this.z == other.z;
    }

    @Override
    public int hashCode() {
        // Example: (1, 2, 3) hashes to (1*31 + 2)*31 + 3 = 1026; overflow simply wraps.
        return (this.x * 31 + this.y) * 31 + this.z;
    }
}
