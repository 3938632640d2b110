/**
 * Carousel background task<br>Cache images into memory
 */
final class TaskThread extends Thread {

    /**
     * Carousel obj
     */
    private ListBoxControl owner;
    /**
     * Carousel load mode - expansion load image into memory or else reduction
     * diswise
     */
    private final int mode;

    /**
     * Constructor
     *
     * @param owner carousel instance
     * @param mode carousel load mode - expansion load image into memory or else
     * reduction diswise
     */
    TaskThread(ListBoxControl owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    /**
     * Run carousel task<br>Cache image into memory
     */
    public final void run() {
        if (mode == 0) {
            ListBoxControl.deleteLyrics(owner);
        } else if (mode == 1) {
            ListBoxControl.deleteCovers(owner);
        }
        ((ViewPanel) ListBoxControl.parentOf(owner)).hidePopup(Settings.animations);
    }
}
