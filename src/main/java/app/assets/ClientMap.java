/*
 * Decodes a gzip-compressed cell table from a byte array and keeps it in memory as short arrays
 * keyed by packed (x, y, z) coordinates. The constructor runs load once. Load XOR-decodes the
 * bytes, checks the header string, reads origin X, width and height, then reads cell records until
 * the stream ends. get, set and clear then read and edit the same LongMap. A truncated last record
 * is dropped and the rest kept, while any other failure during loading leaves the map empty.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.LongMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class ClientMap {
    /**
     * Cell contents per packed key; a key with no entry means the cell has no blocks.
     */
    private final LongMap<short[]> cells = new LongMap<>();
    private int width, height, originX;
    private byte[] data;

    /**
     * The clone is taken before load runs because load XORs the passed array in place, so
     * afterwards the caller's array holds the decoded bytes and data holds the bytes as given.
     */
    public ClientMap(byte[] objRes) {
        this.data = objRes.clone();
        load(objRes);
    }

    // Chave: x nos bits 30-59, y nos 30 bits baixos, z a partir do bit 60
    private long packKey(int x, int y, int z) {
        // Example: x=1, y=2, z=0 gives (1 << 30) | 2 = 1073741826. Coordinates are masked first,
        // so x and y keep only their low 30 bits.
        return (((long)(x & 0x3FFFFFFF)) << 30) |
            (((long)(z & 0xFF)) << 60) |
            (y & 0x3FFFFFFFL);
    }

    private void load(byte[] resources) {
        try {
            // Desfaz o XOR com 0x5F aplicado aos dados
            for (int i = 0; i < resources.length; i++) {
                resources[i] ^= 0x5F;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(resources);

            // Try-with-resources closes the whole stream chain even when the header check throws.
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(bais)))) {
                String header = dis.readUTF();
                if (!header.equals("JTME_DATA")) {
                    throw new IOException("Arquivo de mapa inválido ou corrompido (Header incorreto).");
                }

                // Origin X is read as signed, while width and height are unsigned, so sizes range
                // from 0 to 65535.
                short readOriginX = dis.readShort();
                int readWidth = dis.readUnsignedShort();
                int readHeight = dis.readUnsignedShort();

                this.originX = readOriginX;
                this.width = readWidth;
                this.height = readHeight;

                // Each record is x and y as unsigned shorts, z as a signed byte, a count byte,
                // then that many shorts. A later record with the same x, y and z replaces the
                // earlier one.
                while (dis.available() > 0) {
                    try {
                        int x = dis.readUnsignedShort();
                        int y = dis.readUnsignedShort();
                        byte z = dis.readByte();
                        // The count is a signed byte, so a value over 127 becomes negative, the
                        // array allocation throws, and the outer catch empties the whole map.
                        byte size = dis.readByte();

                        short[] topBlocks = new short[size];
                        for (int i = 0; i < size; i++) {
                            topBlocks[i] = dis.readShort();
                        }

                        cells.put(packKey(x, y, z), topBlocks);
                    } catch (java.io.EOFException e) {
                        // Fim do stream
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Gdx.app.error("ClientMap", "Error", e);
            cells.clear();
        }
    }

    public void clear() {
        cells.clear();
    }

    public short[] get(int x, int y, int z) {
        return cells.get(packKey(x, y, z));
    }

    public void set(int x, int y, int z, short[] top) {
        long key = packKey(x, y, z);

        // A null or empty array deletes the cell, so get then returns null for it; any other array
        // is stored by reference, not copied.
        if (top == null || top.length == 0) {
            cells.remove(key);
        } else {
            cells.put(key, top);
        }
    }
}
