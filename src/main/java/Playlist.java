/*
 * Keeps an ordered list of SongInfo entries with a current position, a repeat mode and a sort
 * order, plus an optional Hashtable that maps each song's fields[0] to the song for fast lookup.
 * The constructor that takes a path fills the list through load, which reads a binary .db file or
 * a text playlist, and save writes the list back as .db or .m3u only while the modified flag is
 * set. addItem, insertItem, removeItem and renameItem keep the index in step with the list once
 * rebuildIndex has created it, while clear leaves the index alone. sort reorders only through
 * swap, so shuffling and quickSort keep currentIndex on the same song.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Playlist
{
  private String path;
  /**
   * Set by setModified or setScanDone and cleared after a successful save; save does nothing while
   * it is false, and a failed save leaves it set.
   */
  private boolean modified = false;
  private Vector items = new Vector();
  /**
   * Position of the playing song in items, -1 when there is none; getCurrent returns null for any
   * value outside the list.
   */
  private int currentIndex = -1;
  private int repeatMode = -1;
  /**
   * Passed to SongInfo.compareSongs by quickSort and stored in the .db header; values of 255 or
   * more make sort shuffle instead.
   */
  private int sortOrder = 0;
  /**
   * Maps fields[0] to the song. It stays null until rebuildIndex runs, and while it is null
   * addItem, insertItem and removeItem skip it and findByUrl returns null.
   */
  private Hashtable index = null;

  public Playlist()
  {
  }

  /**
   * Loads the file at once, so the list is filled before the constructor returns; a missing or
   * unreadable file leaves it empty.
   */
  public Playlist(String p) {
    this.path = p;
    load(this);
  }

  public final int getCurrentIndex() {
    return this.currentIndex; } 
  public final void setCurrentIndex(int idx) {
    this.currentIndex = idx;
  }

  public final SongInfo getCurrent()
  {
    if ((this.currentIndex >= 0) && (this.currentIndex < this.items.size())) {
      return (SongInfo)this.items.elementAt(this.currentIndex);
    }
    return null;
  }

  /**
   * Removes the first element equal to e and drops its index entry keyed by fields[0]; returns
   * false and changes nothing when e is not in the list.
   */
  public final boolean removeItem(SongInfo e) {
    if (this.items.removeElement(e)) {
      if (this.index != null) {
        this.index.remove(e.fields[0]);
      }
      return true;
    }
    return false;
  }

  /**
   * Only the first song whose fields[1] equals fname is removed; a null fname or no match returns
   * false.
   */
  public final boolean removeByName(String fname) {
    if (fname != null) {
      for (Enumeration e = this.items.elements(); e.hasMoreElements(); ) {
        SongInfo s = (SongInfo)e.nextElement();
        if ((s != null) && (fname.equals(s.fields[1])))
        {
          return removeItem(s);
        }
      }
    }
    return false;
  }

  public final void clear() {
    this.items.removeAllElements();
  }

  /**
   * Vector.elementAt throws for an index outside 0..size()-1, so callers must pass a valid
   * position.
   */
  public final boolean removeAt(int index) {
    return removeItem((SongInfo)this.items.elementAt(index));
  }

  public final int size() {
    return this.items.size();
  }

  public final int indexOf(SongInfo p) {
    return this.items.indexOf(p);
  }

  public final Enumeration enumerate() {
    return this.items.elements();
  }

  public final String getPath() {
    return this.path;
  }

  public final SongInfo getItemAt(int i) {
    return ((i < 0) || (i >= this.items.size())) ? null : (SongInfo)this.items.elementAt(i);
  }

  public final int getRepeatMode()
  {
    return this.repeatMode;
  }

  public final void setRepeatMode(int r) {
    this.repeatMode = r;
  }

  /**
   * Appends at the end. The song is indexed only when the index exists, and a song with the same
   * fields[0] replaces the earlier one in the index while both stay in the list.
   */
  public final void addItem(SongInfo e)
  {
    this.items.addElement(e);
    if (this.index != null)
      this.index.put(e.fields[0], e);
  }

  /**
   * Shifts the element at index and all later ones up by one; like addItem it registers the song
   * in the index only if one exists.
   */
  public final void insertItem(SongInfo e, int index)
  {
    this.items.insertElementAt(e, index);
    if (this.index != null)
      this.index.put(e.fields[0], e);
  }

  /**
   * Discards any old table and indexes every song in list order, so for duplicate fields[0] keys
   * the last song wins. It also creates the index when it was null, which load and renameItem rely
   * on.
   */
  public final void rebuildIndex()
  {
    if (this.index != null) {
      this.index.clear();
      this.index = null;
    }
    this.index = new Hashtable();
    for (Enumeration e = this.items.elements(); e.hasMoreElements(); ) {
      SongInfo h = (SongInfo)e.nextElement();
      this.index.put(h.fields[0], h);
    }
  }

  public final void setModified(boolean modified) {
    this.modified = modified;
  }

  public final void setSortOrder(int order) { this.sortOrder = order; }

  // a full rescan empties the list but keeps the url index, so the scan can reuse the songs already read
  public final void startRescan() {
    clear();
  }

  // the scan changed the list: it must be saved
  public final void setScanDone(boolean done) {
    setModified(done);
  }

  // after a full rescan the index keeps only the songs found again
  public final void endRescan() {
    rebuildIndex();
  }

  public final void setPath(String n)
  {
    this.path = n;
  }

  /**
   * Both elements are read before either is written, so an index out of range throws before the
   * list changes and the method returns false. currentIndex follows the moved song: swapping 2 and
   * 5 while currentIndex is 5 makes it 2.
   */
  public final boolean swap(int a, int b)
  {
    try {
      Object tmp = this.items.elementAt(a);
      Object tmp2 = this.items.elementAt(b);

      this.items.setElementAt(tmp2, a);
      this.items.setElementAt(tmp, b);

      if (this.currentIndex == a)
        this.currentIndex = b;
      else if (this.currentIndex == b) {
        this.currentIndex = a;
      }
      return true; } catch (Exception e) {
    }
    return false;
  }

  public final void sort()
  {
    // a sort order of 255 or more means random order
    if (this.sortOrder >= 255) {
      // Each position is swapped with a random one in 0..n-1; with an empty list the loop does not
      // run.
      int n = this.items.size();
      for (int i = 0; i < n; i++)
        swap(i, Config.random.nextInt(n));
    }
    else {
      // For an empty list this passes -1 as the right bound, and quickSort's p < r test then does
      // nothing.
      quickSort(0, this.items.size() - 1);
    }
  }

  /**
   * Sorts items[p..r] in place. The pivot is the first element, and each swap moves it between i
   * and j, so when i meets j the pivot sits at its final place. The left part is sorted by
   * recursion and the right part by the loop. Trace with keys [3,1,2]: j stops at 2, the swap
   * gives [2,1,3], i runs to 2, so 3 is placed at index 2 and [2,1] is sorted next.
   */
  private void quickSort(int p, int r)
  {
    while (p < r) {
      int i = p; int j = r;
      SongInfo pivot = (SongInfo)this.items.elementAt(i);
      while (i < j) {
        // Moves j left past every element that compareSongs places at or after the pivot.
        while ((i < j) && (SongInfo.compareSongs(pivot, (SongInfo)this.items.elementAt(j), this.sortOrder) <= 0)) {
          j--;
        }
        swap(i, j);
        while ((i < j) && (SongInfo.compareSongs(pivot, (SongInfo)this.items.elementAt(i), this.sortOrder) >= 0)) {
          i++;
        }
        swap(i, j);
      }
      // i equals j here and holds the pivot.
      int max = i;
      quickSort(p, max - 1);
      p = max + 1;
    }
  }

  /**
   * Looks up by the string kept in fields[0]; returns null when no index has been built.
   */
  public final SongInfo findByUrl(String path) {
    return ((this.index == null) || (path == null)) ? null : (SongInfo)this.index.get(path);
  }

  /**
   * Rekeys the index entry from oldURL to newURL; a null newURL instead removes the song from the
   * list. Only the index key changes here, and the song's own fields are left as they are.
   */
  public final void renameItem(String oldURL, String newURL) {
    Object h;
    if (this.index == null) {
      rebuildIndex();
    }
    // An unknown or null oldURL leaves both the list and the index unchanged.
    if ((oldURL == null) || ((h = this.index.get(oldURL)) == null)) {
      return;
    }

    this.index.remove(oldURL);
    if (newURL != null) {
      this.index.put(newURL, h);
    }
    else {
      this.items.removeElement(h);
    }
  }

  /**
   * Works under the playlist's monitor, as save does, so a load and a save of the same playlist do
   * not overlap.
   */
  private static void load(Playlist playlist) {
    if (playlist == null) {
      return;
    }
    synchronized (playlist)
    {
      String path;
      if ((path = playlist.path) == null) {
        return;
      }if (!path.startsWith("file:"))
      {
        return;
      }
      try {
        FileConnection fconn = (FileConnection)Connector.open(path, Connector.READ);

        if (!fconn.exists())
        {
          fconn.close();
          return;
        }

        // A .db file is binary: a four-byte identifier, a short that is read and ignored (save
        // writes the song count there), the sort order as a short, then records of every field as
        // a UTF string, a short order and an int duration.
        if (path.endsWith(".db")) {
          try {
            DataInputStream din = new DataInputStream(fconn.openInputStream());

            int identifier = din.readInt();
            // Any other identifier loads nothing and leaves the list empty.
            if (identifier == 136470901)
            {
              din.readShort();
              playlist.sortOrder = din.readShort();

              // Creates an empty index so each addItem below also registers the song under
              // fields[0].
              playlist.rebuildIndex();

              // records are read until the end of the stream raises an exception
              while (true)
              {
                SongInfo h = new SongInfo();
                for (int i = 0; i < h.fields.length; i++) {
                  h.fields[i] = din.readUTF();
                }
                h.order = din.readShort();
                h.duration = din.readInt();
                // A record is added only after all of its parts were read, so a record cut short
                // at the end of the file is dropped.
                playlist.addItem(h);
              }
            }
          }
          catch (Exception e)
          {
          }
        }
        else
        {
          // Any other ending is read as text lines in the style of an .m3u playlist.
          LineReader in = new LineReader(new EncodingReader(fconn.openInputStream()));

          String line = null;

          String dir = path;
          if ((dir != null) && (dir.lastIndexOf('/') + 1 > 0))
            dir = dir.substring(0, dir.lastIndexOf('/') + 1);
          try
          {
            // Info from #EXTINF lines collects in h until the next path line, which completes the
            // song and starts a new one; info after the last path is discarded.
            SongInfo h = new SongInfo();
            while ((line = in.readLine()) != null) {
              if ((line = line.trim()).length() != 0) {
                if (line.startsWith("#"))
                {
                  if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int p;
                    // "#EXTINF:215,Some title" sets duration to 215 and fields[2] to "Some title";
                    // a duration that fails to parse leaves duration unchanged.
                    if ((p = line.indexOf(',')) > 0) {
                      try {
                        h.duration = Integer.parseInt(line.substring(8, p).trim()); } catch (Exception e) {
                      }
                      h.fields[2] = line.substring(p + 1).trim();
                    }
                    else {
                      try
                      {
                        h.duration = Integer.parseInt(line.substring(8).trim()); } catch (Exception e) {
                      }
                    }
                  }
                  else if (line.toUpperCase().startsWith("#EXTINF1:")) {
                    h.fields[3] = line.substring(9).trim();
                  }
                }
                else {
                  String p = line.replace('\\', '/');
                  int slash = 0;
                  if ((slash = p.lastIndexOf('/') + 1) > 0)
                    h.fields[1] = p.substring(slash);
                  else {
                    h.fields[1] = p;
                  }
                  if (p.startsWith("file:///"))
                    h.fields[0] = p;
                  else
                    h.fields[0] = new StringBuffer(String.valueOf(dir)).append(p).toString();
                  playlist.addItem(h);
                  h = new SongInfo();
                }
              }
            }
          } catch (Exception e) {
            // A read error keeps the songs read so far and is only logged.
            Log.writeLog(e.getMessage(), false);
          }
          in.close();
        }
        fconn.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  public static void save(Playlist playlist)
  {
    if (playlist == null)
      return;
    synchronized (playlist)
    {
      if ((!playlist.modified) || (playlist.path == null) || (!playlist.path.startsWith("file://")))
      {
        return;
      }
      String path;
      // Parent folders are made first so the file can be created inside a new folder.
      createDirectories(path = playlist.path);
      try
      {
        FileConnection fconn = (FileConnection)Connector.open(path);

        // An existing file is truncated so a shorter list leaves no old bytes behind.
        if (!fconn.exists()) {
          fconn.create();
        }
        else {
          fconn.truncate(0L);
        }
        if (path.endsWith(".db")) {
          try
          {
            DataOutputStream out = fconn.openDataOutputStream();

            byte[] sig = { 8, 34, 97, 117 };

            out.write(sig);
            // The song count fills the short that load reads and skips.
            out.writeShort(playlist.items.size());
            out.writeShort(playlist.sortOrder);

            for (Enumeration e = playlist.items.elements(); e.hasMoreElements(); ) {
              SongInfo song = (SongInfo)e.nextElement();
              for (int x = 0; x < song.fields.length; x++) {
                // A null field is written as a zero length, which readUTF reads back as an empty
                // string rather than null.
                if (song.fields[x] != null)
                  out.writeUTF(song.fields[x]);
                else
                  out.writeShort(0);
              }
              out.writeShort(song.order);
              out.writeInt(song.duration);
            }

            out.close();
          }
          catch (Exception e)
          {
            throw e;
          }
        }
        else if (path.endsWith(".m3u"))
        {
          OutputStream out = fconn.openOutputStream();

          // byte order mark
          out.write(new byte[] { -1, -2 });
          String line = "#EXTM3U\r\n";
          out.write(EncodingReader.encodeUtf16LE(line, 0, line.length()));

          line = "#EXTINF";
          String newline = "\r\n";
          for (Enumeration e = playlist.items.elements(); e.hasMoreElements(); ) {
            SongInfo song = (SongInfo)e.nextElement();

            // Duration 215 and title "X" give "#EXTINF:215,X"; a blank or null title leaves out
            // the comma part.
            String m3u = new StringBuffer(String.valueOf(line)).append(':').append(song.duration).toString();

            if ((song.fields[2] != null) && (song.fields[2].trim().length() > 0)) {
              m3u = new StringBuffer(String.valueOf(m3u)).append(',').append(song.fields[2]).toString();
            }
            m3u = new StringBuffer(String.valueOf(m3u)).append(newline).toString();

            if ((song.fields[3] != null) && (song.fields[3].trim().length() > 0))
            {
              m3u = new StringBuffer(String.valueOf(m3u)).append(line).append('1').append(':').append(song.fields[3]).append(newline).toString();
            }

            out.write(EncodingReader.encodeUtf16LE(m3u, 0, m3u.length()));
            m3u = new StringBuffer(String.valueOf(song.fields[0])).append(newline).toString();
            out.write(EncodingReader.encodeUtf16LE(m3u, 0, m3u.length()));
          }
          out.close();
        }
        // With an ending other than .db or .m3u the file is left created but empty, and modified
        // is still cleared.
        fconn.close();
        playlist.modified = false;
      }
      catch (Exception e)
      {
        Log.writeLog(e.getMessage(), false);
      }
    }
  }

  public static boolean createDirectories(String path)
  {
    boolean success = false;
    if ((path != null) && (path.startsWith("file:"))) {
      int pos = path.indexOf(47) + 2;
      if (path.length() > pos + 1)
      {
        pos++;
        FileConnection fconn = null;
        while ((pos < path.length()) && ((pos = path.indexOf(47, pos)) >= 0)) {
          String subdir = path.substring(0, pos + 1);
          try {
            fconn = (FileConnection)Connector.open(subdir);
            if (!fconn.exists()) fconn.mkdir();
            success = fconn.exists();
            fconn.close();
          }
          catch (Exception e) {
            // Any failure stops at once and reports false; the finally block still runs.
            success = false;
            return success;
          } finally {
            try {
              fconn.close(); } catch (Exception e) {
            }
          }
          pos++;
        }
      }
    }
    return success;
  }
}
