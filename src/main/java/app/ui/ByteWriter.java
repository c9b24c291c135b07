/*
 * Builds a little-endian binary message in a fixed-size buffer, 9000 bytes by default, one field
 * per write call, then copies out the bytes written so far. Writing past capacity makes ByteBuffer
 * throw BufferOverflowException.
 */
package app.ui;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteWriter
{
    private ByteBuffer buffer;

    public ByteWriter()
    {
        this(9000);
    }

    public ByteWriter(int maxPacketSize)
    {
        buffer = ByteBuffer.allocate(maxPacketSize);
        buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] toByteArray()
    {
        // The flip sets the limit to the bytes written and rewinds to the start, so get copies
        // exactly those; the limit then stays at that length, so this is meant to be called once,
        // after all writes.
        byte[] bytes = new byte[buffer.position()];
        ((Buffer) buffer).flip();
        buffer.get(bytes);
        return bytes;
    }

    public final void writeByte(int val)
    {
        buffer.put((byte) val);
    }

    public void writeBytes(byte[] values)
    {
        if (values != null)
        {
            if (values.length > 0)
            {
                buffer.put(values);
            }
        }
    }

    public final void writeInt(int val)
    {
        buffer.putInt(val);
    }

    public final void writeShort(int val)
    {
        // Only the low 16 bits are kept, written low byte first.
        buffer.putShort((short) val);
    }

    public final void writeByteValues(int[] values)
    {
        if (values != null)
        {
            // Writes only the first one or two values; longer arrays are cut to two bytes and an
            // empty array writes nothing.
            if (values.length == 1)
            {
                buffer.put((byte) values[0]);
            }
            else if (values.length > 1)
            {
                buffer.put((byte) values[0]);
                buffer.put((byte) values[1]);
            }
        }
    }

    public final void writeString(String val)
    {
        if (val == null)
        {
            buffer.put((byte) 0);
            return;
        }
        try
        {
            byte[] raw = val.getBytes("UTF-8");
            int length = raw.length;
            // The length prefix is one byte holding the UTF-8 byte count, not the character count;
            // counts above 255 keep only their low 8 bits, so 300 writes 44. A null string writes
            // the same lone zero as an empty one.
            buffer.put((byte) length);
            if (length > 0)
            {
                buffer.put(raw);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            buffer.put((byte) 0);
        }
    }
}
