/*
 * Decompresses a Deflate stream read from an underlying InputStream, first calling
 * GzipInflate.skipGzipHeader on the source in mode 1, and checks a trailing CRC and 32-bit length.
 * The public read, skip and available methods serve bytes from outBuf and call inflate when it
 * runs low. inflate decodes blocks into outBuf and into a 32768-byte circular window that
 * back-references copy from. Bits come from a small buffer, lowest bit first, which refillBits
 * tops up from the source and readBits drains. The state field lets decoding pause mid-block when
 * outBuf is nearly full and resume on the next call.
 */
import java.io.IOException;
import java.io.InputStream;

public final class DeflateInputStream extends InputStream {
    private InputStream source;
    private boolean eof;
    /**
     * Decoder phase: 0 reads a block header, 1 decodes the block body, 2 reads the trailer, 3
     * means the trailer has been read and checked.
     */
    private byte state;
    private boolean verifyChecksum;
    private boolean checksumValid;
    /**
     * Running CRC over produced bytes, updated only when verifyChecksum is set, and compared
     * against the first four trailer bytes.
     */
    private int checksum;
    private int[] crcTable;
    private int mode;
    private boolean lastBlock;
    private int blockType;
    /**
     * Circular history of recent output; windowPos wraps with a 0x7fff mask, so the array length
     * must stay 32768 to match that mask.
     */
    private byte[] window;
    private int windowPos;
    /**
     * Bytes produced so far, kept modulo 2^32 so it can be compared with the trailer's 32-bit size
     * field.
     */
    private long totalOut;
    /**
     * Decoded bytes not yet returned lie between outStart and outEnd.
     */
    private byte[] outBuf;
    private int bufferSize;
    private int outEnd;
    /**
     * Offset in outBuf where the current inflate call's output begins; CRC and totalOut are
     * updated over blockStart to outEnd.
     */
    private int blockStart;
    private int outStart;
    /**
     * Bytes of the current stored block not yet copied out.
     */
    private int storedRemaining;
    /**
     * Element 0 holds pending input bits with the next bit lowest; element 1 holds how many of
     * them are valid.
     */
    private long[] bitBuffer;
    /**
     * Decode tables for literal/length and distance symbols, rebuilt per block by
     * GzipInflate.buildDecodeTree and read by GzipInflate.decodeSymbol.
     */
    private short[] litLenTable;
    private short[] distTable;
    /**
     * Scratch buffer for refillBits, which reads at most seven bytes into it at a time.
     */
    private byte[] inBuf;

    public DeflateInputStream(InputStream source, int size, boolean verifyChecksum) throws IOException {
        // Delegates with a buffer size of 1024 and mode 1, so the header skip always runs for
        // streams built this way.
        this(source, 1024, 1, verifyChecksum);
    }

    private DeflateInputStream(InputStream source, int size, int mode, boolean verifyChecksum) throws IOException {
        this.crcTable = new int[256];
        this.window = new byte[8192 * 4];
        this.windowPos = 0;
        this.totalOut = 0L;
        this.outEnd = 0;
        this.blockStart = 0;
        this.outStart = 0;
        this.bitBuffer = new long[2];
        this.inBuf = new byte[8];

        this.source = source;
        this.eof = false;
        this.state = 0;
        this.verifyChecksum = verifyChecksum;
        this.mode = mode;
        this.bitBuffer = new long[2];
        this.litLenTable = new short[1152];
        this.distTable = new short[128];
        this.bufferSize = 1024;
        // Sized bufferSize plus 300: read and available refill once fewer than length minus 300
        // bytes wait, and inflate stops once 300 or fewer bytes are free, which leaves room for a
        // whole match.
        this.outBuf = new byte[1324];
        if (this.mode == 1) {
            // Runs before any bit is read, so the bit buffer starts at whatever byte the source
            // yields next.
            GzipInflate.skipGzipHeader(source);
        }
        this.checksum = 0;
    }

    public final void close() throws IOException {
        this.source.close();
        this.bitBuffer = null;
        this.litLenTable = null;
        this.distTable = null;
    }

    /**
     * Copies len bytes from window position pos into out, splitting into two copies when the range
     * reaches the array end; for example pos 32760 and len 10 copy 8 tail bytes and then 2 from
     * index 0. len must not exceed the window length.
     */
    private void copyFromWindow(int pos, int len, byte[] out, int outPos) {
        if (pos + len < this.window.length) {
            System.arraycopy(this.window, pos, out, outPos + 0, len);
        } else {
            System.arraycopy(this.window, pos, out, outPos + 0, this.window.length - pos);
            System.arraycopy(this.window, 0, out, outPos + (this.window.length - pos), len - (this.window.length - pos));
        }
    }

