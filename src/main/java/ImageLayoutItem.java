/*
 * A Slider skinned from a FrameData. applyConfig reads margins, orientation, thickness and colours
 * from the source's arrays, then builds up to three images, each with an optional source region.
 * paint draws the base slider first, then the mid image at the origin, the bottom image at the far
 * end, and the top image at a position proportional to the value. setSource must be called before
 * applyConfig, which does nothing while the source is null.
 */
import javax.microedition.lcdui.Image;

public final class ImageLayoutItem extends Slider implements
		ConfigurableAnimation {

	private FrameData source;

	private Image topImage;
	private Image midImage;
	private Image bottomImage;

	private Rect topSize;
	private Rect midSize;
	private Rect bottomSize;

	public final FrameData getConfig() {
		return source;
	}

	public final void applyConfig() {
		if (source != null) {
			if (source.countsCopy != null) {
				// countsCopy needs at least four entries: margins at 0 and 1, orientation at 2,
				// thickness at 3.
				setMargins(source.countsCopy[0], source.countsCopy[1]);
				setOrientation(source.countsCopy[2]);
				setThickness(source.countsCopy[3]);
			}

			if (source.codesCopy != null && source.codesCopy[0] != null) {
				// Only the first value of each colour row is used; row 0 is the track colour and
				// row 1 the fill colour.
				setTrackColor(source.codesCopy[0][0]);
				if (source.codesCopy.length > 1 && source.codesCopy[1] != null) {
					setFillColor(source.codesCopy[1][0]);
				}
			}

			if (source.groupsCopy != null) {
				if (source.groupsCopy[0] != null) {
					// Group 0 is the top image, 1 the mid image and 2 the bottom image; a null
					// mask means the whole image is drawn.
					topImage = source.groupsCopy[0].createImage();
					topSize = source.groupsCopy[0].getMask();
				}

				if (source.groupsCopy.length > 1 && source.groupsCopy[1] != null) {
					midImage = source.groupsCopy[1].createImage();
					midSize = source.groupsCopy[1].getMask();
				}

				if (source.groupsCopy.length > 2 && source.groupsCopy[2] != null) {
					bottomImage = source.groupsCopy[2].createImage();
					bottomSize = source.groupsCopy[2].getMask();
				}
			}

			// Thickness is the extent along the travel axis (width for orientation 1, height
			// otherwise), and paint subtracts it from the travel length. Each present image
			// overwrites it in turn, so bottom wins over mid, and mid over top.
			if (topImage != null) {
				if (getOrientation() == 1) {
					if (topSize != null) {
						setThickness(topSize.getWidth());
					} else {
						setThickness(topImage.getWidth());
					}
				} else {
					if (topSize != null) {
						setThickness(topSize.getHeight());
					} else {
						setThickness(topImage.getHeight());
					}
				}
			}

			if (midImage != null) {
				if (getOrientation() == 1) {
					if (midSize != null) {
						setThickness(midSize.getWidth());
					} else {
						setThickness(midImage.getWidth());
					}
				} else {
					if (midSize != null) {
						setThickness(midSize.getHeight());
					} else {
						setThickness(midImage.getHeight());
					}
				}
			}

			if (bottomImage != null) {
				if (getOrientation() == 1) {
					if (bottomSize != null) {
						setThickness(bottomSize.getWidth());
					} else {
						setThickness(bottomImage.getWidth());
					}
				} else {
					if (bottomSize != null) {
						setThickness(bottomSize.getHeight());
					} else {
						setThickness(bottomImage.getHeight());
					}
				}
			}
		}
	}

	protected final void paint(Painter g) {

		// The base slider is drawn first so the images overlay it.
		super.paint(g);

		int y;

		// Orientation 0 travels along the height and orientation 1 along the width.
		if (getOrientation() == 0) {
			if (midImage != null) {
				if (midSize != null) {
					g.drawImageRegion(midImage, midSize.getX(),
							midSize.getY(), midSize.getWidth(), midSize
									.getHeight(), 0, 0, 0, 0);
				} else {
					g.drawImage(midImage, 0, 0, 0);
				}
			}

			if (bottomImage != null) {
				if (bottomSize != null) {
					g.drawImageRegion(bottomImage, bottomSize.getX(),
							bottomSize.getY(), bottomSize.getWidth(),
							bottomSize.getHeight(), 0, 0, getHeight2() - 1,
							Painter.ANCHOR_TOP | Painter.ANCHOR_LEFT);
				} else {
					// The bottom image is placed at the last row, getHeight2() - 1.
					g.drawImage(bottomImage, 0, getHeight2() - 1, Painter.ANCHOR_TOP
							| Painter.ANCHOR_LEFT);
				}
			}

			if (topImage != null) {
				// Multiplies before dividing, so integer precision holds; getMaxValue must be
				// nonzero. For example, height 100, margins 5 and 5, thickness 10 and value 40 of
				// 100 give 80 * 40 / 100 + 5 = 37.
				y = ((getHeight2()
						- getMargins()[0] - getMargins()[1] - getThickness())
						* getValue() / getMaxValue() + getMargins()[0]);

				if (topSize != null) {
					// The region variant anchors at the bottom, so it ends at y; the whole-image
					// variant below starts at y.
					g.drawImageRegion(topImage, topSize.getX(),
							topSize.getY(), topSize.getWidth(),
							topSize.getHeight(), 0, 0, y, Painter.ANCHOR_BOTTOM
									| Painter.ANCHOR_LEFT);
				} else {
					g.drawImage(topImage, 0, y, 0);
				}
			}

		} else if (getOrientation() == 1) {
			if (midImage != null) {
				if (midSize != null) {
					g.drawImageRegion(midImage, midSize.getX(),
							midSize.getY(), midSize.getWidth(), midSize
									.getHeight(), 0, 0, 0, 0);
				} else {
					g.drawImage(midImage, 0, 0, 0);
				}
			}

			if (bottomImage != null) {
				if (bottomSize != null) {
					// Anchored on the right at the last column, so the image sits flush against
					// the right edge.
					g.drawImageRegion(bottomImage, bottomSize.getX(),
							bottomSize.getY(), bottomSize.getWidth(),
							bottomSize.getHeight(), 0, getWidth2() - 1, 0,
							Painter.ANCHOR_TOP | Painter.ANCHOR_RIGHT);
				} else {
					g
							.drawImage(bottomImage, getWidth2() - 1, 0,
									Painter.ANCHOR_TOP | Painter.ANCHOR_RIGHT);
				}
			}

			if (topImage != null) {
				// Same formula as the vertical case, measured over the width; the result is used
				// as the x position.
				y = ((getWidth2()
						- getMargins()[0] - getMargins()[1] - getThickness())
						* getValue() / getMaxValue() + getMargins()[0]);

				if (topSize != null) {
					g.drawImageRegion(topImage, topSize.getX(),
							topSize.getY(), topSize.getWidth(), topSize
									.getHeight(), 0, y, 0, Painter.ANCHOR_TOP
									| Painter.ANCHOR_LEFT);
				} else {
					g.drawImage(topImage, y, 0, 0);
				}
			}
		}
	}

	public final void release() {
		setIcon(null);
	}

	public final void setSource(FrameData source) {
		this.source = source;
	}

	public final void setValue(int value) {
		// Skips Slider.setValue when the value has not changed.
		if (value != getValue())
			super.setValue(value);
	}

}
