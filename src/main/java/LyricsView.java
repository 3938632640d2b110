/*
 * Shows a song's lyrics through a numeric state. State 0 shows a header and -1 a not-found
 * message. State 3 means the fetch thread has a file waiting to be parsed, and stopParser turns 4
 * back into 3. In state 5 the wrapped lines are drawn. load starts or reuses one static
 * LyricsFetchThread. onTimeChanged, called with the playback time, follows that thread's state and
 * starts a LyricLoader parser once a file is fetched. In state 5 it also picks the current line
 * and sets up the scroll, karaoke and colour-fade values that paint reads, calling fireEvent only
 * when something changed. The static lock guards the thread references and state shared with those
 * threads.
 */
import javax.microedition.lcdui.Image;

/**
 * Lyrics display widget with scrolling and highlight animations.
 */
public final class LyricsView
		extends ContainerWidget
		implements ConfigurableAnimation, Callback2
{
	/**
	 * Static, so one fetch thread is shared by every instance; load, stopLoading, applyConfig and
	 * onTimeChanged all read it.
	 */
	public static LyricsFetchThread loaderThread = null;
	public LyricsFile player; // parsed lyrics data
	/**
	 * Text blocks shown before the first timed line. With flag bit 1 only lines[0] is drawn;
	 * otherwise each block follows the label of the same index.
	 */
	public String[][] lines = null;
	public String[][] wordLines = null; // wrapped display rows per lyrics line
	/**
	 * Pixel width of each wordLines row. Used for the karaoke clip start and to spread progress
	 * across rows.
	 */
	public int[][] wordWidths = null;
	private boolean dirty = false;
	private LyricLoader parserThread = null;
	private FrameData lyrics;
	private int currentLine = -1; // current lyrics line index
	/**
	 * onTimeChanged adds entry[0] to the found index, then adds the position of the first tag not
	 * yet reached.
	 */
	private int[][] timeTags = null; // per entry: [line index offset, tag time, tag time, ...]
	private int highlightLine = -1; // previously active line for scroll animation
	/**
	 * Clamped to wordLines.length, so it can point one past the last line when used as a time
	 * lookup.
	 */
	private int scrollTarget = -1; // index of the line after the current one
	private int lineSpacingExtra = 0;
	private int highlightColor2 = 0xFF00; // secondary highlight color (from config)
	private int visibleLineCount = 0;
	/**
	 * Set to scrollRange on each line change and brought down to 0, so the new line slides into
	 * its centred position.
	 */
	private int scrollOffset = 0; // vertical scroll offset in pixels, smooth line transition
	/**
	 * Pixels removed from scrollOffset per call when smooth scrolling is off.
	 */
	private int scrollStep = 1;
	/**
	 * Milliseconds from the line change until the next line or tag; used as the divisor for both
	 * karaoke and smooth scroll.
	 */
	private int scrollDuration = 1;
	private long scrollStartTime = 0L;
	/**
	 * Rows before the sung point get their full width, the row being sung gets the remainder, and
	 * later rows keep 0.
	 */
	private int[] wordProgress = null; // per-row fill width (karaoke progress)
	private int wordTotalWidth = 0;
	private int lastProgress = 0;
	private int animStep = 0;
	private int animDirection = 0;
	private long animStartTime = 0L;
	/**
	 * Serves both as the number of blend steps and as the minimum milliseconds between steps.
	 */
	private int animLimit = 20;
	private int currentColor = 0;
	private int fadeColor = 0;
	private int state = 0;
	private int lineHeight = 0;
	/**
	 * Static, so it is shared across instances and the loader and parser threads.
	 */
	private static final Object lock = new Object();
	private int fontCode = 0;
	/**
	 * Bit 1 selects current-line-only display, and a clear bit 16 selects label mode before
	 * playback. Any bit from 8 upward disables smooth scrolling; applyConfig masks those bits off
	 * inside the lyrics panel.
	 */
	private int displayFlags = 1;

	/**
	 * Drawn paired by index with the lines blocks; only min(labels.length, lines.length) pairs are
	 * shown.
	 */
	private String[] labels =
			{
					LyricsReader.lines[66], LyricsReader.lines[81],
					LyricsReader.lines[65], LyricsReader.lines[160]
			};
	private int scrollRange = 0;

	public LyricsView(String label)
	{
		setName(label);
	}

	public final FrameData getConfig()
	{
		return this.lyrics;
	}

	/**
	 * Apply skin config colors and flags, and attach the lyrics menu when shown
	 * in the lyrics view.
	 */
	public final void applyConfig()
	{
		if (lyrics != null)
		{
			// Skin colour codes set the highlight colour, and the count array sets the flags and
			// the extra line spacing.
			if (lyrics.codesCopy != null && lyrics.codesCopy[0] != null)
			{
				this.highlightColor2 = lyrics.codesCopy[0][0];
			}
			if (lyrics.countsCopy != null)
			{
				this.displayFlags = lyrics.countsCopy[0];
				if (lyrics.countsCopy.length > 1)
				{
					this.lineSpacingExtra = lyrics.countsCopy[1];
				}
			}
		}

		if (Config.getInstance().getCurrentSong() == null)
		{
			stopLoading();
		}

		// Only inside the lyrics panel. If bits 16 to 19 of Settings.lyricsFont equal 1, the user
		// font is applied; otherwise the skin's type code is stored. The LYRC menu is also
		// attached here.
		if (getContainer2() != null && Config.panelIds[2].equals(getContainer2().getName()))
		{
			if (((Settings.lyricsFont >> 16) & 0xF) == 1)
			{
				setFontCode(Settings.lyricsFont);
			}
			else
			{
				this.fontCode = lyrics.type;
			}
			ScrollableMenu menu = MenuFactory.getMenu("LYRC");
			menu.addListener((Callback2) this);
			((ViewPanel) getContainer2()).setRightMenu(menu);
			displayFlags &= 0xFF;
		}

		LyricsFetchThread task = loaderThread;
		// Adopts the fetch thread's state unless that thread is at 3 or this view is at 4, which
		// keeps a pending or running parse from being overwritten.
		if (task != null && task.state != 3 && this.state != 4)
		{
			this.state = task.state;
		}

		// With highlightLine at -1, the next line change computes its scroll as if no line
		// preceded it.
		this.highlightLine = -1;
	}

	/**
	 * Switch to the font whose code is the low byte of code; on change,
	 * drop the parsed lyrics so they are laid out again.
	 */
	public final void setFontCode(int code)
	{
		// Only low bytes are compared, so 0x10005 and 5 count as the same font and keep the parsed
		// lyrics.
		code &= 0xFF;
		this.fontCode &= 0xFF;
		setFont(SkinLoader.decodeFont(code));
		if (fontCode != code)
		{
			this.fontCode = code;
			synchronized (lock)
			{
				// State 3 is set only if loading had begun, so the next onTimeChanged reparses
				// with the new font instead of showing the idle header.
				if (this.state != 0)
				{
					this.state = 3;
				}
				this.player = null;
			}
		}
	}

	/**
	 * Clear the widget image.
	 */
	public final void release()
	{
		setIcon((Image) null);
	}

	/**
	 * Stop the lyrics loader thread, saving a changed time offset first, and
	 * clear the loaded state.
	 */
	public final void stopLoading()
	{
		synchronized (lock)
		{
			if (loaderThread != null)
			{
				LyricsFetchThread task = loaderThread;

				// The offset is saved only when a file was fetched and its offset differs from the
				// original. Save errors are swallowed so stopping always finishes.
				if (task.state == 3 &&
						task.lyricsFile != null &&
						task.lyricsFile.getOffset() != task.lyricsFile.getOriginalOffset())
				{
					try
					{
						task.lyricsFile.save();
					}
					catch (Exception e)
					{
					}
				}

				loaderThread.interrupt();
			}

			// Writes the static field, so this clears the thread for every instance.
			this.loaderThread = null;
			this.state = 0;

			this.player = null;
			this.lines = null;
			this.wordLines = null;
			this.wordWidths = null;
			this.parserThread = null;
		}
	}

	public final void setLyrics(FrameData cfg)
	{
		this.lyrics = cfg;
	}

	/**
	 * Paint the lyrics display including scroll and highlight animations.
	 */
	protected final void paint(Painter l)
	{
		super.paint(l);

		TextFont font;
		if ((font = getFont()) == null)
		{
			font = TextFont.defaultFont();
		}

		l.setFont(font);

		int cx = this.getWidth2() >> 1;

		l.setColor(this.highlightColor2);
		if (this.state == 0)
		{
			l.drawString(StringUtil.decodeChars(TTPod.headerText), cx,
					(this.getHeight2() - this.lineHeight) >> 1,
					Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
		}
		else if (this.state == -1)
		{
			int y;
			// Outside the lyrics panel, or with auto-load on, the message is centred alone.
			// Otherwise it moves up half a row to make room for a second row.
			if (!(Config.panelIds[2].equals(getContainer2().getName())) || Settings.lyricsAutoLoad)
			{
				y = (this.getHeight2() - this.lineHeight) >> 1;
			}
			else
			{
				y = (this.getHeight2() - (this.lineHeight << 1)) >> 1;
				l.setColor(getTextColor());
				l.drawString("", cx, y + this.lineHeight,
						Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
				l.setColor(this.highlightColor2);
			}

			l.drawString(LyricsReader.lines[162], cx, y,
					Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
		}
		else if (this.state == 1)
		{
			l.drawString(LyricsReader.lines[161], cx,
					(this.getHeight2() - this.lineHeight) >> 1,
					Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
		}
		else if (this.state == 2)
		{
			l.drawString("", cx, (this.getHeight2() - this.lineHeight) >> 1,
					Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
		}
		else if (this.state == 4)
		{
			l.drawString("Чтение текста", cx,
					(this.getHeight2() - this.lineHeight) >> 1,
					Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
		}

		else if (this.state == 5)
		{
			if (this.currentLine < 0)
			{
				// text lines before playback starts
				if (lines != null)
				{
					if ((displayFlags & 1) > 0)
					{
						// only the first text block
						String[] rawLines;
						// Centres the block vertically. For example, height 200 and 3 rows of 20
						// px give top = 70.
						int totalHeight = (rawLines = lines[0]).length * this.lineHeight;
						int top = (this.getHeight2() - totalHeight) >> 1;

						l.setColor(this.highlightColor2);
						for (int i = 0; i < rawLines.length; i++)
						{
							int rowY = top + this.lineHeight * i;
							l.drawString(rawLines[i], cx, rowY, Painter.ANCHOR_TOP |
									Settings.lyricsAlign);
						}

						return;
					}

					// When bit 16 is set and bit 1 is clear, nothing is drawn before the first
					// timed line.
					if ((displayFlags & 16) == 0)
					{
						// header labels mode
						int totalLines = labels.length + lines.length;
						// Centring counts one row per label and one per block, even though a block
						// may hold several rows.
						int top = (this.getHeight2() - totalLines * this.lineHeight) >> 1;

						int labelCount = labels.length > lines.length ?
								lines.length :
								labels.length;
						for (int i = 0; i < labelCount; i++)
						{
							l.setColor(this.getTextColor());
							l.drawString(labels[i], cx, top, Painter.ANCHOR_TOP |
									Painter.ANCHOR_CENTER);

							top += this.lineHeight;
							l.setColor(this.highlightColor2);

							String[] subLines;
							for (int s = 0; s < (subLines = lines[i]).length; s++)
							{
								l.drawString(subLines[s], cx, top, Painter.ANCHOR_TOP |
										Painter.ANCHOR_CENTER);
								top += this.lineHeight;
							}
						}

						return;
					}
				}
			}
			else if (this.wordLines != null)
			{
				// save clip state
				int clipX = l.getClipX();
				int clipY = l.getClipY();
				int clipW = l.getClipWidth();
				int clipH = l.getClipHeight();
				int offset = this.scrollOffset;

				String[] curWords;
				// Centres the current line's rows. For example, height 200, 2 rows of 20 and no
				// extra spacing give drawY = 80.
				int drawY = (this.getHeight2() - (curWords = wordLines[this.currentLine]).length *
						this.lineHeight + this.lineSpacingExtra) >> 1;

				int alignX = cx;
				if (Settings.lyricsAlign == Painter.ANCHOR_LEFT)
				{
					alignX = 0;
				}
				else if (Settings.lyricsAlign == Painter.ANCHOR_RIGHT)
				{
					alignX = this.getWidth2();
				}

				int i;
				// Rows are drawn twice: first in the text colour, then in fadeColor clipped to the
				// karaoke progress, so the sung part shows over the rest.
				if ((displayFlags & 1) != 0)
				{
					// current line only
					int lineY = drawY;
					l.setColor(this.getTextColor());
					for (i = 0; i < curWords.length; i++)
					{
						l.drawString(curWords[i], alignX, lineY + offset + this.lineHeight * i,
								Painter.ANCHOR_TOP | Settings.lyricsAlign);
					}
					l.setColor(this.fadeColor);
					for (int w = 0; w < curWords.length; w++)
					{
						if (Settings.karaoke && this.wordProgress != null)
						{
							// clip for karaoke progress
							int clipStart = 0;
							if (Settings.lyricsAlign == Painter.ANCHOR_CENTER)
							{
								// Left alignment keeps clipStart 0. Centred rows start half their
								// width left of alignX, and right-aligned rows a full width left.
								clipStart = alignX - (this.wordWidths[this.currentLine][w] >> 1);
							}
							else if (Settings.lyricsAlign == Painter.ANCHOR_RIGHT)
							{
								clipStart = alignX - this.wordWidths[this.currentLine][w];
							}

							// clipRect intersects with the current clip, so only wordProgress[w]
							// pixels of the row are revealed. setClip then restores the saved clip
							// before the next row.
							l.clipRect(clipStart, clipY, this.wordProgress[w], clipH);
						}

						l.drawString(curWords[w], alignX, lineY + offset,
								Painter.ANCHOR_TOP | Settings.lyricsAlign);

						lineY += this.lineHeight;
						l.setClip(clipX, clipY, clipW, clipH);
					}

					return;
				}

				// gather context lines: a few before and after current
				int current = this.currentLine;
				// Shows half the visible count plus two lines on each side. For example, with 10
				// visible lines and current 7, the range starts at max(0, 7-5-2) = 0 and ends
				// before min(14, length).
				int firstVisible = Math.max(0, current - (this.visibleLineCount >> 1) - 2);
				int endVisible = Math.min(current + (this.visibleLineCount >> 1) + 2, this.wordLines.length);

				l.setColor(this.getTextColor());

				// current line at main position
				String[] currentRows = this.wordLines[current];
				for (int w = 0; w < currentRows.length; w++)
				{
					int rowY = drawY + offset + this.lineHeight * w;
					if (rowY >= this.getHeight2())
					{
						break;
					}

					l.drawString(currentRows[w], alignX, rowY,
							Painter.ANCHOR_TOP | Settings.lyricsAlign);
				}

				// Block positions are kept without the offset, which is added to each row as it is
				// drawn.
				int nextY = drawY + currentRows.length * this.lineHeight;

				// below current: following lines
				for (i = current + 1; i < endVisible; i++)
				{
					// The previous line keeps currentColor, which fades from the highlight colour
					// to the text colour.
					if (i == this.highlightLine)
					{
						l.setColor(this.currentColor);
					}
					else
					{
						l.setColor(getTextColor());
					}

					String[] followRows = this.wordLines[i];

					for (int w = 0; w < followRows.length; w++)
					{
						int rowY = nextY + offset + this.lineHeight * w;
						if (rowY >= this.getHeight2())
						{
							// Setting i to endVisible also ends the outer loop once a row would
							// start below the widget.
							i = endVisible;
							break;
						}

						l.drawString(followRows[w], alignX, rowY,
								Painter.ANCHOR_TOP | Settings.lyricsAlign);
					}

					nextY += followRows.length * this.lineHeight;
				}

				int prevY = drawY;

				// above current: preceding lines
				for (i = current - 1; i >= firstVisible; --i)
				{
					if (i == this.highlightLine)
					{
						l.setColor(this.currentColor);
					}
					else
					{
						l.setColor(this.getTextColor());
					}

					String[] subLines;
					// Earlier blocks stack upward from drawY, each placed directly above the one
					// after it.
					int blockY = prevY - (subLines = this.wordLines[i]).length * this.lineHeight;
					for (int w = 0; w < subLines.length; w++)
					{
						int rowY = blockY + offset + this.lineHeight * w;
						// Rows lying wholly above the top edge are skipped.
						if (rowY + this.lineHeight >= 0)
						{
							l.drawString(subLines[w], alignX,
									blockY + offset + this.lineHeight * w,
									Painter.ANCHOR_TOP | Settings.lyricsAlign);
						}
					}

					prevY = blockY;
				}

				// Overlays the current rows in fadeColor, using the same karaoke clipping as the
				// single-line mode.
				l.setColor(this.fadeColor);

				for (i = 0; i < curWords.length; i++)
				{
					if (Settings.karaoke && this.wordProgress != null)
					{
						int clipStart = 0;
						if (Settings.lyricsAlign == Painter.ANCHOR_CENTER)
						{
							clipStart = alignX - (this.wordWidths[current][i] >> 1);
						}
						else if (Settings.lyricsAlign == Painter.ANCHOR_RIGHT)
						{
							clipStart = alignX - this.wordWidths[current][i];
						}

						l.clipRect(clipStart, clipY, this.wordProgress[i], clipH);
					}

					l.drawString(curWords[i], alignX, drawY + offset,
							Painter.ANCHOR_TOP | Settings.lyricsAlign);
					drawY += this.lineHeight;
					l.setClip(clipX, clipY, clipW, clipH);
				}
			}
		}
	}

	public final void onTimeChanged(int time)
	{
		if (this.state == 5)
		{
			// lyrics are loaded and scrolling
			int index = player.findIndexAt(time);
			int charIndex = 0;
			// With time tags, the first tag later than time (offset applied), or else the last
			// tag, decides the row. For example, entry [3, 1000, 2000, 3000] at index 2 with time
			// 1500 yields index 5 + 1 = 6 and charIndex 2000. A single-element entry leaves
			// charIndex at -index-1.
			if (timeTags != null && index >= 0 && index < timeTags.length)
			{
				charIndex = -index - 1;
				int startCol = index;
				index = index + timeTags[startCol][0];

				for (int i = 1; i < timeTags[startCol].length; i++)
				{
					int tagTime = timeTags[startCol][i] + this.player.getOffset();
					if (time < tagTime || i == timeTags[startCol].length - 1)
					{
						index += i - 1;
						charIndex = tagTime;
						break;
					}
				}
			}

			if (index >= 0 && index != this.currentLine)
			{
				// line changed: start scroll animation
				this.highlightLine = this.currentLine;
				this.currentLine = index;
				this.scrollTarget = Math.min(index + 1, this.wordLines.length);
				// A positive charIndex is the time of the next tag. A negative one points to the
				// entry after the found one. Zero falls back to the time of scrollTarget.
				if (charIndex > 0)
				{
					this.scrollDuration = charIndex - time;
				}
				else if (charIndex < 0)
				{
					this.scrollDuration = this.player.getTime(-charIndex) - time;
				}
				else
				{
					this.scrollDuration = this.player.getTime(this.scrollTarget) - time;
				}

				this.scrollTarget = Math.min(index + 1, this.wordLines.length);
				this.scrollStartTime = time;

				// compute scroll range from previous to current line
				int prevLineCount = 1;
				int scrollY;

				String[] messages;
				if (this.highlightLine < 0)
				{
					scrollY = ((this.getHeight2() - this.lineHeight + this.lineSpacingExtra) >> 1) +
							this.lineHeight;
				}
				else
				{
					messages = this.wordLines[this.highlightLine];
					scrollY = ((this.getHeight2() - messages.length * this.lineHeight +
							this.lineSpacingExtra) >> 1) + messages.length * this.lineHeight;
					prevLineCount = messages.length;
				}

				String[] scrollMessages = this.wordLines[this.currentLine];
				int currentY = (this.getHeight2() - scrollMessages.length * this.lineHeight +
						this.lineSpacingExtra) >> 1;

				this.scrollRange = scrollY - currentY;
				this.scrollOffset = this.scrollRange;
				// The step grows with the difference in row count, and gets 2 more when the line
				// lasts under 20 ms.
				this.scrollStep = 2 + Math.abs(scrollMessages.length - prevLineCount);
				if (this.scrollDuration < 20)
				{
					this.scrollStep += 2;
				}

				// init row progress for karaoke
				int[] widths = this.wordWidths[this.currentLine];
				this.wordProgress = new int[widths.length];
				this.wordTotalWidth = 0;
				for (int lIndex = 0; lIndex < widths.length; lIndex++)
				{
					this.wordTotalWidth += widths[lIndex];
				}

				// init color animation
				if (Settings.lyricsFade)
				{
					this.currentColor = this.highlightColor2;
					this.fadeColor = this.getTextColor();
					this.animStep = 0;
					this.animStartTime = System.currentTimeMillis();
					this.animDirection = 1;
				}
				else
				{
					this.currentColor = this.getTextColor();
					this.fadeColor = this.highlightColor2;
				}

				this.dirty = true;
				this.fireEvent();
			}
			else if (!Config.getInstance().isSuspended() && ((ViewPanel) this.getContainer2()).isEmpty())
			{
				// continue karaoke progress animation
				int progress;
				if (Settings.karaoke && this.currentLine >= 0)
				{
					// Progress is elapsed time × total width / duration, then spread row by row.
					// For example, 500 of 1000 ms over 300 px gives 150, and widths [100,120,80]
					// give progress [100,50,0].
					progress = (int) ((time - this.scrollStartTime) *
							this.wordTotalWidth / Math.max(this.scrollDuration, 1));
					if (progress != this.lastProgress)
					{
						this.lastProgress = progress;
						for (int j = 0; j < this.wordWidths[this.currentLine].length; j++)
						{
							if (progress <= this.wordWidths[this.currentLine][j])
							{
								this.wordProgress[j] = progress;
								break;
							}

							this.wordProgress[j] = this.wordWidths[this.currentLine][j];
							progress -= this.wordProgress[j];
						}

						this.dirty = true;
					}
				}

				// color blend animation
				if (Settings.lyricsFade &&
						System.currentTimeMillis() - this.animStartTime >
								(long) this.animLimit &&
						this.animStep < this.animLimit)
				{
					// animate step by step
					this.animStep = Math.min(this.animStep + this.animDirection, this.animLimit);

					if (this.currentColor != this.getTextColor())
					{
						int blended;
						// A blend that comes out equal to its start colour is replaced by the
						// target colour.
						if ((blended = PixelBuffer.blendColor(this.highlightColor2, this.getTextColor(),
								this.animLimit, this.animStep)) == this.highlightColor2)
						{
							blended = this.getTextColor();
						}

						this.currentColor = blended;
						this.dirty = true;
					}

					if (this.fadeColor != this.highlightColor2)
					{
						int blended;
						if ((blended = PixelBuffer.blendColor(this.getTextColor(), this.highlightColor2,
								this.animLimit, this.animStep)) == this.getTextColor())
						{
							blended = this.highlightColor2;
						}

						this.fadeColor = blended;
						this.dirty = true;
					}

					this.animStartTime = System.currentTimeMillis();
				}

				// scroll animation
				int scrollPos;
				// Without smooth scrolling, the offset drops by scrollStep per call. Otherwise it
				// is linear in time: range 30, duration 1000 and elapsed 500 give 15. Results
				// outside 0 to scrollRange are ignored.
				if (!Settings.smoothScroll || (this.displayFlags >> 8) != 0)
				{
					if (this.scrollOffset > 0)
					{
						this.scrollOffset = Math.max(0, this.scrollOffset - this.scrollStep);
						this.dirty = true;
					}
				}
				else if ((scrollPos = this.scrollRange - (int) ((time - this.scrollStartTime) *
						this.scrollRange / Math.max(this.scrollDuration, 1))) != this.scrollOffset &&
						scrollPos >= 0 &&
						scrollPos <= this.scrollRange)
				{
					this.scrollOffset = scrollPos;
					this.dirty = true;
				}
			}
			else
			{
				this.scrollOffset = 0;
				this.currentColor = this.getTextColor();
				this.fadeColor = this.highlightColor2;
			}

			// In state 5, fireEvent is called only when this call changed something drawn.
			if (this.dirty)
			{
				this.dirty = false;
			}
			else
			{
				return;
			}
		}
		else
		{
			LyricsFetchThread existingTask = loaderThread;
			// Both the view and the fetch thread being at 3 means a file is waiting, so parsing
			// starts instead of copying the state.
			if (this.state == 3 && existingTask != null && existingTask.state == 3)
			{
				// state 3: lyrics loaded but need parsing
				// start parser
				startParser();
				return;
			}

			if (this.state == 4 || existingTask == null || this.state == existingTask.state)
			{
				return;
			}

			// follow the loader thread's state
			this.state = existingTask.state;
			// The prompt appears at most once: bit 4 of sampleLimit is set even when no dialog
			// could be shown. The dialog reports back through onEvent.
			if (this.state == -1 &&
					!Settings.lyricsAutoLoad &&
					(Settings.sampleLimit & 4) == 0)
			{
				// ask whether lyrics should be downloaded automatically
				String title = LyricsReader.lines[112];
				String message =
						"  Для авт. загрузки   текстов из сети\n нажмите OK";

				ViewPanel panel;
				if ((panel = (ViewPanel) this.getContainer2()) != null)
				{
					if (panel.getPopup() == null)
					{
						ListDialog dialog = new ListDialog((String) null, title, (String[]) null,
								3);

						dialog.setAutoClose(true);
						dialog.addListener((Callback2) this);
						panel.showPopup(dialog, Settings.animations);
						dialog.setMessage(message);
					}
				}

				Settings.sampleLimit |= 4;
				return;
			}
		}

		this.fireEvent();
	}

	public final void notifyPressed(int key)
	{
		if (this.state == 5)
		{
			// In state 5 these keys run the offset and delete menu actions. Every key is still
			// passed to the superclass.
			if (key == -201)
			{
				this.onEvent(new PixelBuffer(MenuFactory.items[68]));
			}
			else if (key == -202)
			{
				this.onEvent(new PixelBuffer(MenuFactory.items[69]));
			}
			else if (key == -8)
			{
				this.onEvent(new PixelBuffer(MenuFactory.items[73]));
			}
		}

		super.notifyPressed(key);
	}

	/**
	 * Toggle automatic lyrics download from the network.
	 */
	public final void toggleAutoLoad()
	{
		// Flips item 74's hidden flag first. onEvent then reads hidden as auto-load on and visible
		// as off.
		if (!Settings.lyricsAutoLoad)
		{
			MenuFactory.items[74].setHidden(true);
			Config.getInstance().showStatus(LyricsReader.lines[89] + LyricsReader.lines[126]);
		}
		else
		{
			MenuFactory.items[74].setHidden(false);
			Config.getInstance().showStatus(LyricsReader.lines[89] + LyricsReader.lines[127]);
		}

		this.onEvent(new PixelBuffer(MenuFactory.items[74]));
	}

	protected final void clearDirty()
	{
		TextFont font;
		if ((font = this.getFont()) == null)
		{
			font = TextFont.defaultFont();
		}

		// For example, font height 16 plus 4 extra spacing gives 20 px rows, so a height of 200
		// holds 10 lines.
		this.lineHeight = font.getHeight() + this.lineSpacingExtra;
		int count;
		if ((count = this.getHeight2() / this.lineHeight) != this.visibleLineCount)
		{
			this.visibleLineCount = count;
		}

		super.clearDirty();
	}

	public final void onEvent(PixelBuffer buffer)
	{
		// Besides menu items, only a ListDialog with result 1 gets through; it is turned into an
		// item 74 event that enables auto-load.
		if (!(buffer.getValue() instanceof MenuItem))
		{
			if (!(buffer.getValue() instanceof ListDialog) ||
					((ListDialog) buffer.getValue()).getResult() != 1)
			{
				return;
			}

			MenuFactory.items[74].setHidden(true);
			buffer = new PixelBuffer(MenuFactory.items[74]);
		}

		MenuItem item;
		if ((item = (MenuItem) buffer.getValue()) ==
				MenuFactory.items[78])
		{
			// The chosen alignment's item is hidden and the other two are shown.
			Settings.lyricsAlign = Painter.ANCHOR_LEFT;
			MenuFactory.items[78].setHidden(true);
			MenuFactory.items[79].setHidden(false);
			MenuFactory.items[77].setHidden(false);
		}
		else if (item ==
				MenuFactory.items[79])
		{
			Settings.lyricsAlign = Painter.ANCHOR_RIGHT;
			MenuFactory.items[78].setHidden(false);
			MenuFactory.items[79].setHidden(true);
			MenuFactory.items[77].setHidden(false);
		}
		else if (item == MenuFactory.items[77])
		{
			Settings.lyricsAlign = Painter.ANCHOR_CENTER;
			MenuFactory.items[78].setHidden(false);
			MenuFactory.items[79].setHidden(false);
			MenuFactory.items[77].setHidden(true);
		}
		else if (item == MenuFactory.items[75])
		{
			// For these toggle items, a hidden item means the setting is on.
			Settings.smoothScroll = item.isHidden();
		}
		else if (item == MenuFactory.items[76])
		{
			Settings.karaoke = item.isHidden();
		}
		else if (item ==
				MenuFactory.items[85])
		{
			Settings.lyricsFade = item.isHidden();
		}
		else if (item == MenuFactory.items[68])
		{
			// decrement time offset
			if (this.state == 5 && this.player != null && this.player.isLoaded())
			{
				// Moves the offset by 500 ms; the status shows seconds, for example -500 shows as
				// -0.5.
				this.player.setOffset(this.player.getOffset() - 500);

				Config.getInstance().showStatus(String.valueOf(
						this.player.getOffset() / 1000.0f) + LyricsReader.lines[121]);

				this.scrollOffset = 0;
			}
		}
		else if (item == MenuFactory.items[69])
		{
			// increment time offset
			if (this.state == 5 && this.player != null && this.player.isLoaded())
			{
				this.player.setOffset(this.player.getOffset() + 500);

				Config.getInstance().showStatus(String.valueOf(
						this.player.getOffset() / 1000.0f) + LyricsReader.lines[121]);

				this.scrollOffset = 0;
			}
		}
		else
		{
			if (item == MenuFactory.items[70])
			{
				// reset time offset
				if (this.state == 5)
				{
					LyricsFile lyricsFile;
					(lyricsFile = this.player).resetOffset();

					Config.getInstance().showStatus(String.valueOf(lyricsFile.getOffset() / 1000.0f) +
							LyricsReader.lines[121]);
				}
			}
			else
			{
				if (item ==
						MenuFactory.items[74])
				{
					// toggle auto download
					if (!item.isHidden())
					{
						Settings.lyricsAutoLoad = false;
					}
					else
					{
						Settings.lyricsAutoLoad = true;

						if (this.state == -1 || this.state == 0)
						{
							// Clearing the static thread makes load start a fresh fetch instead of
							// reusing the finished one.
							loaderThread = null;
							this.reloadLyrics();
						}
					}

					this.fireEvent();
					return;
				}
				if (item == MenuFactory.items[73])
				{
					// delete lyrics file
					if (this.state != 5 || loaderThread == null)
					{
						this.fireEvent();
						return;
					}

					// stop first: stopLoading saves a changed offset, which would re-create the file
					SongInfo song = loaderThread.song;
					this.stopLoading();
					new MediaFileHandler().deleteLyricFiles(song);
				}
				else if (item == MenuFactory.items[72])
				{
					// Item 72 being hidden sets bit 1 of Settings.bootCount, and being shown
					// clears it.
					if (item.isHidden())
					{
						Settings.bootCount |= 1;
					}
					else
					{
						Settings.bootCount &= ~1;
					}
				}
			}
		}

		this.fireEvent();
	}

	/**
	 * Reload lyrics for the currently playing song.
	 */
	public final void reloadLyrics()
	{
		this.load(Config.getInstance().getCurrentSong(), false);
	}

	/**
	 * Start loading lyrics for the given song. Reuses existing loader thread if
	 * the song is the same.
	 */
	public final void load(SongInfo song, boolean refresh)
	{
		if (song == null)
		{
			return;
		}

		boolean wasLoading;
		synchronized (lock)
		{
			// A new fetch starts when there is no thread, or when the song is a different object
			// and its fields[0] is null or differs from the thread's.
			if (loaderThread == null ||
					song != loaderThread.song &&
							(song == null ||
									loaderThread.song == null ||
									song.fields[0] == null ||
									!(song.fields[0].equals(loaderThread.song.fields[0]))))
			{
				this.state = 0;
				this.player = null;

				if (loaderThread != null)
				{
					// wasLoading is true only when the old thread's state was 2; it is handed to
					// the new thread.
					wasLoading = loaderThread.state > 1 && loaderThread.state < 3;
					loaderThread.interrupt();
					loaderThread = null;
				}
				else
				{
					wasLoading = false;
				}
			}
			else
			{
				// For the same song, a fetched file is adopted if it is not yet the player. The
				// old player's changed offset is saved first, then parsing starts. A thread at -1
				// clears all parsed data.
				if (loaderThread.state == 3 &&
						loaderThread.lyricsFile != this.player)
				{
					if (this.player != null &&
							this.player.isLoaded() &&
							this.player.getOffset() != this.player.getOriginalOffset())
					{
						try
						{
							this.player.save();
							Log.writeLog("time offset saved", true);
						}
						catch (Exception e)
						{
						}
					}

					this.player = loaderThread.lyricsFile;

					this.state = 3;
					this.startParser();
				}
				else if (loaderThread.state == -1)
				{
					this.player = null;
					this.lines = null;
					this.wordLines = null;
					this.wordWidths = null;
					this.parserThread = null;
					this.state = -1;
				}

				return;
			}

			loaderThread = new LyricsFetchThread(song, wasLoading);
			loaderThread.refresh = refresh;
			loaderThread.start();
		}
	}

	public final int getState()
	{
		return this.state;
	}

	/**
	 * Start background thread for parsing lyrics data.
	 */
	private void startParser()
	{
		// Parsing starts only from state 3. Any previous parser is cancelled first, and the new
		// one runs at priority 1.
		if (this.state == 3)
		{
			this.stopParser();

			LyricLoader parser;
			(parser = new LyricLoader(this)).setPriority(1);
			parser.start();
			this.parserThread = parser;
		}
	}

	/**
	 * Stop the lyrics parser background thread.
	 */
	public final void stopParser()
	{
		synchronized (lock)
		{
			LyricLoader parser;
			if (this.parserThread != null)
			{
				parser = this.parserThread;

				// Cancellation only sets a flag the parser must check; the thread is not joined.
				parser.cancelled = true;

				this.parserThread = null;
				if (this.state == 4)
				{
					this.state = 3;
				}
			}
		}
	}

	// static accessors to the view's state

	static void setState(LyricsView view, int state)
	{
		// These static accessors give other classes direct access to the private fields.
		view.state = state;
	}

	static int getDisplayFlags(LyricsView view)
	{
		return view.displayFlags;
	}

	static void setTimeTags(LyricsView view, int[][] timeTags)
	{
		view.timeTags = timeTags;
	}

	static int[][] getTimeTags(LyricsView view)
	{
		return view.timeTags;
	}

	static Object getLock()
	{
		return lock;
	}

	static int stateOf(LyricsView view)
	{
		return view.state;
	}

	static LyricLoader getParserThread(LyricsView view)
	{
		return view.parserThread;
	}

	static void resetCurrentLine(LyricsView view, int line)
	{
		// Sets -1 whatever line is passed, so the next onTimeChanged treats any found line as a
		// change and starts its scroll.
		view.currentLine = -1;
	}

	static void clearParserThread(LyricsView view, LyricLoader parser)
	{
		view.parserThread = null;
	}

	static void markDirty(LyricsView view, boolean dirty)
	{
		// Sets true whatever is passed, so the next state-5 onTimeChanged calls fireEvent.
		view.dirty = true;
	}
}
