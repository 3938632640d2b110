/**
 * On its own thread, downloads recommendations. Only if the owner's dialog is the one named "DL"
 * does it clear the buttons, reload the cache and add it to the owner, then hide the popup on
 * success or show an error message otherwise.
 */
final class ReloadTask extends Thread {
	
	private ListBoxControl owner;
	
	ReloadTask(final ListBoxControl owner) {
		this.owner = owner;
	}
	
	public final void run() {
		final RecommDownloader recommDownloader = new RecommDownloader();
		recommDownloader.download(true);
		ListDialog dialog = ListBoxControl.dialogOf(owner);
		
		if (dialog != null) {
			if (dialog.getName() == "DL") {
				dialog.setButtons(0);
				RecommDownloader.cachedRecomm = RecommDownloader.loadRecomm();
				
				if (ListBoxControl.addRecommTo(owner, RecommDownloader.cachedRecomm)) {
					((ViewPanel) ListBoxControl.parentOf(owner)).hidePopup(Settings.animations);
				} else {
					ListBoxControl.showMessage(owner, null, LyricsReader.lines[113], new String[] { 
							"Список не получен"
					}, 2);
				}
			}
		}
	}
}
