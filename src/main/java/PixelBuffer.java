/*
 * Builds ARGB pixel arrays and images: solid fills, copies with a replaced alpha,
 * nearest-neighbour scaling, two-colour gradients and blended colours, plus shadowed text. The
 * fill and gradient helpers read a colour's top byte inverted, as 0xFF minus that byte, so a top
 * byte of 0 gives an opaque pixel. Instances are small messages carrying a value with a key code
 * or coordinates and a type, which ViewPanel.onEvent dispatches on.
 */
import javax.microedition.lcdui.Image;

public class PixelBuffer {
	private Object value;
	private int keyCode;
	private int type;
	private int[] coords;

	public PixelBuffer() {
	}

	public static final int[] createColorArray(int w, int h, int color) {
		int[] arr = new int[w * h];
		for (int i = 0; i < arr.length; i++) {
			// The top byte becomes 0xFF minus the given top byte; for example 0x40112233 fills
			// with 0xBF112233 and 0x00112233 with 0xFF112233.
			arr[i] = (color & 0x00ffffff) | (0xff000000 - (color & 0xff000000));
		}
		return arr;
	}

	public static final int[] getAlphaPixels(Image im, int alpha) {
		int width = im.getWidth();
		int height = im.getHeight();
		int[] arr = new int[width * height];
		im.getRGB(arr, 0, width, 0, 0, width, height);

		for (int i = 0; i < arr.length; i++) {
			// Keeps each pixel's RGB and replaces its alpha with 0xFF minus alpha, so alpha 0
			// gives fully opaque pixels and 0xFF fully transparent ones.
			arr[i] = (arr[i] & 0x00ffffff) | ((0xff - alpha) << 24);
		}
		return arr;
	}

	public static final Image createSolidImage(int w, int h, int color) {
		return Image.createRGBImage(createColorArray(w, h, color), w, h, true);
	}

	public static final Image scaleImage(int[] pixels, int srcWidth, int srcHeight, int destWidth, int destHeight) {
		int destRow = 0;
		int srcRow = 0;
		int dnumerator = 0;
		int snumerator = 0;
		// The larger of the two heights drives a stepping accumulator that walks source and
		// destination rows together; for 2 source rows and 4 destination rows the loop yields map
		// {0, 0, 1, 1}.
		int lcm = (srcHeight > destHeight) ? srcHeight : destHeight;
		int map[] = new int[destHeight];

		// generate mapping of row in dst image to row in source image
		for (int i = 0; i <= lcm; i++) {
			map[destRow] = srcRow;
			dnumerator += srcHeight;
			snumerator += destHeight;
			if (dnumerator > lcm) {
				srcRow++;
				dnumerator -= lcm;
			}
			if (snumerator > lcm) {
				destRow++;
				snumerator -= lcm;
			}

		}

		int destCol = 0;
		int srcCol = 0;
		dnumerator = 0;
		snumerator = 0;
		lcm = (srcWidth > destWidth) ? srcWidth : destWidth;
		int map2[] = new int[destWidth];
		// Columns use the same stepping as rows, filling map2 with the source column for each
		// destination column.
		for (int i = 0; i <= lcm; i++) {
			map2[destCol] = (short) srcCol;
			dnumerator += srcWidth;
			snumerator += destWidth;
			if (dnumerator > lcm) {
				srcCol++;
				dnumerator -= lcm;
			}

			if (snumerator > lcm) {
				destCol++;
				snumerator -= lcm;
			}
		}

		int[] pixels2 = new int[destWidth * destHeight];

		int lastSrcRow = -1; // only sample pixels when the source row changes
		int offset = 0;
		int offset2 = 0;
		for (int i = 0; i < destHeight; i++) {
			// A new row is sampled through map2; a row that repeats the previous source row is
			// copied from the destination row just written.
			if (lastSrcRow != map[i]) {
				int k2 = 0;
				for (int j = 0; j < destWidth; j++) {

					pixels2[offset + k2] = pixels[offset2 + map2[j]];
					k2++;
				}
				offset2 += (map[i] - lastSrcRow) * srcWidth;
			} else {
				System.arraycopy(pixels2, offset - destWidth, pixels2, offset, destWidth);
			}
			lastSrcRow = map[i];
			offset += destWidth;

		}

		return Image.createRGBImage(pixels2, destWidth, destHeight, true);
	}

