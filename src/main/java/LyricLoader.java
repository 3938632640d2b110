import java.util.Vector;

/**
 * Background thread that wraps the loaded lyrics into screen rows for the owner; cancelled is
 * checked between steps and again before publishing.
 */
final class LyricLoader extends Thread {
	private LyricsView owner;
	boolean cancelled;

	LyricLoader(LyricsView owner) {
		this.owner = owner;
		cancelled = false;
	}

	public final void run() {
		LyricsView.setState(owner, 4);
		owner.fireEvent();
		// Parses only while the loader thread reports state 3; otherwise the view goes to state
		// -1.
		if (LyricsView.loaderThread == null || LyricsView.loaderThread.state != 3) {
			LyricsView.setState(owner, -1);
			return;
		}
		LyricsFile lyrics = LyricsView.loaderThread.lyricsFile;
		if (lyrics.isLoaded()) {
			// start parsing lyric to output information
			Log.writeLog("INIT LYRIC STRING...", true);
			if (Settings.animations) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			Thread.yield();

			TextFont font = owner.getFont();
			if (font == null) {
				font = TextFont.defaultFont();
			}
			String[][] headerLines = new String[lyrics.getHeaderCount()][];
			int[][] textLineWidth = null;
			// Text wraps two pixels narrower than the view.
			int w = owner.getWidth2() - 2;
			int lineCount = lyrics.getLineCount();
			String[][] textLines = new String[lineCount][];

			// ~~~~ load "header" lines ~~~~
			if (!cancelled) {
				for (int i = 0; i < headerLines.length; i++) {
					if (cancelled) {
						break;
					}
					Thread.yield();
					headerLines[i] = StringUtil.wrapText(lyrics.getHeader(i), font, w);
				}
			}

			// ~~~~ load lyric lines ~~~~
			if (!cancelled) {
				// Timed mode: each wrapped part becomes its own row. Tag 0 counts the extra rows
				// before the line, so its first row is i plus that value; lines wrapping into 2, 1
				// and 3 parts get 0, 1 and 1.
				if ((LyricsView.getDisplayFlags(owner) & 0x10) != 0) {
					Vector list = new Vector();
					LyricsView.setTimeTags(owner, new int[lineCount][]);
					int offset = 0;
					for (int i = 0; i < textLines.length; i++) {
						if (cancelled) {
							break;
						}
						Thread.yield();
						String[] wrappedText = StringUtil.wrapText(lyrics.getText(i), font, w);

						// Example: a line at 1000 with the next at 4000, wrapped into 3 parts,
						// gives delta 1000 and end tags 2000, 3000, 4000 minus the lyric offset. A
						// negative gap gives delta 0.
						int calculatedStartTime = lyrics.getTime(i);
						// spread the line's duration evenly over its wrapped parts
						int delta = Math.max((lyrics.getTime(i + 1) - calculatedStartTime) / wrappedText.length, 0);
						LyricsView.getTimeTags(owner)[i] = new int[wrappedText.length + 1];
						LyricsView.getTimeTags(owner)[i][0] = offset;
						for (int j = 0; j < wrappedText.length; j++) {
							list.addElement(new String[] { wrappedText[j] });
							LyricsView.getTimeTags(owner)[i][j + 1] = calculatedStartTime + delta * (j + 1) - lyrics.getOffset();
						}
						offset += wrappedText.length - 1;

					}
					textLines = new String[list.size()][];
					list.copyInto(textLines);
				} else {
					LyricsView.setTimeTags(owner, null);
					for (int i = 0; i < textLines.length; i++) {
						if (cancelled) {
							break;
						}
						Thread.yield();
						textLines[i] = StringUtil.wrapText(lyrics.getText(i), font, w);

					}

				}
			}
			if (!cancelled) {
				textLineWidth = new int[textLines.length][];
				for (int row = 0; row < textLines.length; row++) {
					if (cancelled) {
						break;
					}
					textLineWidth[row] = new int[textLines[row].length];
					for (int k = 0; k < textLines[row].length; k++) {
						textLineWidth[row][k] = StringUtil.measureWidth(textLines[row][k], font);
					}
				}
			}

			if (!cancelled) {
				// apply to view as atomic synchronization
				synchronized (LyricsView.getLock()) {
					// only publish if this loader is still the current one
					if (LyricsView.stateOf(owner) == 4
							&& LyricsView.getParserThread(owner) == this
					) {
						LyricsView.resetCurrentLine(owner, -1);
						owner.player = lyrics;
						owner.lines = headerLines;
						owner.wordLines = textLines;
						owner.wordWidths = textLineWidth;

						LyricsView.setState(owner, 5);

						// clear executor
						LyricsView.clearParserThread(owner, null);

					}
				}// end sync
				// Marked dirty even when another loader took over and nothing was published.
				LyricsView.markDirty(owner, true);
			}

		} else {
			LyricsView.setState(owner, -1);
		}
	}
}
