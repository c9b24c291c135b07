package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteWriterTest {

    @Test
    void valuesWrittenAreReadBack() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(200);
        writer.writeShort(0xBEEF);
        writer.writeInt(-123456789);
        writer.writeString("Olá mundo");
        byte[] data = writer.toByteArray();

        // Little-endian on the wire.
        assertEquals((byte) 0xEF, data[1]);
        assertEquals((byte) 0xBE, data[2]);

        BinaryReader reader = new BinaryReader(data, 0);
        assertEquals(200, reader.readUnsignedByte());
        assertEquals(0xBEEF, reader.readUnsignedShort());
        assertEquals(-123456789, reader.readInt());
        assertEquals("Olá mundo", reader.readUnicodeString());
        assertEquals(0, reader.remaining());
    }
}
