/*
 * Draws a row of vertical bars whose heights are rerolled on each update, each with a small marker
 * that falls toward its bar with growing speed. applyConfig reads column count, cell width, mode
 * and bottom inset from the FrameData set by setConfig, then builds the top, middle and bottom
 * layer images from image groups or from colour codes. It needs the widget's size, because image
 * heights and column spacing come from getHeight2 and getWidth2. paint tiles those layers per
 * column, clipped to bar and marker heights. start zeroes the bars, update rerolls them, and
 * advance only drops markers until finished.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reel effect animation 
 */
public final class ReelAnimation extends ContainerWidget implements ConfigurableAnimation {

    /**
     * Collection[18][3] of current column data.<br>[0] - vertical position<br>[1] - animation phase<br>[2] - animation timer
     */
    private int[][] columns = new int[18][3];

    /**
     * Top alpha
     */
    private int topAlpha = 255;

    /**
     * Middle alpha
     */
    private int middleAlpha = 0;

    /**
     * Bottom alpha
     */
    private int bottomAlpha = 0;

    /**
     * Height offset
     */
    private int bottomInset = 0;

    /**
     * Top image data
     */
    private Image topImage = null;

    /**
     * Middle image data
     */
    private Image middleImage = null;

    /**
     * Bottom image data
     */
    private Image bottomImage = null;

    /**
     * Top image clip region
     */
    private Rect topRegion = null;

    /**
     * Middle image clip region
     */
    private Rect middleRegion = null;

    /**
     * Bottom image clip region
     */
    private Rect bottomRegion = null;

    /**
     * Reel animation speed
     */
    private float speed = 1.2f;

    /**
     * Cell width
     */
    private int cellSize = 2;

    /**
     * Space between columns
     */
    private int columnStride = 0;

    /**
     * Animation config
     */
    private FrameData config = null;

    /**
     * Animation has finished
     */
    private boolean finished = false;

    /**
     * Animation was just started
     */
    private boolean running = false;

    /**
     * Column gradient mode
     */
    private int mode = 0;

    /**
     * Constructor
     *
     * @param name animation name
     */
    public ReelAnimation(String name) {
        setName(name);
    }

    /* (non-Javadoc)
	 * @see ConfigurableAnimation#release()
	 */
    public final void release() {
    }

    public final boolean isFinished() {
        return finished;
    }

    /* (non-Javadoc)
	 * @see ConfigurableAnimation#getConfig()
	 */
    public final FrameData getConfig() {
        return config;
    }

