/*
 * Arithmetic in GF(256) with reduction polynomial 0x11D, built from exponent and log tables in a
 * static initialiser. generator multiplies out (x - α^i) factors, remainder divides a data block
 * by it to get error-correction bytes, and valid checks that a codeword sequence evaluates to zero
 * at each root.
 */
package usagemonitor.desktop.qr;

final class ReedSolomon {
  static final int[] EXP = new int[512];
  static final int[] LOG = new int[256];

  static {
    int x = 1;
    for (int i = 0; i < 255; i++) {
      EXP[i] = x;
      LOG[x] = i;
      x <<= 1;
      if (x >= 256) {
        x ^= 0x11D;
      }
    }
    // Repeating the exponent table lets multiply index LOG[a] + LOG[b], at most 508, without
    // reducing modulo 255.
    for (int i = 255; i < 512; i++) {
      EXP[i] = EXP[i - 255];
    }
  }

  private ReedSolomon() {
  }

  /**
   * Zero has no logarithm, so either operand being zero returns 0 before the tables are read.
   */
  static int multiply(int a, int b) {
    return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
  }

  static byte[] generator(int degree) {
    int[] coefficients = new int[degree + 1];
    coefficients[0] = 1;
    for (int i = 0; i < degree; i++) {
      int root = EXP[i];
      // Descending j reads each lower coefficient before it is updated; XOR serves as both
      // addition and subtraction here.
      for (int j = i + 1; j >= 1; j--) {
        coefficients[j] ^= multiply(coefficients[j - 1], root);
      }
    }
    byte[] result = new byte[degree];
    for (int i = 0; i < degree; i++) {
      result[i] = (byte) coefficients[i + 1];
    }
    return result;
  }

  /**
   * Shift-register long division: each byte shifts the remainder left and adds generator multiples
   * of the leading term.
   */
  static byte[] remainder(byte[] data, byte[] generator) {
    int length = generator.length;
    int[] rem = new int[length];
    for (byte b : data) {
      int factor = (b & 0xFF) ^ rem[0];
      System.arraycopy(rem, 1, rem, 0, length - 1);
      rem[length - 1] = 0;
      for (int i = 0; i < length; i++) {
        rem[i] ^= multiply(generator[i] & 0xFF, factor);
      }
    }
    byte[] result = new byte[length];
    for (int i = 0; i < length; i++) {
      result[i] = (byte) rem[i];
    }
    return result;
  }

  /**
   * Horner evaluation at α^0 through α^(ecCount-1); any nonzero result returns false.
   */
  static boolean valid(byte[] codewords, int ecCount) {
    for (int i = 0; i < ecCount; i++) {
      int value = 0;
      for (byte b : codewords) {
        value = multiply(value, EXP[i]) ^ (b & 0xFF);
      }
      if (value != 0) {
        return false;
      }
    }
    return true;
  }
}
