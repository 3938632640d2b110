/*
 * Wraps either a device Font or a global bitmap font held in static fields. loadFont fills
 * bitmapData and glyph ranges from a stream. Once it has run, new TextFont instances keep a null
 * font and measure and draw through the glyph ranges. When the loaded encoding is 0, characters
 * are first translated by mapChar through the table from loadMap, so loadMap must also have run.
 * drawChar turns one glyph's bits into an RGB block drawn on a Graphics.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
	
	private Font font = null;
		
	private static GlyphRange[] glyphs = null;
	private static byte[] bitmapData = null;
	private static byte[] mapTable = null;
	
	public static int drawChar(Graphics g, char ch, int x, int y, int anchor) {
		int i, ofs;
		int shift = 0;
		if (GlyphRange.encoding == 0) {
			ch = mapChar(ch);
			shift = 162;
		}
		// Picks the last range whose startCode is at or below ch, which assumes ranges are in
		// ascending order and that ch is not below the first start.
		for (i = glyphs.length - 1; i >= 0; --i) {
			if (ch >= glyphs[i].startCode)
				break;
		}
		// Rounds the advance up to whole bytes of pixels: an advance of 5 gives 8, and 9 gives 16.
		int adv = (glyphs[i].advance + 7) >> 3 << 3;
		int height = glyphs[i].charHeight;
		int[] rgbData = new int[adv * height];
		int rowsize = glyphs[i].rowBytes;
		// The glyph index within its range times the bytes per glyph. With encoding 0, shift codes
		// are dropped for each high-byte page crossed. For example, startCode 0x20 and ch 0x41 on
		// one page give 33 * rowsize.
		int bytesize = ((ch - glyphs[i].startCode) - ((ch >> 8) - (glyphs[i].startCode >> 8)) * shift) * rowsize;
		ofs = glyphs[i].dataOffset + bytesize;
		final int srclength = bitmapData.length;
		int dstofs = 0;
		// If the glyph's bytes would run past the data, an all-transparent block is drawn instead.
		if (ofs + rowsize <= srclength) {
			// Reads bits most-significant first; each byte yields 8 pixels, filling rgbData row by
			// row at width adv.
			for (int r = 0; r < rowsize; ++r) {
				int mask = 7;
				do {
					boolean isSet = ((bitmapData[r + ofs] >> mask) & 0x01) == 1 ? true : false;
					if (isSet)
						rgbData[dstofs] = 0xFF000000 | g.getColor();
					++dstofs;
					--mask;
				} while (mask >= 0);
			}
		}
		// Only RIGHT and BOTTOM shift the position, RIGHT by the rounded width; other anchors draw
		// from the top-left.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= adv;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;			
		g.drawRGB(rgbData, 0, adv, x, y, adv, height, true);
		// Returns the unrounded advance so callers step by the real glyph width.
		return glyphs[i].advance;
	}
	
	public static boolean isLoaded() {
		return (bitmapData != null && glyphs != null);
	}
	
	public static TextFont createFont(int face, int style, int size) {
		Font f = null;
		f = Font.getFont(face, style, size);
		return new TextFont(f);
	}

	private TextFont(Font f) {
		// once the bitmap font is loaded it replaces the device font
		if (bitmapData != null && glyphs != null)
			font = null;
		else {
			if (f == null)
				font = Font.getDefaultFont();
			else
				font = f;
		}
	}
	
	public static TextFont defaultFont() {
		return new TextFont(Font.getDefaultFont());
	}

	public final int getFace() {
		if (font != null)
			return font.getFace();
		else
			return -1;
	}
	
	public final int getStyle() {
		if (font != null)
			return font.getStyle();
		else
			return -1;
	}
	
	public final int getHeight() {
		if (font != null)
			return font.getHeight();
		else
			return glyphs[0].charHeight;
	}
	
	public final int getSize() {
		if (font != null)
			return font.getSize();
		else
			return -1;
	}

	public final int charWidth(char ch) {		
		if (font != null)
			return font.charWidth((char) ch);
		else {
			// Uses the same range lookup as drawChar, so widths match what is drawn.
			if (GlyphRange.encoding == 0)
				ch = mapChar(ch);
			int i;
			for (i = glyphs.length - 1; i >= 0; --i) {
				if (ch >= glyphs[i].startCode)
					break;
			}
			return glyphs[i].advance;
		}
	}

	public final int stringWidth(String str) {
		int width = 0;
		if (font != null)
			return font.stringWidth(str);
		else {
			char[] ss = str.toCharArray();
			int i;
			final int length = str.length();
			// The encoding check is made once, outside the loop, rather than per character.
			if (GlyphRange.encoding == 0) {
				for (int zz = 0; zz < length; ++zz) {		
					char ch = mapChar(ss[zz]);
					for (i = glyphs.length - 1; i >= 0; --i) {
						if (ch >= glyphs[i].startCode)
							break;
					}
					width += glyphs[i].advance;
				}
			} else {		
				for (int zz = 0; zz < length; ++zz) {
					for (i = glyphs.length - 1; i >= 0; --i) {
						if (ss[zz] >= glyphs[i].startCode)
							break;
					}
					width += glyphs[i].advance;
				}
			}
			return width;
		}		
	}
	
	/**
	 * The table starts with 256 big-endian page offsets taken from its first 512 bytes. A page
	 * block holds a count byte and that many triples of source low byte, then result high and low
	 * bytes. Characters up to 0x80, and those not found, come back unchanged.
	 */
	private static char mapChar(char src) {
		int dst = src;
		if (src > 0x80) {
			int[] pages = new int[256];
			int pp = 0;
			for (int i = 0; i < 256; ++i) {
				int mpg = mapTable[pp++] & 0xFF;
				mpg = (mpg << 8) | (mapTable[pp++] & 0xFF);
				pages[i] = mpg;
			}
			
			int pg = src >> 8;
			int ofs = pages[pg];
			// A page offset beyond the table maps the character to 0.
			if (ofs > mapTable.length)
				dst = 0;
			else {
				int cnt = mapTable[ofs] & 0xFF;			
				int last = 1 + (cnt * 3);
				int pos = 1;
				while (pos < last) {
					if (mapTable[ofs + pos] == (byte) src) {
						++pos;
						int hi = mapTable[pos + ofs] << 8;
						++pos;
						int lo = mapTable[pos + ofs] & 0xFF;
						dst = hi | lo;
						break;
					} else 
						pos += 3;
				}
			}
		}
		return (char) dst;
	}
	
	public static void loadMap(InputStream fin, int flen) throws IOException {
		mapTable = null;
		// The buffer is sized from available(), with a fixed size used when the stream reports
		// nothing.
		int availSize = fin.available();
		if (availSize <= 0)
			mapTable = new byte[0x6000];
		else
			mapTable = new byte[availSize];
		// Reads until the buffer is full or a read returns no bytes.
		for (int n = 0, r; n < mapTable.length && (r = fin.read(mapTable, n, mapTable.length - n)) > 0; n += r);
		fin.close();
	}
	
	public static int loadFont(DataInputStream datin, int flen) throws IOException {
		bitmapData = null;
		int availSize = datin.available();
		if (availSize <= 0)
			bitmapData = new byte[flen];
		else
			bitmapData = new byte[availSize];
		for (int n = 0, r; n < bitmapData.length && (r = datin.read(bitmapData, n, bitmapData.length - n)) > 0; n += r);
		datin.close();		
		
		// The whole stream is kept in bitmapData, so each range's dataOffset indexes from the
		// start of the file.
		datin = new DataInputStream(new ByteArrayInputStream(bitmapData));
		// Header: a 4-byte value that is skipped, the encoding byte, a length-prefixed block that
		// is skipped, then a count byte and that many 8-byte range records.
		datin.readInt();
		GlyphRange.encoding = datin.readByte();
		int x = datin.readUnsignedByte();
		if (x > 0)
			datin.read(new byte[x]);
		x = datin.readUnsignedByte();
		int length = x;
		glyphs = new GlyphRange[length];
		for (x = 0; x < length; ++x) {
			glyphs[x] = new GlyphRange();
			// The high byte of this short is the advance and the low byte is the height.
			int abh = datin.readUnsignedShort();
			glyphs[x].advance = (abh >> 8);
			glyphs[x].charHeight = (abh & 0xFF);
			glyphs[x].startCode = datin.readUnsignedShort();
			glyphs[x].dataOffset = datin.readInt();
			// Bytes per glyph: an advance of 10 and a height of 12 give 2 * 12 = 24.
			glyphs[x].rowBytes =  ((glyphs[x].advance + 7) >> 3) * glyphs[x].charHeight;
		}
		datin.close();
		System.out.println("FONT CODE:" + GlyphRange.encoding);
		return GlyphRange.encoding;
	}

	public final Font getFont() {
		return font;
	}

	/**
	 * These values equal the Graphics anchor constants, so they can be passed wherever an anchor
	 * is checked, as in drawChar.
	 */
	public static int ALIGN_NONE = 0;
	public static int ALIGN_DEFAULT = ALIGN_NONE;
	public static int ALIGN_LEFT = 4;
	public static int ALIGN_HCENTER = 1;
	public static int ALIGN_RIGHT = 8;
	public static int ALIGN_TOP = 16;
	public static int ALIGN_VCENTER = 2;
	public static int ALIGN_BOTTOM = 32;
	public static int ALIGN_PLAIN = 0;
	public static int ALIGN_BASELINE = 64;

	public static final int FACE_MONOSPACE = Font.FACE_MONOSPACE;
	public static final int FACE_PROPORTIONAL = Font.FACE_PROPORTIONAL;
	public static final int STYLE_BOLD = Font.STYLE_BOLD;
	public static final int STYLE_ITALIC = Font.STYLE_ITALIC;
	public static final int STYLE_UNDERLINED = Font.STYLE_UNDERLINED;
	public static final int SIZE_SMALL = Font.SIZE_SMALL;
	public static final int SIZE_LARGE = Font.SIZE_LARGE;

}
