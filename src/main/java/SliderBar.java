/*
 * Draws a bar with a filled part and a handle for a value from 0 to maxValue, and lets presses and
 * releases set that value. applyConfig must run after setStyle to copy the style data into the
 * layout flags, handle size, colors and images that paint reads. Layout bit 1 selects the vertical
 * axis and bit 0x10 reverses direction; a color whose top byte is 0xff switches the matching part
 * off. A press or release maps the point to a position and fires an event.
 */
import javax.microedition.lcdui.Image;

public final class SliderBar extends ContainerWidget implements
		ConfigurableAnimation {

	public SliderBar() {
		super();
	}

	public SliderBar(String name) {
		this.setName(name);
		position2 = 0;
		maxValue = 100;
	}

	public final FrameData getConfig() {
		return style2;
	}

	public final void setStyle(FrameData data) {
		style2 = data;
	}

	private FrameData style2;

	private int position2;

	private int maxValue = 100;

	private int layoutFlags;

	private int handleSize = 10;

	/**
	 * @return the current position
	 */
	public final int getPosition() {
		return position2;
	}

	/**
	 * @param handleOffset
	 *            the position to set
	 */
	public final void setPosition(int handleOffset) {
		this.position2 = handleOffset;
	}

	/**
	 * @return the maximum position
	 */
	public final int getMax() {
		return maxValue;
	}

	/**
	 * Sets the maximum position, at least 1.
	 */
	public final void setMax(int max) {
		// The floor of 1 keeps maxValue from being zero in the divisions in paint and
		// setPositionAt.
		maxValue = Math.max(max, 1);
	}

	private int handleColor = 0;

	protected final void paint(final Painter p) {
		super.paint(p);

		int oldClipX = p.getClipX();
		int oldClipY = p.getClipY();
		int oldClipWidth = p.getClipWidth();
		int oldClipHeight = p.getClipHeight();

		// A handle color with top byte 0xff gives the handle no size. A border color with that top
		// byte means no border inset.
		int handleSize = this.handleSize;
		if (((this.handleColor) >>> 24) == (0xff)) {
			handleSize = 0;
		}
		int borderWidth = ((this.getBorderColor()) >>> 24) == (0xff) ? 0 : 1;
		if ((this.layoutFlags & 1) == 0) {
			// This is the length the handle's offset can span. For example, width 110, handle 10
			// and border 1 leave 98, so position 50 of 100 puts the handle at 49.
			int maxBackBarWidth = this.getWidth2() - handleSize
					- (borderWidth << 1);
			int backBarWidth = maxBackBarWidth * position2 / maxValue;
			if (((this.getTextColor()) >>> 24) == (0xff)) {
				if (0 != (this.layoutFlags & 0x10)) { //reverse direction of the bar
					backBarWidth = this.getWidth2() - (borderWidth << 1)
							- backBarWidth - handleSize;
				}
			} else {
				// The fill is clipped to run from the start edge to the handle's middle, 49 + 5 =
				// 54 wide in the example. Reversed, the offset is mirrored: position 25 gives 24,
				// then 110 - 2 - 24 - 10 = 74, and the fill runs from 74 to the far edge, 39 wide.
				int clipWidth, clipXOffset;
				if ((this.layoutFlags & 0x10) == 0) {
					clipXOffset = borderWidth;
					clipWidth = backBarWidth + (handleSize >> 1);
				} else { //reverse direction of the bar
					backBarWidth = this.getWidth2() - (borderWidth << 1)
							- backBarWidth - handleSize;
					clipXOffset = backBarWidth;
					clipWidth = this.getWidth2() - (borderWidth << 1)
							- backBarWidth + (handleSize >> 1);
				}
				p.clipRect(clipXOffset, borderWidth, clipWidth, this
						.getHeight2()
						- (borderWidth << 1));
				this.paintBackground(p);
				// Restores the saved clip so the handle and later drawing are not cut to the fill.
				p.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			}
			if ((handleSize > 0) && (((this.handleColor) >>> 24) != (0xff))) {
				// An image handle draws a handle-wide slice of frontImage, taken from its region
				// when one is set. Otherwise a rounded rectangle in handleColor spans the bar's
				// inner height.
				if (this.frontImage != null) {
					int clipX, clipY, clipW, clipH;
					if (this.frontRegion != null) {
						clipX = this.frontRegion.getX();
						clipY = this.frontRegion.getY();
						clipW = handleSize;
						clipH = this.frontRegion.getHeight();
					} else {
						clipX = clipY = 0;
						clipW = handleSize;
						clipH = this.frontImage.getHeight();
					}
					p.drawImageRegion(this.frontImage, clipX, clipY, clipW,
							clipH, 0, backBarWidth, 0, 0);
				} else {
					p.setColor(this.handleColor);
					p.fillRoundRect(backBarWidth + borderWidth,
							borderWidth, handleSize, this
									.getHeight2()
									- (borderWidth << 1), getArcWidth(),
							getArcHeight());
				}
			}

		} else { //north-south
			int maxBackBarWidth = this.getHeight2() - handleSize
					- (borderWidth << 1);
			// The same computation runs along the height, with the fill clipped across the full
			// inner width.
			int backBarWidth = maxBackBarWidth * position2 / maxValue;
			if (((this.getTextColor()) >>> 24) == (0xff)) {
				if (0 != (this.layoutFlags & 0x10)) { //reverse direction of the bar
					backBarWidth = this.getHeight2() - (borderWidth << 1)
							- backBarWidth - handleSize;
				}
			} else {
				int clipHeight, clipYOffset;
				if ((this.layoutFlags & 0x10) == 0) {
					clipYOffset = borderWidth;
					clipHeight = backBarWidth + (handleSize >> 1);
				} else { //reverse direction of the bar
					backBarWidth = this.getHeight2() - (borderWidth << 1)
							- backBarWidth - handleSize;
					clipYOffset = backBarWidth;
					clipHeight = this.getHeight2() - (borderWidth << 1)
							- backBarWidth + (handleSize >> 1);
				}
				p.clipRect(borderWidth, clipYOffset, this.getWidth2()
						- (borderWidth << 1), clipHeight);
				this.paintBackground(p);
				p.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			}
			// The vertical handle takes a handle-high slice of the image or spans the inner width.
			if ((handleSize > 0) && (((this.handleColor) >>> 24) != (0xff))) {
				if (this.frontImage != null) {
					int clipX, clipY, clipW, clipH;
					if (this.frontRegion != null) {
						clipX = this.frontRegion.getX();
						clipY = this.frontRegion.getY();
						clipW = this.frontRegion.getWidth();
						clipH = handleSize;
					} else {
						clipX = clipY = 0;
						clipW = this.frontImage.getWidth();
						clipH = handleSize;
					}
					p.drawImageRegion(this.frontImage, clipX, clipY, clipW,
							clipH, 0, 0, backBarWidth, 0);
				} else {
					p.setColor(this.handleColor);
					p.fillRoundRect(borderWidth, backBarWidth + borderWidth,
							this.getWidth2() - (borderWidth << 1), handleSize,
							getArcWidth(), getArcHeight());
				}
			}

		}

	}

	private Image backImage;
	private Rect backRegion;
	private Image frontImage;
	private Rect frontRegion;

	private void paintBackground(Painter p) {
		// Draws the whole backImage, or only its region, at the origin; without an image the bar
		// is filled in the text color. The caller's clip decides how much of it shows.
		if (backImage != null) {
			if (backRegion == null) {
				p.drawImage(backImage, 0, 0, 0);
			} else {
				p.drawImageRegion(backImage, this.backRegion.getX(),
						this.backRegion.getY(), this.backRegion.getWidth(),
						this.backRegion.getHeight(), 0, 0, 0, 0);
			}
		} else {
			p.setColor(this.getTextColor());
			p.fillRoundRect(0, 0, this.getWidth2(), this.getHeight2(),
					this.getArcWidth(), this.getArcHeight());
		}
	}

	public final void applyConfig() {
		// handleSize is reset on each call, so a style without a positive size falls through to
		// the derived size below.
		handleSize = 0;
		if (style2 != null) {
			if (style2.countsCopy != null) {
				// countsCopy[0] holds the layout flags and countsCopy[1] the handle size.
				// codesCopy entries give the fill and handle colors, and groupsCopy entries give
				// the back and front images with their regions.
				layoutFlags = this.style2.countsCopy[0];
				handleSize = style2.countsCopy[1];
			}
			if (style2.codesCopy != null) {
				if (style2.codesCopy[0] != null)
					this.setTextColor(style2.codesCopy[0][0]);
				if (style2.codesCopy.length > 1)
					if (style2.codesCopy[1] != null)
						this.handleColor = style2.codesCopy[1][0];
			}
			if (style2.groupsCopy != null) {
				if (style2.groupsCopy[0] != null) {
					this.backImage = style2.groupsCopy[0].createImage();
					this.backRegion = style2.groupsCopy[0].getMask();
				}
				if (style2.groupsCopy.length > 1)
					if (style2.groupsCopy[1] != null) {
						this.frontImage = style2.groupsCopy[1].createImage();
						this.frontRegion = style2.groupsCopy[1].getMask();
					}
			}
		}
		// With no positive size given, the handle takes the front image's (or its region's) extent
		// along the bar. Without an image, it takes the bar's extent across its axis.
		if (handleSize <= 0) {
			if (this.frontImage != null) {
				if ((this.layoutFlags & 1) == 0) {
					if (frontRegion != null)
						handleSize = frontRegion.getWidth();
					else
						handleSize = this.frontImage.getWidth();
				} else {
					if (frontRegion != null)
						handleSize = frontRegion.getHeight();
					else
						handleSize = this.frontImage.getHeight();
				}
			} else {
				if ((this.layoutFlags & 1) == 0) {
					handleSize = this.getHeight2();
				} else {
					handleSize = this.getWidth2();
				}
			}
		}
	}

	public final void release() {
		this.setIcon(null);
		frontImage = null;
		backImage = null;
	}

	public final void setParent(Widget vp) {
		super.setParent(vp);
	}

	public final Widget getParent() {
		return super.getParent();

	}

	/**
	 * Updates the position and fires an event before the base class sees the release.
	 */
	public final void postRelease(int x, int y) {
		this.setPositionAt(x, y);
		super.postRelease(x, y);
	}

	public final void postPress(int x, int y) {
		this.setPositionAt(x, y);
		super.postPress(x, y);
	}

	/**
	 * Sets the position from a point inside the bar.
	 */
	private void setPositionAt(int x, int y) {
		// The point is clamped to the bar's length, mirrored when reversed, and scaled to
		// maxValue. With width 200 and max 100, x 50 gives 25, or 75 when reversed. The final
		// clamp keeps the result within 0 to maxValue.
		if ((layoutFlags & 1) == 0) {
			int xStart = this.getWidth2();
			//direction west-east
			if ((layoutFlags & 0x10) == 0) {
				if (x > xStart) {
					x = xStart;
				}
				if (x < 0) {
					x = 0;
				}
			} else {
				if (x < 0) {
					x = 0;
				}
				if (x > xStart) {
					x = xStart;
				}
				x = xStart - x;
			}
			position2 = (x * (maxValue) / (xStart));
		} else { //north-south
			int yStart = this.getHeight2();
			if ((layoutFlags & 0x10) == 0) {
				if (y > yStart) {
					y = yStart;
				}
				if (y < 0) {
					y = 0;
				}
			} else {
				if (y < 0) {
					y = 0;
				}
				if (y > yStart) {
					y = yStart;
				}
				y = yStart - y;
			}
			position2 = (y * maxValue / yStart);
		}

		if (position2 < 0) {
			position2 = 0;
		}
		if (position2 > maxValue) {
			position2 = maxValue;
		}
		this.fireEvent();
	}

}
