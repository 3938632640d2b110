/*
 * Animates a horizontal strip of equally wide frames cut from one image. applyConfig reads the
 * start frame, frame count, loop flag and rate from the FrameData given to setModel, loads the
 * strip, and then calls start, which registers the widget as a listener on its LayerGroup. Each
 * advanceFrame call steps to the next frame once the delay has passed and reports whether a
 * repaint is due. paint draws only the slice for the current frame.
 */
import javax.microedition.lcdui.Image;

/**
 * Paints frames sequentially at a regular rate.
 */
public final class FrameAnimation extends ContainerWidget implements ConfigurableAnimation {
    private FrameData model;
    private int frame;
    private int frameCount = 1;
    private long lastTime;
    private int frameDelay;
    private int frameHeight;
    private int frameWidth;
    private Image image;
    private Rect origin;
    private boolean looping = true;

    public FrameAnimation() {
    }

    public FrameAnimation(String name) {
        setName(name);
    }

    public final FrameData getConfig() {
        return this.model;
    }

    /**
     * Requires setModel to have been called first, because the model is read without a null check.
     * The start call at the end also requires the widget to already sit in a LayerGroup.
     */
    public final void applyConfig() {
        if (this.model.countsCopy != null) {
            this.frame = this.model.countsCopy[0];
            this.frameCount = Math.max(1, this.model.countsCopy[1]);
            this.looping = this.model.flagsCopy[0];
            if (this.model.countsCopy[2] > 0) {
                // The third count is a rate in frames per second, turned here into milliseconds
                // per frame. For example, 25 gives 1000 / 25 = 40 ms, and zero or a negative rate
                // falls back to 30 ms.
                this.frameDelay = 1000 / this.model.countsCopy[2];
            } else {
                this.frameDelay = 30;
            }
        }

        if (this.model.groupsCopy != null && this.model.groupsCopy[0] != null) {
            this.image = this.model.groupsCopy[0].createImage();
            if (this.image != null) {
                this.origin = this.model.groupsCopy[0].getMask();
                if (this.origin != null) {
                    this.frameWidth = this.origin.getWidth();
                    this.frameHeight = this.origin.getHeight();
                } else {
                    this.frameWidth = this.image.getWidth();
                    this.frameHeight = this.image.getHeight();
                }
                // The area width is split evenly among the frames: a 120-pixel area with 4 frames
                // gives 30-pixel frames. frameCount is at least 1 here, so this never divides by
                // zero.
                this.frameWidth /= this.frameCount;
            }
        }

        start();
    }

    public final void release() {
        setIcon(null);
    }

    protected final void paint(Painter g) {
        super.paintComponent(g);
        if (this.image != null && this.frame < this.frameCount) {
            int x = 0, y = 0;
            if (origin != null) {
                x = origin.getX();
                y = origin.getY();
            }
            // The source x moves one frame width per index inside the mask area. With an origin x
            // of 10, a width of 30 and frame 2, the slice starts at 70.
            g.drawImageRegion(this.image, x + this.frameWidth * this.frame, y, this.frameWidth, this.frameHeight, 0, 0, 0, 0);
        }
    }

    public final void setModel(FrameData model) {
        this.model = model;
    }

    public final void start() {
        LayerGroup layerGroup;
        if ((layerGroup = getContainer2()) == null)
            throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");

        this.lastTime = System.currentTimeMillis();
        layerGroup.addListener(this);
    }

    public final void stop() {
        LayerGroup layerGroup;
        if ((layerGroup = getContainer2()) == null)
            throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");

        this.lastTime = System.currentTimeMillis();
        layerGroup.removeListener(this);
        this.frame = 0;
    }

    public final boolean advanceFrame() {
        boolean repaint = false;

        // More than frameDelay milliseconds must have passed since the last step, start or stop.
        if (isEnabled() && this.lastTime + this.frameDelay < System.currentTimeMillis()) {
            this.lastTime = System.currentTimeMillis();
            this.frame++;
            if (this.frame >= this.frameCount) {
                if (this.looping) {
                    this.frame %= this.frameCount;
                    repaint = true;
                } else {
                    // A non-looping animation unregisters itself and leaves frame at frameCount or
                    // beyond. It returns false, and paint then draws nothing.
                    LayerGroup layerGroup;
                    if ((layerGroup = getContainer2()) != null)
                        layerGroup.removeListener(this);
                }
            } else
                repaint = true;
        }

        return repaint;
    }

    public final void setLooping(boolean b) {
        this.looping = b;
    }
}
