/*
 * Static building blocks for GZIP and DEFLATE decoding that hold no state of their own; every
 * working buffer is passed in by the caller. Code lengths become canonical Huffman codes in
 * assignHuffmanCodes, and reverseBits turns them into the least-significant-bit-first order
 * DEFLATE reads. buildDecodeTree packs those codes into a binary tree in a short array, and
 * decodeSymbol walks that tree bit by bit from a 64-bit buffer. buildFixedTables yields the fixed
 * code set, lengthBase and distanceBase map length and distance symbols to extra bits and base
 * values, skipGzipHeader moves a stream to the compressed data, and crc32 computes the checksum.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * ZIP/GZIP decoding core
 */
public final class GzipInflate {
    /**
     * Assign canonical Huffman codes from code lengths
     * 
     * @param result
     *                preallocated buffer of size lengths.length to receive
     *                the codes
     * @param lengths
     *                tree definition
     */
    public static final void assignHuffmanCodes(int[] result, byte[] lengths) {
	int maxLength = 0;
	for (int i = 0; i < lengths.length; i++) {
		byte b = lengths[i];
		maxLength = (maxLength > b) ? maxLength : b;
	}
        // One more than the longest length, so both arrays can be indexed by length directly.
        maxLength++;

        short[] bl_count = new short[maxLength];
        for (int i = 0; i < lengths.length; i++) {
            bl_count[lengths[i]]++;
        }

        int code = 0;
        // Unused symbols were counted under length 0; clearing that count keeps them from shifting
        // the first codes.
        bl_count[0] = 0;
        final int[] next_code = new int[maxLength];
        for (int i = 1; i < maxLength; i++) {
            // Each length's first code follows the last code of the previous length, doubled. For
            // example, lengths {2,1,3,3} count one code of length 1, one of length 2 and two of
            // length 3, giving next_code 0, 2 and 6, so the symbols get 10, 0, 110 and 111.
            code = (code + bl_count[i - 1]) << 1;
            next_code[i] = code;
        }
        for (int i = 0; i < result.length; i++) {
            int len = lengths[i];
            // Symbols with length 0 keep whatever result already held; codes of the same length
            // are handed out in symbol order.
            if (len != 0) {
                result[i] = next_code[len];
                next_code[len]++;
            }
        }
    }

    /**
     * Reverse the low lengths[i] bits of each code
     */
    public static final void reverseBits(int[] result, byte[] lengths) {
        for (int i = 0; i < result.length; i++) {
            int r = 0;
            int code = result[i];
            // Bit j of the code is ORed in and then the result moves left, so the loop ends one
            // shift past the last bit and the final >>> 1 undoes it. For example, 110 of length 3
            // becomes 011, that is 3.
            for (int j = 0; j < lengths[i]; j++) {
                r |= ((code >>> j) & 1);
                r <<= 1;
            }
            result[i] = r >>> 1;
        }
    }

    /**
     * Predefined fixed Huffman tables
     * 
     * @param lit_codes
     *                preallocated buffer
     * @param lit_lengths
     *                preallocated buffer
     * @param dist_codes
     *                preallocated buffer
     * @param dist_lengths
     *                preallocated buffer
     */
    public static final void buildFixedTables(int[] lit_codes, byte[] lit_lengths, int[] dist_codes, byte[] dist_lengths) {
        // Values are written most-significant-bit first, as the comments show, and then reversed.
        // The literal arrays need at least 286 entries, and symbols 286 and 287 are not set.
        for (int i = 0; i <= 143; i++) {
            lit_codes[i] = 48 + i; // 00110000 + i
            lit_lengths[i] = 8;
        }
        for (int i = 144; i <= 255; i++) {
            lit_codes[i] = 400 + i - 144; // 110010000 + i
            lit_lengths[i] = 9;
        }
        for (int i = 256; i <= 279; i++) {
            lit_codes[i] = 0 + i - 256; // 0000000 + i
            lit_lengths[i] = 7;
        }
        for (int i = 280; i < 286; i++) {
            lit_codes[i] = 192 + i - 280; // 11000000 + i
            lit_lengths[i] = 8;
        }
        reverseBits(lit_codes, lit_lengths);
        // Every distance code is 5 bits long and equals its index before reversal.
        for (int i = 0; i < dist_codes.length; i++) {
            dist_codes[i] = i;
            dist_lengths[i] = 5;
        }
        reverseBits(dist_codes, dist_lengths);
    }

