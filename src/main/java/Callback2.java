/**
 * Single-method callback that receives the PixelBuffer produced by an operation.
 */
public interface Callback2 {
	/**
	 * Called with the result of an operation.
	 * 
	 * @param result Result of the operation
	 */
	public void onEvent(PixelBuffer result);
}
