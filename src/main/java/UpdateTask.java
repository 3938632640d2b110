final class UpdateTask extends Thread {
	
	private ListBoxControl owner;

	UpdateTask(final ListBoxControl owner) {
		this.owner = owner;
	}
	
	public final void run() {
		new RecommDownloader();
		RecommDownloader.cachedRecomm = RecommDownloader.loadRecomm();
		
		if (RecommDownloader.cachedRecomm == null && RecommDownloader.downloadState != 2) {
			ListBoxControl.getDialog(owner).setButtons(3);
			ListBoxControl.getDialog(owner).setText2("   Обновить список   загрузок?");
		} else {
			ListBoxControl.setRecomm(owner, RecommDownloader.cachedRecomm);
			ListBoxControl.setDialog(owner, (ListDialog) null);
			((ViewPanel) ListBoxControl.getViewPanel(owner)).hidePopup(Settings.shuffle);
		}
	}
}
