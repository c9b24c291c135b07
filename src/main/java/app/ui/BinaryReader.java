/*
 * Reads little-endian numbers and length-prefixed strings in sequence from a byte array, starting
 * at a given offset. Every method advances one shared ByteBuffer position, so values must be read
 * in the order they were written. readString and readUnicodeString share the same length rule: one
 * byte, or 255 followed by a two-byte little-endian length. readUnicodeString falls back to
 * Latin-1 when UTF-8 decoding fails. It also rewrites private-use characters into the
 * three-character marker sequences that PopupManager turns into icons.
 */
package app.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class BinaryReader {
	private final ByteBuffer buffer;
	private int bitPos;

	public BinaryReader(byte[] data, int offset) {
		// Position starts at offset and the limit is the end of the array; reading past the limit
		// throws BufferUnderflowException.
		buffer = ByteBuffer.wrap(data, offset, data.length - offset);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		bitPos = 8;
	}

	public int remaining() {
		return buffer.remaining();
	}

	public int readUnsignedByte() {
		return buffer.get() & 0xFF;
	}

	public byte[] readBytes(int n) {
		byte[] b = new byte[n];
		buffer.get(b);
		return b;
	}

	public int readUInt24() {
		int b1 = readUnsignedByte();
		int b2 = readUnsignedByte();
		int b3 = readUnsignedByte();
		// Unlike the buffer's own reads, bytes are combined most-significant first: 01 02 03 gives
		// 0x010203.
		return (b1 << 16) | (b2 << 8) | b3; // big-endian 24 bit
	}

	public int readInt() {
		return buffer.getInt();
	}

	public long readLong() {
		return buffer.getLong();
	}

	public int readUnsignedShort() {
		// LITTLE-ENDIAN
		return buffer.getShort() & 0xFFFF;
	}

	public int readScaled(int multiplier, boolean readAsShort) {
		if (readAsShort) {
			int low = readUnsignedByte();
			int high = readUnsignedByte();
			// With multiplier 256 this equals a little-endian short: low 0x10 and high 2 give 16 +
			// 512 = 528.
			return low + (high * multiplier);
		} else {
			return readUnsignedByte() & 0x00FF;
		}
	}

	public String readString() {
		int len = readUnsignedByte();
		if (len == 0) return "";
		// 255 is an escape to a two-byte length: bytes FF 2C 01 give a length of 300.
		if (len == 255) {
			len = readUnsignedShortLE();
			if (len == 0) return "";
		}
		// Checked up front so the exception reports the length and position; otherwise the buffer
		// would throw a plain underflow after the length bytes were already consumed.
		if (buffer.remaining() < len) {
			throw new IllegalStateException(
					"String underflow: len=" + len +
							" remaining=" + buffer.remaining() +
							" pos=" + buffer.position() +
							" limit=" + buffer.limit()
			);
		}
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	public String readUnicodeString() {
		int len = readUnsignedByte();
		if (len == 0) return "";
		if (len == 255) {
			len = readUnsignedShortLE();
			if (len == 0) return "";
		}
		if (buffer.remaining() < len) {
			throw new IllegalStateException(
					"String Unicode underflow: len=" + len +
							" remaining=" + buffer.remaining() +
							" pos=" + buffer.position()
			);
		}
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		String utf8 = new String(bytes, StandardCharsets.UTF_8);

		// Se la decodifica UTF-8 ha prodotto U+FFFD, rilegge i byte come ISO-8859-1
		int fffdCount = 0;
		for (int ci = 0; ci < utf8.length(); ci++) {
			if (utf8.charAt(ci) == '\uFFFD') fffdCount++;
		}
		// Any replacement character makes the whole string decode as Latin-1, one char per byte,
		// and the private-use rewrite below is skipped.
		if (fffdCount > 0) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}

		// Stringa UTF-8 valida: mappa U+E000..U+E0FF → 'î' + U+0080 + (carattere - 0xDF80)
		StringBuilder sb = new StringBuilder(utf8.length() + 8);
		for (int i = 0; i < utf8.length(); i++) {
			char c = utf8.charAt(i);
			// Worked example: U+E001 becomes 'î', U+0080, U+0081 (0xE001 - 0xDF80 = 0x81), which
			// PopupManager.parseTokens reads as icon index 0.
			if (c >= 0xE000 && c <= 0xE0FF) {
				sb.append('î');
				sb.append('\u0080');
				sb.append((char) (c - 0xDF80));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public int readUnsignedShortLE() {
		int lo = readUnsignedByte();
		int hi = readUnsignedByte();
		// Bytes 0x34 then 0x12 give 0x1234.
		return lo | (hi << 8);
	}
}
