import java.util.Enumeration;
import java.util.Vector;

/**
 * A layer group holds child widgets together with a scene, an optional
 * container and listeners, and repaints only the dirty rectangles when
 * possible.
 */
public class LayerGroup extends ChildContainer {
	/**
	 * Associated {@link SoftKeyBar}
	 */
	private SoftKeyBar scene;
	/**
	 * List of dirty clip rectangles
	 */
	private Rect[] dirtyRects = new Rect[10];
	/**
	 * List of spare dirty clip rectangles
	 */
	private Rect[] spareRects = new Rect[10];
	/**
	 * Number of dirty rectangles
	 */
	private int rectCount = 0;
	/**
	 * Number of rectangles in spareRects being painted. It is set by the buffer swap in paint and
	 * read by paintChild.
	 */
	private int dirtyCount = 0;
	/**
	 * List of listeners who care about any change in the group
	 */
	private Vector listeners;
	/**
	 * Full redraw flag
	 */
	private boolean fullRedraw = true;
	/**
	 * Lock object
	 */
	private Object lock = new Object();
	/**
	 * Reference to child that received a press event
	 */
	private Widget focused = null;

	/**
	 * Intentionally empty.
	 */
	public void init() {
		/* No implementation */
	}
	
	/**
	 * Adds a listener: makes sure that in any change in the layer group, such
	 * listeners will receive the event.
	 * 
	 * @param listener
	 *            Widget to get the call-back
	 */
	public final void addListener(Widget listener) {
		// Created on first use, so the list stays null for a group that never gets a listener.
		if (listeners == null) {
			listeners = new Vector();
		}
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/**
	 * Removes a listener
	 * 
	 * @param listener
	 *            Widget to remove from list of listeners
	 */
	public final void removeListener(Widget listener) {
		if (listeners != null) {
			listeners.removeElement(listener);
		}
	}

	/**
	 * Indicates if this layer group has listeners
	 * 
	 * @return true if this layer group has listeners, false otherwise
	 */
	final boolean hasListeners() {
		return listeners != null && listeners.size() > 0;
	}

	/**
	 * Gets scene widget for this layer group
	 * 
	 * @return Scene widget for this layer group
	 */
	public final SoftKeyBar getScene() {
		return scene;
	}

	/**
	 * Sets the reference of the widget-menu for this group layer
	 * 
	 * @param scene Reference to menu
	 */
	public final void setScene(SoftKeyBar scene) {
		// A non-null scene is taken only when it has no parent; otherwise the call does nothing.
		if (scene == null) {
			// Remove parent reference and set item to null
			if (this.scene != null){
				this.scene.setParent(null);
				this.scene = null;
			}
		} else {
			// Can only replace null items
			if (scene.getParent() == null) {
				// Set layer group as parent
				scene.setParent(this);
				// Assign new item
				this.scene = scene;
			}
		}
	}
	
	/**
	 * Clears the dirty tag. The scene is marked as dirty before the
	 * dirty tag of this layer group is cleared.
	 */
	protected final void clearDirty() {
		// But first, process scene
		if (scene != null) {
			// Mark scene as dirty
			scene.markDirty(true);
		}
		// Call super version
		super.clearDirty();
	}
	
	/**
	 * Paints layer group
	 * 
	 * @param g Reference to graphic context
	 */
	protected final void paint(Painter g) {
		// Swap dirty rectangle buffers
		synchronized (lock) {
			// Swapping under the lock lets addDirtyRect fill the other buffer while these
			// rectangles are painted.
			dirtyCount = rectCount;
			Rect[] aux = dirtyRects;
			dirtyRects = spareRects;
			spareRects = aux;
			rectCount = 0;
		}
		
		// The partial repaint runs only when no full redraw is pending and at least one rectangle
		// is queued; otherwise everything is rendered.
		if (!fullRedraw && spareRects != null &&
				dirtyCount <= spareRects.length && dirtyCount > 0) {
			// Store current clip rect
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			// Paint background in each dirty rectangle
			for (int i = 0; i < dirtyCount; i++) {
				// Set clipping
				g.clipRect(spareRects[i].getX(), spareRects[i].getY(),
							spareRects[i].getWidth(), spareRects[i].getHeight());

				// Paint background
				paintComponent(g);

				// Restore clipping
				g.setClip(cx, cy, cw, ch);
			}

			// When refreshing areas we need to use the method paintChild that
			// does everything necessary

			// Paint scene
			if (scene != null && (scene.isFocused() || scene.isVisible())) {
				// paintChild skips invisible widgets, so a focused but hidden scene is made
				// visible for this paint and then restored.
				boolean b = scene.isVisible();
				scene.setVisible(true);
				paintChild(g, scene);
				scene.setVisible(b);
			}
			
			Enumeration children = getChildren();
			while (children.hasMoreElements()) {
				paintChild(g, (ContainerWidget) children.nextElement());
			}

			if (scene != null && scene.isFocused()) {
				ScrollableMenu item = scene.getActiveItem();
				// Special condition
				if (dirtyCount == 1) {
					while (item != null) {
						paintChild(g, item);
						item = item.getSubMenu();
					}
				} else {
					while (item != null) {
						// Translate position - paint - return position
						g.translate(item.getX(), item.getY());
						// setClip replaces the current clip, so the sub-menu is not limited to the
						// dirty areas.
						g.setClip(0, 0, item.getWidth2(), item.getHeight2());
						item.paint(g);
						g.translate(-item.getX(), -item.getY());
						g.setClip(cx, cy, cw, ch);
						item = item.getSubMenu();
					}
				}
			}

			// Paint container
			Widget w;
			// The container is painted last, on top of everything else, and is not clipped to the
			// dirty rectangles.
			if ((w = getContainer()) != null) {
				// Translate to container
				g.translate(w.getX(), w.getY());
				// Clip to container
				g.setClip(0, 0, w.getWidth2(), w.getHeight2());
				w.paint(g);
				// Return position
				g.translate(-w.getX(), -w.getY());
				// Restore clipping values
				g.setClip(cx, cy, cw, ch);
			}
		} else {
			// Paint full layer group
			render(g);
			// Cancel flag
			fullRedraw = false;
		}
		// Reset dirty counter
		dirtyCount = 0;
	}
	
	/**
	 * Renders the layer group
	 * 
	 * @param g Reference to Graphics Context
	 */
	public void render(Painter g){
		// Paint background
		paintComponent(g);

		// Store current clip rect
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		// Paint scene
		if (scene != null && (scene.isVisible() || scene.isFocused())) {

			// Dirty flags are cleared before painting, so changes made during paint mark the
			// widget dirty again.
			if (scene.isDirty()) {
				// Clean dirty state
				scene.clearDirty();
			}

			// Translate scene and paint
			g.translate(scene.getX(), scene.getY());
			scene.paint(g);
			g.translate(-scene.getX(), -scene.getY());
		}
		// Paint children
		Enumeration children = getChildren();
		while (children.hasMoreElements()) {
			ContainerWidget nc;
			nc = (ContainerWidget) children.nextElement();
			if (nc.isVisible()) {

				if (nc.isDirty()) {
					// Trigger clean dirty
					nc.clearDirty();
				}

				g.translate(nc.getX(), nc.getY());
				// clipRect intersects with the saved clip, so a child cannot paint outside it; the
				// clip is restored after each child.
				g.clipRect(0, 0, nc.getWidth2(), nc.getHeight2());
				nc.paint(g);
				g.translate(-nc.getX(), -nc.getY());
				g.setClip(cx, cy, cw, ch);
			}
		}
		// Paint sub-menu
		if (scene != null) {
			// Paint sub-menu
			ScrollableMenu item = scene.getActiveItem();
			while (item != null) {
				// The chain stops at the first hidden sub-menu, and deeper ones are not painted.
				if (!item.isVisible()) {
					break;
				}
				// Translate position - paint - return position
				g.translate(item.getX(), item.getY());
				g.clipRect(0, 0, item.getWidth2(), item.getHeight2());
				item.paint(g);
				g.translate(-item.getX(), -item.getY());
				g.setClip(cx, cy, cw, ch);
				item = item.getSubMenu();
			}
		}

		// Paint container
		Widget w;
		if ((w = getContainer()) != null) {
			if (w.isVisible()) {
				// Translate to container
				g.translate(w.getX(), w.getY());
				g.clipRect(0, 0, w.getWidth2(), w.getHeight2());
				w.paint(g);
				// Return position
				g.translate(-w.getX(), -w.getY());
				// Restore clipping values
				g.setClip(cx, cy, cw, ch);
			}
		}
	}

	/**
	 * Convenience method that reduces the volume of code to paint the widgets
	 * 
	 * @param g Reference to Graphics Context
	 * @param w Reference to widget to paint
	 */
	private void paintChild(Painter g, Widget w) {
		if (!w.isVisible()) {
			return;
		}
		if (w.isDirty()) {
			// Trigger clean dirty
			w.clearDirty();
		}
		// Store current clip rect
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// Clip to layer group bounds
		g.clipRect(0, 0, getWidth2(), getHeight2());
		// The group bounds intersected with the incoming clip form the base clip that is restored
		// after each rectangle.
		int ax = g.getClipX();
		int ay = g.getClipY();
		int aw = g.getClipWidth();
		int ah = g.getClipHeight();
		
		Rect tmp;
		for (int i = 0; i < dirtyCount; i++) {
			// A null intersection skips the rectangle. The widget is painted once per rectangle it
			// meets, so overlapping rectangles paint it again.
			if ((tmp = Rect.intersection(spareRects[i], w.getBounds())) != null) {
				// Set clipping
				g.clipRect(tmp.getX(), tmp.getY(), tmp.getWidth(), tmp.getHeight());
	
				// Paint widget
				g.translate(w.getX(), w.getY());
				w.paint(g);
				g.translate(-w.getX(), -w.getY());
				// Reset clipping
				g.setClip(ax, ay, aw, ah);
			}
		}
		// Restore clipping values
		g.setClip(cx, cy, cw, ch);
	}
	
	/**
	 * Indica que el bloque de composicion contiene al widget hijo
	 * @param child Referencia a un widget hijo
	 * @return True si contiene al widget, false de lo contrario
	 */
	public final boolean hasChild(ContainerWidget child) {
		return containsChild(child);
	}

	/**
	 * Notify that there was a key press
	 * 
	 * @param code Key code
	 */
	public void notifyPressed(int code) {
		if (getContainer() != null) {
			getContainer().notifyPressed(code);
		} else if (scene != null && scene.isEnabled() && scene.isFocused()) {
			// Scene receive events
			scene.notifyPressed(code);
		} else {
			super.notifyPressed(code);
			if (getSelectedChild() != null && getSelectedChild().isEnabled()) {
				getSelectedChild().notifyPressed(code);
			}
		}
	}

	/**
	 * Notify that a key has been hold
	 * 
	 * @param code Key code
	 */
	public final void notifyRepeated(int code) {
		if (getContainer() != null) {
			getContainer().notifyRepeated(code);
		} else if (scene != null && scene.isEnabled() && scene.isFocused()) {
			// Scene receive events
			scene.notifyRepeated(code);
		} else {
			super.notifyRepeated(code);
			if (getSelectedChild() != null && getSelectedChild().isEnabled()) {
				getSelectedChild().notifyRepeated(code);
			}
		}
	}

	/**
	 * Notify that a key has been released
	 * 
	 * @param code Key code
	 */
	public void notifyReleased(int code) {
		// Routing order: container first, then the scene, then the group's own handling followed
		// by the selected child.
		if (getContainer() != null) {
			getContainer().notifyReleased(code);
		} else if (scene != null && scene.isEnabled() &&
			(scene.isFocused() || code == -6 ||
			 code == -7)) {
			// Scene receive events (soft key codes -6 and -7 too)
			scene.notifyReleased(code);
		} else {
			super.notifyReleased(code);
			if (getSelectedChild() != null && getSelectedChild().isEnabled()) {
				getSelectedChild().notifyReleased(code);
			}
		}
	}

	/**
	 * Notify that there was a pointer press
	 * 
	 * @param x X position on the display
	 * @param y Y position on the display
	 */
	public void postPress(int x, int y) {
		// Check for container
		if (getContainer() != null) {
			// While a container is shown it takes every press, whatever the position.
			focused = getContainer();
		} else {
			// Find out if there is a sub-menu, it will receive the event
			if (scene != null && scene.isFocused()) {
				ScrollableMenu item = scene.getActiveItem();
				ScrollableMenu last = null;
				// Bounds are strict on all sides, and the deepest sub-menu that contains the point
				// wins.
				while (item != null) {
					if (x > item.getX() && y > item.getY() &&
						x < item.getX() + item.getWidth2() &&
						y < item.getY() + item.getHeight2()) {
						last = item;
					}
					item = item.getSubMenu();
				}
				// A press outside the sub-menus and outside the scene acts as soft key -7 and
				// returns. focused is left unchanged.
				if (last == null) {
					// Press outside the scene releases soft key -7
					if (scene == null || !scene.isVisible() || !scene.isEnabled() ||
						x < scene.getX() || y < scene.getY() ||
						x > scene.getX() + scene.getWidth2() ||
						y > scene.getY() + scene.getHeight2()) {
						notifyReleased(-7);
						return;
					}
				} else {
					// The last element in the chain receives event
					focused = last;
				}
			} else {
				int count;
				if ((count = getChildCount()) > 0) {
					ContainerWidget item;
					// Search from the topmost child
					for (int i = count - 1; i >= 0; i--) {
						item = (ContainerWidget) childAt(i);
						if (item.isVisible() && item.isEnabled() &&
							x > item.getX() && y > item.getY() &&
							x < item.getX() + item.getWidth2() &&
							y < item.getY() + item.getHeight2()) {
							focused = item;
							break;
						}
					}
				}
			}
			// focused is cleared only by postDrag. The scene is the fallback only while it is
			// still null.
			if (focused == null &&
				scene != null && scene.isVisible() && scene.isEnabled() &&
				x > scene.getX() && y > scene.getY() &&
				x < scene.getX() + scene.getWidth2() &&
				y < scene.getY() + scene.getHeight2()) {
				focused = scene;
			}
		}
		// Coordinates become relative to the target: a press at (50,40) on a widget at (10,20)
		// arrives as (40,20).
		if (focused != null) {
			// Call widget with relative position
			focused.postPress(x - focused.getX(), y - focused.getY());
		} else {
			// Chain call
			super.postPress(x, y);
		}
	}

	/**
	 * Notifies to widget that previously received pointer press event, the
	 * pointer has moved (the widgets take postRelease as the move).
	 * 
	 * @param x X position on the display
	 * @param y Y position on the display
	 */
	public final void postRelease(int x, int y) {
		// Goes to the widget that took the press, as long as it is still enabled and visible.
		if (focused != null && focused.isEnabled() && focused.isVisible()) {
			focused.postRelease(x - focused.getX(), y - focused.getY());
		} else {
			super.postRelease(x, y);
		}
	}

	/**
	 * Notifies to widget that previously received pointer press event, the
	 * pointer has been lifted (the widgets take postDrag as the lift).
	 * 
	 * @param x X position on the display
	 * @param y Y position on the display
	 */
	public final void postDrag(int x, int y) {
		if (focused != null && focused.isEnabled() && focused.isVisible()) {
			focused.postDrag(x - focused.getX(), y - focused.getY());
			// The press ends here, so the next postPress searches for a target again.
			focused = null;
		} else {
			super.postDrag(x, y);
		}
	}

	/**
	 * Calls the listeners when a change on the focused widget values occurs
	 */
	protected final void updateListeners() {
		if (getContainer() != null) {
			// Update listener of container
			if (getContainer().advanceFrame()) {
				getContainer().fireEvent();
				if (getContainer() instanceof LayerGroup) {
					((LayerGroup) getContainer()).updateListeners();
				}
			}
		} else if (scene == null || !scene.isFocused()) {
			// Listeners are updated only when there is no container and the scene does not have
			// focus.
			if (listeners != null) {
				Widget wd;
				for (int i = 0; i < listeners.size(); i++) {
					wd = (Widget) listeners.elementAt(i);
					if (wd.advanceFrame()) {
						wd.fireEvent();
					}
				}
			}
		}
	}

	/**
	 * Changes the focused state of the layer group and forces a full redraw.
	 * 
	 * @param f <code>true</code> to set the focus to this item, <code>false</code>
	 *            otherwise.
	 */
	public final void setFocused(boolean f) {
		if (f != isFocused()) {
			super.setFocused(f);
			// Dirty rectangles cannot describe a focus or visibility change of the whole group, so
			// the next paint redraws everything.
			fullRedraw = true;
		}
	}

	/**
	 * Changes the visible state of this widget. If <code>true</code> this
	 * widget will be shown otherwise, it will be hided.
	 * 
	 * @param v <code>true</code> this widget should be drawn, <code>false</code>
	 *            otherwise
	 */
	public final void setVisible(boolean v) {
		if (v != isVisible()) {
			super.setVisible(v);
			fullRedraw = true;
		}
	}

	/**
	 * Called by the widget when any changed its display state
	 * 
	 * @param wd Reference to widget that suffered changes
	 */
	protected final void bubbleEvent(Widget wd) {
		if (isVisible()) {
			// Set dirty region
			Rect clip;
			// Clip bounds are relative to the widget and are moved into group coordinates: a
			// widget at (30,10) with clip (5,5,20,20) gives (35,15,20,20).
			if ((clip = wd.getClipBounds()) == null) {
				clip = new Rect(wd.getBounds());
			} else {
				clip.setX(wd.getX() + clip.getX());
				clip.setY(wd.getY() + clip.getY());
			}
			
			// A sub-menu or container change is dropped while other areas are queued.
			if ((wd instanceof ScrollableMenu || wd == getContainer()) && rectCount > 0) {
				// Sub-menu dirty with previous marked area
				// Discard, sub-menu should be only element to be refreshed
				return;
			}
			// A sub-menu or container with a fully transparent background asks for its own repaint
			// and adds no dirty area.
			if ((wd instanceof ScrollableMenu || wd == getContainer()) &&
				wd.getBackgroundColor() >>> 24 == 0) {
				// Chain call to request display refresh
				Navigator.getInstance().requestRepaint(wd);
			} else if (wd instanceof ScrollableMenu || wd == getContainer()) {
				// Replace dirty areas with the clip
				addDirtyRect(clip, true);
				// Chain call to request display refresh
				Navigator.getInstance().requestRepaint(this);
			} else {
				// Add the clip to dirty areas
				addDirtyRect(clip, false);
				// Check for scene
				ScrollableMenu item;
				// Sub-menus and the container are drawn over the children, so their areas are
				// marked too and they get repainted on top.
				if (scene != null && (item = scene.getActiveItem()) != null) {
					do {
						addDirtyRect(item.getBounds(), false);
					} while ((item = item.getSubMenu()) != null);
				}
				// Check for container
				if (getContainer() != null) {
					addDirtyRect(getContainer().getBounds(), false);
				}
				// Chain call to request display refresh
				Navigator.getInstance().requestRepaint(this);
			}
		}
	}

	/**
	 * Add a dirty rectangle to the internal buffer of dirty rectangles
	 * 
	 * @param rect
	 *            Clip rectangle
	 * @param replace
	 *            True to discard previously added dirty rectangles
	 */
	private void addDirtyRect(Rect rect, boolean replace) {
		// Check supplied rect
		if (rect == null) {
			return;
		}
		// paint swaps the buffers under the same lock
		synchronized (lock) {
			// Check for overflow
			if (rectCount < dirtyRects.length) {
				// Replacing also needs a free slot, so with all 10 slots taken this turns into a
				// full redraw as well.
				if (replace) {
					dirtyRects[0] = rect;
					rectCount = 1;
				} else {
					// A rectangle already covered is dropped, and one that covers an existing
					// rectangle replaces only the first one it covers.
					for (int i = 0; i < rectCount; i++) {
						if (dirtyRects[i].contains(rect)) {
							// Discard addition
							return;
						} else if (rect.contains(dirtyRects[i])) {
							// Replace
							dirtyRects[i] = rect;
							return;
						}
					}
					dirtyRects[rectCount++] = rect;
				}
			} else {
				// no room left: the next paint redraws everything
				fullRedraw = true;
			}
		}
	}

	/**
	 * Indicates that there was a change in this widget (ie, any visible property)
	 */
	public void fireEvent() {
		// With a parent, the parent decides what gets repainted. A top-level group redraws fully,
		// but asks for a repaint only if it holds the focus.
		if (getParent() != null) {
			getParent().bubbleEvent(this);
		} else if (isVisible()) {
			addDirtyRect(getBounds(), true);
			fullRedraw = true;
			if (Navigator.getInstance().getFocusedWidget() == this) {
				Navigator.getInstance().requestRepaint(this);
			}
		}
	}

	/**
	 * Removes a child widget.
	 * 
	 * @param child Reference to widget to remove
	 */
	public final void removeChild(ContainerWidget child) {
		super.removeChildSilently(child);
	}

	/**
	 * Deactivates this widget from the layer group
	 */
	protected void deactivate() {
		// Clear listeners
		if (listeners != null) {
			// Listeners are cleared before the superclass deactivates.
			listeners.removeAllElements();
		}
		super.deactivate();
	}

}
