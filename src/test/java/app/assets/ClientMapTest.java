/*
 * Builds a small map file in memory in the layout ClientMap reads, then checks that ClientMap
 * returns each cell's tile ids by exact x, y and z, and null for a cell not written. mapFile
 * writes big-endian shorts, one byte each for z and the id count, gzips the stream and XORs every
 * compressed byte.
 */
package app.assets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class ClientMapTest {

    /** Header, origin and size, then per cell x, y, z, count and the tile ids; gzipped and XOR-masked with 0x5F. */
    private static byte[] mapFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeUTF("JTME_DATA");
            out.writeShort(-3);
            out.writeShort(100);
            out.writeShort(80);
            writeCell(out, 10, 20, 7, 2561, 2049);
            writeCell(out, 11, 20, 6, 2562);
        }
        byte[] data = bytes.toByteArray();
        // The mask covers the gzip output itself, not the uncompressed fields.
        for (int i = 0; i < data.length; i++) data[i] ^= 0x5F;
        return data;
    }

    private static void writeCell(DataOutputStream out, int x, int y, int z, int... ids) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(z);
        out.writeByte(ids.length);
        for (int id : ids) out.writeShort(id);
    }

    @Test
    void readsTheCellsOfTheFile() throws IOException {
        ClientMap map = new ClientMap(mapFile());

        assertArrayEquals(new short[]{2561, 2049}, map.get(10, 20, 7));
        assertArrayEquals(new short[]{2562}, map.get(11, 20, 6));
        // Same x and y on another z gives null, so z is part of the lookup key.
        assertNull(map.get(10, 20, 6));
        assertNull(map.get(12, 20, 7));
    }
}
