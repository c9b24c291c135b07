package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in servers only (not part of the client): the client's framing and field encoding.
 * A frame is a little-endian u16 length, then that many bytes: the opcode, then the body. Numbers are
 * little-endian; strings are a u8 length (255: a u16 length follows) and UTF-8 bytes.
 */
final class Wire {
    private Wire() {
    }

    /** Reads one frame; returns opcode followed by body. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int size = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        byte[] frame = new byte[size];
        in.readFully(frame);
        return frame;
    }

    static void writeFrame(OutputStream out, Out body) throws IOException {
        byte[] data = body.toByteArray();
        synchronized (out) {
            out.write(data.length & 0xFF);
            out.write(data.length >> 8 & 0xFF);
            out.write(data);
            out.flush();
        }
    }

    /** Little-endian body builder, the first byte being the opcode. */
    static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out(int op) {
            u8(op);
        }

        Out u8(int v) {
            bytes.write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out i32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out i64(long v) {
            return i32((int) v).i32((int) (v >> 32));
        }

        Out str(String s) {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            if (b.length < 255) {
                u8(b.length);
            } else {
                u8(255).u16(b.length);
            }
            bytes.write(b, 0, b.length);
            return this;
        }

        Out raw(byte[] b, int off, int len) {
            bytes.write(b, off, len);
            return this;
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }

    /** Little-endian body reader over one frame, positioned after the opcode. */
    static final class In {
        private final byte[] data;
        private int pos = 1;

        In(byte[] frame) {
            this.data = frame;
        }

        int op() {
            return data[0] & 0xFF;
        }

        int u8() {
            return data[pos++] & 0xFF;
        }

        int u16() {
            return u8() | u8() << 8;
        }

        int i32() {
            return u16() | u16() << 16;
        }

        long i64() {
            return (i32() & 0xFFFFFFFFL) | (long) i32() << 32;
        }

        /** A client string: a u8 length and UTF-8 bytes. */
        String str() {
            // Reads only the one-byte length, while Out.str writes 255 and then a u16 length for
            // strings of 255 bytes or more.
            int n = u8();
            String s = new String(data, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return s;
        }

        int remaining() {
            return data.length - pos;
        }
    }
}