    /**
     * Build the decode tree as pairs of child pointers
     * 
     * @param decodeCache
     *                preallocated buffer receiving the decode tree
     */
    public static final void buildDecodeTree(int[] codes, byte[] lengths, int[] symbols, short[] decodeCache) {
        // The array is cleared because 0 in a node's first slot means the node has no children
        // yet. The root is node 0 and is never a child, so 0 is free to serve as that marker.
        for (int i = 0; i < decodeCache.length; i++) {
            decodeCache[i] = 0;
        }
        // Node n occupies slots 2n and 2n+1, and pointer is the next free node number.
        short pointer = 1;
        for (short j = 0; j < codes.length; j++) {
            if (lengths[j] != 0) {
                short node = 0;
                for (short k = 0; k < lengths[j]; k++) {
                    if (decodeCache[node << 1] == 0) {
                        decodeCache[(node << 1)] = pointer++;
                        decodeCache[(node << 1) + 1] = pointer++;
                    }
                    // Codes are walked from bit 0 upward, matching the reversed codes and the
                    // order decodeSymbol consumes bits.
                    final int bit = (int) ((codes[j] >>> k) & 1L);
                    node = decodeCache[(node << 1) + bit];
                }
                if (node < 0) System.out.println("error pointer=-1");
                // A leaf is marked by -1 in its first slot, with the output symbol from symbols[j]
                // in the second.
                decodeCache[(node << 1)] = -1;
                decodeCache[(node << 1) + 1] = (short) symbols[j];
            }
        }
    }

    /**
     * Read the next Huffman encoded symbol
     * 
     * @param br
     *                bit buffer in br[0], number of buffered bits in br[1]
     * @param decodeCache
     *                decode tree
     */
    public static final int decodeSymbol(long[] br, short[] decodeCache) throws IOException {
        if (br[1] < 15) System.out.println("smallCodebuffer is too small");
        short pointer = 0;
        while (true) {
            // The leaf test comes before reading a bit, so exactly the code's length in bits is
            // removed from br[0] and br[1]; refilling the buffer is left to the caller.
            if (decodeCache[(pointer << 1)] == -1) return decodeCache[(pointer << 1) + 1];
            final int bit = (int) (br[0] & 1L);
            pointer = decodeCache[(pointer << 1) + bit];
            br[0] >>>= 1L;
            br[1]--;
            // A zero child means the bits read so far match no code, which is reported as an
            // IOException.
            if (pointer == 0) {
                throw new IOException("5");
            }
        }
    }