	public static void drawTextWithShadow(Painter g, String text, int x, int y, int color, int shadowColor, int flags) {
		g.setColor(shadowColor);
		// The shadow goes first, one pixel down and right, so the main text is drawn over it.
		g.drawString(text, x + 1, y + 1, flags);
		g.setColor(color);
		g.drawString(text, x, y, flags);
	}

	public static final int[] createGradient(int w, int h, int fromColor, int toColor, int mode) {
		int arr[] = new int[w * h];
		int r0 = (fromColor >> 16) & 0xFF;
		int g0 = (fromColor >> 8) & 0xFF;
		int b0 = (fromColor) & 0xFF;
		int r1 = (toColor >> 16) & 0xFF;
		int g1 = (toColor >> 8) & 0xFF;
		int b1 = (toColor) & 0xFF;
		// Alphas are taken as 0xFF minus each top byte, then interpolated and stored back into the
		// top byte of the result.
		int a0 = 0xFF - (fromColor >>> 24);
		int a1 = 0xFF - (toColor >>> 24);
		// A low nibble of 0 in mode varies colour across columns, any other value down rows.
		if ((mode & 0xF) == 0) {

			// Weights run x / w and never reach 1, so for w = 4 the columns get 0, 0.25, 0.5 and
			// 0.75 of toColor.
			float percent = 1f / w;
			for (int x = 0; x < w; x++) {
				float percent2 = percent * x;
				int v = (int) percent2;
				percent2 -= v;
				// interpolate
				int p = (int) ((float) r0 * (1f - (float) percent2) + (float) r1 * (float) (percent2))<<16 |
						(int) ((float) g0 * (1f - (float) percent2) + (float) g1 * (float) (percent2)) << 8 |
						(int) ((float) b0 * (1f - (float) percent2) + (float) b1 * (float) (percent2)) |
						((int) ((float) a0 * (1f - (float) percent2) + (float) a1 * (float) (percent2)) << 24);

				for (int y = 0; y < h; y++) {
					arr[x + y * w] = p;
				}
			}
		} else {
			float percent = 1f / h;
			for (int y = 0; y < h; y++) {
				float percent2 = percent * y;
				int v = (int) percent2;
				percent2 -= v;
				// interpolate
				int p = (int) ((float) r0 * (1f - (float) percent2) + (float) r1 * (float) (percent2)) <<16|
						(int) ((float) g0 * (1f - (float) percent2) + (float) g1 * (float) (percent2))<<8 |
						(int) ((float) b0 * (1f - (float) percent2) + (float) b1 * (float) (percent2)) |
						((int) ((float) a0 * (1f - (float) percent2) + (float) a1 * (float) (percent2)) << 24);
				int row = y * w;
				for (int x = 0; x < w; x++) {
					arr[x + row] = p;
				}
			}
		}
		return arr;
	}

	public static final Image createGradientImage(int w, int h, int fromColor, int toColor, int mode) {
		return Image.createRGBImage(createGradient(w, h, fromColor, toColor, mode), w, h, true);
	}

	public static int blendColor(int from, int to, int num, int index) {
		int r0 = (from >> 16) & 0xFF;
		int g0 = (from >> 8) & 0xFF;
		int b0 = (from) & 0xFF;
		int r1 = (to >> 16) & 0xFF;
		int g1 = (to >> 8) & 0xFF;
		int b1 = (to) & 0xFF;
		// Only the fractional part of index / num is kept, so num 4 and index 1 gives 0.25, while
		// index equal to num wraps back to the from colour; the result has a zero top byte.
		float percent = 1f / num * index;
		int v = (int) percent;
		percent -= v;
		return (int) ((float) r0 * (1f - (float) percent) + (float) r1 * (float) (percent)) << 16
				| (int) ((float) g0 * (1f - (float) percent) + (float) g1 * (float) (percent)) << 8
				| (int) ((float) b0 * (1f - (float) percent) + (float) b1 * (float) (percent));

	}
	public PixelBuffer(Object value) {
		// A type of -1 marks a message with no key code or coordinates.
		type = -1;
		this.value = value;
	}
	public PixelBuffer(Object value, int keyCode, int type) {
		this.value = value;
		this.keyCode = keyCode;
		this.type = type;
	}
	public PixelBuffer(Object value, int[] coords, int type) {
		this.value = value;
		this.coords = coords;
		this.type = type;
	}
	public Object getValue() {
		return value;
	}
	public int getKeyCode() {
		return keyCode;
	}
	public int getType() {
		return type;
	}
	public int[] getCoords() {
		return coords;
	}

}
