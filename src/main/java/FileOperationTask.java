/**
 * On its own thread, opens the owner's path as media using the owner's dialog, and on success
 * closes the popup and clears the dialog. In every case it then cuts the owner's path back to its
 * directory.
 */
final class FileOperationTask extends Thread {
	
	private ListBoxControl owner;
	
	FileOperationTask(final ListBoxControl owner) {
		this.owner = owner;
	}
	
	public final void run() {
		final MediaFileHandler handler = new MediaFileHandler();
		
		if (handler.openMedia(ListBoxControl.pathOf(owner), ListBoxControl.dialogOf(owner))) {
			((ViewPanel) ListBoxControl.parentOf(owner)).closePopup();
			ListBoxControl.clearDialog(owner, null);
		}
		
		ListBoxControl.assignPath(owner, ListBoxControl.pathOf(owner).substring(0, 
				ListBoxControl.pathOf(owner).lastIndexOf('/') + 1));
	}

}