    /* (non-Javadoc)
	 * @see ConfigurableAnimation#applyConfig()
	 */
    public final void applyConfig() {

        // column counts
        if (config != null) {
            // countsCopy is read as column count, cell width, mode and bottom inset, so it needs
            // at least four entries; a non-positive count nulls columns, which become the
            // 18-column default at the end.
            if (config.countsCopy != null) {
                if (config.countsCopy[0] > 0) {
                    columns = new int[config.countsCopy[0]][3];
                } else {
                    columns = null;
                }
                if (config.countsCopy[1] > 0) {
                    cellSize = config.countsCopy[1];
                } else {
                    // A non-positive cell width falls back to 5.
                    cellSize = 5;
                }
                mode = config.countsCopy[2];
                if (config.countsCopy[3] > 0) {
                    bottomInset = config.countsCopy[3];
                } else {
                    bottomInset = 0;
                }
            }

            // color images available?
            if (config.groupsCopy != null) {
                // top
                if (config.groupsCopy[0] != null) {
                    // Each image group supplies an image, an optional crop region and an alpha;
                    // groups 1 and 2 are read only if the array is long enough.
                    topImage = config.groupsCopy[0].createImage();
                    topRegion = config.groupsCopy[0].getMask();
                    topAlpha = config.groupsCopy[0].getAlpha();
                }
                // middle
                if (config.groupsCopy.length > 1 && config.groupsCopy[1] != null) {
                    middleImage = config.groupsCopy[1].createImage();
                    middleRegion = config.groupsCopy[1].getMask();
                    middleAlpha = config.groupsCopy[1].getAlpha();
                }
                // bottom
                if (config.groupsCopy.length > 2 && config.groupsCopy[2] != null) {
                    bottomImage = config.groupsCopy[2].createImage();
                    bottomRegion = config.groupsCopy[2].getMask();
                    bottomAlpha = config.groupsCopy[2].getAlpha();
                }
            }

            // gradient props for top
            if (topImage == null) {
                // A colour code is read as start colour, end colour, direction and alpha; the top
                // layer ignores the direction and always passes 1.
                if (config.codesCopy != null && config.codesCopy[0] != null) {
                    int startColor = config.codesCopy[0][0],
                            endColor = config.codesCopy[0][1];
                    topAlpha = config.codesCopy[0][3];

                    if (mode != 1) {
                        // An alpha in 0..255 replaces the top byte of both colours; otherwise
                        // alpha comes from the start colour, so start 0x80FF0000 with alpha -1
                        // gives 128.
                        if (topAlpha >= 0 && topAlpha < 256) {
                            startColor |= (topAlpha << 24);
                            endColor |= (topAlpha << 24);
                        } else {
                            topAlpha = startColor >>> 24;
                        }

                        // create linear gradient
                        if (startColor != endColor) {
                            // The gradient is one cell wide and as tall as the widget minus the
                            // bottom inset; the end colour is passed before the start colour.
                            topImage = Image.createRGBImage(PixelBuffer.createGradient(cellSize,
                                    getHeight2() - bottomInset,
                                    endColor,
                                    startColor, 1),
                                    cellSize,
                                    getHeight2() - bottomInset, true);
                        // alpha mask
                        } else if (topAlpha != 255) {
                            // Equal colours with alpha 255 build no image; paint also skips any
                            // layer whose alpha is 255.
                            topImage = PixelBuffer.createSolidImage(cellSize, getHeight2() - bottomInset, startColor);
                        }
                    }
                }
            // color mask gradient props
            } else if (topAlpha >= 0 && topAlpha < 255) {
                // if clipping region is defined then use it
                if (topRegion != null) {
                    // A supplied image with partial alpha is cropped to its region once and the
                    // region is cleared, so paint does not crop it again; the pixels are then
                    // rebuilt with that alpha.
                    Image origTop = topImage;

                    topImage = Image.createImage(origTop,
                            topRegion.getX(), topRegion.getY(),
                            topRegion.getWidth(), topRegion.getHeight(),
                            Sprite.TRANS_NONE);

                    topRegion = null;
                }
                int[] pixels =
                        PixelBuffer.getAlphaPixels(topImage, topAlpha);

                int w = topImage.getWidth(), h = topImage.getHeight();

                topImage = null;

                topImage = Image.createRGBImage(pixels, w, h, true);
            }

            // gradient props for middle
            if (middleImage == null) {
                if (config.codesCopy != null && config.codesCopy.length > 1 && config.codesCopy[1] != null) {
                    int startColor = config.codesCopy[1][0],
                            endColor = config.codesCopy[1][1],
                            direction = config.codesCopy[1][2];
                    middleAlpha = config.codesCopy[1][3];

                    if (mode != 1) {
                        if (middleAlpha >= 0 && middleAlpha < 256) {
                            startColor |= (middleAlpha << 24);
                            endColor |= (middleAlpha << 24);
                        } else {
                            middleAlpha = startColor >>> 24;
                        }
                        
                        // create linear gradient
                        if (startColor != endColor && direction < 2) {
                            // Only directions 0 and 1 make a gradient; any other direction, or
                            // equal colours, take the solid-fill branch.
                            middleImage = Image.createRGBImage(PixelBuffer.createGradient(cellSize,
                                    getHeight2() - bottomInset,
                                    endColor,
                                    startColor, direction),
                                    cellSize,
                                    getHeight2() - bottomInset, true);
                        // alpha mask
                        } else if (middleAlpha != 255) {
                            int[] pixels =
                                    PixelBuffer.createColorArray(cellSize, getHeight2() - bottomInset, startColor);

                            if (endColor != startColor) {
                                // The loop rewrites the first cellSize*(cellSize/2) pixels, the
                                // top half-cell of rows; with cellSize 4 that is 8 pixels, two
                                // rows. paint draws exactly these rows as the marker.
                                for (int i = 0; i < cellSize * (cellSize >> 1); i++) {
                                    pixels[i] = (endColor & 0x00ffffff) | 0x00ff000000 - (endColor & 0xff000000);
                                }
                            }
                            
                            // Alpha processing is turned on only when middleAlpha is above 0.
                            middleImage = Image.createRGBImage(pixels, cellSize, getHeight2() - bottomInset, (middleAlpha > 0));
                        }
                    }
                }
            // color mask gradient props
            } else if (middleAlpha >= 0 && middleAlpha < 255) {
                // if clipping region is defined then use it
                if (middleRegion != null) {
                    Image origMiddle = middleImage;

                    middleImage = Image.createImage(origMiddle,
                            middleRegion.getX(), middleRegion.getY(),
                            middleRegion.getWidth(), middleRegion.getHeight(),
                            Sprite.TRANS_NONE);

                    middleRegion = null;
                }
                int[] pixels =
                        PixelBuffer.getAlphaPixels(middleImage, middleAlpha);

                int w = middleImage.getWidth(), h = middleImage.getHeight();

                middleImage = null;

                middleImage = Image.createRGBImage(pixels, w, h, true);
            }
            
            // gradient props for bottom
            if (bottomInset > 0) {
                if (bottomImage == null) {
                    if (config.codesCopy != null && config.codesCopy.length > 2 && config.codesCopy[2] != null) {
                        int startColor = config.codesCopy[2][0],
                                endColor = config.codesCopy[2][1],
                                direction = config.codesCopy[2][2];
                        bottomAlpha = config.codesCopy[2][3];
    
                        if (mode != 1) {
                            if (bottomAlpha >= 0 && bottomAlpha < 256) {
                                startColor |= (bottomAlpha << 24);
                                endColor |= (bottomAlpha << 24);
                            } else {
                                bottomAlpha = startColor >>> 24;
                            }
    
                            // create linear gradient
                            if (startColor != endColor && direction < 2) {
                                bottomImage = Image.createRGBImage(PixelBuffer.createGradient(cellSize,
                                        bottomInset,
                                        endColor,
                                        startColor, direction),
                                        cellSize,
                                        bottomInset, true);
                            // alpha mask
                            } else if (bottomAlpha != 255) {
                                int[] pixels =
                                        PixelBuffer.createColorArray(cellSize, bottomInset, startColor);
    
                                if (endColor != startColor) {
                                    for (int i = 0; i < cellSize * (cellSize >> 1); i++) {
                                        pixels[i] = (endColor & 0x00ffffff) | 0x00ff000000 - (endColor & 0xff000000);
                                    }
                                }
                                
                                bottomImage = Image.createRGBImage(pixels, cellSize, bottomInset, (bottomAlpha > 0));
                            }
                        }
                    }
                // color mask gradient props
                } else if (bottomAlpha >= 0 && bottomAlpha < 255) {
                    // if clipping region is defined then use it
                    if (bottomRegion != null) {
                        Image origBottom = bottomImage;

                        bottomImage = Image.createImage(origBottom,
                                bottomRegion.getX(), bottomRegion.getY(),
                                bottomRegion.getWidth(), bottomRegion.getHeight(),
                                Sprite.TRANS_NONE);

                        bottomRegion = null;
                    }
                    int[] pixels =
                            PixelBuffer.getAlphaPixels(bottomImage, bottomAlpha);

                    int w = bottomImage.getWidth(), h = bottomImage.getHeight();

                    bottomImage = null;

                    bottomImage = Image.createRGBImage(pixels, w, h, true);
                }
            }
        }

        // default columns
        if (columns == null) {
            // Used when no config or a non-positive count was given.
            columns = new int[18][3];
        }

        // column stride
        columnStride = cellSize * columns.length;

        // The gap is the spare width divided over n-1 gaps, rounded up; width 100, cell 2 and 18
        // columns give 2 + (100-36+16)/17 = 6. Math.max keeps one column from dividing by zero.
        columnStride = cellSize +
                (getWidth2() - columnStride + columns.length - 2) /
                Math.max(1, columns.length - 1);

        // leading cell in each column clipped to half size
        for (int i = 0; i < columns.length; i++) {
            // Each marker starts half a cell high.
            columns[i][1] = cellSize >> 1;
        }
    }

