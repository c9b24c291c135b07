package app.listener;

import com.badlogic.gdx.utils.IntArray;

/**
 * Mantém o estado de carregamento de um pack de recursos.
 * Armazena os IDs registrados, os IDs marcados como "vistos"
 * e a posição (kind/group/index) do pack.
 */
public class PackState {
    private final IntArray entries;  // IDs dos recursos presentes neste pack
    private final IntArray seenSet;  // IDs marcados como vistos
    private int state;   // estado interno
    private int kind;    // tipo do pack
    private int group;   // índice do grupo
    private int index;   // posição dentro do grupo
    private String name;   // nome opcional do pack
    private String label;  // rótulo opcional do pack
    private int count = 0; // contador de recursos conhecidos

    public PackState(final int kind, final int group, final int index) {
        this.kind = kind;
        this.group = group;
        this.index = index;
        // Neither array is ordered, so removeValue may reorder the elements. Both start with
        // capacity 10.
        this.entries = new IntArray(false, 10);
        this.seenSet = new IntArray(false, 10);
    }

    /** Marca um ID como visto, sem duplicar se já estiver marcado. */
    public void markSeen(final int i) {
        // contains is a linear scan, so marking is O(n) per call.
        if (!this.seenSet.contains(i)) {
            this.seenSet.add(i);
        }
    }

    /** Registra um ID como um recurso incluído neste pack. */
    public void addEntry(final int i) {
        // Duplicates are allowed here, unlike markSeen.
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
     * Zera todos os campos do estado, exceto kind/group/index.
     */
    public void reset() {
        // kind, group and index survive the reset, so the object can be reused in the same slot.
        this.entries.clear();
        this.state = 0;
        this.name = null;
        this.label = null;
        this.count = 0;
        this.seenSet.clear();
    }

    /**
     * Returns the live array, so changes made by callers affect this state.
     */
    public IntArray getEntries() {
        return this.entries;
    }

    public IntArray getSeenSet() {
        return this.seenSet;
    }

    public int getCount() {
        return this.count;
    }

    public int getKind() {
        return this.kind;
    }

    public int getGroup() {
        return this.group;
    }

    public int getIndex() {
        return this.index;
    }

    /** Remove um ID do conjunto de "vistos". */
    public void removeSeen(final int i) {
        this.seenSet.removeValue(i);
    }

    public void setCount(final int i) {
        this.count = i;
    }

    /**
     * Atualiza os campos kind, group e index do pack.
     */
    public void setIds(final int kind, final int group, final int index) {
        this.kind = kind;
        this.group = group;
        this.index = index;
    }
}
