/**
 * One range of glyphs of the bitmap font: consecutive chars from startCode,
 * each advance x charHeight pixels, rowBytes bytes a glyph, from dataOffset.
 */
final class GlyphRange {

	/** 0 = glyphs in GB2312 order (chars go through the map), else Unicode order. */
	static int encoding;

	int startCode;
	int advance;
	int charHeight;
	int rowBytes;
	int dataOffset;
}
