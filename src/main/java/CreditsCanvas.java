/*
 * Builds one block of credits text from several decoded character arrays and one lyrics-table
 * entry, wraps it to the screen width, and scrolls it upward on a background thread. The
 * constructor starts that thread. Each 100 ms tick, run advances pixelOffset, and once a full row
 * has passed it moves firstLine on and requests a repaint. paint then draws downward from
 * firstLine. Reaching the end of the text, a listed key release or any tap all call exitScreen,
 * and only its first caller navigates back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Credits screen displaying scrolling text about the application.
 */
public final class CreditsCanvas
		extends Canvas
		implements Runnable
{
	private String[] lines; // wrapped text lines
	private int firstLine; // index of first visible line
	private TextFont font = TextFont.createFont(0,
			TextFont.STYLE_BOLD, TextFont.SIZE_SMALL);
	private int lineGap = 5; // pixel gap between lines
	private int pixelOffset = 0; // current pixel offset within a line
	/**
	 * Volatile so the scroll thread sees the false written by exitScreen when it runs on the event
	 * thread.
	 */
	private volatile boolean running = true;
	private int[] encodedLine = {-22826, -22532, -43, -26372, -25514, -36823, -31077, -30348, -22329, -26051, -52,
			-22, -23446, -28179, -55, -36844, -36292, -22817, -22844, -61, -31, -90, -124, -121, -141, -130, -67,
			-25699, -28407, -40511, -25521, -73, -43, -111, -147, -9350, -77, -65412, -21480, -22865, -22864, -33947,
			-84, -54, -23612, -21023, -87, -22873, -22874, -37374, -30391, -23619, -33447, -39818, -96, -66, -133,
			-163, -180, -171, -171, -165, -166, -181, -170, -106, -39185, -38700, -26149, -38529, -112, -82, -159,
			-175, -189, -186, -188, -188, -174, -186, -186, -183, -123, -22883, -26170, -36914, -36362, -129, -99,
			-160, -165, -159, -133, -23003, -36911, -21248, -27930, -139, -109};

	public CreditsCanvas()
	{
		this.setFullScreenMode(true);

		String text = StringUtil.decodeChars(TTPod.headerText) + '\n' + LyricsReader.lines[207] + '\n'
				+ StringUtil.decodeChars(TTPod.creditPrefix) + StringUtil.decodeChars(TTPod.creditBody) + '\n'
				+ StringUtil.decodeChars(TTPod.creditFooter) + '\n'
				+ StringUtil.decodeChars(new int[]{
						-62, -63, -64, -65, -66, -67, -68, -69, -70, -71, -72, -73, -23, -29270, -26427,
						-36145, -29503, -28, -59, -25510, -21538, -20003, -23153, -20832, -21543, -67, -37,
						-89, -90, -91, -92, -93, -94, -95, -96, -97, -98, -99, -100, -50})
				+ StringUtil.decodeChars(this.encodedLine) + '\n'
				+ StringUtil.decodeChars(new int[]{
						-120, -121, -122, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122})
				+ '\n'
				+ StringUtil.decodeChars(new int[]{
						-120, -99, -115, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122});

		this.lines = StringUtil.wrapText(text, this.font, this.getWidth());
		this.firstLine = -(((this.getHeight() + this.lineGap) / font.getHeight()) >> 1);

		Thread thread = new Thread(this);
		thread.start();
	}

	protected final void paint(Graphics g)
	{
		int w = this.getWidth();
		int h = this.getHeight();

		Painter l = new Painter(g);

		l.setColor(0);
		l.fillRect(0, 0, w, h);

		l.setColor(0xFFFFFF);
		l.setFont(this.font);

		int centerX = w >> 1;
		int y = 0;
		int lineHeight = this.font.getHeight() + this.lineGap;

		for (int i = this.firstLine; i < this.lines.length; i++)
		{
			// Negative indices draw nothing but still use up a row, which produces the blank
			// lead-in.
			if (i >= 0 && i < this.lines.length)
			{
				l.drawString(this.lines[i], centerX, y - this.pixelOffset,
						Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
			}

			// Stops once a row has started below the bottom edge, so at most one row beyond the
			// screen is drawn.
			if (y > this.getHeight())
			{
				return;
			}

			y += lineHeight;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		// Only these three codes close the screen. pointerPressed passes -7, so any tap also
		// closes it.
		if (keyCode == -7 || keyCode == -8 || keyCode == -11)
		{
			this.exitScreen();
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		this.keyReleased(-7);
	}

	private void exitScreen()
	{
		// Both the event thread and the scroll thread can get here. The synchronized
		// test-and-clear lets goBack run only once.
		synchronized (this)
		{
			if (!this.running)
			{
				return; // the other thread has gone back already
			}
			this.running = false;
		}
		Navigator.getInstance().goBack();
	}

	/**
	 * Auto-scroll animation thread. Increments pixel offset every 100ms.
	 */
	@Override
	public final void run()
	{
		int lineHeight = this.font.getHeight() + this.lineGap;

		while (this.running)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception e)
			{
				// ignore
			}

			// The offset runs from 0 up to lineHeight and resets one tick later. With 20 px rows,
			// each line shift takes 21 ticks, about 2.1 s.
			this.pixelOffset++;
			if (this.pixelOffset > lineHeight)
			{
				this.pixelOffset = 0;
				this.firstLine++;
			}

			// Runs once firstLine is past the last wrapped line. On other exits, running is
			// already false and the loop ends.
			if (this.firstLine >= this.lines.length)
			{
				this.exitScreen();
				return;
			}

			this.repaint();
		}
	}
}
