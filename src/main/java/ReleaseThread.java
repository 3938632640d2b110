/**
 * Plays the selected or marked files and folders now
 */
final class ReleaseThread extends Thread {

    /**
     * Carousel obj
     */
    private ListBoxControl owner;

    /**
     * Constructor
     * 
     * @param owner carousel instance
     */
    ReleaseThread(ListBoxControl owner) {
        this.owner = owner;
    }

    /**
     * Builds the list and plays it, then closes the wait dialog
     */
    public final void run() {
        // The wait dialog is cleared only after the list is built and playing.
        ListBoxControl.playSelection(owner);
        ListBoxControl.clearDialog(owner, null);

        ((ViewPanel) ListBoxControl.parentOf(owner)).closePopup();
    }
}
