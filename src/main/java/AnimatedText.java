/*
 * Shows a text widget's caption and an optional array of extra lines as a strip of text, one line
 * at a time. Text that is wider than the widget scrolls sideways, and then the next line rolls up
 * from below. clearDirty measures the current line, resets the animation state and registers the
 * widget as a listener of its container. The container then calls advanceFrame, which moves offset
 * (the sideways shift) and charPos (the upward shift) one step per pause. paint reads those two
 * values, drawing with the font or, if the style supplies an image, with bitmap digit glyphs.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedText extends ContainerWidget implements ConfigurableAnimation {
    /**
     * Style data that applyConfig reads the timing, alignment, glyph image and colour from.
     */
    private FrameData style3;
    /**
     * Pixels by which the current line is wider than the widget; at zero or below, the line does
     * not scroll sideways.
     */
    private int travel;
    private int step = 1;
    /**
     * Horizontal shift of the first line, from 0 down to -travel.
     */
    private int offset;
    private boolean reversing = false;
    private boolean waiting = true;
    private int mode;
    private long lastTime;
    private long pauseMs;
    private long initialDelayMs = 5000L;
    /**
     * Vertical shift in pixels while rolling to the next line; it counts up to the font height
     * plus 2.
     */
    private int charPos;
    private Image image;
    private int charWidth;
    private int charHeight;
    /**
     * Only its alpha byte is tested: below 0xFF, text is drawn with a shadow.
     */
    private int color = 0xFF000000;
    private Rect sheet;
    private String[] lines;
    /**
     * -1 means the caption from getText() is the current line; otherwise it indexes lines.
     */
    private int lineIndex = -1;
    private boolean advancing = false;
    private boolean finished = false;

    public AnimatedText(String name, String unused) {
        setName(name);
        super.setText(null);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Hiding the widget marks the animation as finished, and showing it marks it as
        // unfinished.
        this.finished = !visible;
    }
    
    public AnimatedText() {
        super();
    }

    public FrameData getConfig()
    {
        return style3;
    }

    public void setStyle(FrameData data)
    {
        style3 = data;
    }

    public void setMode(int value)
    {
        // the argument is ignored; mode 1 (scroll) is always used
        mode = 1;
    }
    /**
     * Anchor for the first line when it fits; altAlignment is the anchor for the second line and
     * falls back to left when that line is too wide.
     */
    private int alignment = Painter.ANCHOR_LEFT;
    private int altAlignment = alignment;

    public void setLines (String[] theLines) {
    		// Passing the same array again leaves the position unchanged; on a new array,
    		// clearDirty restarts from the caption and throws if the widget has no container yet.
    		if (theLines != null && this.lines != theLines) {
    			this.lines = theLines;
    			this.lineIndex = -1;
    			clearDirty();
    		}
	}
    public void setText(String message) {
    		super.setText(message);
    }
    
    /**
     * Returns true only on ticks that moved something; waiting ticks, ticks before pauseMs has
     * passed and mode -1 return false.
     */
    public boolean advanceFrame() {
    	boolean result = false;

        // After each scroll pass, and after clearDirty, the widget holds still for initialDelayMs
        // before moving again.
        if(waiting) {
            if(lastTime + initialDelayMs < System.currentTimeMillis())
            {
            	lastTime = System.currentTimeMillis();
                waiting = false;
            }            
        } else if(lastTime + pauseMs < System.currentTimeMillis())
        {
            lastTime = System.currentTimeMillis();
            result = true;
            if (advancing) {
        		if (this.lines != null) {
        			TextFont font = getFont();
        	        if (font == null) {
        	        	font = TextFont.defaultFont();
        	        }
        			// Rolls up by step pixels per tick; for example, a font 12 pixels high rolls
        			// until charPos reaches 14, and then the next line becomes current.
        			if (charPos < font.getHeight() + 2) {
        				charPos += step;
        			} else {
        				charPos = 0;
        				lineIndex++;
        				// Past the last line the index wraps to -1, so the cycle runs caption,
        				// lines[0], and so on up to the last line, then the caption again.
        				if (lineIndex > this.lines.length -1) {
            				lineIndex = -1;
        				}
        				// Recomputes travel for the new line and resets offset, charPos and
        				// waiting.
        				clearDirty();
        				advancing = false;
        			}
        		} else {
        			// With no lines there is nothing to roll to, so only finished is set. The next
        			// tick runs the mode branch with reversing set, so the text jumps back and
        			// scrolls again.
        			advancing = false;
        			finished = true;
        		}
            } else {
            	// General mode
	            if(travel > 0)
	            {
		            switch(mode)
		            {
		                // scroll out to the left, then jump back
		                case 1:
		                    if(!reversing)
		                    {
		                    	offset -= step;
		                        if(offset <= -travel)
		                        {
		                            waiting = true;
		                            reversing = true;
		                            advancing = true;
		                            // Finished once the last line has scrolled, or at once when
		                            // there are no lines.
		                            finished = this.lines == null || this.lineIndex == this.lines.length -1;
		                        }
		                    }
		                    else
		                    {
		                        offset = 0;
		                        reversing = false;
		                    }
		                    break;
		
		                // scroll back to the right, then jump to the far end
		                case 2:
		                    if(!reversing)
		                    {
		                        offset += step;
		                        if(offset > 0)
		                        {
		                            waiting = true;
		                            advancing = true;
		                            reversing = true;
		                            finished = this.lines == null || this.lineIndex == this.lines.length -1;
		                        }
		                    }
		                    else
		                    {
		                        offset = -travel;
		                        reversing = false;
		                    }
		                    break;
		
		                // no animation: stop listening at once
		                case -1:
		                    result = false;
		                    LayerGroup container = getContainer2();
		                    if(container != null)
		                    {
		                        container.removeListener(this);
		                    }
		                    finished = true;
		                    break;
		
		                // Any other mode moves back and forth: it scrolls left, waits, then
		                // scrolls right until offset passes 0, and only then rolls to the next
		                // line.
		                default:
		                    if(!reversing)
		                    {
		                        offset -= step;
		                        if(offset <= -travel)
		                        {
		                            reversing = true;
		                            waiting = true;
		                        }
		                    }
		                    else
		                    {
		                        offset += step;
		                        if(offset > 0)
		                        {
		                            reversing = false;
		                            advancing = true;
		                            waiting = this.lines == null;
		                            finished = this.lines == null || this.lineIndex == this.lines.length -1;
		                        }
		                    }
		                    break;
		            }
	            } else {
	            	// A line that fits needs no sideways pass, so rolling to the next line starts
	            	// straight away.
	            	if (this.lines != null) {
	            		advancing = true;
	            		finished = this.lineIndex == this.lines.length -1;
	            	} else {
	            		finished = true;
	            		result = false;
	            	}
	            }
            }
        }
		return result;
    }
    
    
    /**
     * Draws the current line at the top, shifted by offset and lifted by charPos, and the next
     * line one line height below it, so that both move up together while rolling.
     */
    protected void paint(Painter painter)
    {
        super.paint(painter);

        TextFont font = getFont();
        if (font == null) {
        	font = TextFont.defaultFont();
        }
        painter.setFont(font);
        painter.setColor(getTextColor());

        if (getText() == null) {
        	return;
        }

        int leftX = 0;
        int rightX = 0;
        // anchor 1 is centred, anchor 8 is right-aligned
        switch (altAlignment) {
        case 1:
        		rightX = getWidth2() >> 1;
        		break;
        case 8:
        		rightX = getWidth2() - 1;
        		break;
        default:
        		altAlignment = Painter.ANCHOR_LEFT;
        		break;
			}
        
        int use = Painter.ANCHOR_LEFT;
        // A line that scrolls is always anchored left so that offset can move it; only a line that
        // fits uses the configured alignment.
        if (travel <= 0) {
	        switch (alignment) {
	        case 1:
	        		use = alignment;
        			leftX = getWidth2() >> 1;
	        		break;
	        case 8:
	        		use = alignment;
        			leftX = getWidth2() - 1;
	        		break;
	        default:
	        		alignment = Painter.ANCHOR_LEFT;
	        		use = alignment;
        			break;
				}
        }
        
        String str1 = null;
        String str2 = null;
        int i1 = this.lineIndex;
        int i2 = this.lineIndex + 1;
        // Picks the same pair of lines as clearDirty: the caption with lines[0], or lines[i] with
        // lines[i+1], or with the caption after the last line.
        if (i1 < 0) {
        		str1 = getText();
        		if (this.lines != null && i2 < this.lines.length) {
        			str2 = this.lines[i2];
        		}
        } else if (this.lines != null) {
        		if (i1 < this.lines.length) {
        			str1 = this.lines[i1];
        		}
    			if (i2 < this.lines.length) {
    				str2 = this.lines[i2];
    			} else {
    				str2 = getText();
    			}
        } else {
        		str1 = getText();
        }
        int lineHeight = font.getHeight() + 2;
        // Bitmap glyphs are placed at leftX without offset, so only the vertical roll applies to
        // them.
        if(image != null)
        {
            drawText(painter, str1, leftX, -charPos, alignment | Painter.ANCHOR_TOP);
            drawText(painter, str2, leftX, lineHeight - charPos, alignment | Painter.ANCHOR_TOP);
        } else
        {
	        // Default colour 0xFF000000 has full alpha, so plain drawString is used unless the
	        // style sets a lower alpha.
	        if(color >>> 24 < 0xFF)
	        {
	            if (str1 != null) {
	            		PixelBuffer.drawTextWithShadow(painter, str1, leftX + offset, -charPos, getTextColor(), getShadowColor(), use | Painter.ANCHOR_TOP);
	            }
	            if (str2 != null) {
	            		PixelBuffer.drawTextWithShadow(painter, str2, rightX, lineHeight - charPos, getTextColor(), getShadowColor(), altAlignment | Painter.ANCHOR_TOP);
	            }
	        } else {
	            if (str1 != null) {
	            		painter.drawString(str1, leftX + offset, -charPos, use | Painter.ANCHOR_TOP);
	            }
	            if (str2 != null) {
	            		painter.drawString(str2, rightX, lineHeight - charPos, altAlignment | Painter.ANCHOR_TOP);
	            }
	        }
        }
    }
    /**
     * Emulates drawString anchors for fixed-width glyphs; for example, with charWidth 10 a
     * right-anchored 3-character string starts 30 pixels left of x.
     */
    private void drawText(Painter painter, String str1, int x, int y, int anchor) {
        if (str1 == null) {
			return;
		}
        int imgX;
        int imgY;
        if (sheet != null) {
            imgX = sheet.getX();
            imgY = sheet.getY();
        } else {
            imgX = imgY = 0;
        }
        if ((anchor & Painter.ANCHOR_BOTTOM) == Painter.ANCHOR_BOTTOM) {
	        y -= charHeight;
		} else if ((anchor & Painter.ANCHOR_VCENTER) == Painter.ANCHOR_VCENTER) {
	        y -= charHeight >> 1;
		}
		if ((anchor & Painter.ANCHOR_RIGHT) == Painter.ANCHOR_RIGHT) {
	        x -= str1.length() * charWidth;
		} else if ((anchor & Painter.ANCHOR_HCENTER) == Painter.ANCHOR_HCENTER) {
	        x -= str1.length() * charWidth >> 1;
		}
        for(int j = 0; j < str1.length(); j++)
        {
            // the image holds 14 glyphs, for the characters '-' (45) through ':' (58)
            int index = str1.charAt(j) - 45;
            // Characters outside the sheet are skipped but still take up a glyph's width.
            if(index >= 0 && index < 14)
            {
                painter.drawImageRegion(image, imgX + index * charWidth, imgY, charWidth, charHeight, 0, x, y, 0);
            }
            x += charWidth;
        }

    }
    /**
     * Must run only once the widget is in a container whenever the line is too wide or lines are
     * set, or it throws; otherwise it marks the animation finished and stays unregistered.
     */
    protected void clearDirty()
    {
        TextFont font = getFont();
        if (font == null) {
        	font = TextFont.defaultFont();
        }
        String str1 = null;
        String str2 = null;
        if (lineIndex >= 0 && lines != null && lineIndex < lines.length) {
        		str1 = lines[lineIndex];
        		if (lineIndex + 1 < lines.length) {
        			str2 = lines[lineIndex + 1];
        		} else {
        			str2 = getText();
        		}
        } else {
        		str1 = getText();
        		if (lines != null && lines.length > 0) {
        			str2 = lines[0];
        		}
        }

        int width = 0;
        if (str1 != null) {
        		width = font.stringWidth(str1);
        }
        travel = width - getWidth2();
        if (str2 != null) {
	        	if(font.stringWidth(str2) >= getWidth2()) {
	        		altAlignment = Painter.ANCHOR_LEFT;
	        	} else {
	        		altAlignment = alignment;
	        	}
        } else {
		    altAlignment = alignment;
        }
        offset = 0;
        charPos = 0;
        reversing = false;
        waiting = true;
        advancing = false;
        if (travel > 0 || lines != null) {
	        LayerGroup container = getContainer2();
	        if(container != null)
	        {
	            lastTime = System.currentTimeMillis();
	            this.finished = false;
	            container.addListener(this);
	        } else
	        {
	            throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
	        }
		} else {
            this.finished = true;
        }
        super.clearDirty();
    }

    /**
     * countsCopy holds, in order, the mode, the pause in ms, the step in pixels, the alignment
     * code (1 centre, 2 right, anything else left) and the initial delay. The mode read here
     * overrides anything setMode has set.
     */
    public void applyConfig()
    {
        if(style3 != null)
        {
            if(style3.countsCopy != null)
            {
                mode = style3.countsCopy[0];
                pauseMs = style3.countsCopy[1];
                step = style3.countsCopy[2];
                switch(style3.countsCopy[3])
                {
                    case 1:
                    	alignment = Painter.ANCHOR_HCENTER;
                    	break;

                    case 2:
                    	alignment = Painter.ANCHOR_RIGHT;
                    	break;

                    default:
                    	alignment = Painter.ANCHOR_LEFT;
			            break;
                }
                initialDelayMs = style3.countsCopy[4];
            }
            if(style3.groupsCopy != null && style3.groupsCopy[0] != null)
            {
                image = style3.groupsCopy[0].createImage();
                sheet = style3.groupsCopy[0].getMask();
            }
            if(style3.codesCopy != null && style3.codesCopy[0] != null)
            {
                color = style3.codesCopy[0][0];
            }
        }
        if(image != null)
        {
            if(sheet != null)
            {
                charWidth = sheet.getWidth();
                charHeight = sheet.getHeight();
            } else
            {
                charWidth = image.getWidth();
                charHeight = image.getHeight();
            }
            // The sheet holds 14 glyphs side by side; for example, a 140-pixel-wide sheet gives
            // glyphs 10 pixels wide.
            charWidth /= 14;
        }
    }

    public void release() {
        setIcon(null);
        image = null;
    }

	public boolean isFinished() {
		return finished;
	}

	public void setAlignment(final int alignment) {
		// the argument is ignored; anchor 1 is always used
		this.alignment = 1;
	}
}
