package app.listener;

import com.badlogic.gdx.utils.IntArray;

/**
 * Mantém o estado de uma célula do mapa: os sprites registrados,
 * o item no chão, as entidades que a ocupam
 * e a posição (x/y/z) da célula.
 */
public class PackState {
    private final IntArray entries;  // IDs dos sprites desta célula
    private final IntArray occupants;  // IDs das entidades nesta célula
    private int state;   // estado interno
    private int x;    // coordenada x da célula
    private int y;   // coordenada y da célula
    private int z;   // andar da célula
    private String name;   // nome opcional
    private String label;  // rótulo opcional
    private int itemId = 0; // ID do item no chão (0 = nenhum)

    public PackState(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Neither array is ordered, so removeValue may reorder the elements. Both start with
        // capacity 10.
        this.entries = new IntArray(false, 10);
        this.occupants = new IntArray(false, 10);
    }

    /** Marca um ID como ocupante, sem duplicar se já estiver marcado. */
    public void addOccupant(final int i) {
        // contains is a linear scan, so marking is O(n) per call.
        if (!this.occupants.contains(i)) {
            this.occupants.add(i);
        }
    }

    /** Registra um ID de sprite nesta célula. */
    public void addEntry(final int i) {
        // Duplicates are allowed here, unlike addOccupant.
        this.entries.add(i);
    }

    /**
     * Versão short de addEntry. O valor short é promovido a int
     * ao ser adicionado ao IntArray.
     */
    public void addShortEntry(final short i) {
        this.entries.add(i);
    }

    /**
     * Zera todos os campos do estado, exceto x/y/z.
     */
    public void reset() {
        // x, y and z survive the reset, so the object can be reused in the same slot.
        this.entries.clear();
        this.state = 0;
        this.name = null;
        this.label = null;
        this.itemId = 0;
        this.occupants.clear();
    }

    /**
     * Returns the live array, so changes made by callers affect this state.
     */
    public IntArray getEntries() {
        return this.entries;
    }

    public IntArray getOccupants() {
        return this.occupants;
    }

    public int getItemId() {
        return this.itemId;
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

    /** Remove um ID dos ocupantes. */
    public void removeOccupant(final int i) {
        this.occupants.removeValue(i);
    }

    public void setItemId(final int i) {
        this.itemId = i;
    }

    /**
     * Atualiza os campos x, y e z da célula.
     */
    public void setPosition(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
