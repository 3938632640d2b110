/*
 * Reads timed lyrics in bracket-tag form. parse collects the ar, ti, al and by header tags and an
 * offset tag. Each mm:ss[.fff] tag becomes an entry pairing a time in ms with the index of its
 * line text, and the entries are sorted by time. Lookups add the adjustable offset, and save
 * writes everything back as UTF-16 little-endian with a byte-order mark to the stored URI.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class LyricsFile {

	/*
	 * current time shift for lyrics
	 */
	private int offset;
	
	/**
	 * Value read from the offset tag, restored by resetOffset and after save.
	 */
	private int originalOffset;
	
	/**
	 * Each entry is {time in ms without offset, index into texts}. A line with several time tags
	 * gives several entries that share one text.
	 */
	private int[][] entries;
	
	/**
	 * Slots 0 to 3 hold the ar, ti, al and by tag values, in that order.
	 */
	private String[] headers;
	
	private String[] texts;

	private int currentIndex;

	private String sourceUri = null;
	
	private boolean loaded = false;
	
	public final void loadFromResource(String resourceNameLyric) {
		InputStream in = SkinLoader.openResource(resourceNameLyric);
		LineReader lan = new LineReader(new EncodingReader(in));
		parse(lan);
		sourceUri = resourceNameLyric;
	}

	public final void load(Reader fin) {
		// Reuses an existing LineReader instead of wrapping it a second time.
		if (fin instanceof LineReader) {
			parse((LineReader) fin);
			return;
		}
		LineReader lan = new LineReader(fin);
		parse(lan);
	}

	private void parse(LineReader lan) {
		// headers are reset, but entries and texts from an earlier parse remain when the new input
		// has no timed line.
		loaded = false;
		headers = new String[4];
		String str;
		Vector lTime = new Vector();
		Vector tl = new Vector();
		while ((str = lan.readLine()) != null) {
			str = str.trim();
			if (str.length() != 0) {
				StringBuffer rem = new StringBuffer();
				boolean hasTime = false;

				int tbeg = str.indexOf('[');
				int tend = str.indexOf(']');
				int tmid = str.indexOf(':');
				// Each pass consumes the text up to the first ']' of the remaining string, then
				// recomputes the first '[', ']' and ':'.
				while (tbeg >= 0 && tend > 0 && tmid > 0) {
					if (tend > tbeg && tmid > tbeg && tmid < tend) {
						// Text before each tag is kept, so words placed between tags join the line
						// text.
						rem.append(str.substring(0, tbeg));
						String tt = str.substring(tbeg + 1, tmid).toLowerCase();
						String st = str.substring(tmid + 1, tend);
						if (tt.equals("ar")) {
							headers[0] = st;
						} else if (tt.equals("ti")) {
							headers[1] = st;
						} else if (tt.equals("al")) {
							headers[2] = st;
						} else if (tt.equals("by")) {
							headers[3] = st;
						} else 	if (tt.equals("offset")) {
							try {
								originalOffset = offset = Integer.parseInt(st);
							} catch (Exception ex) { }
						} else {
							int min = -1;
							int sec = -1;
							int ms = 0;
							try {
								// Non-numeric minutes leave min at -1, and the tag is then
								// ignored.
								min = Integer.parseInt(tt);
							} catch (Exception ex) {
							}
							int pp = st.indexOf('.');
							if (pp > 0) {
								try {
									sec = Integer
											.parseInt(st.substring(0, pp));
									// fraction of a second: .5 = .50 = .500 = 500 ms
									ms = Integer.parseInt((st.substring(pp + 1) + "00").substring(0, 3));
								} catch (Exception ex) {
								}
							} else {
								try {
									sec = Integer.parseInt(st);
								} catch (Exception ex) {
								}
							}
							if (min >= 0 && sec >= 0 && ms >= 0) {
								// For example, [01:02.5] gives min 1, sec 2 and ms 500, so (60 +
								// 2) * 1000 + 500 = 62500.
								int tp = ((min * 60) + sec) * 1000 + ms;
								// tl.size() is the index this line's text will receive when it is
								// added below.
								lTime.addElement(new int[] { tp, tl.size() });
								hasTime = true;
							}
						}
					} else
						rem.append(str.substring(0, tend));
					str = str.substring(tend + 1);
					tbeg = str.indexOf('[');
					tend = str.indexOf(']');
					tmid = str.indexOf(':');
				}
				// Lines with no valid time tag, including header-only lines, are not stored.
				if (hasTime) {
					rem.append(str);
					tl.addElement(rem.toString());
				}
			}
		}
		if (lTime.size() > 0) {
			entries = new int[lTime.size()][];
			lTime.copyInto(entries);
			texts = new String[tl.size()];
			tl.copyInto(texts);
			// Bubble sort only swaps strictly greater times, so equal times keep their file order.
			sortEntries();
			currentIndex = 0;
			loaded = true;
		}
		lan.close();
	}

	private void sortEntries() {
		final int len = entries.length;
		for (int k = 0; k < len; ++k) {
			for (int i = 0; i < len - k - 1; ++i) {
				if (entries[i][0] > entries[i + 1][0]) {
					final int[] tmp = entries[i];
					entries[i] = entries[i + 1];
					entries[i + 1] = tmp;
				}
			}
		}
	}

	public final String getText(int num) {
		return texts[entries[num][1]];
	}

	public final int getLineCount() {
		return entries.length;
	}

	public final int getHeaderCount() {
		return headers.length;
	}

	public final int getTime(int num) {
		if (num >= 0 && num < entries.length)
			return offset + entries[num][0];
		return -1;
	}

	public final int findIndexAt(int time) {
		// Returns the last entry at or before the time, -1 before the first entry, or the last
		// index after the end. For example, with entries 1000, 5000 and 9000 and offset 500, a
		// time of 5600 becomes 5100, and the result is 1.
		time -= offset;
		final int length = entries.length;
		currentIndex = length - 1;
		for (int i = 0; i < length; ++i) {
			if (time < entries[i][0]) {
				currentIndex = i - 1;
				break;
			}
		}
		return currentIndex;
	}

	public final String getHeader(int num) {
		return headers[num];
	}

	public final int getOffset() {
		return offset;
	}

	public final void setOffset(int value) {
		offset = value;
	}

	public final void resetOffset() {
		offset = originalOffset;
	}

	public final int getOriginalOffset() {
		return originalOffset;
	}

	public final void setUri(String uri) {
		sourceUri = uri;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final void save() throws IOException {
		FileConnection fc = (FileConnection) Connector.open(sourceUri);
		OutputStream o = null;

		try {
			if (fc.exists()) {
				// Deleting and recreating the file ensures no old bytes remain past the new end.
				fc.delete();
			}
			fc.create();
			o = fc.openOutputStream();
			// 0xFF 0xFE is the UTF-16 little-endian byte-order mark, matching the low-byte-first
			// order of toUtf16.
			o.write(new byte[] { -1, -2 });
			if (headers[0] != null) {
				o.write(toUtf16(new StringBuffer().append("[").append("ar:")
						.append(headers[0]).append(']').append("\r\n").toString()));
			}
			if (headers[1] != null) {
				o.write(toUtf16(new StringBuffer().append("[").append("ti:")
						.append(headers[1]).append(']').append("\r\n").toString()));
			}
			if (headers[2] != null) {
				o.write(toUtf16(new StringBuffer().append("[").append("al:")
						.append(headers[2]).append(']').append("\r\n").toString()));
			}
			if (headers[3] != null) {
				o.write(toUtf16(new StringBuffer().append("[").append("by:")
						.append(headers[3]).append(']').append("\r\n").toString()));
			}
			// A nonzero shift is saved, and the in-memory offset then returns to the original
			// value.
			if (offset != 0) {
				o.write(toUtf16(new StringBuffer().append("[").append("offset:")
						.append(offset).append(']').append("\r\n").toString()));
				/*
				 * Reset the shift to the original value
				 */
				offset = originalOffset;
			}
			for (int i = 0; i < entries.length; ++i) {
				// The time tag has no padding on minutes or seconds: 62500 ms gives [1:2.500].
				// Adding 1000 before substring(1) pads ms to three digits, so 5 becomes 005.
				o.write(toUtf16(new StringBuffer().append("[").append(
						entries[i][0] / 60000).append(':').append(
						(entries[i][0] / 1000) % 60).append('.')
						.append(String.valueOf(1000 + entries[i][0] % 1000).substring(1)).append(']')
						.toString()));
				o
						.write(toUtf16(new StringBuffer().append(texts[entries[i][1]]).append(
								"\r\n").toString()));
			}
		} catch (Exception e) {
			// Any failure, including runtime exceptions, is rethrown as an IOException.
			throw new IOException(e.toString());
		} finally {
			try {
				o.close();
			} catch (Exception e) {
			}
			fc.close();
		}

	}

	private static byte[] toUtf16(String string) {
		byte[] bytes = new byte[string.length() << 1];
		for (int i = 0; i < string.length(); ++i) {
			char c = string.charAt(i);
			// Writes the low byte first; each char becomes exactly two bytes.
			bytes[i << 1] = (byte) c;
			bytes[(i << 1) + 1] = (byte) (c >> 8);
		}
		return bytes;
	}

}
