/**
 * Deletes the lyric files or the cover files of the selected or marked songs
 */
final class TaskThread extends Thread {

    /**
     * Carousel obj
     */
    private ListBoxControl owner;
    /**
     * What is deleted: 0 the lyric files, 1 the cover files
     */
    private final int mode;

    /**
     * Constructor
     *
     * @param owner carousel instance
     * @param mode 0 deletes the lyric files, 1 the cover files
     */
    TaskThread(ListBoxControl owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    /**
     * Deletes the files, then closes the wait dialog
     */
    public final void run() {
        // Any mode other than 0 or 1 deletes nothing but still hides the popup.
        if (mode == 0) {
            ListBoxControl.deleteLyrics(owner);
        } else if (mode == 1) {
            ListBoxControl.deleteCovers(owner);
        }
        ((ViewPanel) ListBoxControl.parentOf(owner)).hidePopup(Settings.animations);
    }
}