    public final void setConfig(FrameData data) {
        config = data;
    }


    /* (non-Javadoc)
     * @see ContainerWidget#paint(Painter)
     */
    protected final void paint(Painter painter) {
        if (isHidden()) {
            return;
        }

        super.paint(painter);

        // original clip
        int clipX = painter.getClipX(),
            clipY = painter.getClipY(),
            clipW = painter.getClipWidth(),
            clipH = painter.getClipHeight();
        // column offsets
        int colOffsetX = 0, colOffsetY = 0;

        // A border colour without full alpha shifts all columns one pixel right and down.
        if (getBorderColor() >>> 24 != 255) {
            colOffsetX = colOffsetY = 1;
        }

        int x = colOffsetX;

        // color mode
        if (mode != 1) {
            // color props
            Image origImg = topImage, middleImg = middleImage, bottomImg = bottomImage;

            // create mask
            if (topAlpha != 255 && origImg != null) {
                // Layers with alpha 255 are not drawn. Regions that applyConfig left in place, for
                // example with an alpha outside 0..254, are cropped again on every paint.
                if (topRegion != null) {
                    origImg = Image.createImage(origImg,
                            topRegion.getX(), topRegion.getY(),
                            topRegion.getWidth(), topRegion.getHeight(),
                            Sprite.TRANS_NONE);
                }
            } else {
                origImg = null;
            }

            if (middleAlpha != 255 && middleImg != null) {
                if (middleRegion != null) {
                    middleImg = Image.createImage(middleImg,
                            middleRegion.getX(), middleRegion.getY(),
                            middleRegion.getWidth(), middleRegion.getHeight(),
                            Sprite.TRANS_NONE);
                }
            } else {
                middleImg = null;
            }

            // The bottom layer also needs a positive inset.
            if (bottomInset > 0 && bottomAlpha != 255 && bottomImg != null) {
                if (bottomRegion != null) {
                    bottomImg = Image.createImage(bottomImg,
                            bottomRegion.getX(), bottomRegion.getY(),
                            bottomRegion.getWidth(), bottomRegion.getHeight(),
                            Sprite.TRANS_NONE);
                }
            } else {
                bottomImg = null;
            }

            // draw columns
            for (int i = 0; i < columns.length; i++) {
                // draw main image
                if (origImg != null) {
                    // The top image is drawn at full height behind every column.
                    painter.drawImage(origImg, x, colOffsetY, 0);
                }

                // Bars grow upward from the top of the bottom strip; height 100, inset 20 and bar
                // 30 give a clip from y 50 to 80.
                int offset = getHeight2() - columns[i][0] - colOffsetY - bottomInset;
                // clip middle
                if (middleImg != null) {
                    painter.clipRect(x, offset, cellSize, columns[i][0]);
                    // The image is drawn from the top and revealed only inside the clip; the
                    // original clip is restored after each clipped draw.
                    painter.drawImage(middleImg, x, colOffsetY, 0);
                    painter.setClip(clipX, clipY, clipW, clipH);

                    // The marker is a half-cell slice at the marker's height, drawn with the
                    // image's top placed at that slice.
                    offset = getHeight2() - columns[i][1] - colOffsetY - bottomInset;
                    painter.clipRect(x, offset, cellSize, cellSize >> 1);
                    painter.drawImage(middleImg, x, offset, 0);
                    painter.setClip(clipX, clipY, clipW, clipH);
                }
                // clip bottom
                if (bottomImg != null) {
                    // The bottom strip starts one pixel below the bars and shows the bar scaled by
                    // inset/(height-inset), growing downward; bar 40, inset 20 and height 100 give
                    // 40*20/80 = 10 pixels.
                    offset = getHeight2() - bottomInset + 1;
                    int height = columns[i][0] * bottomInset / (getHeight2() - bottomInset);
                    
                    painter.clipRect(x, offset, cellSize, height);
                    painter.drawImage(bottomImg, x, offset, 0);
                    painter.setClip(clipX, clipY, clipW, clipH);
                    
                    // The marker is placed in the strip with the same scaling.
                    painter.clipRect(x, offset + columns[i][1] * bottomInset / (getHeight2() - bottomInset), cellSize, cellSize >> 1);
                    painter.drawImage(bottomImg, x, offset, 0);
                    painter.setClip(clipX, clipY, clipW, clipH);
                }

                x += columnStride;
            }
        }
    }

