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

  public final int read(char[] buf, int offset, int length) throws IOException {
    int rest = buf.length - offset;
    if(length<rest) rest = length;
    int have = 0;
    while(true) {
      int rem = limit-pos;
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
      }
      return have;
    }
  }

  public final void mark(int readAheadLimit) throws IOException {
    reader.mark(readAheadLimit);
  }

  public final void reset() throws IOException {
    reader.reset();
    limit = 0;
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
    int rest = limit-pos;
    if (rest>n) {
      pos = (int)(pos+n);
    } else {
      pos = 0;
      limit = 0;
      n = reader.skip(n-rest);
    }
    return n;
  }

  public final boolean markSupported() {
    return reader.markSupported();
  }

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
