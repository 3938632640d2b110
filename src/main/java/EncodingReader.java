/*
 * Turns a byte stream into characters as a java.io.Reader, choosing one decoding when it is built:
 * from a byte order mark, from a UTF-8 check on the first buffered block, or from the caller's
 * mode number. Each read call dispatches on that mode to a per-character decoder. Every decoder
 * pulls its bytes through readRawByte, which refills the single shared buffer from the source.
 * GB2312 decoding looks codes up in a static table loaded from a class-path resource and shared by
 * all instances, and static helpers convert whole byte arrays without a stream.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class EncodingReader extends Reader {
    /**
     * Holds two bytes per character, low byte first, with 94 entries for each GB2312 lead byte. It
     * is null until loadMapTable succeeds and is set back to null when loading fails.
     */
    private static byte[] gbTable = null;

    private InputStream source;
    /**
     * 1 is UTF-16LE, 2 UTF-16BE, 3 UTF-8 and 4 GB2312; any other value reads each byte as one
     * char.
     */
    private int mode;
    private byte[] buffer;
    /**
     * Next unread index and count of valid bytes in buffer. bufLen becomes -1 once the source
     * reports end of stream, so bufPos < bufLen fails.
     */
    private int bufPos = 0, bufLen = 0;

    public EncodingReader(InputStream source) {
        this.source = source;
        buffer = new byte[4095];
        try {
            // One read fills at most 4095 bytes. A failing read is swallowed and leaves bufLen at
            // 0.
            bufLen = source.read(buffer);
        } catch ( Exception e ) {
        }
        
        // Positions past bufLen still hold the new array's zeros, which match no mark byte, so a
        // short input cannot pass for a mark.
        byte[] head = buffer;
        // detect the encoding from a byte order mark
        if (head[0]==(byte)0xff && head[1]==(byte)0xfe) {
            // Starting after the mark keeps it out of the returned characters.
            this.bufPos = 2;
            mode = 1;  // UTF-16LE
        } else if (head[0]==(byte)0xfe && head[1]==(byte)0xff) {
            this.bufPos = 2;
            mode = 2;  // UTF-16BE
        } else if (head[0]==(byte)0xef && head[1]==(byte)0xbb && head[2]==(byte)0xbf) {
            this.bufPos = 3;
            mode = 3;  // UTF-8
        } // else check the bytes read for UTF-8 (less a sequence that the read cut off) or use GB2312
        else {
            // Trims a UTF-8 sequence that the block end cut off, so isUtf8 does not reject it. k
            // steps back over up to three trailing continuation bytes, and n drops below the lead
            // byte if its sequence needs more bytes than remain. Example: bufLen 10 ending 0xe4
            // 0xb8 gives k 9 and c 0xe4, which needs 2 more; 9+2 > 10, so n becomes 8.
            int n = bufLen > 0 ? bufLen : 0, k = n;
            while (k > 0 && n - k < 3 && (head[k-1]&0xc0) == 0x80) k--;
            int c = k > 0 ? head[k-1]&0xff : 0;
            if (c >= 0xc0 && k + (c >= 0xf0 ? 3 : c >= 0xe0 ? 2 : 1) > n) n = k-1;
            head = new byte[n];
            System.arraycopy(buffer, 0, head, 0, n);
            // Input with no byte above 0x7f fails isUtf8 and so is read as GB2312.
            mode = isUtf8(head)?3:4;
        }

        // The static table is reloaded on every construction in GB2312 mode.
        if (mode == 4)
            loadMapTable();
    }

    /**
     * Takes the mode without detection and reads nothing yet. bufPos and bufLen start at 0, so the
     * first readRawByte fills the buffer.
     */
    public EncodingReader(InputStream source, int encoding) {
        this.source = source;
        mode = encoding;
        if (encoding == 4)  // GB2312
            loadMapTable();

        buffer = new byte[4095];
    }
    
    public final void close() {
        // A failure from the source is rethrown unchanged, without wrapping, and buffer is dropped
        // only after the source has closed.
        try { source.close(); buffer = null; } catch ( Throwable e ) { throw EncodingReader.<RuntimeException>rethrow(e); }
    }

    public final int read(char[] buffer, int offset, int max) throws IOException {
        int i = offset, l = offset + max;
        switch (mode) {
        case 1: // UTF-16LE
            while (i < l) {
                int ch = readUtf16LE();
                if (ch < 0) break;
                buffer[i++] = (char) ch;
            }
            break;
        case 2: // UTF-16BE
            while (i < l) {
                int ch = readUtf16BE();
                if (ch < 0) break;
                buffer[i++] = (char) ch;
            }
            break;
        case 3: // UTF-8
            while (i < l) {
                int ch = readUtf8();
                if (ch < 0) break;
                buffer[i++] = (char) ch;
            }
            break;
        case 4: // GB2312
            while (i < l) {
                int ch = readGbk();
                if (ch < 0) break;
                buffer[i++] = (char) ch;
            }
            break;
        default:    // raw bytes
            while (i < l) {
                int ch = readRawByte();
                if (ch < 0) break;
                buffer[i++] = (char) ch;
            }
            break;
        }
        // Returns -1 only when nothing was stored for a positive max; a max of 0 returns 0.
        return i == offset && max > 0 ? -1 : i-offset;
    }

    public final long skip(long count) throws IOException {
        long i;
        // Counts characters, not bytes, so in UTF-16 or GB2312 most steps consume two source
        // bytes.
        for (i=0; i<count; i++) {
            int ch = this.read();
            if (ch < 0) break;
        }
        return i;
    }

    public final int read() throws IOException {
        switch (mode) {
        case 1:
            return readUtf16LE();
        case 2:
            return readUtf16BE();
        case 3:
            return readUtf8();
        case 4:
            return readGbk();
        default:
            return readRawByte();
        }
    }

    private int readUtf8() throws IOException {
        int ch = readRawByte();
        if (ch >= 0) {
            // ch>>5 == 0x6 marks a two-byte 110xxxxx lead and ch>>4 == 0xe a three-byte 1110xxxx
            // lead. For example, 0xc3 0xa9 gives (0x03<<6)|0x29 = 0xe9; any other byte is returned
            // as read.
            if (ch>>5 == 0x6)
                ch = ((ch&0x1f)<<6) | (readRawByte()&0x3f);
            else if (ch>>4 == 0xe)
                ch = ((ch&0xf)<<12) | ((readRawByte()&0x3f)<<6) | (readRawByte()&0x3f);
        }
        return ch;
    }

    private int readGbk() throws IOException {
        int ch = readRawByte();
        // Bytes below 0xa1 pass through as single characters. For a lead byte, rows after 0xa9
        // shift down by six, and each row spans 256-162 = 94 entries, doubled for two table bytes.
        // Example: 0xb0 0xa1 gives row 15-6 = 9 and pos ((9<<8|0xa1) - 1458 - 0xa1)<<1 = 1692.
        if (ch >= 0 && ch >= 0xa1) {
            ch -= 0xa1;
            if (ch > 0x8) ch -=6;
            int pos = ((((ch<<8) | readRawByte()) - ch*162 - 0xa1)<<1);
            ch = pos;
            if (pos >= 0 && pos < gbTable.length-1) ch = (gbTable[pos]&0xff)|((gbTable[pos+1]&0xff)<<0x8);
        }
        return ch;
    }

    private int readUtf16LE() throws IOException {
        int ch = readRawByte();
        if (ch >= 0)
            ch |= readRawByte()<<8;
        return ch;
    }

    private int readUtf16BE() throws IOException {
        int ch = readRawByte();
        // A missing second byte ORs in -1, so the result is -1.
        if (ch >= 0)
            ch = (ch<<8)|readRawByte();
        return ch;
    }

    private int readRawByte() throws IOException {
        if (bufPos < bufLen)
            return buffer[bufPos++]&0xff;
        // Refills from index 0. Because every decoder fetches each byte here, a sequence split
        // across two blocks still decodes.
        bufLen = source.read(buffer);
        bufPos = 0;
        return bufPos < bufLen ? buffer[bufPos++]&0xff : -1;
    }

    private static void loadMapTable() {
        if ( mapClass == null ) {
            try  {
                mapClass = Class.forName( "java.lang.Class" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        InputStream is = EncodingReader.class.getResourceAsStream("/map/gb2uc.map");
        try {
            gbTable = new byte[15228];
            // Loops because one read may return fewer bytes than asked, and stops when the table
            // is full or read returns 0 or -1.
            for (int n = 0, r; n < gbTable.length && (r = is.read(gbTable, n, gbTable.length - n)) > 0; n += r);
        } catch (Exception e) {
            // A missing resource makes getResourceAsStream return null, so the read throws and
            // ends up here.
            Log.writeLog("gb2uc.map can not load: "+e.getMessage(), false);
            gbTable = null;
        }
        try { is.close(); } catch (Exception e) {}
    }

    /**
     * p counts the bytes still owed by the current sequence; it is set from the lead byte and
     * decremented per continuation byte. n stays 1 only while no byte has the high bit set. The
     * result is true only if some byte is non-ASCII, every continuation is 10xxxxxx and no
     * sequence is left open, so an empty array gives false.
     */
    static boolean isUtf8(byte[] source) {
        int p = 0, c = 0, n = 1;
        for (int i = 0; i < source.length; i++) {
            c = source[i]&0xff;
            if ((c & 0x80) != 0) n = 0;
            if (p == 0) {
                if (c >= 0x80) {
                    if (c >= 0xfc && c <= 0xfd) {
                        p = 6;
                    } else if (c >= 0xf8) {
                        p = 5;
                    } else if (c >= 0xf0) {
                        p = 4;
                    } else if (c >= 0xe0) {
                        p = 3;
                    } else if (c >= 0xc0) {
                        p = 2;
                    } else return false;
                    p--;
                }

            } else {
                if ((c & 0xc0) != 0x80) return false;
                p--;
            }
        }
        if (p > 0) return false;
        if (n != 0) return false;
        return true;
    } 

    public static byte[] encodeUtf16LE( String source, int offset, int limit ) {
        // Each char becomes two bytes, low byte first, so 'A' (0x41) gives 0x41 0x00. Characters
        // are taken from index 0 through limit-1.
        byte[] buff = new byte[limit<<1];
        for ( int i=0,j=0,l=limit; i<l; i++) {
            char ch = source.charAt(i);
            buff[j++] = (byte)(ch);
            buff[j++] = (byte)(ch>>8);
        }
        return buff;
    }

    public static String decodeUtf16LE(byte[] buff, int offset, int blen) {
        char[] ret = new char[blen>>1];
        // The bound offset+blen-1 drops an odd trailing byte, so blen 5 yields two chars. The char
        // cast cuts off the sign extension of buff[i]<<8.
        for ( int j=0,i=offset,l=offset+blen-1; i<l; j++) {
            ret[j] = (char)((buff[i++]&0xff)|(buff[i++]<<8));
        }
        return new String(ret);
    }
    
    public static String decodeUtf16BE(byte[] buff, int offset, int blen) {
        char[] ret = new char[blen>>1];
        // Same pairing with the high byte first; the char cast again discards sign bits from the
        // shift.
        for ( int j=0,i=offset,l=offset+blen-1; i<l; j++) {
            ret[j] = (char)((buff[i++]<<8)|(buff[i++]&0xff));
        }
        return new String(ret);
    }

    public static String decodeUtf8(byte[] buff, int offset, int blen) {
        char[] ret = new char[offset+blen];
        int j = 0, i = offset, l = offset + blen;
        while (i < l) {
            int ch = buff[i++]&0xff;
            // Two- and three-byte sequences decode only when their continuation bytes lie inside
            // the range. A truncated lead byte is emitted as its own char.
            if (ch>>5 == 0x6 && i < l)
                ret[j++] = (char) (((ch&0x1f)<<6) | (buff[i++]&0x3f));
            else if (ch>>4 == 0xe && i < l-1)
                ret[j++] = (char) (((ch&0xf)<<12) | ((buff[i++]&0x3f)<<6) | (buff[i++]&0x3f));
            else
                ret[j++] = (char)ch;
        }
        return new String(ret, 0, j);
    }

    public static String decodeGb2312(byte[] buff, int offset, int blen) {
        if ( gbTable == null )
            loadMapTable();

        if ( gbTable != null ) {
            char[] ret = new char[blen];
            // i walks the input and j the output. ret never needs more than blen chars because
            // each output consumes at least one byte.
            int j = 0, i = offset, len = blen + offset, r;
            while ( i < len ) {
                if ( (buff[i]&0xff) < 0xa1 ) {
                    // NUL bytes are dropped
                    if ( (ret[j] = (char)buff[i++]) != '\0' )
                        j++;
                    continue;
                }
                // A lead byte in the array's last position has no trail byte, so decoding stops.
                if ( i >= buff.length-1 )
                    break;
                r = ((buff[i++]&0xff)-0xa1);
                if ( r > 0x8 )
                    r -= 0x6;
                int pos = ((((r<<8) | (buff[i]&0xff)) - r*162 - 0xa1)<<1);
                // If pos falls outside the table, only the lead byte is consumed and nothing is
                // emitted. The trail byte is then read as a new character.
                if (pos >= 0 && pos < gbTable.length-1) {
                    ret[j++] = (char)((gbTable[pos++]&0xff)|((gbTable[pos]&0xff)<<0x8));
                    i++;
                }
            }
            return new String(ret, 0, j);

        } else try {
            // Without the table, the platform's gb2312 charset decodes the range.
            return new String(buff, offset, blen, "gb2312");
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the throwable leaves unchanged. The
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    private static Class mapClass;

}
