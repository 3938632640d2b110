/**
 * Runnable that passes a list change of a carousel view to the UI thread.
 */
final class Task implements Runnable
{
	private final CarouselView view;
	private final int oldIndex;
	private final int newIndex;

	Task(CarouselView view, int oldIndex, int newIndex)
	{
		this.view = view;
		this.oldIndex = oldIndex;
		this.newIndex = newIndex;
	}

	public final void run()
	{
		CarouselView.postChangeOf(this.view, this.oldIndex, this.newIndex);
	}
}
