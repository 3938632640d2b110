final class FileOperationTask extends Thread {
	
	private ListBoxControl owner;
	
	FileOperationTask(final ListBoxControl owner) {
		this.owner = owner;
	}
	
	public final void run() {
		final MediaFileHandler handler = new MediaFileHandler();
		
		if (handler.openMedia(ListBoxControl.getCurrentPath(owner), ListBoxControl.getDialog(owner))) {
			((ViewPanel) ListBoxControl.getViewPanel(owner)).closePopup();
			ListBoxControl.setDialog(owner, (ListDialog) null);
		}
		
		ListBoxControl.setCurrentPath(owner, ListBoxControl.getCurrentPath(owner).substring(0, 
				ListBoxControl.getCurrentPath(owner).lastIndexOf('/') + 1));
	}

}
