package javax.microedition.lcdui;

/**
 * Stand-in for MicroEmulator 2.0.4's Gauge, whose key handling changed the value without telling the Form, so that
 * the settings form's ItemStateListener never heard of a volume set with the slider alone. As on a phone, this one
 * tells the Form (notifyStateChanged) of each value the user sets with the left and right keys. It draws as the
 * emulator did: the label, then a bar filled to the value, framed while it has the focus. The preferred size starts
 * unlocked (-1), so that an Alert takes it as its indicator. Compiled with the program for the emulator only: the jar
 * leaves it out.
 */
public class Gauge extends Item {
    public static final int INDEFINITE = -1;

    private static final int BAR = 11; // the frame's height; the bar inside it is 7

    int prefWidth = -1; // read by the emulator's Alert: an indicator's size must be unlocked
    int prefHeight = -1;

    private final boolean interactive;
    private final int maxValue;
    private int value;
    private int frame; // the running block of an indefinite gauge

    public Gauge(String label, boolean interactive, int maxValue, int initialValue) {
        super(label);
        this.interactive = interactive;
        this.maxValue = maxValue;
        setValue(initialValue);
    }

    public void setValue(int value) {
        this.value = maxValue == INDEFINITE ? value : Math.max(0, Math.min(value, maxValue));
        repaint();
    }

    public int getValue() {
        return value;
    }

    public void setPreferredSize(int width, int height) {
        super.setPreferredSize(width, height);
        prefWidth = width;
        prefHeight = height;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /** The emulator's paint task runs an indefinite gauge's frames. */
    boolean hasIndefiniteRange() {
        return maxValue == INDEFINITE;
    }

    void updateIndefiniteFrame() {
        frame = (frame + 1) % 8;
        repaint();
    }

    boolean isFocusable() {
        return interactive;
    }

    /** Left and right change the value by one, and the Form's listener is told, as a phone does. */
    void keyPressed(int keyCode) {
        int action = Display.getGameAction(keyCode);
        int old = value;
        if (interactive && action == Canvas.LEFT) {
            setValue(value - 1);
        } else if (interactive && action == Canvas.RIGHT) {
            setValue(value + 1);
        }
        if (value != old) {
            notifyStateChanged();
        }
    }

    int getHeight() {
        return super.getHeight() + BAR + 4;
    }

    int paint(Graphics g) {
        super.paintContent(g); // the label
        int top = super.getHeight() + 2;
        int width = getOwner().getWidth() - 8;
        if (hasFocus()) {
            g.drawRect(2, top, width + 3, BAR - 1);
        }
        if (maxValue == INDEFINITE) {
            g.fillRect(4 + frame * width / 8, top + 2, width / 8, BAR - 4);
        } else if (maxValue > 0) {
            g.fillRect(4, top + 2, width * value / maxValue, BAR - 4);
        }
        return getHeight();
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return CustomItem.traverse(gameKeyCode, top, bottom, getHeight());
    }
}
