/*
 * Wraps one Graphics and forwards drawing and clipping calls to it, routing text through TextFont
 * when that font is loaded. In that case drawString does its own anchoring, so setFont must be
 * called first to supply the font it measures with.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

	public static int ANCHOR_BOTTOM = Graphics.BOTTOM;
	public static int ANCHOR_HCENTER = Graphics.HCENTER;
	/**
	 * A plain 1, which drawString tests as its horizontal-centering bit.
	 */
	public static int ANCHOR_CENTER = 1;
	public static int ANCHOR_LEFT = Graphics.LEFT;
	public static int ANCHOR_RIGHT = Graphics.RIGHT;
	public static int ANCHOR_NONE = 0;
	public static int ANCHOR_TOP = Graphics.TOP;
	public static int ANCHOR_VCENTER = Graphics.VCENTER;

	private Graphics graphics = null;
	/**
	 * Set only by setFont; drawString measures with it when TextFont is loaded.
	 */
	private TextFont font;

	public Painter(Graphics g) {
		this.graphics = g;
	}

	public final void clipRect(int x, int y, int w, int h) {
		graphics.clipRect(x, y, w, h);
	}

	public final void drawChar(char c, int x, int y, int anchor) {
		// With TextFont loaded, the anchor is passed to its drawChar; otherwise the platform font
		// draws the character.
		if(TextFont.isLoaded())
		{
			TextFont.drawChar(graphics, c, x, y, anchor);
			return;
		}
		graphics.drawChar(c, x, y, anchor);
	}

	public final void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	public final void drawImageRegion(Image img, int xSrc, int ySrc, int width,
			int height, int transform, int xDest, int yDest, int anchor) {
		graphics.drawRegion(img, xSrc, ySrc, width, height, transform, xDest, yDest,
				anchor);
	}

	public final void drawRoundRect(int x, int y, int w, int h, int arcWidth,
			int arcHeight) {
		graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	public final void drawString(String src, int dstX, int dstY, int anchor) {
		if(TextFont.isLoaded())
		{
			// Moves the start point so the text ends at dstX or is centered on it. A width of 40
			// with ANCHOR_CENTER moves 100 to 80, and a right anchor takes precedence over center.
			if ((anchor & ANCHOR_RIGHT) != 0) {
				dstX -= font.stringWidth(src);
			} else if ((anchor & ANCHOR_CENTER) != 0) {
				dstX -= font.stringWidth(src) >> 1;
			}

			// A bottom anchor raises the text by one font height; every other vertical bit leaves
			// dstY as the top edge.
			if ((anchor & ANCHOR_BOTTOM) != 0) {
				dstY -= font.getHeight();
			}

			for(int i = 0; i < src.length(); i++)
			{
				// Each char is drawn from its top-left corner, and the pen advances by the width
				// drawChar returns.
				dstX += TextFont.drawChar(graphics, src.charAt(i), dstX, dstY, 0);
			}
			return;
		}
		graphics.drawString(src, dstX, dstY, anchor);
	}

	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void fillRoundRect(int x, int y, int w, int h, int arcWidth,
			int arcHeight) {
		graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipX() {
		return graphics.getClipX();
	}

	public final int getClipY() {
		return graphics.getClipY();
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void setFont(TextFont font) {
		this.font = font;
		// Keeps the TextFont for measuring and also sets its platform font on the Graphics.
		graphics.setFont(font.getFont());
	}

	public final void setStrokeStyle(int style) {
		graphics.setStrokeStyle(style);
	}

	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}
}
