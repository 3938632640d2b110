/**
 * Carries a change of a menu's items over to the UI thread.
 */
final class ItemEvent implements Runnable {

	private ScrollableMenu menu;
	private int event;
	private int size;


	ItemEvent(ScrollableMenu menu, int event, int size) {
		this.menu = menu;
		this.event = event;
		this.size = size;
	}


	/**
	 * Passes the change saved at construction on to the menu, unchanged.
	 */
	public final void run() {
		ScrollableMenu.postChangeOf(menu, event, size);
	}
}
