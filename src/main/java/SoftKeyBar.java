/*
 * A bottom bar widget with a left and a right slot, each holding an optional ScrollableMenu opened
 * by its soft key. Key releases either go to the open menu or choose a slot by key code and show
 * its menu. When an animator exists, an Actor slide runs between the menu's place and an edge
 * outside the parent. Submenus bubbling up from a MenuItem are shown or hidden to follow the
 * item's expanded state. placeChild keeps menus inside the parent, and postDrag turns touches on
 * the drawn texts into the same key releases.
 */
import javax.microedition.lcdui.Image;

public final class SoftKeyBar extends Widget {
    /**
     * Drawn at the left and right while either menu is showing. setLabels replaces these only with
     * an array of at least two entries.
     */
    private String[] labels = { "\u0412\u044b\u0431\u0440\u0430\u0442\u044c", "\u041e\u0442\u043c\u0435\u043d\u0430" };
    private String title = null;
    /**
     * Index 0 is the left slot and index 1 the right.
     */
    private ScrollableMenu[] slots = new ScrollableMenu[2];
    /**
     * Index of the slot whose menu receives keys, always 0 or 1.
     */
    private int selected2 = 0;

    /**
     * Adopting a menu makes this bar its parent and leaves it activated but hidden. Clearing a
     * slot first detaches the menu held there.
     */
    private void setSlot(ScrollableMenu slot, int index) {
        if (slot == null) {
            if (slots[index] != null)
                slots[index].setParent(null); // release parent;
        } else {
            slot.setParent(this);
            slot.activate();
            slot.setVisible(false);
        }
        slots[index] = slot;
    }
    public final ScrollableMenu getLeftItem() {
        return slots[0];
    }
    public final ScrollableMenu getRightItem() {
        return slots[1];
    }
    public final void setLeftItem(ScrollableMenu menu) {
        setSlot(menu, 0);
    }
    public final void setRightItem(ScrollableMenu menu) {
        setSlot(menu, 1);
    }
    /**
     * Returns the selected menu only while it is showing; otherwise null.
     */
    public final ScrollableMenu getActiveItem() {
        if (slots[selected2] != null && slots[selected2].isVisible())
            return slots[selected2];
        return null;
    }

    /**
     * When focused, the release goes to the open menu. Otherwise -6 selects the left slot and -7
     * the right, any other code keeps the previous slot, and that slot's menu is opened.
     */
    public final void notifyReleased(int keyCode) {
        if (isFocused()) {
            if (slots[selected2] == null) {
                setFocused(false);
                return;
            }

            slots[selected2].notifyReleased(keyCode);
            // The menu hid itself in response to the key, so focus ends. With an animator, a
            // closing slide runs from the menu's place to the outside target.
            if (!slots[selected2].isVisible()) {
                // the chosen item may have put an empty menu (EXIT) in the slot
                if (getAnimator() != null && slots[selected2].size() > 0) {
                    placeChild(slots[selected2]);
                    int px = getParent().getAbsoluteX();
                    int py = getParent().getAbsoluteY();
                    int x = slots[selected2].getX() + px;
                    int y = slots[selected2].getY() + py;
                    int i = 0, j = 0;
                    // The target lies outside the parent: right of it if the menu starts in the
                    // right half, else left; below if the menu's bottom passes the middle, else
                    // above. Example: parent x 0 and width 240 with menu x 150 gives 150 > 120, so
                    // i = 240.
                    if (x > px + (getParent().getWidth2()>>1))
                        i = px + getParent().getWidth2();
                    else i = px - slots[selected2].getWidth2();
                    if (y + slots[selected2].getHeight2() > py + (getParent().getHeight2()>>1))
                        j = py + getParent().getHeight2();
                    else j = py - slots[selected2].getHeight2();

                    Actor.attach(getAnimator(), getParent(), py, px, py,
                            slots[selected2], x, y, i, j, slots[selected2].getWidth2()>>2,
                            slots[selected2].getHeight2()>>2);
                }
                setFocused(false);
                return;

            }
        } else {
            if (keyCode == -6)
                selected2 = 0;
            else if (keyCode == -7)
                selected2 = 1;

            if (slots[selected2] == null)   return;
            // Empty menus are not opened, but postEvent still reports the slot.
            if (slots[selected2].size() > 0) {
                // a menu shared by several panels (MAIN) belongs to the bar that opens it
                slots[selected2].setParent(this);
                // Lays the menu out first so its X and Y are final before slide positions are
                // computed.
                placeChild(slots[selected2]);
                if (getAnimator() != null) {
                    placeChild(slots[selected2]);
                    int px = getParent().getAbsoluteX();
                    int py = getParent().getAbsoluteY();
                    int x = slots[selected2].getX() + px;
                    int y = slots[selected2].getY() + py;
                    int i = 0, j = 0;
                    if (x > px + (getParent().getWidth2()>>1))
                        i = px + getParent().getWidth2();
                    else i = px - slots[selected2].getWidth2();
                    if (y + slots[selected2].getHeight2() > py + (getParent().getHeight2()>>1))
                        j = py + getParent().getHeight2();
                    else j = py - slots[selected2].getHeight2();

                    getAnimator().setFirstItem(getParent());
                    // Opening slides the reverse way, from the outside target (i, j) to (x, y), in
                    // steps of a quarter of the menu's width and height.
                    Actor.attach(getAnimator(), getParent(), py, px, py,
                            slots[selected2], i, j, x, y, slots[selected2].getWidth2()>>2,
                            slots[selected2].getHeight2()>>2);
                }
                setFocused(true);
                slots[selected2].setVisible(true);
                getParent().fireEvent();
            }
            postEvent(slots[selected2]);
        }
    }

