/*
 * Implements a popup menu of MenuItem rows held in a ChildContainer, showing a window of
 * visibleItemCount rows that starts at firstVisibleIndex, with an optional scroll bar. clearDirty
 * measures the items, sizes the widget, pushes this menu's styling into each item's submenu and
 * builds the cached selection and background images. paint then draws numbered rows from those
 * images. Key callbacks move the selection, open or close submenus, activate items or pick one by
 * digit, and key input goes first to a submenu that is open. Submenus hang under MenuItems, so
 * closing and absolute positioning walk the chain menu, item, menu up to a SoftKeyBar.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ScrollableMenu extends Widget {

	private int selectedTextColor;
	private ChildContainer itemList;

	/**
	 * True when the selection image came from setSelectionImage; clearDirty then keeps it instead
	 * of regenerating it from the selection colour or gradient.
	 */
	private boolean hasCustomImage;

	private boolean scrollBarVisible, hasBackgroundImage;
	/**
	 * Each gradient packs its end colour, alpha included, into the low 32 bits and an orientation
	 * into bits 32..39; a negative value means no gradient, so the image code skips it.
	 */
	private long selectionGradient, backgroundGradient;

	private Image selectionImage;
	/**
	 * firstVisibleIndex is the top row drawn, visibleItemCount caps the rows drawn and sized, and
	 * itemSpacing is added to the font height for each row.
	 */
	private int firstVisibleIndex, selectionColor, visibleItemCount, itemSpacing;

	private Slider scrollBar;
	private Vector observers, listeners3;

	/**
	 * closeOpenSubMenu sets this on a submenu to the caller's flag while closing it, then puts it
	 * back to true.
	 */
	boolean slides;


	public ScrollableMenu() {
		// Selection colour 0 has zero alpha, so with no gradient clearDirty caches no selection
		// image; the -1 gradients mean none.
		selectionColor = 0;
		selectedTextColor = 0xFFFFFF;
		selectionGradient = -1L;
		backgroundGradient = -1L;
		itemList = new ChildContainer();
		hasBackgroundImage = false;
		hasCustomImage = false;
		visibleItemCount = 10;
		scrollBar = new Slider();
		scrollBarVisible = true;
		listeners3 = new Vector();
		observers = new Vector();
		selectionImage = null;
		itemSpacing = 2;
		slides = true;
	}


	public ScrollableMenu(String text) {
		this();
		setText(text);
	}


	public ScrollableMenu(String id, String text) {
		this();
		setName(id);
		setText(text);
	}


	public final void setScrollBarVisible(boolean value) {
		scrollBarVisible = value;
	}


	public final void setItemSpacing(int spacing) {
		itemSpacing = spacing;
	}


	public final void setSelectionGradient(long value) {
		selectionGradient = value;
	}


	/**
	 * A new gradient drops the generated background icon, unless the icon came from setIcon, so
	 * that updateBackground can rebuild it.
	 */
	public final void setBackgroundGradient(long gradient) {
		if (gradient != backgroundGradient) {
			backgroundGradient = gradient;
			if (hasBackgroundImage == false) {
				super.setIcon((Image) null);
			}
		}
	}


	/**
	 * hasCustomImage follows whether an image is set, so passing null hands control of the
	 * selection image back to clearDirty.
	 */
	public final void setSelectionImage(Image value) {
		if (value != selectionImage) {
			selectionImage = value;
		}
		if (value != null) {
			hasCustomImage = true;
		} else {
			hasCustomImage = false;
		}
	}


	/**
	 * A new colour throws away a generated selection image so clearDirty rebuilds it; an image
	 * supplied through setSelectionImage is kept.
	 */
	public final void setSelectionColor(int color) {
		if (color != selectionColor) {
			selectionColor = color;
			if (hasCustomImage == false) {
				selectionImage = null;
			}
		}
	}


	/**
	 * Marks the icon as supplied from outside, so updateBackground and the clearing in setVisible
	 * leave it alone. Generated backgrounds go through super.setIcon directly and so don't touch
	 * this flag.
	 */
	public final void setIcon(Image icon) {
		if (icon != getIcon()) {
			super.setIcon(icon);
			if (icon != null) {
				hasBackgroundImage = true;
			} else {
				hasBackgroundImage = false;
			}
		}
	}


	public final boolean hasBackgroundImage() {
		return hasBackgroundImage;
	}


	public final void setSelectedTextColor(int color) {
		selectedTextColor = color;
	}


	/**
	 * Adds this menu's own offset to the absolute position of the widget that findFocusedContainer
	 * returns.
	 */
	public final int getAbsoluteX() {
		return super.getX() + findFocusedContainer().getAbsoluteX();
	}


	public final int getAbsoluteY() {
		return super.getY() + findFocusedContainer().getAbsoluteY();
	}


	private Widget findFocusedContainer() {
		Widget parent, focused;
		parent = focused = this;
		while (true) {
			if ((parent = focused.getParent()) instanceof SoftKeyBar) {
				return parent.getParent();
			}
			if ((parent instanceof MenuItem) == false) {
				return parent;
			}
			if ((parent = parent.getParent()) instanceof ScrollableMenu) {
				focused = (ScrollableMenu) parent;
			} else {
				break;
			}
		}
		// The menu item does not belong to a menu
		return null;
	}


	/**
	 * Hiding resets the selection and scroll to the top and drops a generated background, so the
	 * next show rebuilds it through updateBackground.
	 */
	public final void setVisible(boolean value) {
		super.setVisible(value);
		if (value == false) {
			itemList.setSelectedIndex(0);
			firstVisibleIndex = 0;
			setFocused(false);
			if (hasBackgroundImage == false) {
				super.setIcon((Image) null);
			}
		} else {
			updateBackground();
		}
	}


	/**
	 * Builds a reduced background image unless the icon came from setIcon. When the gradient
	 * colour differs from the background but has the same alpha byte, only a one-eighth strip is
	 * made and drawn in mode 2, for example 120x80 with orientation 0 gives 120x10. A differing
	 * alpha gives the full-size image in mode 0. Equal colours with non-zero alpha give a solid
	 * image with the longer side cut to one eighth: 120x80 becomes 15x80.
	 */
	private void updateBackground() {
		if (hasBackgroundImage) {
			return;
		}
		if (getWidth2() <= 0 || getHeight2() <= 0 || backgroundGradient < 0L) {
			return;
		}
		int orientation, color2;
		orientation = (int) (backgroundGradient >> 32) & 0xFF;
		color2 = (int) backgroundGradient;
		int width2, height2;
		width2 = getWidth2();
		height2 = getHeight2();
		if (getBackgroundColor() != color2) {
			if ((getBackgroundColor() & ~0x00FFFFFF) == (color2 & ~0x00FFFFFF)) {
				if (orientation == 0) {
					height2 >>= 3;
				} else {
					width2 >>= 3;
				}
				setDrawMode(2);
			} else {
				setDrawMode(0);
			}
			super.setIcon(PixelBuffer.createGradientImage(
					    width2, height2, getBackgroundColor(), color2, orientation));
		} else if ((getBackgroundColor() >>> 24) > 0) {
			if (width2 > height2) {
				width2 >>= 3;
			} else {
				height2 >>= 3;
			}
			super.setIcon(PixelBuffer.createSolidImage(width2, height2, getBackgroundColor()));
			setDrawMode(2);
		}
	}


	/**
	 * Returns false for an item already present or one the container refuses. On success the item
	 * is re-parented, the layout is marked dirty and a type-1 change is posted with the new count.
	 */
	public final boolean appendItem(MenuItem item) {
		if (itemList.containsChild(item) == false) {
			if (itemList.addChild(item)) {
				item.setParent(this);
				markDirty(true);
				postChange(1, itemList.getChildCount());
				return true;
			}
		}
		return false;
	}


	public final boolean insertItem(MenuItem item, int index) {
		if (itemList.containsChild(item) == false) {
			if (itemList.insertChild(item, index)) {
				item.setParent(this);
				markDirty(true);
				postChange(1, itemList.getChildCount());
				return true;
			}
		}
		return false;
	}


	public final Enumeration elements() {
		return itemList.getChildren();
	}


	/**
	 * Posts a type-0 change carrying the removed index, while clearItems posts type 0 with the
	 * count after clearing.
	 */
	public final boolean removeItem(int index) {
		if (itemList.removeChildAt(index)) {
			markDirty(true);
			postChange(0, index);
			return true;
		}
		return false;
	}


	public final void clearItems() {
		itemList.clearChildren();
		markDirty(true);
		postChange(0, itemList.getChildCount());
	}


	public final int size() {
		return itemList.getChildCount();
	}


	/**
	 * Draws rows from firstVisibleIndex, each a font height plus itemSpacing tall, starting 2 px
	 * down. Each label gets a prefix that cycles 1..9 then 0, which matches the digit-key
	 * selection in notifyReleased. paint also sets each drawn item's bounds, which the pointer hit
	 * tests use.
	 */
	protected final void paint(Painter painter) {
		paintComponent(painter);
		TextFont font;
		if ((font = getFont()) == null) {
			font = TextFont.defaultFont();
		}
		painter.setFont(font);
		int yPos, width2, itemHeight, rightMargin;
		yPos = 2;
		width2 = getWidth2() - 3;
		itemHeight = font.getHeight() + itemSpacing;
		rightMargin = 1;
		scrollBar.setVisible(false);
		if (scrollBarVisible) {
			scrollBar.setHeight(getHeight2() - 2);
			scrollBar.setPosition(getWidth2() - scrollBar.getWidth2() - 1, 1);
			scrollBar.setValue(firstVisibleIndex);
			// Example: 14 items with 10 visible gives a maximum of 4; the bar shows and its width
			// is reserved on the right only when this is positive.
			scrollBar.setMaxValue(itemList.getChildCount() - visibleItemCount);
			if (scrollBar.getMaxValue() > 0) {
				scrollBar.setVisible(true);
				rightMargin += scrollBar.getWidth2();
			}
		}
		if (scrollBar.isVisible()) {
			// The scroll bar paints in its own coordinates, so the origin is moved to it and then
			// moved back.
			painter.translate(scrollBar.getX(), scrollBar.getY());
			scrollBar.paint(painter);
			painter.translate(-scrollBar.getX(), -scrollBar.getY());
		}
		width2 -= rightMargin;
		MenuItem item;
		int ordinal = 1;
		int textColor = getTextColor();
		for (int i = firstVisibleIndex; i < firstVisibleIndex + visibleItemCount; ++i) {
			if ((item = (MenuItem) itemList.childAt(i)) != null) {
				item.setBounds(__PAD__, yPos, width2, itemHeight);
				if (item == itemList.getSelectedChild()) {
					// An opaque selection colour (alpha 0xFF) skips the highlight entirely.
					// Otherwise the cached image is centred in the row, or the row is filled with
					// the colour.
					if ((selectionColor >>> 24) != 0xFF) {
						if (selectionImage != null) {
							int xPos, leftPad;
							leftPad = (width2 - selectionImage.getWidth()) >> 1;
							xPos = __PAD__ + leftPad;
							leftPad = (itemHeight - selectionImage.getHeight()) >> 1;
							painter.drawImage(selectionImage, xPos, yPos + leftPad, 0);
						} else {
							painter.setColor(selectionColor);
							painter.fillRect(__PAD__, yPos, width2, itemHeight);
						}
					}
					painter.setColor(selectedTextColor);
				} else {
					painter.setColor(textColor);
				}
				if (item.isEnabled() == false) {
					painter.setColor(getDisabledColor());
				}
				painter.drawString(new StringBuffer().append(ordinal).append('.').append(item.getText()).toString(),
						__PAD__, yPos + (itemSpacing >> 1), 0);
				// Items reporting isSelected draw a square a quarter of the row height at the
				// right edge while isHidden is true. Items that are not selected but own a
				// container draw a right arrow instead.
				if (item.isSelected()) {
					if (item.isHidden()) {
						int size, div;
						size = (itemHeight >> 1) >> 1;
						div = itemHeight >> 1;
						painter.fillRect(width2 - size,
								yPos + div - (div >> 2), size, size);
					}
				} else {
					if (item.getContainer() != null) {
						int delta, xPos;
						delta = itemHeight >> 1;
						xPos = width2 - (delta >> 2);
						yPos += (delta); // vertical middle of the row
						// arrow pointing to the right
						painter.fillTriangle(xPos, yPos + (delta >> 2),
						                     width2, yPos,
						                     xPos, yPos - (delta >> 2));
						yPos -= (delta);
					}
				}
				ordinal = (ordinal + 1) % 10;
				yPos += itemHeight;
			}
		}
	}


	/**
	 * Width is the widest numbered label, plus half a row for an item with a marker or arrow.
	 * Height is row height times the rows shown. Both get 2*__PAD__ added. Example: a 12 px font,
	 * spacing 2 and 15 items with 10 visible give rows of 14 and a height of 14*10+4 = 144. The
	 * images are built after setSize so they match the new width.
	 */
	protected final void clearDirty() {
		TextFont font;
		if ((font = getFont()) == null) {
			font = TextFont.defaultFont();
		}
		Enumeration itemIterator;
		itemIterator = itemList.getChildren();
		int maxWidth, index, stringWidth, offset, itemHeight;
		maxWidth = index = 0;
		int spacing = (itemHeight = font.getHeight() + itemSpacing) >> 1;
		while (itemIterator.hasMoreElements()) {
			MenuItem child;
			child = (MenuItem) itemIterator.nextElement();
			stringWidth = font.stringWidth(new StringBuffer(String.valueOf(index++)).append('.').append(child.getText()).toString());
			if (child.isSelected()) {
				stringWidth += spacing;
			} else {
				if (child.getContainer() != null) {
					stringWidth += spacing;
					// Each submenu takes this menu's colours, font, gradients, spacing, row count
					// and the same Slider object. It is marked dirty so it lays out again before
					// it is shown.
					ScrollableMenu slave;
					slave = (ScrollableMenu) child.getContainer();
					slave.setBackgroundColor(getBackgroundColor());
					slave.setTextColor(getTextColor());
					slave.setBorderColor(getBorderColor());
					slave.setShadowColor(getShadowColor());
					slave.setSelectionColor(selectionColor);
					slave.setSelectedTextColor(selectedTextColor);
					slave.setFont(font);
					if (hasBackgroundImage) {
						slave.setIcon(getIcon());
						slave.setIconRegion(getIconRegion());
					}
					slave.setBackgroundGradient(backgroundGradient);
					slave.setSelectionGradient(selectionGradient);
					if (hasCustomImage) {
						slave.setSelectionImage(selectionImage);
					}
					slave.setItemSpacing(itemSpacing);
					slave.setDrawMode(getDrawMode());
					slave.visibleItemCount = this.visibleItemCount;
					slave.markDirty(true);
					slave.scrollBarVisible = this.scrollBarVisible;
					slave.setScrollBar(scrollBar);
				}
			}
			maxWidth = (stringWidth > maxWidth) ? stringWidth : maxWidth;
		}
		offset = __PAD__ << 1;
		int itemCount = itemList.getChildCount();
		// A visibleItemCount of zero or less puts no cap on the height.
		if (visibleItemCount > 0 && visibleItemCount < itemCount) {
			itemCount = visibleItemCount;
		}
		setSize(maxWidth + offset, itemHeight * itemCount + offset);
		setFocused(false);
		int width2, height2;
		width2 = getWidth2() - 3;
		height2 = font.getHeight() + itemSpacing;
		if (hasCustomImage == false) {
			int rightMargin = 1;
			if (scrollBarVisible && itemList.getChildCount() - visibleItemCount > 0) {
				rightMargin += scrollBar.getWidth2();
			}
			width2 -= rightMargin;
			// A non-negative gradient that differs from the selection colour yields a gradient
			// image. Otherwise a partly transparent colour yields a solid image, and an opaque or
			// fully transparent one yields none.
			if (selectionGradient >= 0L && selectionGradient != selectionColor) {
				selectionImage = PixelBuffer.createGradientImage(
						    width2, height2, selectionColor, (int) selectionGradient,
						    (int) (selectionGradient >> 32) & 0xFF);
			} else {
				if ((selectionColor >>> 24) > 0 && (selectionColor >>> 24) < 255) {
					selectionImage = PixelBuffer.createSolidImage(width2, height2, selectionColor);
				} else {
					selectionImage = null;
				}
			}
		}
		updateBackground();
		super.clearDirty();
	}


	/**
	 * Inset in pixels applied on each side of rows and added twice to the measured size.
	 */
	private static final int __PAD__ = 2;


	/**
	 * Up (-201) and down (-202) move the selection past disabled items, stopping if the loop comes
	 * back to the starting index. The window then scrolls just far enough to show the selection.
	 * Observers hear only of a real change, and fireEvent runs either way.
	 */
	public final void notifyPressed(int keyCode) {
		MenuItem item;
		if ((item = (MenuItem) itemList.getSelectedChild()) != null) {
			if (item.isSubMenuOpen() && item.getContainer() != null) {
				item.getContainer().notifyPressed(keyCode);
				return;
			}
			int index;
			if (keyCode == -201) { // up
				index = itemList.getSelectedIndex();
				do {
					itemList.selectPrevious();
				} while ((item = (MenuItem) itemList.getSelectedChild()).isEnabled() == false &&
						(itemList.getSelectedIndex() != index));
				int top;
				// Example: 10 visible rows, first row 3, selection moves to index 1: top is -2, so
				// the window starts at 1. Moving to 14 with first row 0 gives 14-10+1 = 5.
				if ((top = itemList.getSelectedIndex() - firstVisibleIndex) >= visibleItemCount) {
					firstVisibleIndex = itemList.getSelectedIndex() - visibleItemCount + 1;
					if (firstVisibleIndex < 0) {
						firstVisibleIndex = 0;
					}
				} else if (top < 0) {
					firstVisibleIndex = itemList.getSelectedIndex();
				}
				if (index != itemList.getSelectedIndex()) {
					notifyObservers(index, itemList.getSelectedIndex());
				}
				fireEvent();
			} else if (keyCode == -202) { // down
				index = itemList.getSelectedIndex();
				do {
					itemList.selectNext();
				} while ((item = (MenuItem) itemList.getSelectedChild()).isEnabled() == false &&
						(itemList.getSelectedIndex() != index));
				int top;
				// Example: first row 0, 10 visible, selection moves to 10: top 10, delta 1, so the
				// window starts at 1. A move back to index 0 makes top negative and resets the
				// window to 0.
				if ((top = itemList.getSelectedIndex() - firstVisibleIndex) >= visibleItemCount) {
					int delta = top - (visibleItemCount - 1);
					firstVisibleIndex += delta;
				} else if (top < 0) {
					firstVisibleIndex = itemList.getSelectedIndex();
				}
				if (index != itemList.getSelectedIndex()) {
					notifyObservers(index, itemList.getSelectedIndex());
				}
				fireEvent();
			}
		}
	}


	/**
	 * -204 opens the selected submenu and -203 returns to the parent menu. -7 closes this menu and
	 * each enclosing one. -6 and -205 activate the item. Digits select by their row prefix.
	 */
	public final void notifyReleased(int keyCode) {
		MenuItem item;
		if ((item = (MenuItem) itemList.getSelectedChild()) != null) {
			if (item.isSubMenuOpen() && item.getContainer() != null) {
				item.getContainer().notifyReleased(keyCode);
				return;
			}
			if (keyCode == -204) { // right: open the submenu
				if (item.isEnabled() && item.getContainer() != null) {
					if (item.getContainer().isDirty()) {
						// The submenu is placed to the right, level with the selected row's share
						// of the height, only while it is dirty. Example: height 144, 12 items,
						// index 3 gives 144/12*3 = 36.
						item.getContainer().setPosition(getWidth2() + __PAD__,
								getHeight2() / itemList.getChildCount() * itemList.getSelectedIndex());
					}
					item.setSubMenuOpen(true);
					item.getContainer().fireEvent();
				}
			} else if (keyCode == -7) {
				closeSubMenu();
			} else if (keyCode == -203) { // left: back to the parent menu
				if (getParent() instanceof MenuItem) {
					((MenuItem) getParent()).setSubMenuOpen(false);
					fireEvent();
				}
			} else if (keyCode == -6 || keyCode == -205) {
				if (item.isEnabled()) {
					if (item.getContainer() != null) {
						// An item with a submenu is activated by handling it as a -204 release,
						// which opens the submenu.
						notifyReleased(-204);
					} else {
						// Items reporting isSelected have their hidden flag toggled, then the item
						// is posted as an event. Then either the whole menu chain closes or the
						// menu is redrawn.
						if (item.isSelected()) {
							item.setHidden(!item.isHidden());
						}
						postEvent(item);
						if (item.closesOnSelect()) {
							closeSubMenu();
						} else {
							fireEvent();
						}
					}
				}
			} else {
				// digit keys '0'..'9' pick the item by its ordinal
				if (keyCode >= 48 && keyCode <= 57) {
					int digit;
					// Key '1' maps to offset 0 and '0' to offset 9, the same as the cycling
					// prefixes drawn by paint.
					if ((digit = Character.digit((char) keyCode, 10)) == 0) {
						digit = 9;
					} else {
						--digit;
					}
					digit += firstVisibleIndex; // ordinals count from the first row shown
					if ((item = (MenuItem) itemList.childAt(digit)) != null && item.isEnabled()) {
						itemList.setSelectedIndex(digit);
						fireEvent();
						notifyReleased(-205);
						return;
					}
				}
			}
		} else {
			// With nothing selected, a submenu hides itself and marks its owning item as closed.
			if (getParent() instanceof MenuItem) {
				this.setVisible(false);
				((MenuItem) getParent()).setSubMenuOpen(false);
				fireEvent();
			}
		}
	}


	public final void notifyRepeated(int keyCode) {
		notifyPressed(keyCode);
	}


	/**
	 * Closes the selected item's open submenu and, through recursion, every submenu open beneath
	 * it, firing each one with its slides flag set to the caller's choice.
	 */
	private void closeOpenSubMenu(boolean slide) {
		MenuItem item;
		if ((item = getFocusedItem()) != null && item.isSubMenuOpen()) {
			item.setSubMenuOpen(false);
			ScrollableMenu subMenu;
			if ((subMenu = (ScrollableMenu) item.getContainer()) != null) {
				subMenu.slides = slide;
				subMenu.closeOpenSubMenu(slide);
				subMenu.fireEvent();
				subMenu.slides = true;
			}
		}
	}


	/**
	 * Hides this menu and climbs the chain: each owning item is marked closed and its menu closed
	 * in turn. At a SoftKeyBar the bar loses focus and is refreshed.
	 */
	private void closeSubMenu() {
		this.setVisible(false);
		if (getParent() instanceof MenuItem) {
			MenuItem pItem;
			Widget container;
			(pItem = (MenuItem) getParent()).setSubMenuOpen(false);
			if ((container = pItem.getParent()) instanceof ScrollableMenu) {
				((ScrollableMenu) container).closeSubMenu();
			}
		} else if (getParent() instanceof SoftKeyBar) {
			((SoftKeyBar) getParent()).setFocused(false);
			((SoftKeyBar) getParent()).refresh();
		}
	}


	private MenuItem getFocusedItem() {
		return (MenuItem) itemList.getSelectedChild();
	}


	public final int getSelectedIndex() {
		return itemList.getSelectedIndex();
	}


	public final ScrollableMenu getSubMenu() {
		MenuItem item;
		if ((item = (MenuItem) itemList.getSelectedChild()) != null && item.isSubMenuOpen()) {
			return item.getSubMenu();
		}
		return null;
	}


	public final MenuItem getItem(int index) {
		return (MenuItem) itemList.childAt(index);
	}


	/**
	 * Also registers the listener on the container of each item present now; items added later
	 * don't receive it from this call.
	 */
	public final void addListener(Callback2 l) {
		super.addListener(l);
		Enumeration itemIterator;
		itemIterator = itemList.getChildren();
		MenuItem item;
		while (itemIterator.hasMoreElements()) {
			if ((item = (MenuItem) itemIterator.nextElement()).getContainer() != null) {
				item.getContainer().addListener(l);
			}
		}
	}


	public final void removeListener(Callback2 l) {
		super.removeListener(l);
		Enumeration itemIterator;
		itemIterator = itemList.getChildren();
		MenuItem item;
		while (itemIterator.hasMoreElements()) {
			if ((item = (MenuItem) itemIterator.nextElement()).getContainer() != null) {
				item.getContainer().removeListener(l);
			}
		}
	}


	/**
	 * Off the event thread the change is wrapped in an ItemEvent and scheduled through
	 * invokeLater.
	 */
	private void postChange(int event, int size) {
		if (Navigator.getInstance().isEventThread() == false) {
			Navigator.getInstance().invokeLater(new ItemEvent(this, event, size));
		} else {
			for (int i = 0; i < listeners3.size(); ++i) {
				listeners3.elementAt(i);
			}
		}
	}


	private void notifyObservers(int oldIndex, int newIndex) {
		Enumeration observerIterator;
		observerIterator = observers.elements();
		ChangeListener observer;
		while (observerIterator.hasMoreElements()) {
			(observer = (ChangeListener) observerIterator.nextElement()).selectionChanged(oldIndex, newIndex);
		}
	}


	/**
	 * Marking the menu dirty before activation makes the next paint lay it out again from the
	 * first item.
	 */
	public final void activate() {
		markDirty(true);
		itemList.setSelectedIndex(0);
		super.activate();
	}


	/**
	 * The open submenu of the previously selected item is closed and hidden first, so it doesn't
	 * stay open under a new selection.
	 */
	public final void setSelectedIndex(int index) {
		MenuItem item;
		if ((item = (MenuItem) itemList.getSelectedChild()) != null && item.isSubMenuOpen()) {
			item.setSubMenuOpen(false);
			if (item.getContainer() != null) {
				item.getContainer().setVisible(false);
			}
		}
		itemList.setSelectedIndex(index);
	}


	/**
	 * Null is ignored, so the menu always keeps a slider to paint.
	 */
	public final void setScrollBar(Slider scrollBar) {
		if (scrollBar != null) {
			this.scrollBar = scrollBar;
		}
	}


	public final void setFont(TextFont font) {
		super.setFont(font);
		markDirty(true);
	}


	public final int indexOf(MenuItem itemAt) {
		return itemList.indexOfChild(itemAt);
	}


	/**
	 * Hit-tests items against the bounds paint gave them, with strict comparisons so edge pixels
	 * miss, and uses only the first hit. Pressing a different item, or one with an open submenu,
	 * closes the open submenu without sliding and selects the hit item.
	 */
	public final void postPress(int x, int y) {
		Enumeration e;
		MenuItem child;
		e = itemList.getChildren();
		while (e.hasMoreElements()) {
			if ((child = (MenuItem) e.nextElement()).isVisible() &&
					child.isEnabled() &&
					x > child.getX() &&
					y > child.getY() &&
					x < (child.getX() + child.getWidth2()) &&
					y < (child.getY() + child.getHeight2())) {
				if (child != getFocusedItem() || child.isSubMenuOpen()) {
					closeOpenSubMenu(false);
					selectItemInternal(child);
					fireEvent();
				}
				break;
			}
		}
	}


	/**
	 * A drag anywhere inside the menu's interior activates the selected item as if it had been
	 * released with -205.
	 */
	public final void postDrag(int x, int y) {
		if (x > 0 && x < getWidth2() && y > 0 && y < getHeight2()) {
			notifyReleased(-205);
		}
	}


	private void selectItemInternal(MenuItem item) {
		itemList.selectChild(item);
	}


	/**
	 * Unlike postPress, this only moves the selection to the hit item and leaves open submenus
	 * alone.
	 */
	public final void postRelease(int x, int y) {
		Enumeration e;
		MenuItem child;
		e = itemList.getChildren();
		while (e.hasMoreElements()) {
			if ((child = (MenuItem) e.nextElement()).isVisible() &&
					child.isEnabled() &&
					x > child.getX() &&
					y > child.getY() &&
					x < (child.getX() + child.getWidth2()) &&
					y < (child.getY() + child.getHeight2())) {
				if (child != getFocusedItem()) {
					selectItemInternal(child);
					fireEvent();
				}
				break;
			}
		}
	}


	/**
	 * Lets code outside an instance post a change through the private postChange.
	 */
	static void postChangeOf(ScrollableMenu menu, int event, int size) {
		menu.postChange(event, size);
	}
}
