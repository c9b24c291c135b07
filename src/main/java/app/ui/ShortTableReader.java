/*
 * Parses a byte blob into a table of shorts and a table of short pairs, both sized by a count read
 * from the first two bytes. A copy of the input is kept so reload can parse it again; a failed
 * read clears both tables.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ShortTableReader
{
    public short[] primaryTable = null;
    public short[] pairTable = null;
    private final byte[] rawData;

    public ShortTableReader(byte[] data) throws IOException
    {
        this.rawData = Arrays.copyOf(data, data.length);
        parseTables(data);
    }

    private void parseTables(byte[] data) throws IOException
    {
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data)))
        {
            // The count is read low byte first, while each primary entry below is read high byte
            // first. Counts below 1200, including any that come out negative as a short, return
            // without touching the tables, so a reload then keeps whatever tables were already
            // there.
            short entryCount = (short) ((dis.readByte() & 0xFF) | ((dis.readByte() & 0xFF) << 8));
            if (entryCount < 1200)
            {
                return;
            }

            primaryTable = new short[entryCount];
            for (int i = 0; i < entryCount; i++)
            {
                int a = dis.readByte() & 0xFF;
                int b = dis.readByte() & 0xFF;
                primaryTable[i] = (short) ((a << 8) | b);
            }

            // Holds two shorts per entry, each read low byte first.
            pairTable = new short[entryCount * 2];
            for (int i = 0; i < pairTable.length - 2; i += 2)
            {
                short a = (short) ((dis.readByte() & 0xFF) | ((dis.readByte() & 0xFF) << 8));
                short b = (short) ((dis.readByte() & 0xFF) | ((dis.readByte() & 0xFF) << 8));
                pairTable[i] = a;
                pairTable[i + 1] = b;
            }
        }
        catch (IOException e)
        {
            primaryTable = null;
            pairTable = null;
            throw e;
        }
    }

    public void swapEntries(int index)
    {
        if (index <= 0) return;
        // Exchanges the entry with the one before it using three XORs and no temporary; index 0 or
        // below does nothing, and an index past the table end throws.
        primaryTable[index] ^= primaryTable[index - 1];
        primaryTable[index - 1] ^= primaryTable[index];
        primaryTable[index] ^= primaryTable[index - 1];
    }

    public short getEntry(int index)
    {
        return primaryTable[index];
    }

    public short[] getPairTable()
    {
        return pairTable;
    }

    public synchronized void reload()
    {
        try
        {
            // Unlike in the constructor, a read failure here is not rethrown, and it leaves both
            // tables null.
            parseTables(rawData);
        }
        catch (IOException e)
        {
            primaryTable = null;
            pairTable = null;
        }
    }
}
