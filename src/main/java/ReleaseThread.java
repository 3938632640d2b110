/**
 * Close dialog thread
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
     * Run dialog task
     */
    public final void run() {
        ListBoxControl.playSelection(owner);
        ListBoxControl.clearDialog(owner, null);

        ((ViewPanel) ListBoxControl.parentOf(owner)).closePopup();
    }
}
