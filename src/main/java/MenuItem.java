/**
 * One row of a ScrollableMenu.
 * <p>
 * The flags of Widget keep the state of a row: {@code isEnabled()} = can be chosen (not greyed),
 * {@code isSelected()} = is a check item, {@code isHidden()} = is checked. A row with a submenu
 * keeps it in Widget's container, and the submenu's parent is the row.
 */
public class MenuItem extends Widget {

	private boolean subMenuOpen;


	public MenuItem(String text) {
		setText(text);
	}


	public MenuItem(String name, String text, ScrollableMenu subMenu) {
		setName(name);
		setText(text);
		setSubMenu(subMenu);
	}


	public final void setSubMenu(ScrollableMenu menu) {
		// A null menu clears the container and leaves a leaf row.
		setContainer(menu);
		if (menu != null) {
			menu.setParent(this);
			// like a child of a ChildContainer: active, with its first row selected
			menu.activate();
		}
	}


	public final ScrollableMenu getSubMenu() {
		return (ScrollableMenu) getContainer();
	}


	public final ScrollableMenu getSubmenu() {
		return getSubMenu();
	}


	/** The menu this row belongs to. */
	public final ScrollableMenu getParentMenu() {
		Widget parent = getParent();
		return (parent instanceof ScrollableMenu) ? (ScrollableMenu) parent : null;
	}


	public final Object getId() {
		// The row itself is its id, so ids compare by identity.
		return this;
	}


	/** The id of the row whose submenu holds this row (null for a top menu). */
	public final Object getParentId() {
		ScrollableMenu menu = getParentMenu();
		// A menu whose parent is not a row is a top menu.
		if (menu == null || !(menu.getParent() instanceof MenuItem)) {
			return null;
		}
		return ((MenuItem) menu.getParent()).getId();
	}


	/** True while this row's submenu is open. */
	public final boolean isSubMenuOpen() {
		return subMenuOpen;
	}


	public final boolean isExpanded() {
		return subMenuOpen;
	}


	public final void setSubMenuOpen(boolean open) {
		subMenuOpen = open;
	}


	/** A check item stays open after it is toggled; any other leaf closes the menus. */
	public final boolean closesOnSelect() {
		// isSelected() marks a check item here, not a highlighted row.
		return !isSelected();
	}


	/** Ticks or clears a check item. */
	public final void setChecked(boolean checked) {
		// The tick is kept in Widget's hidden flag, as the class comment lays out.
		setHidden(checked);
	}


	/** Greys the row out (false) or lets it be chosen again (true). */
	public final void setEnabled(boolean enabled) {
		setEnabled2(enabled);
	}


	public final void setAvailable(boolean available) {
		setEnabled2(available);
	}
}
