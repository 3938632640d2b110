package javax.microedition.lcdui;

/**
 * Stand-in for MicroEmulator 2.0.4's CustomItem, which a Form never gives the focus, so that no key reaches it (the
 * hotkey editor's EqualizerItem could not be used). As on a phone, this one takes the focus, is told of it through
 * traverse/traverseOut, gets the fire key as keyPressed and maps game actions; drawing and scrolling are
 * MicroEmulator's own. Compiled with the program for the emulator only: the jar leaves it out.
 */
public abstract class CustomItem extends Item {
    protected static final int TRAVERSE_HORIZONTAL = 1;
    protected static final int TRAVERSE_VERTICAL = 2;
    protected static final int KEY_PRESS = 4;
    protected static final int KEY_RELEASE = 8;
    protected static final int KEY_REPEAT = 16;
    protected static final int POINTER_PRESS = 32;
    protected static final int POINTER_RELEASE = 64;
    protected static final int POINTER_DRAG = 128;
    protected static final int NONE = 0;

    int width;
    int height;

    protected CustomItem(String label) {
        super(label);
    }

    public int getGameAction(int keyCode) {
        return Display.getGameAction(keyCode);
    }

    /** The Form hands on key presses only. */
    protected final int getInteractionModes() {
        return KEY_PRESS;
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected void hideNotify() {
    }

    protected final void invalidate() {
        repaintOwner();
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected abstract void paint(Graphics g, int w, int h);

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected final void repaint() {
        super.repaint();
    }

    protected final void repaint(int x, int y, int w, int h) {
        repaint();
    }

    protected void showNotify() {
    }

    protected void sizeChanged(int w, int h) {
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    boolean isFocusable() {
        return true;
    }

    void setFocus(boolean focus) {
        boolean had = hasFocus();
        super.setFocus(focus);
        if (focus && !had) {
            traverse(Canvas.DOWN, width, height, new int[] {0, 0, width, height});
        } else if (!focus && had) {
            traverseOut();
        }
        repaint();
    }

    /** The fire key selects an item: a CustomItem takes it as a key press. */
    boolean select() {
        keyPressed(Display.getKeyCode(Canvas.FIRE));
        return true;
    }

    int paint(Graphics g) {
        width = getPrefContentWidth(-1);
        height = getPrefContentHeight(-1);
        super.paintContent(g);
        g.translate(0, super.getHeight());
        paint(g, width, height);
        return height;
    }

    int getHeight() {
        return super.getHeight() + height;
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return traverse(gameKeyCode, top, bottom, getHeight());
    }

    /** Up and down scroll an item of this height a line at a time while part of it is out of view, then leave it. */
    static int traverse(int gameKeyCode, int top, int bottom, int height) {
        Font f = Font.getDefaultFont();
        if (gameKeyCode == Canvas.UP) {
            if (top > 0) {
                return top % f.getHeight() == 0 ? -f.getHeight() : -(top % f.getHeight());
            }
            return Item.OUTOFITEM;
        }
        if (gameKeyCode == Canvas.DOWN) {
            if (bottom < height) {
                return height - bottom < f.getHeight() ? height - bottom : f.getHeight();
            }
            return Item.OUTOFITEM;
        }
        return 0;
    }
}
