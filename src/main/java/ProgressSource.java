/*
 * Reads and writes tags by file type. readTags opens the song's url and picks a reader by
 * extension: wma/asf go to readWma, wav to readWav, and mp3/aac/mp2 to readMpeg after the last 128
 * bytes are checked for an ID3v1 tag. Each instance wraps one InputStream opened at the file's
 * start, with an 8 KB buffer, and counts the absolute offset in pos; the frame scanners compare
 * pos against an end offset. A tag write builds a new header in memory with ByteOut, then rewrite
 * copies the remaining audio after it into a .tmp file, deletes the original and renames the copy.
 * progress is the only state read from another thread.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Tag reader and writer of the music files: ID3v1/ID3v2 of mp3 and aac, the ASF content description of wma.
 * Reads the duration (seconds), the bitrate (kbit/s), the sample rate (Hz) and the channel mode of mp3 from
 * its frames, and keeps the progress of a tag write (0..100) for the alert that shows it.
 * SongInfo: fields[0] file url, fields[2] title, [3] artist, [4] album, [5] genre; channelMode is an index
 * into modeNames.
 */
final class ProgressSource {
    /**
     * ID3v1 genre numbers index this array. readId3v1 looks up tag[127] here, genreName turns
     * "(n)" or "n" into the name, and writeId3v1 stores the index of a name that matches without
     * case, or 255 when none does.
     */
    static final String[] genres = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
        "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
        "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop",
        "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
        "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
        "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial",
        "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
        "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave",
        "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical",
        "Rock & Roll", "Hard Rock", "Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob",
        "Latin", "Revival", "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock",
        "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus", "Easy Listening", "Acoustic",
        "Humour", "Speech", "Chanson", "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus",
        "Porn Groove", "Satire", "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad",
        "Rhythmic Soul", "Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall"
    };

    /** MP3 channel modes in the order of the header's mode bits. */
    static final String[] modeNames = { "Стерео", "Совм. стерео", "Два канала", "Моно" };

    /**
     * Percent of the current tag write, read by another thread through getProgress. writeTags and
     * writeWmaTags reset it to 0, and rewrite raises it to at most 99 while copying. close(fc, r)
     * then sets 100, whether the write worked or failed.
     */
    private static volatile int progress;

    /**
     * Rows are chosen by bitrate(h). Rows 0 to 2 serve version bits 3 with layer bits 3, 2 and 1.
     * Row 3 serves other versions with layer bits 3, and row 4 the rest. The column is the 4-bit
     * index; frameLength rejects 0 and 15 before any lookup, which keeps it inside the 15 columns.
     */
    private static final int[][] BITRATES = {
        { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
        { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }
    };
    /**
     * Indexed by the 2-bit rate field; frameLength rejects value 3. sampleRate halves the entry
     * for version bits 2 and quarters it for version bits 0.
     */
    private static final int[] RATES = { 44100, 48000, 32000 };
    /**
     * Indexed by the 4-bit ADTS frequency index; readAdts stops at an index of 13 or more, past
     * the end of this array.
     */
    private static final int[] AAC_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
        16000, 12000, 11025, 8000, 7350 };

    /** ID3v2.3/2.4 ids, then ID3v2.2 ids, of fields[2..5]. */
    private static final String[] FRAME_IDS = { "TIT2", "TPE1", "TALB", "TCON" };
    /**
     * Only readId3v2 uses these three-char ids. writeTags writes four-char ids only, so it drops
     * the body of a version-2 tag and writes a version-3 tag instead.
     */
    private static final String[] FRAME_IDS_22 = { "TT2", "TP1", "TAL", "TCO" };

    /**
     * guid parses each id from 32 hex digits into the 16 bytes that same compares; readWma and
     * writeWmaTags tell the ASF header objects apart by them.
     */
    private static final byte[] ASF_HEADER = guid("3026B2758E66CF11A6D900AA0062CE6C");
    private static final byte[] ASF_CONTENT = guid("3326B2758E66CF11A6D900AA0062CE6C");
    private static final byte[] ASF_EXT_CONTENT = guid("40A4D0D207E3D21197F000A0C95EA850");
    private static final byte[] ASF_FILE_PROPS = guid("A1DCAB8C47A9CF118EE400C00C205365");
    private static final byte[] ASF_STREAM_PROPS = guid("9107DCB7B7A9CF118EE600C00C205365");
    private static final byte[] ASF_AUDIO = guid("409E69F84D5BCF11A8FD00805F5C442B");
    /**
     * Names of the extended descriptors that carry album and genre. readWma reads them only when
     * their value type is 0, and writeExtContent drops the old ones and writes new ones of type 0.
     */
    private static final String WM_ALBUM = "WM/AlbumTitle";
    private static final String WM_GENRE = "WM/Genre";

    /**
     * Reader state: pos is the file offset of the next byte handed out, and buf[bufPos..bufLen)
     * holds bytes taken from in but not yet consumed.
     */
    private InputStream in;
    private long pos;
    private final byte[] buf = new byte[8192];
    private int bufPos, bufLen;

    /**
     * pos starts at 0, so each instance must wrap a stream opened at the file's start for pos to
     * be a real file offset.
     */
    private ProgressSource(InputStream in) {
        this.in = in;
    }

    static int getProgress() {
        return progress;
    }

    /**
     * Reads the tags and the technical values of the song's file.
     * @param id3v1 read the ID3v1 tag at the end of an mp3 (setting "mp3 id3v1")
     * @param scan  a read of the library scan: ID3v2 only when the setting "Чтение mp3 id3v2" is on, and the
     *              duration from the first frame only; false (the song-info form) reads the whole file.
     *              dirty ("tags read") is set unless a scan skipped ID3v2.
     */
    static void readTags(SongInfo song, boolean id3v1, boolean scan) {
        // A song without a url is left untouched, and tagsRead is not set either.
        String url = song.fields[0];
        if (url == null) {
            return;
        }
        // Lower-cased only to test the extension; the unchanged url opens the file.
        String type = url.toLowerCase();
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            // size also bounds the mpeg scan: end is the file size less a found ID3v1 tag.
            long size = fc.fileSize();
            if (type.endsWith(".wma") || type.endsWith(".asf")) {
                readWma(song, fc);
            } else if (type.endsWith(".wav")) {
                readWav(song, fc);
            } else if (type.endsWith(".mp3") || type.endsWith(".aac") || type.endsWith(".mp2")) {
                long end = size;
                byte[] v1 = null;
                // A file under 128 bytes cannot hold an ID3v1 tag, so readTail is not called.
                if (size >= 128) {
                    // readTail opens and closes its own stream, so the reader made below still
                    // starts at offset 0.
                    v1 = readTail(fc, size);
                    if (v1 != null) {
                        // Keeps the frame scan from reading the 128 tag bytes as audio.
                        end -= 128;
                    }
                }
                ProgressSource r = new ProgressSource(fc.openInputStream());
                try {
                    // Any non-scan read parses ID3v2; a scan parses it only when
                    // Settings.readId3v2 is on. The fourth argument is quick, so a scan takes the
                    // duration from the first frame or from an estimate.
                    r.readMpeg(song, !scan || Settings.readId3v2, scan, end,
                            type.endsWith(".aac"));
                } finally {
                    // Only the input stream is closed here; fc is closed in the finally below.
                    r.in.close();
                }
                // Order matters: readId3v1 only fills fields that are still empty, so it must run
                // after readMpeg.
                if (v1 != null && id3v1) {
                    readId3v1(song, v1);
                }
            }
        } catch (Exception e) {
            // unreadable file: the fields stay as they are
        } finally {
            close(fc);
        }
        // a scan that skipped ID3v2 leaves the song to be read in full by the song-info form
        song.tagsRead = !scan || Settings.readId3v2;
    }

    /** Writes fields[2..5] into the ID3v2 tag of an mp3 or aac file (and its ID3v1 tag if it has one). */
    static boolean writeTags(SongInfo song) {
        // Reset before anything can fail. The finally's close sets 100 on every exit, so a watcher
        // always sees the write end.
        progress = 0;
        FileConnection fc = null;
        ProgressSource r = null;
        try {
            fc = (FileConnection) Connector.open(song.fields[0], Connector.READ_WRITE);
            long size = fc.fileSize();
            // The old ID3v1 block is kept in memory, changed by writeId3v1 and written back after
            // the audio.
            byte[] v1 = size >= 128 ? readTail(fc, size) : null;
            r = new ProgressSource(fc.openInputStream());
            byte[] head = new byte[10];
            // A file with no ID3v2 tag, or with a version-2 tag, gets a version-3 tag.
            int major = 3;
            byte[] body = null;
            long skip = 0;
            if (r.peekId3(head)) {
                int len = synchsafe(head, 6);
                // Bytes before the audio: the 10-byte header, the body and, when flag 0x10 is set,
                // a 10-byte footer. For example, len 1000 with a footer gives 1020.
                skip = 10 + len + ((head[5] & 0x10) != 0 ? 10 : 0);
                // If the header claims more bytes than the file has, the method returns false and
                // the file is not touched.
                if (skip > size) {
                    return false;
                }
                body = new byte[len];
                r.readFully(body, 0, len);
                // Only v2.3 and v2.4 bodies are searched for frames to keep. v2.3
                // unsynchronisation covers the whole tag, so it is undone first. The extended
                // header is dropped because the new tag's flags byte is 0.
                if (head[3] == 3 || head[3] == 4) {
                    major = head[3];
                    if (major == 3 && (head[5] & 0x80) != 0) {
                        body = unsync(body, 0, body.length);
                    }
                    body = dropExtHeader(body, head[5], major);
                } else {
                    body = null;
                }
                // Skips the footer, if any, so the reader stands at the first audio byte.
                r.skip(skip - 10 - len);
            }
            // Header of the new tag: "ID3", the major version, revision 0, no flags, and a size of
            // 0 that setSynchsafe fills in once the frames are known.
            ByteOut tag = new ByteOut();
            tag.write("ID3");
            tag.write(major);
            tag.write(0);
            tag.write(0);
            tag.writeInt(0);
            // Only non-blank fields get a frame. copyOtherFrames skips these four ids, so a field
            // the user cleared loses its frame.
            for (int i = 0; i < 4; i++) {
                String value = song.fields[2 + i];
                if (value != null && value.trim().length() > 0) {
                    writeTextFrame(tag, FRAME_IDS[i], value.trim(), major);
                }
            }
            if (body != null) {
                copyOtherFrames(tag, body, major);
            }
            byte[] t = tag.toByteArray();
            // The stored size excludes the 10-byte header. For example, 12 frame bytes give
            // t.length 22 and a stored size of 12.
            setSynchsafe(t, 6, t.length - 10);
            // The ID3v1 tail is updated only if the file already had one; none is added.
            if (v1 != null) {
                writeId3v1(v1, song);
            }
            // The bytes after the old ID3v2 tag and before any ID3v1 tag; rewrite copies exactly
            // this many from r.
            long audio = size - skip - (v1 != null ? 128 : 0);
            return rewrite(fc, r, t, audio, v1);
        } catch (Exception e) {
            return false;
        } finally {
            close(fc, r);
        }
    }

    /** Writes fields[2..5] into the ASF content description of a wma file (album and genre into its extended one). */
    static boolean writeWmaTags(SongInfo song) {
        progress = 0;
        FileConnection fc = null;
        ProgressSource r = null;
        try {
            fc = (FileConnection) Connector.open(song.fields[0], Connector.READ_WRITE);
            long size = fc.fileSize();
            r = new ProgressSource(fc.openInputStream());
            // The header object starts with a 16-byte id, an 8-byte little-endian size of the
            // whole header at offset 16, and a 4-byte object count at offset 24. setLe rewrites
            // both below.
            byte[] head = new byte[30];
            r.readFully(head, 0, 30);
            if (!same(head, 0, ASF_HEADER)) {
                return false;
            }
            long headSize = le(head, 16, 8);
            // The whole header is read into memory, so its size must be at least its own 30 bytes
            // and no more than the file.
            if (headSize < 30 || headSize > size) {
                return false;
            }
            byte[] objs = new byte[(int) headSize - 30];
            r.readFully(objs, 0, objs.length);
            ByteOut out = new ByteOut();
            out.write(head, 0, 30);
            int count = 0;
            int fileProps = -1;
            boolean content = false, extContent = false;
            // Each object is a 16-byte id, an 8-byte size that counts the id and the size field,
            // then its data. A size under 24, or one that runs past objs, ends the walk.
            for (int p = 0; p + 24 <= objs.length;) {
                int len = (int) le(objs, p + 16, 8);
                if (len < 24 || p + len > objs.length) {
                    break;
                }
                // The content description and the extended content description are rebuilt with
                // the new values; every other object is copied byte for byte.
                if (same(objs, p, ASF_CONTENT)) {
                    writeContent(out, song, objs, p);
                    content = true;
                } else if (same(objs, p, ASF_EXT_CONTENT)) {
                    writeExtContent(out, song, objs, p);
                    extContent = true;
                } else {
                    if (same(objs, p, ASF_FILE_PROPS)) {
                        // Offset in the new header of the 8-byte field 40 bytes into the file
                        // properties object. It is patched with the new file size once that is
                        // known.
                        fileProps = out.size() + 40;
                    }
                    out.write(objs, p, len);
                }
                // Counts objects written, copied or rebuilt, for the header's object count.
                count++;
                p += len;
            }
            // A header without these objects gets them added, so the values are always written.
            if (!content) {
                writeContent(out, song, null, 0);
                count++;
            }
            if (!extContent) {
                writeExtContent(out, song, null, 0);
                count++;
            }
            byte[] h = out.toByteArray();
            // Only the header changes size, and the rest is copied unchanged. For example, a
            // 5000-byte header grown to 5100 in a 1,000,000-byte file gives 1,000,100.
            long newSize = size - headSize + h.length;
            setLe(h, 16, h.length, 8);
            setLe(h, 24, count, 4);
            // -1 means no file properties object was found, so there is nothing to patch.
            if (fileProps > 0) {
                setLe(h, fileProps, newSize, 8);
            }
            // The size - headSize bytes after the header are copied as audio; there is no tail.
            return rewrite(fc, r, h, size - headSize, null);
        } catch (Exception e) {
            return false;
        } finally {
            close(fc, r);
        }
    }

    // ---- mp3 / aac ----

    private void readMpeg(SongInfo song, boolean id3v2, boolean quick, long end, boolean aac)
            throws IOException {
        byte[] head = new byte[10];
        if (peekId3(head)) {
            int len = synchsafe(head, 6);
            // skip starts as the whole tag after its 10-byte header, footer included.
            long skip = len + ((head[5] & 0x10) != 0 ? 10 : 0);
            // A tag that is not wanted, or whose size exceeds end, is skipped without being read
            // into memory.
            if (id3v2 && len <= end) {
                byte[] body = new byte[len];
                readFully(body, 0, len);
                readId3v2(song, body, head[3], head[5]);
                // The body has been consumed, so only the footer, if any, is left to skip.
                skip -= len;
            }
            skip(skip);
        }
        // aac files are walked as ADTS frames; mp3 and mp2 as MPEG audio frames.
        if (aac) {
            readAdts(song, end, quick);
        } else {
            readFrames(song, end, quick);
        }
    }

    /** Reads the first 10 bytes; true when they are an ID3v2 header. Otherwise they are given back to the reader. */
    private boolean peekId3(byte[] head) throws IOException {
        // Near the end of a short file, fill may leave fewer than 10 bytes; n is then below 10 and
        // the test fails.
        fill(10);
        int n = Math.min(10, bufLen - bufPos);
        System.arraycopy(buf, bufPos, head, 0, n);
        // Only versions 2 to 4 match. On a miss bufPos and pos do not move, so the frame scan
        // starts at byte 0.
        if (n == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3' && head[3] >= 2 && head[3] <= 4) {
            bufPos += 10;
            pos += 10;
            return true;
        }
        return false;
    }

    private static void readId3v2(SongInfo song, byte[] body, int major, int flags) {
        // In v2.2 and v2.3, header flag 0x80 means the whole body was unsynchronised; v2.4 marks
        // it per frame with flag 0x02, handled below.
        if (major < 4 && (flags & 0x80) != 0) {
            body = unsync(body, 0, body.length);
        }
        if (major >= 3) {
            body = dropExtHeader(body, flags, major);
        }
        // v2.2 frames have a 3-char id and a 3-byte size, a 6-byte header. v2.3 and v2.4 frames
        // have 4-char ids, 4-byte sizes and 2 flag bytes, a 10-byte header.
        int idLen = major == 2 ? 3 : 4;
        int headLen = major == 2 ? 6 : 10;
        // A 0 byte where an id should start is padding, which ends the frames.
        for (int p = 0; p + headLen <= body.length && body[p] != 0;) {
            String id = new String(body, p, idLen);
            int size;
            int fflags = 0;
            if (major == 2) {
                size = (int) be(body, p + 3, 3);
            } else if (major == 3) {
                size = (int) be(body, p + 4, 4);
                fflags = (body[p + 9] & 0xff);
            } else {
                // v2.4 frame sizes are synchsafe; v2.3 sizes are plain big-endian.
                size = synchsafe(body, p + 4);
                fflags = (body[p + 9] & 0xff);
            }
            p += headLen;
            // A size that overruns the body stops the walk; values already read are kept.
            if (size < 0 || p + size > body.length) {
                break;
            }
            String[] ids = major == 2 ? FRAME_IDS_22 : FRAME_IDS;
            for (int i = 0; i < 4; i++) {
                // compressed or encrypted frames (v2.3 0xc0, v2.4 0x0c) are not read
                if (ids[i].equals(id) && (fflags & (major == 3 ? 0xc0 : 0x0c)) == 0 && size > 1) {
                    // Reached only when size > 1, so there is text after the encoding byte.
                    byte[] data = body;
                    int off = p, len = size;
                    // v2.4 per-frame unsynchronisation is undone into a copy, and off and len then
                    // refer to that copy.
                    if (major == 4 && (fflags & 0x02) != 0) {
                        data = unsync(body, p, size);
                        off = 0;
                        len = data.length;
                    }
                    // v2.4 flag 0x01 puts a 4-byte data length before the text, which is skipped.
                    if (major == 4 && (fflags & 0x01) != 0) {
                        off += 4;
                        len -= 4;
                    }
                    String value = decodeText(data, off, len);
                    // Genre may be stored as a number in brackets; genreName gives its name.
                    if (i == 3) {
                        value = genreName(value);
                    }
                    // An empty value leaves any earlier value of the field in place.
                    if (value.length() > 0) {
                        song.fields[2 + i] = value;
                    }
                }
            }
            // p already stands past the frame header, so adding size reaches the next frame.
            p += size;
        }
    }

    private static void readId3v1(SongInfo song, byte[] tag) {
        for (int i = 0; i < 3; i++) {
            // title 3..32, artist 33..62, album 63..92; a v2 value wins
            String s = latin(tag, 3 + 30 * i, 30).trim();
            if (s.length() > 0 && empty(song.fields[2 + i])) {
                song.fields[2 + i] = s;
            }
        }
        // The genre byte is an index; 255, or any value past the table, leaves the genre as it is.
        int g = tag[127] & 0xff;
        if (g < genres.length && empty(song.fields[5])) {
            song.fields[5] = genres[g];
        }
    }

    private void readFrames(SongInfo song, long end, boolean quick) throws IOException {
        byte[] frame = new byte[4096];
        // Searches at most 64 KB past the tags for the first header; 0 means no frame, and no
        // value is set.
        int h = sync(end, 65536);
        if (h == 0) {
            return;
        }
        // Header bits used here: 19 to 20 version, 17 to 18 layer, 12 to 15 bitrate index, 10 to
        // 11 rate index, 9 padding, 6 to 7 channel mode.
        int ver = (h >> 19) & 3;
        int layer = (h >> 17) & 3;
        int rate = sampleRate(h);
        // Samples per frame: layer bits 3 give 384, layer bits 1 with any version but 3 give 576,
        // the rest 1152.
        int spf = layer == 3 ? 384 : (layer == 1 && ver != 3 ? 576 : 1152);
        int first = frameLength(h);
        int bitrate = bitrate(h);
        // sync has consumed the 4 header bytes, so the frame starts 4 bytes before pos.
        long start = pos - 4;
        song.sampleRate = rate;
        song.channelMode = (h >> 6) & 3;
        song.bitrate = bitrate;

        // a Xing/Info or VBRI header in the first frame gives the count of frames
        int n = Math.min(first - 4, frame.length);
        // The rest of the first frame, up to 4096 bytes, is read only if the frame ends within
        // end. Otherwise frame stays all zeros and matches neither header below.
        if (start + first <= end) {
            readFully(frame, 0, n);
            skip(first - 4 - n);
        }
        // Offset of a Xing or Info tag in the data after the 4-byte header. It is 32 or 17 for
        // version 3 and 17 or 9 otherwise, the smaller one for mode 3 (mono).
        int side = ver == 3 ? (song.channelMode == 3 ? 17 : 32) : (song.channelMode == 3 ? 9 : 17);
        long frames = -1;
        // Bit 0 at side+7 says a frame count follows at side+8; without it frames stays -1 and the
        // code below estimates or counts.
        if (n >= side + 12 && (match(frame, side, "Xing") || match(frame, side, "Info"))) {
            if ((frame[side + 7] & 1) != 0) {
                frames = be(frame, side + 8, 4);
            }
        } else if (n >= 32 + 18 && match(frame, 32, "VBRI")) {
            // VBRI sits a fixed 32 bytes after the header, with its frame count 14 bytes into it.
            frames = be(frame, 32 + 14, 4);
        }
        if (frames >= 0) {
            // Seconds, rounded to nearest. For example, 10000 frames of 1152 samples at 44100 Hz
            // give (11,520,000 + 22,050) / 44100 = 261.
            song.duration = (int) ((frames * spf + rate / 2) / rate);
            if (frames > 0) {
                // Average kbit/s from the first frame to end. For example, 4,000,000 bytes over
                // the frames above give 32,000,000 * 44100 / 11,520,000 / 1000 = 122.
                song.bitrate = (int) ((end - start) * 8 * rate / (frames * spf) / 1000);
            }
            return;
        }
        // With no count, a scan assumes a constant bitrate. For example, 4,000,000 bytes at 128
        // kbit/s give (32,000,000 + 64,000) / 128,000 = 250 s.
        if (quick) {
            // constant bitrate assumed
            song.duration = (int) (((end - start) * 8 + bitrate * 500L) / (bitrate * 1000L));
            return;
        }
        // Full walk: the first frame is already counted. Each further header found within 4 KB is
        // counted while its frame fits before end.
        frames = 1;
        boolean vbr = false;
        while (pos + 4 <= end) {
            int next = sync(end, 4096);
            if (next == 0) {
                break;
            }
            int len = frameLength(next);
            // A frame cut off by end, that is by the file's end or an ID3v1 tag, is not counted.
            if (pos - 4 + len > end) {
                break;
            }
            frames++;
            // A differing bitrate marks VBR, and the bitrate is then recomputed from the bytes
            // walked; otherwise the first header's value stays.
            if (bitrate(next) != bitrate) {
                vbr = true;
            }
            skip(len - 4);
        }
        song.duration = (int) ((frames * spf + rate / 2) / rate);
        if (vbr) {
            // pos - start spans the frames counted.
            song.bitrate = (int) ((pos - start) * 8 * rate / (frames * spf) / 1000);
        }
    }

    /** Finds the next frame header within max bytes and reads it; 0 when there is none. */
    private int sync(long end, int max) throws IOException {
        int h = 0;
        // Shifts bytes into a 32-bit window and tests it as a header from the fourth byte on. The
        // search consumes at most max + 3 bytes and stops at end.
        for (int i = 0; i < max + 3 && pos < end; i++) {
            int b = read();
            if (b < 0) {
                return 0;
            }
            h = (h << 8) | b;
            if (i >= 3 && frameLength(h) > 0) {
                return h;
            }
        }
        return 0;
    }

    private static int bitrate(int h) {
        int ver = (h >> 19) & 3;
        int layer = (h >> 17) & 3;
        // For example, version bits 3, layer bits 1 and index 9 give row 2 and 128.
        int row = ver == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
        return BITRATES[row][(h >> 12) & 15];
    }

    private static int sampleRate(int h) {
        int ver = (h >> 19) & 3;
        int rate = RATES[(h >> 10) & 3];
        // For example, rate index 0 with version bits 2 gives 44100 / 2 = 22050.
        return ver == 3 ? rate : (ver == 2 ? rate / 2 : rate / 4);
    }

    /** Length of the frame with the header h in bytes, 0 when h is not a valid header. */
    private static int frameLength(int h) {
        int ver = (h >> 19) & 3;
        int layer = (h >> 17) & 3;
        int br = (h >> 12) & 15;
        // Rejected: no 11-bit sync, version bits 1, layer bits 0, bitrate index 0 or 15, rate
        // index 3.
        if ((h & 0xffe00000) != 0xffe00000 || ver == 1 || layer == 0 || br == 0 || br == 15
                || ((h >> 10) & 3) == 3) {
            return 0;
        }
        int rate = sampleRate(h);
        int pad = (h >> 9) & 1;
        int kbps = bitrate(h);
        if (layer == 3) {
            // Frames of layer bits 3 are counted in 4-byte slots.
            return (12000 * kbps / rate + pad) * 4;
        }
        // For example, version 3, layer bits 1, 128 kbit/s, 44100 Hz and no padding give 144000 *
        // 128 / 44100 = 417 bytes.
        return (layer == 1 && ver != 3 ? 72000 : 144000) * kbps / rate + pad;
    }

    private void readAdts(SongInfo song, long end, boolean quick) throws IOException {
        byte[] h = new byte[7];
        long frames = 0;
        int rate = 0;
        long start = pos;
        // A header without the 12-bit sync, with a rate index past AAC_RATES, or with a frame
        // length under 7 stops the walk.
        while (pos + 7 <= end) {
            readFully(h, 0, 7);
            if ((h[0] & 0xff) != 0xff || (h[1] & 0xf0) != 0xf0) {
                break;
            }
            int idx = (h[2] >> 2) & 15;
            // The 13-bit frame length is spread over header bytes 3 to 5 and counts the 7 header
            // bytes, which is why len - 7 is skipped.
            int len = ((h[3] & 3) << 11) | ((h[4] & 0xff) << 3) | ((h[5] & 0xff) >> 5);
            if (idx >= AAC_RATES.length || len < 7) {
                break;
            }
            if (rate == 0) {
                rate = AAC_RATES[idx];
                song.sampleRate = rate;
                // The 3-bit channel configuration: 1 maps to mode 3 and any other value to mode 0.
                int ch = ((h[2] & 1) << 2) | ((h[3] & 0xc0) >> 6);
                song.channelMode = ch == 1 ? 3 : 0;
                if (quick) {
                    // On a scan the first frame's length is kept negated, so the loop ends here
                    // and the count is estimated below.
                    frames = -len;
                    break;
                }
            }
            frames++;
            skip(len - 7);
        }
        if (rate == 0) {
            return;
        }
        // For example, 3,000,000 bytes with a first frame of 400 bytes give 7500 frames.
        if (frames < 0) {
            // constant frame size assumed
            frames = (end - start) / -frames;
        }
        if (frames > 0) {
            // Each ADTS frame is taken as 1024 samples. For example, 7500 frames at 44100 Hz give
            // (7,680,000 + 22,050) / 44100 = 174 s.
            song.duration = (int) ((frames * 1024 + rate / 2) / rate);
            song.bitrate = (int) ((end - start) * 8 * rate / (frames * 1024) / 1000);
        }
    }

    // ---- wav ----

    private static void readWav(SongInfo song, FileConnection fc) throws IOException {
        ProgressSource r = new ProgressSource(fc.openInputStream());
        try {
            byte[] h = new byte[12];
            r.readFully(h, 0, 12);
            // RIFF chunks are an 8-byte id and little-endian length, with data padded to an even
            // length. A file without a data chunk ends in readFully's IOException, which readTags
            // catches.
            if (!match(h, 0, "RIFF") || !match(h, 8, "WAVE")) {
                return;
            }
            long byteRate = 0;
            while (true) {
                r.readFully(h, 0, 8);
                long len = le(h, 4, 4);
                if (match(h, 0, "fmt ") && len >= 16) {
                    byte[] f = new byte[16];
                    r.readFully(f, 0, 16);
                    // Skips the rest of a longer fmt chunk, plus its pad byte.
                    r.skip(len - 16 + (len & 1));
                    // Fields of fmt: channel count at 2, sample rate at 4, byte rate at 8; one
                    // channel maps to mode 3.
                    song.channelMode = le(f, 2, 2) == 1 ? 3 : 0;
                    song.sampleRate = (int) le(f, 4, 4);
                    byteRate = le(f, 8, 4);
                    song.bitrate = (int) (byteRate * 8 / 1000);
                } else if (match(h, 0, "data")) {
                    if (byteRate > 0) {
                        // Whole seconds, rounded down. For example, 1,764,000 data bytes at
                        // 176,400 bytes/s give 10.
                        song.duration = (int) (len / byteRate);
                    }
                    return;
                } else {
                    r.skip(len + (len & 1));
                }
            }
        } finally {
            r.in.close();
        }
    }

    // ---- wma ----

    private static void readWma(SongInfo song, FileConnection fc) throws IOException {
        ProgressSource r = new ProgressSource(fc.openInputStream());
        byte[] objs;
        try {
            byte[] head = new byte[30];
            r.readFully(head, 0, 30);
            long size = le(head, 16, 8);
            // The whole header is read into memory, so its size must fit the file.
            if (!same(head, 0, ASF_HEADER) || size < 30 || size > fc.fileSize()) {
                return;
            }
            objs = new byte[(int) size - 30];
            r.readFully(objs, 0, objs.length);
        } finally {
            // The stream is closed before parsing; objs holds all that is needed.
            r.in.close();
        }
        for (int p = 0; p + 24 <= objs.length;) {
            int len = (int) le(objs, p + 16, 8);
            if (len < 24 || p + len > objs.length) {
                break;
            }
            if (same(objs, p, ASF_CONTENT)) {
                // Five 2-byte lengths sit at 24 to 33 and the strings follow from 34. Only the
                // first two are read, into fields[2] and fields[3].
                int s = p + 34;
                for (int i = 0; i < 2; i++) {
                    int n = (int) le(objs, p + 24 + 2 * i, 2);
                    String value = utf16le(objs, s, n).trim();
                    if (value.length() > 0) {
                        song.fields[2 + i] = value;
                    }
                    s += n;
                }
            } else if (same(objs, p, ASF_EXT_CONTENT)) {
                // A 2-byte count, then for each descriptor a name length, the name, a value type,
                // a value length and the value.
                int count = (int) le(objs, p + 24, 2);
                for (int q = p + 26, i = 0; i < count && q < p + len; i++) {
                    int nameLen = (int) le(objs, q, 2);
                    String name = utf16le(objs, q + 2, nameLen);
                    q += 2 + nameLen;
                    int type = (int) le(objs, q, 2);
                    int valueLen = (int) le(objs, q + 2, 2);
                    // Type 0 values are decoded as UTF-16LE; other types are stepped over.
                    if (type == 0 && (WM_ALBUM.equals(name) || WM_GENRE.equals(name))) {
                        String value = utf16le(objs, q + 4, valueLen).trim();
                        if (value.length() > 0) {
                            song.fields[WM_ALBUM.equals(name) ? 4 : 5] = value;
                        }
                    }
                    q += 4 + valueLen;
                }
            } else if (same(objs, p, ASF_FILE_PROPS)) {
                // play duration in 100 ns units, less the preroll in ms
                long duration = le(objs, p + 64, 8) / 10000 - le(objs, p + 80, 8);
                // For example, a play duration of 2,400,000,000 units is 240,000 ms; less a 3000
                // ms preroll and rounded, this gives 237 s.
                song.duration = (int) ((duration + 500) / 1000);
                // Whichever comes later, the file properties or the audio stream properties, sets
                // the bitrate.
                song.bitrate = (int) (le(objs, p + 100, 4) / 1000);
            } else if (same(objs, p, ASF_STREAM_PROPS) && same(objs, p + 24, ASF_AUDIO)) {
                // For an audio stream, format data starts 78 bytes into the object: channels at
                // +2, sample rate at +4, bytes per second at +8.
                int f = p + 78;
                song.channelMode = le(objs, f + 2, 2) == 1 ? 3 : 0;
                song.sampleRate = (int) le(objs, f + 4, 4);
                song.bitrate = (int) (le(objs, f + 8, 4) * 8 / 1000);
            }
            p += len;
        }
    }

    /**
     * Title and artist come from the song. The other three strings are copied from old, or are
     * empty when old is null.
     */
    private static void writeContent(ByteOut out, SongInfo song, byte[] old, int p) {
        byte[][] s = new byte[5][];
        s[0] = utf16z(song.fields[2]);
        s[1] = utf16z(song.fields[3]);
        // at walks the old strings from offset 34, finding each of the five by its length.
        int at = p + 34;
        for (int i = 0; i < 5; i++) {
            int n = old == null ? 0 : (int) le(old, p + 24 + 2 * i, 2);
            if (i >= 2) {
                s[i] = new byte[n];
                if (old != null) {
                    System.arraycopy(old, at, s[i], 0, n);
                }
            }
            at += n;
        }
        // 34 is the 24-byte object header plus the five 2-byte lengths.
        int len = 34;
        for (int i = 0; i < 5; i++) {
            len += s[i].length;
        }
        out.write(ASF_CONTENT, 0, 16);
        out.writeLe(len, 8);
        for (int i = 0; i < 5; i++) {
            out.writeLe(s[i].length, 2);
        }
        for (int i = 0; i < 5; i++) {
            out.write(s[i], 0, s[i].length);
        }
    }

    private static void writeExtContent(ByteOut out, SongInfo song, byte[] old, int p) {
        ByteOut d = new ByteOut();
        int count = 0;
        if (old != null) {
            // Every old descriptor except album and genre is copied as is: 6 bytes plus name plus
            // value.
            int end = p + (int) le(old, p + 16, 8);
            int n = (int) le(old, p + 24, 2);
            for (int q = p + 26, i = 0; i < n && q < end; i++) {
                int nameLen = (int) le(old, q, 2);
                String name = utf16le(old, q + 2, nameLen);
                int valueLen = (int) le(old, q + 4 + nameLen, 2);
                int len = 6 + nameLen + valueLen;
                if (!WM_ALBUM.equals(name) && !WM_GENRE.equals(name)) {
                    d.write(old, q, len);
                    count++;
                }
                q += len;
            }
        }
        String genre = song.fields[5];
        // A genre in brackets is written as its name; plain text stays.
        if (genre != null && genre.startsWith("(") && genre.indexOf(')') > 0) {
            genre = genreName(genre);
        }
        String[] values = { song.fields[4], genre };
        String[] names = { WM_ALBUM, WM_GENRE };
        for (int i = 0; i < 2; i++) {
            if (!empty(values[i])) {
                byte[] name = utf16z(names[i]);
                byte[] value = utf16z(values[i].trim());
                // Each new descriptor holds a name length, the NUL-ended UTF-16LE name, type 0, a
                // value length and the NUL-ended value.
                d.writeLe(name.length, 2);
                d.write(name, 0, name.length);
                d.writeLe(0, 2);
                d.writeLe(value.length, 2);
                d.write(value, 0, value.length);
                count++;
            }
        }
        out.write(ASF_EXT_CONTENT, 0, 16);
        // 26 is the 24-byte object header plus the 2-byte count.
        out.writeLe(26 + d.size(), 8);
        out.writeLe(count, 2);
        byte[] b = d.toByteArray();
        out.write(b, 0, b.length);
    }

    // ---- writing ----

    /**
     * Writes head, then the next audio bytes of r, then tail into a new file beside the old one, and puts it in
     * the old one's place.
     */
    private static boolean rewrite(FileConnection fc, ProgressSource r, byte[] head, long audio, byte[] tail)
            throws IOException {
        String url = fc.getURL();
        String name = fc.getName();
        String tmpName = name + ".tmp";
        // The copy is written beside the original, which stays whole until the copy is complete.
        FileConnection tmp = (FileConnection) Connector.open(url + ".tmp", Connector.READ_WRITE);
        boolean done = false;
        try {
            // A leftover .tmp is deleted first, since FileConnection.create fails on a file that
            // exists.
            if (tmp.exists()) {
                tmp.delete();
            }
            tmp.create();
            OutputStream out = tmp.openOutputStream();
            try {
                // total counts every byte to be written; the progress computed below stays at 99
                // or less until close sets 100.
                long total = head.length + audio + (tail != null ? tail.length : 0);
                out.write(head);
                long written = head.length;
                byte[] b = new byte[8192];
                while (audio > 0) {
                    // n < 0 means the file ended before all audio was copied. The exception fails
                    // the write, and the finally removes the copy.
                    int n = r.read(b, 0, (int) Math.min(b.length, audio));
                    if (n < 0) {
                        throw new IOException("short file");
                    }
                    out.write(b, 0, n);
                    audio -= n;
                    written += n;
                    progress = (int) (written * 99 / total);
                }
                if (tail != null) {
                    out.write(tail);
                }
            } finally {
                out.close();
            }
            // The original is deleted and the copy renamed only after all output is written and
            // closed; a failure while copying leaves the original untouched.
            r.in.close();
            fc.delete();
            tmp.rename(name);
            done = true;
        } finally {
            // The copy is deleted only if the rename did not happen and it still has the .tmp
            // name.
            if (!done && tmp.exists() && tmpName.equals(tmp.getName())) {
                try {
                    tmp.delete();
                } catch (IOException e) { }
            }
            tmp.close();
        }
        return true;
    }

    private static void writeTextFrame(ByteOut tag, String id, String value, int major) {
        boolean ascii = true;
        for (int i = 0; i < value.length(); i++) {
            // Any char above 0x7e forces UTF-16 with a BOM; plain ASCII is written as encoding 0.
            if (value.charAt(i) > 0x7e) {
                ascii = false;
            }
        }
        // Size is the encoding byte plus the text. For example, "Rock" gives 5, and a 3-char
        // Cyrillic word gives 1 + 2 + 6 = 9.
        int len = 1 + (ascii ? value.length() : 2 + 2 * value.length());
        tag.write(id);
        if (major == 4) {
            // v2.4 sizes are synchsafe, 7 bits a byte, so 200 is stored as 0x148.
            tag.writeInt(((len & 0xfe00000) << 3) | ((len & 0x1fc000) << 2) | ((len & 0x3f80) << 1) | (len & 0x7f));
        } else {
            tag.writeInt(len);
        }
        // Two zero flag bytes.
        tag.write(0);
        tag.write(0);
        if (ascii) {
            tag.write(0);
            tag.write(value);
        } else {
            tag.write(1);
            // The BOM bytes 0xff 0xfe mean the chars follow low byte first.
            tag.write(0xff);
            tag.write(0xfe);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                tag.write(c & 0xff);
                tag.write(c >> 8);
            }
        }
    }

    /** Copies the frames of an old v2.3/v2.4 tag body other than the four that are written anew. */
    private static void copyOtherFrames(ByteOut tag, byte[] body, int major) {
        for (int p = 0; p + 10 <= body.length && body[p] != 0;) {
            String id = new String(body, p, 4);
            // Sizes are read as this tag's version defines them. The frames keep their headers,
            // and the new tag has the same version.
            int size = major == 4 ? synchsafe(body, p + 4) : (int) be(body, p + 4, 4);
            if (size < 0 || p + 10 + size > body.length) {
                break;
            }
            boolean ours = false;
            for (int i = 0; i < 4; i++) {
                ours |= FRAME_IDS[i].equals(id);
            }
            if (!ours) {
                tag.write(body, p, 10 + size);
            }
            p += 10 + size;
        }
    }

    private static void writeId3v1(byte[] tag, SongInfo song) {
        for (int i = 0; i < 3; i++) {
            String s = song.fields[2 + i] == null ? "" : song.fields[2 + i].trim();
            for (int j = 0; j < 30; j++) {
                // Title, artist and album each fill 30 bytes: cut at 30 chars, padded with 0, each
                // char mapped by toLatin.
                tag[3 + 30 * i + j] = j < s.length() ? toLatin(s.charAt(j)) : 0;
            }
        }
        String g = genreName(song.fields[5] == null ? "" : song.fields[5].trim());
        // 255 stays when no genre name matches.
        tag[127] = (byte) 255;
        for (int i = 0; i < genres.length; i++) {
            if (genres[i].equalsIgnoreCase(g)) {
                tag[127] = (byte) i;
            }
        }
    }

    // ---- text ----

    private static String decodeText(byte[] b, int off, int len) {
        // The first byte is the ID3v2 text encoding: 1 is UTF-16 with a BOM, 2 is UTF-16BE, 3 is
        // UTF-8, and anything else is one-byte text.
        int enc = b[off];
        off++;
        len--;
        String s;
        if (enc == 1 || enc == 2) {
            boolean little = false;
            // Encoding 1 without a BOM is read big-endian.
            if (enc == 1 && len >= 2) {
                little = (b[off] & 0xff) == 0xff && (b[off + 1] & 0xff) == 0xfe;
                if (little || ((b[off] & 0xff) == 0xfe && (b[off + 1] & 0xff) == 0xff)) {
                    off += 2;
                    len -= 2;
                }
            }
            s = untilNul(little ? EncodingReader.decodeUtf16LE(b, off, len) : EncodingReader.decodeUtf16BE(b, off, len));
        } else if (enc == 3) {
            int n = 0;
            // UTF-8 text ends at its first 0.
            while (n < len && b[off + n] != 0) {
                n++;
            }
            s = EncodingReader.decodeUtf8(b, off, n);
        } else {
            s = latin(b, off, len);
        }
        return s.trim();
    }

    /** One-byte text up to its first 0; bytes of the Cyrillic range read as windows-1251, as Russian tags use it. */
    private static String latin(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int c = b[off + i] & 0xff;
            if (c == 0) {
                break;
            }
            // Bytes 0xc0 to 0xff map to U+0410 to U+044F, and 0xa8 and 0xb8 to Ё and ё; other
            // bytes keep their code.
            sb.append(c >= 0xc0 ? (char) (0x410 + c - 0xc0) : c == 0xa8 ? '\u0401' : c == 0xb8 ? '\u0451' : (char) c);
        }
        return sb.toString();
    }

    private static byte toLatin(char c) {
        // Inverse of latin; chars that are neither these Cyrillic letters nor Latin-1 become '?'.
        if (c >= 0x410 && c <= 0x44f) {
            return (byte) (c - 0x410 + 0xc0);
        }
        return (byte) (c == '\u0401' ? 0xa8 : c == '\u0451' ? 0xb8 : c < 0x100 ? c : '?');
    }

    /** "(17)", "17" and "(17)Rock" give "Rock"; any other text is kept. */
    private static String genreName(String g) {
        // indexOf(')') > 1 needs at least one char between the brackets.
        if (g.startsWith("(") && g.indexOf(')') > 1) {
            int close = g.indexOf(')');
            // Text after ')' wins without a lookup.
            if (close + 1 < g.length()) {
                return g.substring(close + 1).trim();
            }
            g = g.substring(1, close);
        }
        try {
            // A number outside the table, or text that is not a number, is returned as it is.
            int n = Integer.parseInt(g);
            if (n >= 0 && n < genres.length) {
                return genres[n];
            }
        } catch (NumberFormatException e) { }
        return g;
    }

    private static String utf16le(byte[] b, int off, int len) {
        return untilNul(EncodingReader.decodeUtf16LE(b, off, len));
    }

    /** The text up to its first 0. */
    private static String untilNul(String s) {
        int z = s.indexOf('\0');
        return z < 0 ? s : s.substring(0, z);
    }

    private static byte[] utf16z(String s) {
        // Null becomes empty, and the appended NUL makes even an empty value 2 bytes long.
        s = (s == null ? "" : s) + '\0';
        return EncodingReader.encodeUtf16LE(s, 0, s.length());
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    // ---- bytes ----

    private static byte[] readTail(FileConnection fc, long size) throws IOException {
        ProgressSource r = new ProgressSource(fc.openInputStream());
        try {
            r.skip(size - 128);
            byte[] tag = new byte[128];
            r.readFully(tag, 0, 128);
            return match(tag, 0, "TAG") ? tag : null;
        } finally {
            r.in.close();
        }
    }

    private static byte[] unsync(byte[] b, int off, int len) {
        ByteOut out = new ByteOut();
        for (int i = 0; i < len; i++) {
            out.write(b[off + i]);
            // Drops the 0 after each 0xff; for example, ff 00 e0 becomes ff e0.
            if ((b[off + i] & 0xff) == 0xff && i + 1 < len && b[off + i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    private static byte[] dropExtHeader(byte[] body, int flags, int major) {
        if ((flags & 0x40) == 0 || body.length < 4) {
            return body;
        }
        // In v2.4 the extended header size is synchsafe and counts itself. In v2.3 it leaves out
        // its 4 size bytes, hence the + 4.
        int n = major == 4 ? synchsafe(body, 0) : (int) be(body, 0, 4) + 4;
        if (n < 0 || n > body.length) {
            // A bad size leaves no frames to read or copy.
            return new byte[0];
        }
        byte[] b = new byte[body.length - n];
        System.arraycopy(body, n, b, 0, b.length);
        return b;
    }

    private static int synchsafe(byte[] b, int off) {
        // Four 7-bit groups; for example, bytes 00 00 02 01 give 257.
        return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
    }

    private static void setSynchsafe(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) ((v >> (21 - 7 * i)) & 0x7f);
        }
    }

    private static long be(byte[] b, int off, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    private static long le(byte[] b, int off, int n) {
        long v = 0;
        // The least significant byte comes first.
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    static void setLe(byte[] b, int off, long v, int n) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static boolean match(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            // Compares chars with bytes, so s must be ASCII; running past the array's end counts
            // as no match.
            if (off + i >= b.length || b[off + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(byte[] b, int off, byte[] g) {
        for (int i = 0; i < g.length; i++) {
            if (off + i >= b.length || b[off + i] != g[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] guid(String hex) {
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Ends a tag write: closes its reader and file, and the progress reaches 100. */
    private static void close(FileConnection fc, ProgressSource r) {
        if (r != null) {
            try {
                r.in.close();
            } catch (IOException e) { }
        }
        close(fc);
        progress = 100;
    }

    private static void close(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException e) { }
        }
    }

    // ---- buffered reading with the position ----

    private void fill(int need) throws IOException {
        if (bufLen - bufPos >= need) {
            return;
        }
        // Moves the unread bytes to the front, then reads until need bytes are there or the stream
        // ends; callers check for a short result.
        System.arraycopy(buf, bufPos, buf, 0, bufLen - bufPos);
        bufLen -= bufPos;
        bufPos = 0;
        while (bufLen < need) {
            int n = in.read(buf, bufLen, buf.length - bufLen);
            if (n < 0) {
                return;
            }
            bufLen += n;
        }
    }

    private int read() throws IOException {
        fill(1);
        if (bufPos >= bufLen) {
            return -1;
        }
        pos++;
        return buf[bufPos++] & 0xff;
    }

    private int read(byte[] b, int off, int len) throws IOException {
        // Buffered bytes are served first, and the stream is read directly only when the buffer is
        // empty, so pos stays exact.
        if (bufPos < bufLen) {
            int n = Math.min(len, bufLen - bufPos);
            System.arraycopy(buf, bufPos, b, off, n);
            bufPos += n;
            pos += n;
            return n;
        }
        int n = in.read(b, off, len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new IOException("end of file");
            }
            off += n;
            len -= n;
        }
    }

    private void skip(long n) throws IOException {
        // Buffered bytes are dropped first, then the stream's skip is used. When skip makes no
        // progress a one-byte read is tried, and at the end of the stream the method returns
        // without an error.
        int inBuf = (int) Math.min(n, bufLen - bufPos);
        bufPos += inBuf;
        pos += inBuf;
        n -= inBuf;
        while (n > 0) {
            long k = in.skip(n);
            if (k <= 0) {
                if (in.read() < 0) {
                    return;
                }
                k = 1;
            }
            n -= k;
            pos += k;
        }
    }

    /** A growing byte array (CLDC's ByteArrayOutputStream without its IOExceptions). */
    private static final class ByteOut {
        private byte[] data = new byte[1024];
        private int count;

        void write(int b) {
            // Doubles the array when it is full.
            if (count == data.length) {
                byte[] d = new byte[data.length * 2];
                System.arraycopy(data, 0, d, 0, count);
                data = d;
            }
            // The cast keeps the low 8 bits, so writeInt and writeLe can pass shifted values.
            data[count++] = (byte) b;
        }

        void write(byte[] b, int off, int len) {
            for (int i = 0; i < len; i++) {
                write(b[off + i]);
            }
        }

        void write(String s) {
            for (int i = 0; i < s.length(); i++) {
                // Each char is written as one byte, so only ASCII text, such as ids and ASCII
                // values, goes through this method.
                write(s.charAt(i));
            }
        }

        void writeInt(int v) {
            write(v >> 24);
            write(v >> 16);
            write(v >> 8);
            write(v);
        }

        void writeLe(long v, int n) {
            for (int i = 0; i < n; i++) {
                write((int) (v >> (8 * i)));
            }
        }

        int size() {
            return count;
        }

        byte[] toByteArray() {
            byte[] b = new byte[count];
            System.arraycopy(data, 0, b, 0, count);
            return b;
        }
    }
}
