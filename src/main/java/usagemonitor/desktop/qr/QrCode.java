/*
 * Encodes a byte array as a QR symbol in byte mode at error-correction level M, choosing the
 * smallest version from 1 to 10 that fits. encode builds the data codewords with a bit buffer,
 * splits them into blocks, and appends ReedSolomon error-correction bytes to each block before
 * interleaving them. build then draws the fixed patterns, marks them in the function grid, and
 * zigzags the codeword bits through the remaining modules under one of eight masks. Every mask is
 * built in turn, and the grid with the lowest penalty score is kept.
 */
package usagemonitor.desktop.qr;

import java.util.Arrays;

public final class QrCode {
  public static final int MIN_VERSION = 1;
  public static final int MAX_VERSION = 10;

  /**
   * Per-version block layout tables, indexed directly by version, so index 0 is a placeholder;
   * version 8, for example, has two blocks of 38 and two of 39 data codewords, each with 22
   * error-correction codewords.
   */
  static final int[] EC_PER_BLOCK = {0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
  static final int[] G1_BLOCKS = {0, 1, 1, 1, 2, 2, 4, 4, 2, 3, 4};
  static final int[] G1_DATA = {0, 16, 28, 44, 32, 43, 27, 31, 38, 36, 43};
  static final int[] G2_BLOCKS = {0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 1};
  static final int[] G2_DATA = {0, 0, 0, 0, 0, 0, 0, 0, 39, 37, 44};
  /**
   * Alignment centre coordinates per version; every pair drawn from one list is a candidate
   * centre, and version 1 has none.
   */
  static final int[][] ALIGNMENT = {
      new int[0], new int[0], {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34},
      {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50},
  };
  static final int LEVEL_M = 0;

  public final int version;
  public final int size;
  public final int mask;
  /**
   * Indexed [y][x]; function marks each module written through set, so data placement skips it.
   */
  private final boolean[][] modules;
  private final boolean[][] function;

  // Finder-like sequences (dark/light) penalised during mask selection.
  private static final boolean[] PATTERN_A = {true, false, true, true, true, false, true, false, false, false, false};
  private static final boolean[] PATTERN_B = {false, false, false, false, true, false, true, true, true, false, true};

  private QrCode(int version, int mask, boolean[][] modules, boolean[][] function) {
    this.version = version;
    this.size = modules.length;
    this.mask = mask;
    this.modules = modules;
    this.function = function;
  }

  public boolean dark(int x, int y) { return modules[y][x]; }
  boolean isFunction(int x, int y) { return function[y][x]; }

  static int dataCodewords(int version) {
    return G1_BLOCKS[version] * G1_DATA[version] + G2_BLOCKS[version] * G2_DATA[version];
  }

  static int totalCodewords(int version) {
    return dataCodewords(version)
        + (G1_BLOCKS[version] + G2_BLOCKS[version]) * EC_PER_BLOCK[version];
  }

  /**
   * Width of the byte-count field: 8 bits up to version 9, 16 bits at version 10.
   */
  static int countBits(int version) { return version <= 9 ? 8 : 16; }

  /**
   * Subtracts the 4-bit mode indicator and the count field, then rounds down: version 1 gives (128
   * - 4 - 8) / 8 = 14 bytes and version 10 gives (1728 - 4 - 16) / 8 = 213.
   */
  public static int capacity(int version) {
    return (dataCodewords(version) * 8 - 4 - countBits(version)) / 8;
  }

  public static QrCode encode(byte[] data) {
    int version = MIN_VERSION;
    while (version <= MAX_VERSION && data.length > capacity(version)) {
      version++;
    }
    if (version > MAX_VERSION) {
      throw new IllegalArgumentException("too much data for a QR code here");
    }
    byte[] codewords = interleave(version, dataCodewordsFor(version, data));
    QrCode best = null;
    int bestPenalty = Integer.MAX_VALUE;
    // The comparison is strict, so when two masks tie on penalty the lower mask number is kept.
    for (int mask = 0; mask < 8; mask++) {
      QrCode code = build(version, mask, codewords);
      int penalty = penalty(code.modules);
      if (penalty < bestPenalty) {
        bestPenalty = penalty;
        best = code;
      }
    }
    return best;
  }

  /**
   * Writes the mode indicator, the length and the raw bytes, then fills exactly
   * dataCodewords(version) bytes.
   */
  static byte[] dataCodewordsFor(int version, byte[] data) {
    BitBuffer buffer = new BitBuffer();
    buffer.append(0x4, 4); // byte mode
    buffer.append(data.length, countBits(version));
    for (byte b : data) {
      buffer.append(b & 0xff, 8);
    }
    int bits = dataCodewords(version) * 8;
    // The terminator is up to four zero bits, or fewer when the data already reaches the capacity;
    // capacity() keeps bits - length from going negative.
    buffer.append(0, Math.min(4, bits - buffer.length));
    // Pads with zeros to the next byte boundary; the outer % 8 turns an already aligned length
    // into zero.
    buffer.append(0, (8 - buffer.length % 8) % 8);
    int pad = 0xEC;
    while (buffer.length < bits) {
      buffer.append(pad, 8);
      // XORing with both constants swaps the pad byte, so the padding alternates 0xEC, 0x11, 0xEC,
      // and so on.
      pad ^= 0xEC ^ 0x11;
    }
    return buffer.toBytes();
  }

  /**
   * Group 1 blocks come first in data order; blocks are then emitted column-wise, first byte of
   * every block, then the second, and the same for error-correction bytes.
   */
  static byte[] interleave(int version, byte[] data) {
    int blockCount = G1_BLOCKS[version] + G2_BLOCKS[version];
    int ecCount = EC_PER_BLOCK[version];
    byte[][] dataBlocks = new byte[blockCount][];
    byte[][] ecBlocks = new byte[blockCount][];
    byte[] generator = ReedSolomon.generator(ecCount);
    int offset = 0;
    for (int b = 0; b < blockCount; b++) {
      int len = b < G1_BLOCKS[version] ? G1_DATA[version] : G2_DATA[version];
      dataBlocks[b] = Arrays.copyOfRange(data, offset, offset + len);
      offset += len;
      ecBlocks[b] = ReedSolomon.remainder(dataBlocks[b], generator);
    }
    byte[] out = new byte[totalCodewords(version)];
    int pos = 0;
    int maxLen = Math.max(G1_DATA[version], G2_DATA[version]);
    // When groups differ in length, the final index exists only in the longer group 2 blocks: with
    // version 8 lengths 38 and 39, index 38 takes bytes from blocks 2 and 3 only.
    for (int i = 0; i < maxLen; i++) {
      for (int b = 0; b < blockCount; b++) {
        if (i < dataBlocks[b].length) {
          out[pos++] = dataBlocks[b][i];
        }
      }
    }
    for (int i = 0; i < ecCount; i++) {
      for (int b = 0; b < blockCount; b++) {
        out[pos++] = ecBlocks[b][i];
      }
    }
    return out;
  }

  /**
   * Function patterns must be drawn before the data loop, because that loop reads function to
   * decide which modules are free.
   */
  static QrCode build(int version, int mask, byte[] codewords) {
    int size = 17 + 4 * version;
    boolean[][] modules = new boolean[size][size];
    boolean[][] function = new boolean[size][size];

    // Timing row and column at index 6, dark at even positions; the finders drawn next overwrite
    // their ends.
    for (int i = 0; i < size; i++) {
      set(modules, function, 6, i, i % 2 == 0);
      set(modules, function, i, 6, i % 2 == 0);
    }
    finder(modules, function, 3, 3);
    finder(modules, function, size - 4, 3);
    finder(modules, function, 3, size - 4);

    int[] centers = ALIGNMENT[version];
    for (int i = 0; i < centers.length; i++) {
      for (int j = 0; j < centers.length; j++) {
        // Skips the three corner centres that would land on finder patterns.
        boolean overlaps = (i == 0 && j == 0) || (i == 0 && j == centers.length - 1)
            || (j == 0 && i == centers.length - 1);
        if (overlaps) {
          continue;
        }
        for (int dy = -2; dy <= 2; dy++) {
          for (int dx = -2; dx <= 2; dx++) {
            set(modules, function, centers[i] + dx, centers[j] + dy,
                Math.max(Math.abs(dx), Math.abs(dy)) != 1);
          }
        }
      }
    }

    // Format bits are written for the chosen mask so each candidate carries its own.
    format(modules, function, mask);

    // Versions 7 and up get two 6x3 copies of the 18-bit version word, one mirrored across the
    // diagonal.
    if (version >= 7) {
      int versionBits = versionBits(version);
      for (int i = 0; i < 18; i++) {
        boolean z = (versionBits >>> i & 1) != 0;
        int x = size - 11 + i % 3;
        int y = i / 3;
        set(modules, function, x, y, z);
        set(modules, function, y, x, z);
      }
    }

    // Zigzag placement of the data bits over two-column strips, skipping the timing column.
    int bitIndex = 0;
    int totalBits = codewords.length * 8;
    // Walks right-to-left over column pairs; column 6 is skipped by shifting the pair to columns 5
    // and 4.
    for (int right = size - 1; right >= 1; right -= 2) {
      if (right == 6) {
        right = 5;
      }
      for (int vert = 0; vert < size; vert++) {
        for (int j = 0; j < 2; j++) {
          int x = right - j;
          // Alternates direction per pair: for size 21, pair 20 runs bottom-up, 18 top-down, and
          // after the shift pair 5 runs top-down.
          boolean upward = ((right + 1) & 2) == 0;
          int y = upward ? size - 1 - vert : vert;
          if (function[y][x]) {
            continue;
          }
          // Modules beyond the last codeword bit get zero before masking; bits are read most
          // significant first.
          boolean z = bitIndex < totalBits
              && (codewords[bitIndex >>> 3] >>> (7 - (bitIndex & 7)) & 1) != 0;
          bitIndex++;
          modules[y][x] = z ^ maskBit(mask, x, y);
        }
      }
    }
    return new QrCode(version, mask, modules, function);
  }

  /**
   * Returns true where the mask flips a data module; any mask outside 0 to 7 throws.
   */
  static boolean maskBit(int mask, int x, int y) {
    switch (mask) {
      case 0: return (x + y) % 2 == 0;
      case 1: return y % 2 == 0;
      case 2: return x % 3 == 0;
      case 3: return (x + y) % 3 == 0;
      case 4: return (x / 3 + y / 2) % 2 == 0;
      case 5: return x * y % 2 + x * y % 3 == 0;
      case 6: return (x * y % 2 + x * y % 3) % 2 == 0;
      case 7: return ((x + y) % 2 + x * y % 3) % 2 == 0;
      default: throw new IllegalArgumentException("mask 0-7");
    }
  }

  /**
   * Appends to the 5-bit level-and-mask value a 10-bit remainder of polynomial division by 0x537,
   * then XORs 0x5412 over all 15 bits.
   */
  static int formatBits(int ecLevel, int mask) {
    int data = ((ecLevel << 3) | mask);
    int rem = data;
    for (int i = 0; i < 10; i++) {
      rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
    }
    return ((data << 10) | rem) ^ 0x5412;
  }

  /**
   * Same remainder scheme with 12 check bits from 0x1F25, giving an 18-bit word with no final XOR.
   */
  static int versionBits(int version) {
    int rem = version;
    for (int i = 0; i < 12; i++) {
      rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
    }
    return (version << 12) | rem;
  }

  /**
   * First copy runs down column 8, skipping timing row 6, then left along row 8; the second copy
   * splits between row 8 on the right edge and column 8 at the bottom, then one dark module is
   * fixed at (8, size - 8).
   */
  private static void format(boolean[][] modules, boolean[][] function, int mask) {
    int size = modules.length;
    int bits = formatBits(LEVEL_M, mask);
    for (int i = 0; i <= 5; i++) {
      set(modules, function, 8, i, bit(bits, i));
    }
    set(modules, function, 8, 7, bit(bits, 6));
    set(modules, function, 8, 8, bit(bits, 7));
    set(modules, function, 7, 8, bit(bits, 8));
    for (int i = 9; i < 15; i++) {
      set(modules, function, 14 - i, 8, bit(bits, i));
    }
    for (int i = 0; i < 8; i++) {
      set(modules, function, size - 1 - i, 8, bit(bits, i));
    }
    for (int i = 8; i < 15; i++) {
      set(modules, function, 8, size - 15 + i, bit(bits, i));
    }
    set(modules, function, 8, size - 8, true);
  }

  private static boolean bit(int value, int index) { return (value >>> index & 1) != 0; }

  /**
   * Draws a 7x7 finder plus its light separator ring, clipped at the symbol edge: rings at
   * distance 2 and 4 are light, all others dark.
   */
  private static void finder(boolean[][] modules, boolean[][] function, int centerX, int centerY) {
    int size = modules.length;
    for (int dy = -4; dy <= 4; dy++) {
      for (int dx = -4; dx <= 4; dx++) {
        int x = centerX + dx;
        int y = centerY + dy;
        if (x < 0 || x >= size || y < 0 || y >= size) {
          continue;
        }
        int max = Math.max(Math.abs(dx), Math.abs(dy));
        set(modules, function, x, y, max != 2 && max != 4);
      }
    }
  }

  private static void set(boolean[][] modules, boolean[][] function, int x, int y, boolean value) {
    modules[y][x] = value;
    function[y][x] = true;
  }

  static int penalty(QrCode code) { return penalty(code.modules); }

  /**
   * Sums four scores over the whole grid, function patterns included; a lower total marks the
   * preferred mask.
   */
  static int penalty(boolean[][] modules) {
    int size = modules.length;
    int total = 0;

    for (int dir = 0; dir < 2; dir++) {
      for (int line = 0; line < size; line++) {
        int run = 1;
        for (int k = 1; k < size; k++) {
          boolean prev = dir == 0 ? modules[line][k - 1] : modules[k - 1][line];
          boolean cur = dir == 0 ? modules[line][k] : modules[k][line];
          if (cur == prev) {
            run++;
          } else {
            // A run of 5 equal modules costs 3, each extra module adds 1, so a run of 7 costs 5.
            if (run >= 5) {
              total += 3 + (run - 5);
            }
            run = 1;
          }
        }
        if (run >= 5) {
          total += 3 + (run - 5);
        }
        // Every 11-module window in both directions is tested, so overlapping matches each add 40.
        for (int k = 0; k + 11 <= size; k++) {
          if (finderLike(modules, line, k, dir == 0)) {
            total += 40;
          }
        }
      }
    }

    // Each 2x2 single-colour square adds 3, and overlapping squares count separately.
    for (int y = 0; y + 1 < size; y++) {
      for (int x = 0; x + 1 < size; x++) {
        boolean v = modules[y][x];
        if (v == modules[y][x + 1] && v == modules[y + 1][x] && v == modules[y + 1][x + 1]) {
          total += 3;
        }
      }
    }

    int dark = 0;
    for (boolean[] row : modules) {
      for (boolean v : row) {
        if (v) {
          dark++;
        }
      }
    }
    // Dark share in whole percent, penalised 10 per full 5 points away from 50: 58 percent gives 8
    // / 5 = 1, so 10.
    total += 10 * (Math.abs((dark * 100 / (size * size)) - 50) / 5);
    return total;
  }

  private static boolean finderLike(boolean[][] modules, int line, int start, boolean horizontal) {
    boolean matchA = true;
    boolean matchB = true;
    for (int k = 0; k < 11; k++) {
      boolean v = horizontal ? modules[line][start + k] : modules[start + k][line];
      matchA &= v == PATTERN_A[k];
      matchB &= v == PATTERN_B[k];
    }
    return matchA || matchB;
  }

  /**
   * Packs bits most significant first into a byte array that doubles when full; length counts
   * bits, not bytes.
   */
  static final class BitBuffer {
    private byte[] bytes = new byte[32];
    int length;

    void append(int value, int bitCount) {
      for (int i = bitCount - 1; i >= 0; i--) {
        if (length / 8 >= bytes.length) {
          bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        if ((value >>> i & 1) != 0) {
          bytes[length / 8] |= (byte) (0x80 >>> (length % 8));
        }
        length++;
      }
    }

    /**
     * Trims to the bytes actually touched, rounding a partial final byte up.
     */
    byte[] toBytes() { return Arrays.copyOf(bytes, (length + 7) / 8); }
  }
}
