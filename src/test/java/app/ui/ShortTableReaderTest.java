/*
 * Builds dictionary bytes in the layout that dictionary's comment describes and checks that
 * ShortTableReader reads the count, the primary table and the pair table. It also checks that a
 * count of 1199 leaves both tables null.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class ShortTableReaderTest {

    /** Count N (u16 LE), N primary entries (u16 BE), then N-1 pairs of i16 LE. */
    private static byte[] dictionary(int count) {
        // The buffer size is 2 + 2N + 4(N-1); for N = 1300 that is 2 + 2600 + 5196 = 7798 bytes.
        ByteBuffer buf = ByteBuffer.allocate(2 + 2 * count + 4 * (count - 1));
        buf.order(ByteOrder.LITTLE_ENDIAN).putShort((short) count);
        buf.order(ByteOrder.BIG_ENDIAN);
        // Entry i holds 3i, so entry 1299 holds 3897.
        for (int i = 0; i < count; i++) buf.putShort((short) (i * 3));
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count - 1; i++) {
            // Pair i holds -i and then i + 1000. Pair 5 therefore sits at indexes 10 and 11 as -5
            // and 1005, and pair 1298 sits at 2596 and 2597 as -1298 and 2298.
            buf.putShort((short) -i);
            buf.putShort((short) (i + 1000));
        }
        return buf.array();
    }

    @Test
    void readsBothTables() throws IOException {
        ShortTableReader reader = new ShortTableReader(dictionary(1300));
        assertEquals(1300, reader.primaryTable.length);
        assertEquals(0, reader.getEntry(0));
        assertEquals(3 * 1299, reader.getEntry(1299));
        short[] pairs = reader.getPairTable();
        // The pair table holds 2N shorts, 2600 here, although the file carries only N-1 pairs.
        assertEquals(2600, pairs.length);
        assertEquals(-5, pairs[10]);
        assertEquals(1005, pairs[11]);
        assertEquals(-1298, pairs[2596]);
        assertEquals(2298, pairs[2597]);
        // The last pair is not in the file and stays 0.
        assertEquals(0, pairs[2598]);
        assertEquals(0, pairs[2599]);
    }

    @Test
    void refusesACountBelowTheMinimum() throws IOException {
        // 1199 is refused while 1300 in the test above is read, and both tables stay null.
        ShortTableReader reader = new ShortTableReader(dictionary(1199));
        assertNull(reader.primaryTable);
        assertNull(reader.getPairTable());
    }
}
