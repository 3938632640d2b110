/**
 * Marker of the listeners that a ChildContainer tells about its selected item.
 */
public interface ItemListener {

}