    /**
     * Writes len bytes from in into the window at pos, wrapping to index 0 the same way
     * copyFromWindow reads.
     */
    private void copyToWindow(int pos, int len, byte[] in, int inPos) {
        if (pos + len < this.window.length) {
            System.arraycopy(in, inPos, this.window, pos, len);
        } else {
            System.arraycopy(in, inPos, this.window, pos, this.window.length - pos);
            System.arraycopy(in, inPos + (this.window.length - pos), this.window, 0, len - (this.window.length - pos));
        }
    }

    private void inflate() throws IOException {
        byte[] window = this.window;
        byte[] out;
        // Moves unread bytes to the front so all free space follows outEnd; for example outStart
        // 1000 and outEnd 1200 leave those 200 bytes at 0 to 199 with outEnd 200.
        System.arraycopy(out = this.outBuf, this.outStart, out, 0, this.outEnd - this.outStart);
        this.outEnd -= this.outStart;
        this.outStart = 0;
        // Only bytes decoded after this point belong to this call, so CRC and length counting
        // start here.
        this.blockStart = this.outEnd;
        // Stored-block data is read straight from the source, so the bit buffer is only topped up
        // when no stored bytes are pending.
        if (this.storedRemaining == 0 && this.bitBuffer[1] < 15L) {
            this.refillBits();
        }

        // Stops when 300 or fewer bytes are free, when no bits or stored bytes remain, or once the
        // trailer is done; a block cut off here continues in state 1 on the next call.
        while (out.length - this.outEnd > 300 && (this.bitBuffer[1] > 0L || this.storedRemaining > 0) && this.state != 3) {
            if (this.state == 0) {
                DeflateInputStream inflater = this;
                int[] distCodes = new int[30];
                int[] distValues = new int[30];
                byte[] distLengths = new byte[30];
                int[] litCodes = new int[286];
                int[] litValues = new int[286];
                byte[] litLengths = new byte[286];
                // Block header: one final-block bit, then two type bits, where 0 is stored, 1 is
                // fixed codes, 2 is dynamic codes and 3 is rejected.
                inflater.lastBlock = inflater.readBits(1L) == 1;
                inflater.blockType = inflater.readBits(2L);
                if (inflater.blockType == 3) {
                    throw new IllegalArgumentException();
                }

                int i;
                if (inflater.blockType == 1) {
                    GzipInflate.buildFixedTables(litCodes, litLengths, distCodes, distLengths);

                    // Identity value maps make each decoded result equal its symbol index.
                    for (i = 0; i < 286; ++i) {
                        litValues[i] = i;
                    }

                    for (i = 0; i < 30; ++i) {
                        distValues[i] = i;
                    }

                    GzipInflate.buildDecodeTree(litCodes, litLengths, litValues, inflater.litLenTable);
                    GzipInflate.buildDecodeTree(distCodes, distLengths, distValues, inflater.distTable);
                } else if (inflater.blockType == 2) {
                    // Five, five and four bits give how many literal/length lengths (257 plus
                    // litCount), distance lengths (1 plus distCount) and code-length-code lengths
                    // (4 plus codeLengthCount) follow; counts too large for the 286- and 30-entry
                    // arrays are rejected.
                    int litCount = inflater.readBits(5L);
                    int distCount = inflater.readBits(5L);
                    int codeLengthCount = inflater.readBits(4L);
                    if (litCount + 257 > litLengths.length || distCount + 1 > distLengths.length) {
                        throw new IOException("1");
                    }
                    // Order in which the 3-bit code-length-code lengths are sent; entries not sent
                    // stay zero.
                    int[] codeLengthOrder = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
                    int[] codeLengthSymbols = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
                    byte[] codeLengthLengths = new byte[19];
                    int[] codeLengthCodes = new int[19];

                    for (i = 0; i < codeLengthCount + 4; ++i) {
                        codeLengthLengths[codeLengthOrder[i]] = (byte) inflater.readBits(3L);
                    }

                    // Codes are assigned from the lengths and passed through reverseBits before
                    // the decode table is built; the literal and distance tables below go through
                    // the same three steps.
                    GzipInflate.assignHuffmanCodes(codeLengthCodes, codeLengthLengths);
                    GzipInflate.reverseBits(codeLengthCodes, codeLengthLengths);
                    short[] codeLengthTable = new short[76];
                    GzipInflate.buildDecodeTree(codeLengthCodes, codeLengthLengths, codeLengthSymbols, codeLengthTable);

                    for (i = 0; i < litLengths.length; ++i) {
                        litLengths[i] = 0;
                    }

                    for (i = 0; i < distLengths.length; ++i) {
                        distLengths[i] = 0;
                    }

                    // Last length written, which symbol 16 repeats; it starts at 0, so a leading
                    // 16 repeats zero.
                    byte codeLength = 0;

                    // i advances once per code length written by the inner loop
                    for (i = 0; i < litCount + 257 + distCount + 1; ) {
                        if (inflater.bitBuffer[1] < 15L) {
                            inflater.refillBits();
                        }

                        // Symbols 0 to 15 are a length themselves; 16 repeats the previous length
                        // 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros; for
                        // example 18 with extra bits 127 gives 138 zeros.
                        int symbol = GzipInflate.decodeSymbol(inflater.bitBuffer, codeLengthTable);
                        int repeat = symbol;
                        if (symbol < 16) {
                            codeLength = (byte) symbol;
                            repeat = 1;
                        } else if (symbol == 16) {
                            repeat = inflater.readBits(2L) + 3;
                        } else if (symbol == 17) {
                            codeLength = 0;
                            repeat = inflater.readBits(3L) + 3;
                        } else if (symbol == 18) {
                            codeLength = 0;
                            repeat = inflater.readBits(7L) + 11;
                        }

                        // A run may not pass the total count, though it may cross from literal
                        // lengths into distance lengths, which the index split below handles.
                        if (i + repeat > litCount + 257 + distCount + 1) {
                            throw new IOException("1");
                        }

                        for (int j = 0; j < repeat; ++j) {
                            if (i < litCount + 257) {
                                litLengths[i] = codeLength;
                            } else {
                                distLengths[i - (litCount + 257)] = codeLength;
                            }

                            ++i;
                        }
                    }

                    GzipInflate.assignHuffmanCodes(litCodes, litLengths);

                    for (i = 0; i < litValues.length; ++i) {
                        litValues[i] = i;
                    }

                    GzipInflate.reverseBits(litCodes, litLengths);
                    GzipInflate.buildDecodeTree(litCodes, litLengths, litValues, inflater.litLenTable);

                    for (i = 0; i < distCodes.length; ++i) {
                        distValues[i] = i;
                    }

                    GzipInflate.assignHuffmanCodes(distCodes, distLengths);
                    GzipInflate.reverseBits(distCodes, distLengths);
                    GzipInflate.buildDecodeTree(distCodes, distLengths, distValues, inflater.distTable);
                } else {
                    // Stored block: drops bits to the next byte boundary; since input enters in
                    // whole bytes, the count modulo 8 is what remains of a partly used byte.
                    inflater.readBits(inflater.bitBuffer[1] & 7L);
                    // Two little-endian 16-bit fields follow, a length and its check, which must
                    // sum to 0xFFFF; for example length 5 pairs with check 65530.
                    inflater.storedRemaining = inflater.readBits(8L) | inflater.readBits(8L) << 8;
                    if (inflater.bitBuffer[1] < 15L) {
                        inflater.refillBits();
                    }

                    int storedCheck = inflater.readBits(8L) | inflater.readBits(8L) << 8;
                    if (inflater.storedRemaining + storedCheck == '\uffff') {
                        // Bytes already pulled into the bit buffer belong to this block, so they
                        // are copied out first; the rest is read directly from the source in state
                        // 1.
                        while (inflater.bitBuffer[1] != 0L && inflater.storedRemaining > 0) {
                            int value = inflater.readBits(8L);
                            inflater.window[inflater.windowPos] = (byte) value;
                            inflater.windowPos = inflater.windowPos + 1 & '\u7fff';
                            inflater.outBuf[inflater.outEnd] = (byte) value;
                            inflater.outEnd++;
                            --inflater.storedRemaining;
                        }
                    } else {
                        throw new IOException("3");
                    }
                }

                // Header and tables are ready, so body decoding starts in the same pass.
                this.state = 1;
            }

            int value;
            if (this.state == 1) {
                if (this.blockType == 0) {
                    if (this.storedRemaining > 0) {
                        // Reads the smaller of free outBuf space and stored bytes left directly
                        // into outBuf, then mirrors them into the window.
                        value = out.length - this.outEnd > this.storedRemaining ? this.storedRemaining : out.length - this.outEnd;
                        value = this.source.read(out, this.outEnd, value);
                        this.copyToWindow(this.windowPos, value, out, this.outEnd);
                        this.outEnd += value;
                        this.windowPos = (this.windowPos + value) & '\u7fff';
                        this.storedRemaining -= value;
                    } else {
                        // A finished stored block leads to the trailer if it was final, otherwise
                        // to the next header.
                        if (this.lastBlock) {
                            this.state = 2;
                        } else {
                            this.state = 0;
                        }

                        if (this.bitBuffer[1] < 15L) {
                            this.refillBits();
                        }
                    }
                } else {
                    if (this.bitBuffer[1] < 15L) {
                        this.refillBits();
                    }

                    // Values below 256 are literal bytes, 256 ends the block and 257 to 285 start
                    // a length/distance match.
                    if ((value = GzipInflate.decodeSymbol(this.bitBuffer, this.litLenTable)) < 256) {
                        this.window[this.windowPos] = (byte) value;
                        this.windowPos = this.windowPos + 1 & '\u7fff';
                        out[this.outEnd] = (byte) value;
                        ++this.outEnd;
                    } else if (value != 256) {
                        if (value > 285) {
                            throw new IOException("1");
                        }

                        // lengthBase holds pairs of extra-bit count and base at index (symbol
                        // minus 257) times 2; the subtraction binds before the shift, so symbol
                        // 257 uses entries 0 and 1.
                        value = this.readBits(GzipInflate.lengthBase[value - 257 << 1]) + GzipInflate.lengthBase[(value - 257 << 1) + 1];
                        if (this.bitBuffer[1] < 15L) {
                            this.refillBits();
                        }

                        int distSymbol = GzipInflate.decodeSymbol(this.bitBuffer, this.distTable);
                        if (distSymbol < 0 || distSymbol > 29) {
                            throw new IOException("1");
                        }
                        // distanceBase uses the same pair layout, indexed by distance symbol times
                        // 2.
                        int distance = this.readBits(GzipInflate.distanceBase[distSymbol << 1]) + GzipInflate.distanceBase[(distSymbol << 1) + 1];
                        // A match may reach back at most the window's 32768 bytes.
                        if (distance <= 0 || distance > window.length) {
                            throw new IOException("1");
                        }
                        int start = this.windowPos - distance;
                        // Wraps a negative start to the window end; for example windowPos 5 and
                        // distance 10 give srcPos 32763.
                        int srcPos = start + (start < 0 ? window.length : 0);
                        // Overlapping matches are copied in chunks of one distance each
                        int repeats = value / distance;
                        value -= distance * repeats;

                        // srcPos stays fixed across chunks because a match longer than its
                        // distance repeats the same bytes; for example abc at distance 3 with
                        // length 10 gives three chunks and a remainder of 1, producing abcabcabca.
                        for (int j = 0; j < repeats; ++j) {
                            this.copyFromWindow(srcPos, distance, out, this.outEnd);
                            this.copyToWindow(this.windowPos, distance, out, this.outEnd);
                            this.outEnd += distance;
                            this.windowPos = this.windowPos + distance & '\u7fff';
                        }

                        this.copyFromWindow(srcPos, value, out, this.outEnd);
                        this.copyToWindow(this.windowPos, value, out, this.outEnd);
                        this.outEnd += value;
                        this.windowPos = this.windowPos + value & '\u7fff';
                    } else if (this.lastBlock) {
                        this.state = 2;
                    } else {
                        this.state = 0;
                    }

                    if (this.bitBuffer[1] < 15L) {
                        this.refillBits();
                    }
                }
            }

            if (this.state == 2) {
                this.state = 3;
                // Counts and checksums this call's output here, because once state is 3 the update
                // after the loop is skipped.
                this.totalOut = this.totalOut + ((long) this.outEnd - this.blockStart) & 4294967295L;
                if (this.verifyChecksum) {
                    this.checksum = GzipInflate.crc32(this.crcTable, this.checksum, out, this.blockStart, this.outEnd - this.blockStart);
                }

                // The trailer starts on a byte boundary: four little-endian CRC bytes, then four
                // size bytes compared with totalOut; the CRC is compared only when verifyChecksum
                // is set.
                this.readBits(this.bitBuffer[1] & 7L);
                value = this.readBits(8L) | this.readBits(8L) << 8 | this.readBits(8L) << 16 | this.readBits(8L) << 24;
                this.checksumValid = (this.readBits(8L) | this.readBits(8L) << 8 | this.readBits(8L) << 16 | this.readBits(8L) << 24) == this.totalOut;
                if (this.verifyChecksum) {
                    this.checksumValid = this.checksumValid && this.checksum == value;
                }

                if (!this.checksumValid) {
                    throw new IOException("2");
                }
            }
        }

        // When the trailer was not reached, this call's output is counted here instead, so each
        // byte is counted exactly once.
        if (this.state != 3) {
            this.totalOut = this.totalOut + ((long) this.outEnd - this.blockStart) & 4294967295L;
            if (this.verifyChecksum) {
                this.checksum = GzipInflate.crc32(this.crcTable, this.checksum, out, this.blockStart, this.outEnd - this.blockStart);
            }
        }

    }

