/**
 * Runnable task that passes a layer group to the navigator.
 */
final class ScreenUpdateTask implements Runnable
{
	private Navigator screen;
	private final LayerGroup item;

	ScreenUpdateTask(Navigator screen, LayerGroup item)
	{
		this.screen = screen;
		this.item = item;
	}

	public final void run()
	{
		this.screen.updateLayer(this.item);
	}
}