    /**
     * Only bar heights are zeroed; markers and timers keep their values.
     */
    public final void start() {
        for (int i = 0; i < columns.length; i++) {
            columns[i][0] = 0;
        }

        running = true;
        finished = false;
    }

    public final void update() {
        // running is true only between start and the first update.
        running = false;

        // avg, an eighth of the bar area, caps each jump; a bar area of 80 gives 10. The modulo
        // needs maxCol above 2.
        int maxCol = getHeight2() - bottomInset, avg = maxCol >> 3;
        
        // leading
        columns[0][0] = Math.abs(Config.random.nextInt()) % (maxCol - 2);

        // The first bar may not sit more than avg below its marker, so a marker 50 high with avg
        // 10 lifts the bar to at least 40.
        if (columns[0][1] - columns[0][0] > avg) {
            columns[0][0] = columns[0][1] - avg;
        }

        int last = columns[0][0];
        // The float product is truncated back to int, and the timer grows each frame so the fall
        // speeds up; a marker at 50 goes to 50, then 48 (48.8), then 45 (45.6).
        columns[0][1] -= speed * columns[0][2]++;

        // reset
        if (columns[0][1] < columns[0][0]) {
            // A marker that falls below its bar snaps to the bar top and its timer restarts.
            columns[0][1] = columns[0][0];
            columns[0][2] = 0;
        }

        // random heights
        for (int i = 1; i < columns.length; i++) {
            // range is the mean of the bars so far; bars 30 and 20 give a range of 25 at i = 2.
            int range = last / i;

            columns[i][0] = 0;

            if (range > 0) {
                columns[i][0] = Math.abs(Config.random.nextInt()) % range;
            }
            // Each bar is kept within avg of its left neighbour, then lifted to within avg of its
            // own marker.
            if (columns[i - 1][0] - columns[i][0] > avg) {
                columns[i][0] = columns[i - 1][0] - avg;
            } else if (columns[i][0] - columns[i - 1][0] > avg) {
                columns[i][0] = columns[i - 1][0] + avg;
            }
            if (columns[i][1] - columns[i][0] > avg) {
                columns[i][0] = columns[i][1] - avg;
            }

            last += columns[i][0];

            columns[i][1] -= speed * columns[i][2]++;

            // reset
            if (columns[i][1] < columns[i][0]) {
                columns[i][1] = columns[i][0];
                columns[i][2] = 0;
            }
        }
    }

    public final boolean isRunning() {
        return running;
    }

    public final void advance() {
        finished = true;
        // advance reels
        for (int i = 0; i < columns.length; i++) {
            // Only markers move here, with the same accelerating fall as update.
            columns[i][1] -= speed * columns[i][2]++;

            if (columns[i][1] > columns[i][0]) {
                // finished stays true only if every marker has reached or passed its bar; those
                // markers go back to half a cell.
                finished = false;
            // reset
            } else {
                columns[i][1] = cellSize >> 1;
            }
        }
    }
}
