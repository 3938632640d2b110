/*
 * Holds one song's tag fields, timing and format values, cover image and colours, and orders two
 * songs by a chosen field for sorting.
 */
import javax.microedition.lcdui.Image;

public final class SongInfo {
	int order, duration = 0, bitrate = -2,sampleRate = -2,channelMode;
	String[] fields = new String[10];

	Image cover;
	int[] colors = null;
	boolean tagsRead;

	 /**
	  * Null songs sort first; a field index outside 0 to 9 orders by the order values, and a blank
	  * field 2 falls back to field 1 before a lexicographic compareTo.
	  */
	 public static int compareSongs(SongInfo a, SongInfo b, int	 sortField) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (sortField >= 0 && sortField < 10) {
			String f1 = a.fields[sortField];
			String f2 = b.fields[sortField];

			// an empty field 2 falls back to field 1
			if (sortField == 2) {
				if (f1 == null || f1.trim().length() == 0) {
					f1 = a.fields[1];
				}
				if (f2 == null || f2.trim().length() == 0) {
					f2 = b.fields[1];
				}
			}

			if (f1 == null) {
				return f2 == null ? 0 : -1;
			}
			if (f2 == null) {
				return 1;
			}
			if (f1.equals(f2)) {
				return 0;
			}

			return f1.compareTo(f2);
		}
		return a.order - b.order;
	}

}
