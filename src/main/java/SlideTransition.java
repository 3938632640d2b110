/*
 * Animates two widgets sliding from their start to their end positions, as kept by Actor, mostly
 * by drawing snapshot images taken when the widgets are set or when the transition is activated.
 * computeSteps resets both positions to the start and picks a signed step per axis. Each isReady
 * call then moves every unfinished coordinate one step and returns false once all four have
 * arrived. paint draws the first item and then the second at the current positions, and reset
 * drops the snapshots.
 */
import javax.microedition.lcdui.Image;

public final class SlideTransition extends Actor {

	private Image startImage;
	
	private Image endImage;
	
	private boolean dirty;
	
	private int firstX;
	
	private int firstY;
	
	private int secondX;
	
	private int secondY;
	
	private int frameDelay;
	
	private int tick;
	
	private int firstStepX;
	
	private int firstStepY;
	
	private int secondStepX;
	
	private int secondStepY;

	public SlideTransition() {
		this.startImage = null;
		this.endImage = null;
		this.dirty = false;
		this.frameDelay = 80;
		this.tick = 0;
	}
	
	public final void setStep(int stepX, int stepY) {
		super.setStep(stepX, stepY);
		this.computeSteps();
	}
	
	/**
	 * Overshoot snaps to the target. Moving x from 100 to 0 with stepX 30 gives 70, 40 and 10,
	 * then -20, which becomes 0; the next call finds everything arrived and returns false.
	 */
	public final boolean isReady() {
		if (secondX == secondToX && secondY == secondToY && firstX == firstToX && firstY == firstToY) {
			return false;
		} else {
			if (firstX != firstToX) {
				firstX -= firstStepX;
			}
			
			if (firstY != firstToY) {
				firstY -= firstStepY;
			}
			
			if (secondX != secondToX) {
				secondX -= secondStepX;
			}
			
			if (secondY != secondToY) {
				secondY -= secondStepY;
			}
			
			// A zero step means that axis had no distance to cover, so it is pinned to the target.
			if (secondStepX > 0 && secondX < secondToX || secondStepX < 0 && secondX > secondToX || secondStepX == 0) {
				secondX = secondToX;
			}
			
			if (secondStepY > 0 && secondY < secondToY || secondStepY < 0 && secondY > secondToY || secondStepY == 0) {
				secondY = secondToY;
			}
			
			if (firstStepX > 0 && firstX < firstToX || firstStepX < 0 && firstX > firstToX || firstStepX == 0) {
				firstX = firstToX;
			}
			
			if (firstStepY > 0 && firstY < firstToY || firstStepY < 0 && firstY > firstToY || firstStepY == 0) {
				firstY = firstToY;
			}
		}
		return true;
	}
	
	public final void reset() {
		endImage = null;
		startImage = null;
		super.reset();
		// Requests a collection so the released snapshot images can be reclaimed.
		System.gc();
	}
	
	public final void paint(final Painter graphics) {
		// The clip is saved and restored so the Actor's clip does not carry into later painting.
		int prevClipX = graphics.getClipX();
		int prevClipY = graphics.getClipY();
		int prevClipW = graphics.getClipWidth();
		int prevClipH = graphics.getClipHeight();
		
		if (clip != null) {
			graphics.setClip(clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight());
		}
		
		boolean visibility;
		
		if (startImage != null) {
			graphics.drawImage(startImage, firstX, firstY, 0);
		} else if (firstItem != null) {
			visibility = false;
			
			if (secondItem != null && secondItem != firstItem) {
				visibility = secondItem.isVisible();
				secondItem.setVisible(false);
			}
			
			graphics.translate(firstX, firstY);
			firstItem.render(graphics);
			graphics.translate(-firstX, -firstY);
			
			if (secondItem != null && secondItem != firstItem) {
				secondItem.setVisible(visibility);
			}	
		}
		
		if (endImage != null) {
			graphics.drawImage(endImage, secondX, secondY, 0);
		} else if (secondItem != null) {
			visibility = false;
			
			if (firstItem != null && secondItem != firstItem) {
				visibility = firstItem.isVisible();
				firstItem.setVisible(false);
			}
			
			graphics.translate(secondX, secondY);
			secondItem.render(graphics);
			graphics.translate(-secondX, -secondY);
			
			if (firstItem != null && secondItem != firstItem) {
				firstItem.setVisible(visibility);
			}
			
		}
		graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}
	
	/**
	 * Snapshots are taken here only if setFirstItem or setSecondItem did not already take them;
	 * only the first falls back to the placeholder image.
	 */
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
	
	/**
	 * The sign is chosen so that subtracting the step moves toward the target: from 100 to 0 gives
	 * +stepX, and from 0 to 100 gives -stepX.
	 */
	private void computeSteps() {
		firstX = this.firstFromX;
		firstY = this.firstFromY;
		secondX = this.secondFromX;
		secondY = this.secondFromY;
		
		if (firstX > firstToX) {
			firstStepX = stepX;
		} else if (firstX < firstToX) {
			firstStepX = -stepX;
		} else {
			firstStepX = 0;
		}
		
		if (firstY > firstToY) {
			firstStepY = stepY;
		} else if (firstY < firstToY) {
			firstStepY = -stepY;
		} else {
			firstStepY = 0;
		}
		
		if (secondX > secondToX) {
			secondStepX = stepX;
		} else if (secondX < secondToX) {
			secondStepX = -stepX;
		} else {
			secondStepX = 0;
		}
		
		if (secondY > secondToY) {
			secondStepY = stepY;
		} else if (secondY < secondToY) {
			secondStepY = -stepY;
		} else {
			secondStepY = 0;
		}
	}
	
	public final void setSecondItem(Widget aWidget) {
		if (aWidget != secondItem) {
			endImage = renderToImage(aWidget);
			super.setSecondItem(aWidget);
		}
	}
	
	/**
	 * Setting the same widget again, or a snapshot that fails, leaves the placeholder image as the
	 * first snapshot.
	 */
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

	/**
	 * Activates the widget and clears its dirty state before drawing. Returns null for a null
	 * widget or when any Throwable, such as running out of memory, is raised.
	 */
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
				
				// When the top alpha byte is below 255, the widget draws itself alone. Otherwise
				// its parent is drawn shifted by the widget's position, so the widget's area lands
				// at the image origin. An opaque widget with no parent yields a blank image.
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
