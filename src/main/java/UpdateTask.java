/**
 * On its own thread, loads cached recommendations. When none are cached and downloadState is not
 * 2, it asks through the owner's dialog whether to download them. Otherwise it adds the cache to
 * the owner, clears the dialog and hides the popup.
 */
final class UpdateTask extends Thread {
	
	private ListBoxControl owner;

	UpdateTask(final ListBoxControl owner) {
		this.owner = owner;
	}
	
	public final void run() {
		new RecommDownloader();
		RecommDownloader.cachedRecomm = RecommDownloader.loadRecomm();
		
		if (RecommDownloader.cachedRecomm == null && RecommDownloader.downloadState != 2) {
			ListBoxControl.dialogOf(owner).setButtons(3);
			ListBoxControl.dialogOf(owner).setMessage("Загрузить список рекомендаций?");
		} else {
			ListBoxControl.addRecommTo(owner, RecommDownloader.cachedRecomm);
			ListBoxControl.clearDialog(owner, null);
			((ViewPanel) ListBoxControl.parentOf(owner)).hidePopup(Settings.animations);
		}
	}
}
