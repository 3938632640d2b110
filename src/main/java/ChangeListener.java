/**
 * Receives the move of a list's selection from one index to another.
 */
public interface ChangeListener {

	public void selectionChanged(int oldIndex, int newIndex);
}