    public final void notifyPressed(int keyCode) {
        if (slots[selected2] != null)
            slots[selected2].notifyPressed(keyCode);
    }

    public final void notifyRepeated(int keyCode) {
        if (slots[selected2] != null)
            slots[selected2].notifyRepeated(keyCode);
    }
    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        markDirty(true);
    }

    protected final void paint(Painter painter) {
        paintComponent(painter);

        TextFont font;
        if ((font = getFont()) == null)
            font = TextFont.defaultFont();
        painter.setFont(font);
        painter.setColor(getTextColor());

        // Margins default to 2; a margin rectangle supplies left from x, top from y and right from
        // width.
        int mLeft = 2, mTop = 2, mRight = 2;
        if (getMargin() != null) {
            mLeft = getMargin().getX();
            mTop = getMargin().getY();
            mRight = getMargin().getWidth();
        }

        // While a menu is showing, both fixed labels are drawn; otherwise each slot's own text is
        // drawn, skipping empty slots and null texts.
        if ((slots[0] != null && slots[0].isVisible())
            || (slots[1] != null && slots[1].isVisible())) {
            painter.drawString(labels[0], mLeft, mTop, Painter.ANCHOR_LEFT|Painter.ANCHOR_TOP);
            painter.drawString(labels[1], getWidth2()-mRight, mTop, Painter.ANCHOR_RIGHT|Painter.ANCHOR_TOP);
        } else {
            if (slots[0] != null && slots[0].getText() != null)
                painter.drawString(slots[0].getText(), mLeft, mTop, Painter.ANCHOR_LEFT|Painter.ANCHOR_TOP);
            if (slots[1] != null && slots[1].getText() != null)
                painter.drawString(slots[1].getText(), getWidth2()-mRight, mTop, Painter.ANCHOR_RIGHT|Painter.ANCHOR_TOP);
        }
    }

    protected final void clearDirty() {
        TextFont font;
        if ((font = getFont()) == null)
            font = TextFont.defaultFont();

        // Unless selected, the bar takes the parent's width and one font line plus 2, sitting 1
        // pixel above the parent's bottom. Example: parent height 320 and font height 16 give
        // height 18 and y = 320-18-1 = 301.
        if (!isSelected()) {
            setSize(getParent().getWidth2(), font.getHeight()+2);
            setPosition(0, getParent().getHeight2()-getHeight2()-1);
        }
        super.clearDirty();
    }

    protected final void bubbleEvent(Widget child) {
        // Only a ScrollableMenu whose parent is a MenuItem is handled here. It is shown when the
        // item is expanded but the menu is hidden, and hidden in the reverse case; anything else
        // goes up to the parent.
        if (child instanceof ScrollableMenu) {
            placeChild( child );
            if (child.getParent() instanceof MenuItem) {
                MenuItem anchor = (MenuItem) child.getParent();
                // Sliding needs both the menu's slides flag and an animator; without them the menu
                // just switches visibility.
                boolean slide = ((ScrollableMenu)child).slides && getAnimator() != null;
                if (anchor.isExpanded() && !child.isVisible()) {
                    if (slide) {
                        // An opening submenu takes the selected slot menu's icon when that menu
                        // has a background image.
                        if ( slots[selected2] != null )
                            if ( slots[selected2].hasBackgroundImage() )
                                child.setIcon( slots[selected2].getIcon() );

                        placeChild( child );
                        int px = getParent().getAbsoluteX();
                        int py = getParent().getAbsoluteY();
                        int x = child.getX() + px;
                        int y = child.getY() + py;
                        // i is the parent's bottom edge, and the slide runs vertically between it
                        // and y in quarter-distance steps. Example: py 0, height 320 and y 200
                        // give steps of (320-200)>>2 = 30.
                        int i = py + getParent().getHeight2();
                        getAnimator().setFirstItem(getParent());
                        Actor.attach(getAnimator(), getParent(),
                                py, px, py,
                                child, x, i, x, y, 0, (i-y)>>2);
                    }
                    child.setVisible(true);
                    getParent().fireEvent();
                    return;
                }
                if (!anchor.isExpanded() && child.isVisible()) {
                    if (slide) {
                        placeChild(child);
                        int px = getParent().getAbsoluteX();
                        int py = getParent().getAbsoluteY();
                        int x = child.getX() + px;
                        int y = child.getY() + py;
                        int i = py + getParent().getHeight2();

                        // The closing submenu's icon is handed to the animator as its second item
                        // and then cleared on the menu.
                        if (child.getIcon() != null) {
                            getAnimator().setSecondItem(child);
                            child.setIcon((Image) null);
                        }

                        Actor.attach(getAnimator(), getParent(),
                                py, px, py,
                                child, x, y, x, i, 0, (i-y)>>2);
                    }

                    child.setVisible(false);
                    getParent().fireEvent();
                    return;
                }
            }
        }
        getParent().bubbleEvent(child);

    }

    private void placeChild(Widget child) {
        // Acts only on dirty widgets, and clearDirty runs first so sizes are current before
        // positioning.
        if (child.isDirty()) {

            child.clearDirty();
            if (child instanceof ScrollableMenu) {

                Widget p = null;
                int mLeft = 2, mTop = 2, mRight = 2;
                if (getMargin() != null) {
                    mLeft = getMargin().getX();
                    mTop = getMargin().getY();
                    mRight = getMargin().getWidth();
                }
                // Slot menus sit just above the bar at the left or right margin. Other menus are
                // offset by the position of their MenuItem's parent.
                if (child == slots[0])
                    child.setPosition(mLeft, getY() - child.getHeight2() + mTop);
                else if (child == slots[1])
                    child.setPosition(getWidth2() - child.getWidth2() - mRight, getY() - child.getHeight2() + mTop);
                else {
                    p = child.getParent();

                    if (p instanceof MenuItem)
                        p = p.getParent();
                    if (p != null)
                        child.setPosition(p.getX()+child.getX(), p.getY()+child.getY());
                }

                // Keeps the bottom above the bar. Example: parent height 320, menu height 100, bar
                // height 18 and mTop 2 give y = 320-100-18+2 = 204.
                if (child.getY() + child.getHeight2() > getParent().getHeight2())
                    child.setY(getParent().getHeight2()
                            - child.getHeight2() - getHeight2() + mTop);
                if (child.getY() < 0)
                    child.setY(0);
                // A menu running past the right edge is right-aligned, or for a submenu placed
                // left of its parent menu. If that goes negative, it is right-aligned after all.
                if (child.getX() + child.getWidth2() > getParent().getWidth2()) {
                    if (p == null)
                        child.setX(getParent().getWidth2() - child.getWidth2() - mRight);
                    else
                        child.setX(p.getX() - child.getWidth2() - mRight);
                    if (child.getX() < 0)
                        child.setX(getParent().getWidth2() - child.getWidth2() - mRight);
                }
                if (child.getX() < 0)
                    child.setX(0);
            }
        }
    }

    public final void refresh() {
        if (getParent() != null) getParent().fireEvent();
    }

    public final void setLabels(String[] labels) {
        if (labels != null && labels.length >= 2)
            this.labels = labels;
    }

    /**
     * Hit areas match the painted strings: vertically from mTop to the bar's bottom, horizontally
     * the measured width from each side's margin. A hit replays the matching soft-key release.
     */
    public final void postDrag(int x, int y) {
        TextFont font;
        if ((font = getFont()) == null)
            font = TextFont.defaultFont();

        int mLeft = 2, mTop = 2, mRight = 2;
        if (getMargin() != null) {
            mLeft = getMargin().getX();
            mTop = getMargin().getY();
            mRight = getMargin().getWidth();
        }

        int lw = 0, rw = 0;
        int lh = getHeight2()-mTop;

        if ((slots[0] != null && slots[0].isVisible())
            || (slots[1] != null && slots[1].isVisible())) {
            if (labels[0] != null)
                lw = font.stringWidth(labels[0]);
            if (labels[1] != null)
                rw = font.stringWidth(labels[1]);
        } else {
            if (slots[0] != null && slots[0].getText() != null)
                lw = font.stringWidth(slots[0].getText());
            if (slots[1] != null && slots[1].getText() != null)
                rw = font.stringWidth(slots[1].getText());
        }
        if (y > mTop && y < mTop+lh) {
            if (x > mLeft && x < mLeft+lw)
                notifyReleased(-6);
            else if (x < (getWidth2()-mRight) && x > (getWidth2()-mRight-rw))
                notifyReleased(-7);
        }
    }

}