    // length and distance tables as (extra bits, base value) pairs
    public static final int[] lengthBase = new int[58];
    public static final int[] distanceBase = new int[60];
    static {
        // Length symbol 257+k uses index 2k for extra bits and 2k+1 for the base. For example,
        // symbol 265 reads lengthBase[16]=1 and [17]=11, covering lengths 11 and 12, and symbol
        // 285 gives 258 with no extra bits.
        lengthBase[1] = 3;
        lengthBase[3] = 4;
        lengthBase[5] = 5;
        lengthBase[7] = 6;
        lengthBase[9] = 7;
        lengthBase[11] = 8;
        lengthBase[13] = 9;
        lengthBase[15] = 10;
        lengthBase[16] = 1;
        lengthBase[17] = 11;
        lengthBase[18] = 1;
        lengthBase[19] = 13;
        lengthBase[20] = 1;
        lengthBase[21] = 15;
        lengthBase[22] = 1;
        lengthBase[23] = 17;
        lengthBase[24] = 2;
        lengthBase[25] = 19;
        lengthBase[26] = 2;
        lengthBase[27] = 23;
        lengthBase[28] = 2;
        lengthBase[29] = 27;
        lengthBase[30] = 2;
        lengthBase[31] = 31;
        lengthBase[32] = 3;
        lengthBase[33] = 35;
        lengthBase[34] = 3;
        lengthBase[35] = 43;
        lengthBase[36] = 3;
        lengthBase[37] = 51;
        lengthBase[38] = 3;
        lengthBase[39] = 59;
        lengthBase[40] = 4;
        lengthBase[41] = 67;
        lengthBase[42] = 4;
        lengthBase[43] = 83;
        lengthBase[44] = 4;
        lengthBase[45] = 99;
        lengthBase[46] = 4;
        lengthBase[47] = 115;
        lengthBase[48] = 5;
        lengthBase[49] = 131;
        lengthBase[50] = 5;
        lengthBase[51] = 163;
        lengthBase[52] = 5;
        lengthBase[53] = 195;
        lengthBase[54] = 5;
        lengthBase[55] = 227;
        lengthBase[57] = 258;

        // Distance code d likewise uses indices 2d and 2d+1. For example, code 4 has one extra bit
        // on base 5, covering distances 5 and 6; unset entries stay 0.
        distanceBase[1] = 1;
        distanceBase[3] = 2;
        distanceBase[5] = 3;
        distanceBase[7] = 4;
        distanceBase[8] = 1;
        distanceBase[9] = 5;
        distanceBase[10] = 1;
        distanceBase[11] = 7;
        distanceBase[12] = 2;
        distanceBase[13] = 9;
        distanceBase[14] = 2;
        distanceBase[15] = 13;
        distanceBase[16] = 3;
        distanceBase[17] = 17;
        distanceBase[18] = 3;
        distanceBase[19] = 25;
        distanceBase[20] = 4;
        distanceBase[21] = 33;
        distanceBase[22] = 4;
        distanceBase[23] = 49;
        distanceBase[24] = 5;
        distanceBase[25] = 65;
        distanceBase[26] = 5;
        distanceBase[27] = 97;
        distanceBase[28] = 6;
        distanceBase[29] = 129;
        distanceBase[30] = 6;
        distanceBase[31] = 193;
        distanceBase[32] = 7;
        distanceBase[33] = 257;
        distanceBase[34] = 7;
        distanceBase[35] = 385;
        distanceBase[36] = 8;
        distanceBase[37] = 513;
        distanceBase[38] = 8;
        distanceBase[39] = 769;
        distanceBase[40] = 9;
        distanceBase[41] = 1025;
        distanceBase[42] = 9;
        distanceBase[43] = 1537;
        distanceBase[44] = 10;
        distanceBase[45] = 2049;
        distanceBase[46] = 10;
        distanceBase[47] = 3073;
        distanceBase[48] = 11;
        distanceBase[49] = 4097;
        distanceBase[50] = 11;
        distanceBase[51] = 6145;
        distanceBase[52] = 12;
        distanceBase[53] = 8193;
        distanceBase[54] = 12;
        distanceBase[55] = 12289;
        distanceBase[56] = 13;
        distanceBase[57] = 16385;
        distanceBase[58] = 13;
        distanceBase[59] = 24577;
    }

    /**
     * Read the header
     */
    public static final void skipGzipHeader(InputStream is) throws IOException {
        // The first two bytes must be the GZIP magic pair and the third must be method 8; anything
        // else is rejected with message 0.
        if (is.read() != 31 || is.read() != 139 || is.read() != 8) throw new IOException("0");
        final int flags = is.read();
        // skip may go fewer bytes than asked: the fields are read over
        for (int i = 0; i < 6; i++)
            is.read();
        // Optional fields follow in this order: an extra field with a little-endian 2-byte length,
        // then name, comment and a 2-byte header CRC, so these checks must keep that order.
        if ((flags & 4) == 4) {
            final int xlen = is.read() | is.read() << 8;
            for (int i = 0; i < xlen; i++)
                is.read();
        }
        // name and comment end with a zero byte; a stream that ends first is cut off
        if ((flags & 8) == 8) {
            for (int c; (c = is.read()) != 0; )
                if (c < 0) throw new IOException("0");
        }
        if ((flags & 16) == 16) {
            for (int c; (c = is.read()) != 0; )
                if (c < 0) throw new IOException("0");
        }
        if ((flags & 2) == 2) {
            for (int i = 0; i < 2; i++)
                is.read();
        }
    }

    /**
     * Calculate the check 32 bit sum
     * 
     * @param table
     *                preallocated buffer for the CRC table, filled when
     *                table[2] is 0
     * @param crc
     *                running CRC value
     */
    public static final int crc32(int[] table, int crc, byte[] buf, int offset, int bytesread) {
        // Entry 2 is nonzero once built, so a zeroed buffer of at least 256 ints gets the table
        // filled on the first call and reused afterwards.
        if (table[2] == 0) {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1)
                        c = 0xedb88320 ^ (c >>> 1);
                    else
                        c = c >>> 1;
                }
                table[n] = c;
            }
        }
        // The value is inverted on entry and exit, so passing 0 starts a new checksum and passing
        // a previous result continues it over the next bytes.
        int c = ~crc;
        for (int i = 0; i < bytesread; i++) {
            // Sign extension of the byte only reaches bits that the & 0xff mask drops.
            c = (table[(c ^ buf[i + offset]) & 0xff] ^ (c >>> 8));
        }
        return ~c;
    }
}
