/**
 * Runnable task that passes a layer group to the navigator.
 */
final class ScreenUpdateTask implements Runnable
{
	private Navigator navigator;
	private final LayerGroup layer;

	ScreenUpdateTask(Navigator navigator, LayerGroup layer)
	{
		this.navigator = navigator;
		this.layer = layer;
	}

	public final void run()
	{
		// Runs the layer update whenever this task is executed.
		this.navigator.updateLayer(this.layer);
	}
}
