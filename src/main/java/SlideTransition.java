import javax.microedition.lcdui.Image;

public final class SlideTransition extends Actor {

	private Image startImage;
	
	private Image endImage;
	
	private boolean dirty;
	
	private int curX;
	
	private int curY;
	
	private int curW;
	
	private int curH;
	
	private int frameDelay;
	
	private int tick;
	
	private int stepX;
	
	private int stepY;
	
	private int stepW;
	
	private int stepH;

	public SlideTransition() {
		this.startImage = null;
		this.endImage = null;
		this.dirty = false;
		this.frameDelay = 80;
		this.tick = 0;
	}
	
	public final void setMaxSize(int maxWidth, int maxHeight) {
		super.setMaxSize(maxWidth, maxHeight);
		this.computeSteps();
	}
	
	public final boolean isReady() {
		if (curW == width && curH == height && curX == clipX && curY == clipY) {
			return false;
		} else {
			if (curX != clipX) {
				curX -= stepX;
			}
			
			if (curY != clipY) {
				curY -= stepY;
			}
			
			if (curW != width) {
				curW -= stepW;
			}
			
			if (curH != height) {
				curH -= stepH;
			}
			
			if (stepW > 0 && curW < width || stepW < 0 && curW > width || stepW == 0) {
				curW = width;
			}
			
			if (stepH > 0 && curH < height || stepH < 0 && curH > height || stepH == 0) {
				curH = height;
			}
			
			if (stepX > 0 && curX < clipX || stepX < 0 && curX > clipX || stepX == 0) {
				curX = clipX;
			}
			
			if (stepY > 0 && curY < clipY || stepY < 0 && curY > clipY || stepY == 0) {
				curY = clipY;
			}
		}
		return true;
	}
	
	public final void reset() {
		endImage = null;
		startImage = null;
		super.reset();
		System.gc();
	}
	
	public final void paint(final Painter graphics) {
		int prevClipX = graphics.getClipX();
		int prevClipY = graphics.getClipY();
		int prevClipW = graphics.getClipWidth();
		int prevClipH = graphics.getClipHeight();
		
		if (painter != null) {
			graphics.setClip(painter.getX(), painter.getY(), painter.getWidth(), painter.getHeight());
		}
		
		boolean visibility;
		
		if (startImage != null) {
			graphics.drawImage(startImage, curX, curY, 0);
		} else if (firstItem != null) {
			visibility = false;
			
			if (secondItem != null && secondItem != firstItem) {
				visibility = secondItem.isVisible();
				secondItem.setVisible(false);
			}
			
			graphics.translate(curX, curY);
			firstItem.render(graphics);
			graphics.translate(-curX, -curY);
			
			if (secondItem != null && secondItem != firstItem) {
				secondItem.setVisible(visibility);
			}	
		}
		
		if (endImage != null) {
			graphics.drawImage(endImage, curW, curH, 0);
		} else if (secondItem != null) {
			visibility = false;
			
			if (firstItem != null && secondItem != firstItem) {
				visibility = firstItem.isVisible();
				firstItem.setVisible(false);
			}
			
			graphics.translate(curW, curH);
			secondItem.render(graphics);
			graphics.translate(-curW, -curH);
			
			if (firstItem != null && secondItem != firstItem) {
				firstItem.setVisible(visibility);
			}
			
		}
		graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}
	
	public final void activate() {
		this.computeSteps();
		
		if (startImage == null) {
			startImage = renderToImage(firstItem);
			
			if (startImage == null) { 
				startImage = Navigator.getInstance().getPlaceholderImage();
			}
		}
		
		if (endImage == null) {		
			endImage = renderToImage(secondItem);
		}
		
		super.activate();
	}
	
	private void computeSteps() {
		curX = this.boundsX;
		curY = this.boundsY;
		curW = this.xOffset;
		curH = this.yOffset;
		
		if (curX > clipX) {
			stepX = maxWidth;
		} else if (curX < clipX) {
			stepX = -maxWidth;
		} else {
			stepX = 0;
		}
		
		if (curY > clipY) {
			stepY = maxHeight;
		} else if (curY < clipY) {
			stepY = -maxHeight;
		} else {
			stepY = 0;
		}
		
		if (curW > width) {
			stepW = maxWidth;
		} else if (curW < width) {
			stepW = -maxWidth;
		} else {
			stepW = 0;
		}
		
		if (curH > height) {
			stepH = maxHeight;
		} else if (curH < height) {
			stepH = -maxHeight;
		} else {
			stepH = 0;
		}
	}
	
	public final void setSecondItem(Widget aWidget) {
		if (aWidget != secondItem) {
			endImage = renderToImage(aWidget);
			super.setSecondItem(aWidget);
		}
	}
	
	public final void setFirstItem(Widget aWidget) {
		if (aWidget != firstItem) {
			startImage = renderToImage(aWidget);
			super.setFirstItem(aWidget);

			if (startImage != null) {
				return;
			}
		}
		
		startImage = Navigator.getInstance().getPlaceholderImage();
	}

	private static Image renderToImage(final Widget widget) {
		if (widget != null) {
			if (!widget.isActive()) {
				widget.activate();
			}

			if (widget.isDirty()) {
				widget.clearDirty();
			}
			
			try {
				final Image image = Image.createImage(widget.getWidth2(), widget.getHeight2());
				
				if ((widget.getBackgroundColor() >>> 24) < 255) {
					widget.render(new Painter(image.getGraphics()));
				} else if (widget.getParent() != null) {
					Painter graphics;
					(graphics = new Painter(image.getGraphics())).translate(-widget.getX(), -widget.getY());
					widget.getParent().render(graphics);
					graphics.translate(widget.getX(), widget.getY());
				}
				
				return image;
			} catch (Throwable throwable) {
				return null;
			}
		}
		
		return null;
	}

}
