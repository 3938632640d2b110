import java.util.Vector;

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
		if (LyricsView.loaderThread == null || LyricsView.loaderThread.state != 3) {
			LyricsView.setState(owner, -1);
			return;
		}
		LyricsFile song = LyricsView.loaderThread.lyricsFile;
		if (song.isLoaded()) {
			// start parsing lyric to output information
			Log.writeLog("INIT LYRIC STRING...", true);
			if (Settings.shuffle) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			Thread.yield();

			TextFont layout = owner.getLayout();
			if (layout == null) {
				layout = TextFont.defaultFont();
			}
			String[][] headerLines = new String[song.getHeaderCount()][];
			int[][] textLineWidth = null;
			int w = owner.getWidth2() - 2;
			int lineCount = song.getLineCount();
			String[][] textLines = new String[lineCount][];

			// ~~~~ load "header" lines ~~~~
			if (!cancelled) {
				for (int i = 0; i < headerLines.length; i++) {
					if (cancelled) {
						break;
					}
					Thread.yield();
					headerLines[i] = (StringUtil.wrapText(song.getHeader(i), layout, w));
				}
			}

			// ~~~~ load lyric lines ~~~~
			if (!cancelled) {
				if ((LyricsView.getDisplayFlags(owner) & 0x10) != 0) {
					Vector list = new Vector();
					LyricsView.setTimeTags(owner, new int[lineCount][]);
					int offset = 0;
					for (int i = 0; i < textLines.length; i++) {
						if (cancelled) {
							break;
						}
						Thread.yield();
						String[] wrappedText = StringUtil.wrapText(song.getText(i), layout, w);

						int calculatedStartTime = song.getTime(i);
						// spread the line's duration evenly over its wrapped parts
						int delta = Math.max((song.getTime((i + 1)) - calculatedStartTime) / wrappedText.length, 0);
						LyricsView.getTimeTags(owner)[i] = new int[wrappedText.length + 1];
						LyricsView.getTimeTags(owner)[i][0] = offset;
						for (int j = 0; j < wrappedText.length; j++) {
							list.addElement(new String[] { wrappedText[j] });
							LyricsView.getTimeTags(owner)[i][j + 1] = calculatedStartTime + delta * (j + 1) - song.getOffset();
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
						textLines[i] = (StringUtil.wrapText(song.getText(i), layout, w));

					}

				}
			}
			if (!cancelled) {
				textLineWidth = new int[textLines.length][];
				for (int w0 = 0; w0 < textLines.length; w0++) {
					if (cancelled) {
						break;
					}
					textLineWidth[w0] = new int[textLines[w0].length];
					for (int k = 0; k < textLines[w0].length; k++) {
						textLineWidth[w0][k] = (StringUtil.measureWidth(textLines[w0][k], layout));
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
						owner.player = song;
						owner.lines = headerLines;
						owner.wordLines = textLines;
						owner.wordWidths = textLineWidth;

						LyricsView.setState(owner, 5);

						// clear executor
						LyricsView.clearParserThread(owner, null);

					}
				}// end sync
				LyricsView.markDirty(owner, true);
			}

		} else {
			LyricsView.setState(owner, -1);
		}
	}
}
