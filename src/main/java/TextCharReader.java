/*
 * Serves a String through the Reader interface, keeping a read position and a mark. close drops
 * the string, after which read, mark, reset, skip and ready throw IOException.
 */
import java.io.IOException;
import java.io.Reader;

/**
 * Reads characters from a String.
 */
public final class TextCharReader extends Reader {
    private String text;
    /**
     * length is fixed at construction, and position never moves past it.
     */
    private int position, markPosition, length;

    public TextCharReader(String s) {
        text = s;
        length = s.length();
        position = 0;
        markPosition = 0;
    }

    public final void close() {
        synchronized (lock) {
            text = null;
        }
    }

    /**
     * The limit is ignored because the whole text stays in memory, so reset can return to the mark
     * any number of times.
     */
    public final void mark(int readAheadLimit) throws IOException {
        synchronized (lock) {
            if (text == null) throw new IOException("Stream closed");
            markPosition = position;
        }
    }

    public final boolean markSupported() {
        return true;
    }

    public final int read() throws IOException {
        synchronized (lock) {
            if (text == null) throw new IOException("Stream closed");
            if (position < length)
                return text.charAt(position++);
            return -1;
        }
    }

    public final int read(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) {
            if (text == null) throw new IOException("Stream closed");
            if (off < 0 || len < 0 || off + len > cbuf.length)
                throw new ArrayIndexOutOfBoundsException();

            if (position >= length)
                return -1;

            // count is the end index, capped at the text length. At position 5 of an 8-character
            // text, asking for 10 copies 3 characters and returns 3; a len of 0 before the end
            // returns 0.
            int count = Math.min(length, position + len);
            text.getChars(position, count, cbuf, off);
            len = count - position;
            position = count;
            return len;
        }
    }

    public final boolean ready() throws IOException {
        if (text == null) throw new IOException("Stream closed");
        return true;
    }

    public final void reset() throws IOException {
        synchronized (lock) {
            if (text == null) throw new IOException("Stream closed");
            position = markPosition;
        }
    }

    public final long skip(long len) throws IOException {
        synchronized (lock) {
            if (text == null) throw new IOException("Stream closed");
            // Negative counts skip nothing, and larger counts stop at the end of the text.
            if (len < 0) len = 0;
            len = Math.min((long) (length - position), len);
            position += len;
            return len;
        }
    }
}
