/*
 * Full-screen black canvas that draws a large centred message with a smaller hint line below it.
 * While a key or touch is active, or when no message or hint is set, fixed prompt texts are shown
 * instead. The input handlers set a countdown and flags that tick() consumes, so tick must be
 * called regularly. isLongPress then reports a long hold of the cancel key or of the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HintCanvas extends Canvas {

	private boolean keyDown = false;

	private String message;

	private String hint;

	private boolean longPress = false;

	private int timer = 0;

	/**
	 * The low 16 bits are the key value compared with keyValue(). When bit 0x10000 is set, a plain
	 * press never counts and only key repeats do. The default is the pound key with that bit set,
	 * replaced by Settings.hotkeys[8] when that is nonzero.
	 */
	private int cancelKey = Canvas.KEY_POUND | 0x10000;

	private boolean armed = false;

	private long pointerDownTime = 0;

	public HintCanvas() {
		setFullScreenMode(true);
		if (Settings.hotkeys[8] != 0)
			cancelKey = Settings.hotkeys[8];
	}

	public final void keyPressed(int keyCode) {
		keyDown = true;
		armed = true;
		// The prompt stays up for 50 ticks after a key press before tick clears keyDown and the
		// message.
		timer = 50;
		if ((cancelKey & 0x10000) == 0 && keyValue(keyCode) == (cancelKey & 0xffff))
			longPress = true;
		repaint();
	}

	public final void keyRepeated(int keyCode) {
		// Requires armed, so repeats only count after a press has reached this canvas.
		if (armed && keyValue(keyCode) == (cancelKey & 0xffff))
			longPress = true;
	}

	private int keyValue(int keyCode) {
		int action = 0;
		try {
			// getGameAction may throw for codes with no game action; action then stays 0.
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		return EqualizerItem.keyValue(keyCode, action);
	}

	public final void keyReleased(int keyCode) {
		keyDown = false;
	}

	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		pointerDownTime = System.currentTimeMillis();
		keyDown = true;
		armed = true;
		// A touch keeps the prompt for 2000 ticks, and releasing it cuts that back to 50.
		timer = 2000;
		repaint();
	}

	protected final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		// Each drag restarts the hold measurement, so a long press needs the pointer to stay
		// still.
		pointerDownTime = System.currentTimeMillis();
	}

	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		// -1 stops the hold check in tick, which only runs while pointerDownTime is positive.
		pointerDownTime = -1L;
		timer = 50;
	}

	public final void paint(Graphics g) {
		Painter c = new Painter(g);
		c.setColor(0);

		int screenWidth = getWidth();
		int screenHeight = getHeight();

		c.fillRect(0, 0, screenWidth, screenHeight);
		TextFont textFont = TextFont.createFont(0, TextFont.STYLE_BOLD, TextFont.SIZE_LARGE);
		c.setFont(textFont);
		c.setColor(0xFFFFFF);
		String msg;
		if (keyDown || message == null)
			msg = LyricsReader.lines[150];
		else
			msg = message;
		int textHeight = textFont.getHeight();
		int x = screenWidth >> 1;
		// Centres a block two text lines tall. For example, with a height of 320 and a text height
		// of 20, y = (320 - 40) / 2 = 140 and the hint goes at 180.
		int y = (screenHeight - (textHeight << 1)) >> 1;
		c.drawString(msg, x, y, Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
		y += (textHeight << 1);

		if (keyDown || hint == null) {
			if (hasPointerEvents())
				msg = new StringBuffer().append(LyricsReader.lines[148]).append(
						" экран ").append(LyricsReader.lines[151]).toString();
			else
				msg = new StringBuffer().append(LyricsReader.lines[148]).append(
						' ').append(EqualizerItem.format(cancelKey & 0xffff, false)).append(' ').append(
						LyricsReader.lines[151]).toString();
		} else
			msg = hint;

		TextFont minfont = TextFont.createFont(0,
				TextFont.STYLE_BOLD, 0);
		c.setFont(minfont);
		c.drawString(msg, x, y, Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
	}

	public final void tick() {
		if (timer > 0)
			--timer;
		else {
			// When the countdown reaches zero, paint falls back to the stored hint and the default
			// message text.
			keyDown = false;
			message = null;
		}

		if (pointerDownTime > 0) {
			long time = System.currentTimeMillis();
			// Holding the screen for more than 2000 ms without dragging sets longPress; nothing
			// here resets it.
			if (time - pointerDownTime > 2000)
				longPress = true;
		}
	}

	public final boolean isLongPress() {
		return longPress;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}

}