    /**
     * Returns the next n bits, first bit lowest, refilling only if fewer than n are buffered; n
     * must stay below 32, since the mask is built with an int shift. For example, buffered bits
     * 1011 with n 2 return 11 and leave 10.
     */
    private int readBits(long n) throws IOException {
        if (n == 0L) {
            return 0;
        } else {
            if (this.bitBuffer[1] < n) {
                this.refillBits();
            }

            int bits = (int) (this.bitBuffer[0] & (long) ((1 << (int) n) - 1));
            this.bitBuffer[0] >>>= (int) n;
            this.bitBuffer[1] -= n;
            return bits;
        }
    }

    private void refillBits() throws IOException {
        if (!eof) {
            // Reads as many whole bytes as still fit below 64 bits: with 15 bits held, 8-1-1 gives
            // 6 bytes, reaching 63 bits; with 0 held, 7 bytes reach 56.
            int numCanRead = (int) (8L - this.bitBuffer[1] / 8L - 1L);
            int read = 0;
            if ((read = this.source.read(this.inBuf, 0, numCanRead)) == -1) {
                this.eof = true;
            }

            for (int i = 0; i < read; ++i) {
                // Clears the 8-bit slot above the held bits, then ORs in the byte converted to the
                // range 0 to 255.
                this.bitBuffer[0] &= ~(255L << (int) this.bitBuffer[1]);
                if (this.inBuf[i] < 0) {
                    this.bitBuffer[0] |= (long) (this.inBuf[i] + 256) << (int) this.bitBuffer[1];
                } else {
                    this.bitBuffer[0] |= (long) this.inBuf[i] << (int) this.bitBuffer[1];
                }

                this.bitBuffer[1] += 8L;
            }

        }
    }

