/*
 * Computes an HmacSHA256 tag over a message built from an opcode, a body and a 16-bit seed. The
 * key is rebuilt from two static byte arrays on every call.
 */
package app.listener;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class HmacSigner {
  private static final byte[] keyPartA = new byte[16];
  private static final byte[] keyPartB = new byte[16];

  // Signs opcode, body and the seed as two little-endian bytes
  static byte[] sign(int opcode, byte[] body, int seed) {
    try {
      // The message is the opcode's low byte, the body, then the seed. Seed 0x1234 ends the
      // message with 0x34, 0x12; bits above 16 are dropped.
      byte[] message = new byte[body.length + 3];
      message[0] = (byte) opcode;
      System.arraycopy(body, 0, message, 1, body.length);
      message[body.length + 1] = (byte) (seed & 255);
      message[body.length + 2] = (byte) (seed >> 8 & 255);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(deriveKey(), "HmacSHA256"));
      return mac.doFinal(message);
    } catch (GeneralSecurityException ignored) {
      // Returns 32 zero bytes, the same length as an HmacSHA256 tag.
      return new byte[32];
    }
  }

  // Combines both parts by XOR and rotates each byte left by an index-dependent amount
  private static byte[] deriveKey() {
    int length = keyPartA.length;
    byte[] result = new byte[length];

    for (int i = 0; i < length; ++i) {
      // (i*3+1) mod 8: i = 0, 1, 2, 3 give 1, 4, 7, 2. At i = 5 the shift is 0, so that byte is
      // left unrotated.
      int rotation = i * 3 + 1 & 7;
      int mixed = (keyPartA[i] ^ keyPartB[i] ^ 90) & 255;
      result[i] = (byte) ((mixed >>> 8 - rotation | mixed << rotation) & 255);
    }

    return result;
  }
}
