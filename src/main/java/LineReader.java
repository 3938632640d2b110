/*
 * Wraps a Reader with its own 255-char buffer, where pos is the next unread char and limit is the
 * count of valid chars. Single-char reads, bulk reads, skips and readLine all consume that same
 * buffered text. mark and reset keep the buffer in step with the wrapped reader. close sets limit
 * to -1, so later read() calls return -1 and readLine returns null.
 */
import java.io.IOException;
import java.io.Reader;

/**
 * Buffered reader that can also read text line by line.
 */
public final class LineReader extends Reader {

  private char[] buffer;
  private int pos = 0;
  // number of valid chars in buffer
  private int limit = 0;
  private Reader reader;
  // the unread chars of the buffer when the mark was set
  private char[] marked = new char[0];

  public LineReader(Reader r) {
    reader = r;
    buffer = new char[255];
    limit = 0;
  }

  public final void close() {
    try {
      buffer = null;
      pos = 0;
      limit = -1;
      reader.close();
    } catch (IOException e) {
      throw throwUnchecked(e);
    }
  }

  /**
   * Copies buffered chars first, then refills from the wrapped reader until the request is met.
   * The request is capped at the room left in buf. For example, with 10 chars buffered and length
   * 4, have becomes 10, rem is cut by 6 to 4, and have drops to 4. Returns -1 only when the stream
   * ended before any char was copied.
   */
  public final int read(char[] buf, int offset, int length) throws IOException {
    int rest = buf.length - offset;
    if(length<rest) rest = length;
    int have = 0;
    while(true) {
      int rem = Math.max(limit-pos, 0);
      have += rem;
      if(have>rest){
        rem-=(have-rest);
        have = rest;
      }
      System.arraycopy(buffer, pos, buf, offset, rem);
      pos+=rem;
      offset+=rem;

      if(have<rest){
        pos = 0;
        limit = reader.read(buffer);
        if(limit>0) continue;
        if(limit<0 && have==0) return -1;
      }
      return have;
    }
  }

  public final void mark(int readAheadLimit) throws IOException {
    reader.mark(readAheadLimit);
    // Chars already pulled into the buffer lie before the wrapped reader's mark, so they are
    // copied here. reset puts them back at the buffer start, where they are read again ahead of
    // what the wrapped reader replays.
    marked = new char[Math.max(limit-pos, 0)];
    System.arraycopy(buffer, pos, marked, 0, marked.length);
  }

  public final void reset() throws IOException {
    reader.reset();
    System.arraycopy(marked, 0, buffer, 0, marked.length);
    limit = marked.length;
    pos = 0;
  }

  public final int read() throws IOException {
    if (pos==limit) {
      pos = 0;
      limit = reader.read(buffer);
    }
    if (pos<limit) {
      return buffer[pos++];
    }
    return -1;
  }

  public final boolean ready() throws IOException {
    return reader.ready();
  }

  public final long skip(long n) throws IOException {
    int rest = Math.max(limit-pos, 0);
    // When exactly n chars are buffered, the else branch runs: the buffer is emptied and 0 chars
    // are skipped from the wrapped reader.
    if (rest>n) {
      pos = (int)(pos+n);
    } else {
      pos = 0;
      limit = 0;
      n = rest + reader.skip(n-rest);
    }
    return n;
  }

  public final boolean markSupported() {
    return reader.markSupported();
  }

  /**
   * Ends a line at \n, \r or \r\n and consumes the terminator. After a \r, endReached makes a
   * following \n end the line, while any other char ends it without being consumed. At end of
   * stream the gathered text is returned, or null if none was gathered.
   */
  public final String readLine() {
    try {
        StringBuffer sb = new StringBuffer();
        int endReached = 0;
        String result = null;
        read: while (pos<=limit) {
            if (pos==limit) {
                limit = reader.read(buffer);
                pos = 0;
                if (limit<=0) {
                    if (sb.length()>0) {
                        result = sb.toString();
                    }
                    break read;
                }
            }
            if (buffer[pos]=='\r') {
                pos++;
                endReached = 1;
                continue read;
            }
            if (buffer[pos]=='\n') {
                pos++;
                result = sb.toString();
                break read;
            }
            if (endReached!=0) {
                result = sb.toString();
                break read;
            }
            sb.append(buffer[pos++]);
        }
        return result;
    } catch (IOException e) {
        throw throwUnchecked(e);
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