    public final int available() throws IOException {
        // Decodes more only when fewer than outBuf.length minus 300 (1024) bytes wait, and returns
        // just the buffered count.
        if (this.outEnd - this.outStart < this.outBuf.length - 300) {
            this.inflate();
        }

        return this.outEnd - this.outStart;
    }


    public final long skip(long n) throws IOException {
        long skipped = 0L;
        // Output is discarded through a scratch buffer of bufferSize bytes.
        byte[] data = new byte[this.bufferSize];

        // at most n bytes, and none past the end of a cut-off stream
        for (int read = 0; skipped < n && this.state != 3
                && (read = this.read(data, 0, (int) Math.min(data.length, n - skipped))) > 0; skipped += read) {
        }

        return skipped;
    }

    public final int read() throws IOException {
        if (this.outEnd - this.outStart == 0) {
            this.inflate();
        }

        // Reports end only when nothing is buffered and either the source hit EOF or the trailer
        // was read.
        if (this.outEnd - this.outStart == 0 && (this.eof || this.state == 3)) {
            return -1;
        } else {
            // Converts the signed byte to the range 0 to 255.
            return this.outBuf[this.outStart++] + 256 & 255;
        }
    }

    public final int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    public final int read(byte[] b, int pos, int len) throws IOException {
        if (this.outEnd - this.outStart < this.outBuf.length - 300) {
            this.inflate();
        }

        // available may inflate again; the copy is then capped at both len and the buffered count,
        // and a count of 0 is reported as -1.
        int numcanread = this.available();
        numcanread = len > numcanread ? numcanread : len;
        System.arraycopy(this.outBuf, this.outStart, b, pos, numcanread);
        this.outStart += numcanread;
        return numcanread != 0 ? numcanread : -1;
    }
}
