/*
 * Keeps an ordered list of child widgets with at most one selected entry, and ties each child's
 * parent link and active state to its membership. Adding sets the parent and activates the child,
 * while removal clears the parent and deactivates it. The selection is stored as a position in
 * selectedIndex. Changing it unfocuses and exits the old child, then focuses and enters the new
 * one, and passes each of them to the dispatcher.
 */
import java.util.Enumeration;
import java.util.Vector;

public class ChildContainer extends Widget {

	private Vector children = new Vector();

	/**
	 * -1 means no child is selected.
	 */
	private int selectedIndex = -1;

	private ListenerDispatcher notifier = new ListenerDispatcher();

	final boolean addChild(Widget c) {
		// Null and any widget that already has a parent are refused with false.
		if (c != null && c.getParent() == null) {
			c.setParent(this);
  			children.addElement(c);
			if (!c.isActive()) {
				c.activate();
			}
			return true;
		}
		return false;
	}

	final boolean insertChild(Widget c, int index) {
		if (c != null && c.getParent() == null) {
			c.setParent(this);
			// An index at or past the end appends, so index 9 on three children puts the widget at
			// position 3.
			if (index < children.size()) {
				children.insertElementAt(c, index);
			} else {
				children.addElement(c);
			}
			if (!c.isActive()) {
				c.activate();
			}
			return true;
		}
		return false;
	}

	final boolean containsChild(Widget c) {
		return children.contains(c);
	}

	final boolean removeChildAt(int index) {
		if (index >= 0 && index <= children.size() - 1) {
			Widget child = (Widget) children.elementAt(index);
			child.setParent(null);
			if (child.isActive()) {
				child.deactivate();
			}
			if (children.removeElement(child)) {
				// Pulls the selection back into range: with three children and index 2 selected,
				// removing index 2 leaves it at 1, and emptying the list leaves -1. No focus or
				// listener calls happen here.
				if (selectedIndex >= children.size()) {
					selectedIndex = children.size() - 1;
				}
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	final boolean removeChildSilently(Widget c) {
		// An absent widget gives index -1, which removeChildAt rejects with false.
		return removeChildAt(children.indexOf(c));
	}

	final void clearChildren() {
		while (children.size() > 0) {
			removeChildAt(0);
		}
		selectedIndex = -1;
	}

	final void selectChild(Widget child) {
		setSelectedIndex(children.indexOf(child));
	}

	final Widget childAt(int index) {
		try {
			return (Widget) children.elementAt(index);
		} catch (Exception e) {}
		// An out-of-range index gives null instead of throwing.
		return null;
	}

	final int indexOfChild(Widget child) {
		return children.indexOf(child);
	}

	protected final void activate() {
		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Widget child = (Widget) e.nextElement();
			// Children are activated before the container itself.
			if (!child.isActive()) {
				child.activate();
			}
		}
		super.activate();
	}

	protected void deactivate() {
		// Unlike activate, every child is deactivated whether or not it is active.
		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			((Widget) e.nextElement()).deactivate();
		}
		super.deactivate();
	}

	public final Widget getSelectedChild() {
		if (selectedIndex >= 0 && selectedIndex < children.size()) {
			return (Widget) children.elementAt(selectedIndex);
		}
		return null;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final boolean swapChildren(int index1, int index2) {
		try {
			// If either index is out of range, this throws before any write and the method returns
			// false. selectedIndex is not moved, so the selection stays with the position rather
			// than the widget.
			Object c1 = children.elementAt(index1);
			Object c2 = children.elementAt(index2);
			children.setElementAt(c2, index1);
			children.setElementAt(c1, index2);
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	public final void setSelectedIndex(int index) {
		// -1 clears the selection and any other value is clamped, so on three children 7 becomes 2
		// and -5 becomes 0. On an empty list the clamp ends at 0, for which getSelectedChild
		// returns null.
		if (index != -1) {
			if (index >= children.size()) {
				index = children.size() - 1;
			}

			if(index < 0) {
				index = 0;
			}
		}

		if (index != selectedIndex) {
			Widget selectedChild = getSelectedChild();
			if (selectedChild != null) {
				selectedChild.setFocused(false);
				selectedChild.onExit();
				notifier.dispatchItem(selectedChild);
			}
			selectedIndex = index;
			selectedChild = getSelectedChild();
			if (selectedChild != null) {
				selectedChild.setFocused(true);
				selectedChild.onEnter();
				notifier.dispatchItem(selectedChild);
			}
		}
	}

	public final void selectNext() {
		if (children.size() > 0) {
			// Wraps around: from 2 of three it goes to 0, and from -1 it goes to 0.
			setSelectedIndex((selectedIndex + 1) % children.size());
		}
	}

	public final void selectPrevious() {
		// From 0 or -1 this wraps to the last child. With no children the result is -1, which
		// clears the selection.
		int nextIndex = selectedIndex - 1;
		if (nextIndex < 0) {
			nextIndex = children.size() - 1;
		}
		setSelectedIndex(nextIndex);
	}

	public final int getChildCount() {
		return children.size();
	}

	public final Enumeration getChildren() {
		// Enumerates the live vector, so changes made during the walk show through.
		return children.elements();
	}
}
