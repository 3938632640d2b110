/*
 * A screen layer that owns four FrameData styles, a soft-key bar with left and right menus, and at
 * most one popup dialog held as its container. applyConfig configures the children, rebuilds and
 * styles the soft keys, then applies the backdrop, all while ImageCache is switched to mode 1 and
 * then back to mode 2. The backdrop comes from the skin background, else a user background image,
 * else the frame style alone, and a translucent backColor is tiled over it in paintComponent.
 * Popups open and close through showPopup and hidePopup with an optional slide, and events of
 * types 3, 4 and 5 from registered widgets go to Config.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

public final class ViewPanel extends LayerGroup implements ConfigurableAnimation, Callback2 {
	private FrameData frameStyle;
	private FrameData menuStyle;
	private FrameData dialogStyle;
	private FrameData menuBarStyle;
	private SoftKeyBar softKeys = new SoftKeyBar();
	private boolean fullScreen = false;

	/**
	 * When its top byte is below 0xFF paintComponent tints the view; 0xFF000000 means no tint.
	 */
	private int backColor = 0xFF000000;

	/**
	 * Cached tint strip, built on first paint and dropped once backColor is opaque again.
	 */
	private Image backImage = null;
	private Rect selection = null;

	protected final void deactivate() {

	}

	public ViewPanel(String id) {
		setName(id);
	}

	/**
	 * Styles are shared by reference with origin; a null origin leaves them null, so applyStyles
	 * returns at once.
	 */
	public ViewPanel(String id, ViewPanel origin) {
		setName(id);
		if (origin != null) {
			frameStyle = origin.frameStyle;

			menuStyle = origin.menuStyle;

			dialogStyle = origin.dialogStyle;
			menuBarStyle = origin.menuBarStyle;
		}

	}

	public final FrameData getConfig() {
		return frameStyle;
	}

	public final void setFrameStyle(FrameData frameStyle) {
		this.frameStyle = frameStyle;
	}

	public final void setMenuStyle(FrameData menuStyle) {
		this.menuStyle = menuStyle;
	}

	public final void setMenuBarStyle(FrameData menuBarStyle) {
		this.menuBarStyle = menuBarStyle;
	}

	public final boolean isEmpty() {
		// The view counts as busy while the soft keys have focus or a popup is open.
		if (softKeys.isFocused() || getContainer() != null) {
			return false;
		}
		return true;
	}

	public final void setDialogStyle(FrameData dialogStyle) {
		this.dialogStyle = dialogStyle;
	}

	public final void applyConfig() {
		ImageCache.setCacheMode(1);
		Enumeration e = getChildren();
		while (e.hasMoreElements()) {
			ContainerWidget child = (ContainerWidget) e.nextElement();
			if (child instanceof ConfigurableAnimation) {
				ConfigurableAnimation anim = (ConfigurableAnimation) child;
				SkinLoader.applyAttributes(anim.getConfig(), child);
				anim.applyConfig();
			}
		}

		// buildSoftKeys replaces the bar object, so it must run before styleSoftKeys styles the
		// new one.
		buildSoftKeys();
		styleSoftKeys();

		applyStyles();

		ImageCache.setCacheMode(2);
	}

	public final void applyStyles() {
		if (frameStyle == null) {
			return;
		}

		// ~ apply backdrop ~
		backColor = 0xFF000000;

		// With a skin background image, the style's own image entry is removed for the duration of
		// applyAttributes so only the skin image is set as the icon, then restored.
		if (Config.getInstance().getSkinBackground() != null && Settings.skinBackgroundMode >= 0) {
			// skin with valid image
			ImageProcessor oldData = frameStyle.groups[0];
			if (frameStyle.groups[0] != null) {
				ImageCache.removeImage(frameStyle.groups[0].getPath());
				// release backImage data
				frameStyle.groups[0] = null;
			}

			SkinLoader.applyAttributes(frameStyle, this);
			setIcon(Config.getInstance().getSkinBackground());

			setDrawMode(Settings.skinBackgroundMode);

			if (frameStyle.codesCopy != null && frameStyle.codesCopy[0] != null) {
				setBackgroundColor(frameStyle.codesCopy[0][0]);
				// alpha from codesCopy[0][1], color from codesCopy[0][2]
				backColor = ((frameStyle.codesCopy[0][1] & 0xFF) << 24);
				if (backColor != 0) {
					backColor |= (frameStyle.codesCopy[0][2] & 0xFFFFFF);
				} else {
					backColor = frameStyle.codesCopy[0][2];
				}

			}
			// restore the original image entry of the style
			frameStyle.groups[0] = oldData;
		} else if (Settings.customBackground > 0 && Settings.customBackgroundImage != null
				&& Settings.customBackgroundImage.trim().length() > 0) {
			// user specified background.
			ImageProcessor oldData = null;
			boolean overriddenImage = false;
			if (frameStyle.groups[0] != null) {
				ImageCache.removeImage(frameStyle.groups[0].getPath());
			}
			// A found image gets a temporary unscaled image entry; a missing one clears the
			// setting, makes customBackground negative so this branch is skipped next time, and
			// unhides menu item 105.
			if (ImageCache.getImage(Settings.customBackgroundImage, false) != null) {
				oldData = frameStyle.groups[0];
				overriddenImage = true;
				// override.
				frameStyle.groups[0] = new ImageProcessor();
				frameStyle.groups[0].setPath(Settings.customBackgroundImage);
				frameStyle.groups[0].setScaled(false);

			} else {
				// not found.
				Settings.customBackgroundImage = null;
				Settings.customBackground = -Math.abs(Settings.customBackground);
				MenuFactory.items[105].setHidden(false);
			}

			SkinLoader.applyAttributes(frameStyle, this);

			if (overriddenImage) {

				// customBackground is one above the draw mode, so a value of 1 selects mode 0.
				setDrawMode(Settings.customBackground - 1);

				frameStyle.groups[0] = oldData;
			}
		} else {

			SkinLoader.applyAttributes(frameStyle, this);
		}
		// Every branch that reaches here takes the selection rectangle from sectionsCopy[0].
		selection = frameStyle.sectionsCopy[0];
		setActive(true);

	}

	public final Rect getSelection() {
		return selection;
	}

	public final void notifyPressed(int keyCode) {
		// Key presses and pointer presses both report user activity before normal handling.
		TTPod.onUserActivity();
		super.notifyPressed(keyCode);
	}

	public final void postPress(int x, int y) {
		TTPod.onUserActivity();
		super.postPress(x, y);
	}

	public final void resetBackColor(int col) {
		// Restores the opaque default, so the next paint stops tinting and drops the cached strip.
		backColor = 0xFF000000;
	}

	protected final void paintComponent(Painter g) {
		super.paintComponent(g);

		if ((backColor >>> 24) < 0xff) {
			int w2;
			if (backImage == null) {
				// The strip is one sixteenth of the view height and is drawn repeatedly down the
				// view; at height 320 a 20 pixel strip is drawn 16 times.
				w2 = getHeight2() >> 4;
				backImage = PixelBuffer.createSolidImage(getWidth2(), w2, backColor);
			} else {
				w2 = backImage.getHeight();
			}
			// tile the translucent strip over the whole height
			for (int Y = 0; Y < getHeight2(); Y += w2) {
				g.drawImage(backImage, 0, Y, 0);
			}
		} else {
			backImage = null;
		}

	}

	public final boolean isFullScreen() {
		return fullScreen;
	}

	public final void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	/**
	 * Drops the view icon, menu images, soft-key menus and animator, and asks each configurable
	 * child to release its own data.
	 */
	public final void release() {
		setIcon((Image) null);
		clearMenuImages();
		softKeys.setLeftItem(null);
		softKeys.setIcon((Image) null);
		softKeys.setAnimator(null);

		Enumeration e = getChildren();
		while (e.hasMoreElements()) {
			ContainerWidget child = (ContainerWidget) e.nextElement();
			if (child instanceof ConfigurableAnimation) {
				ConfigurableAnimation anim = (ConfigurableAnimation) child;
				anim.release();
			}
		}
	}

	public final void clearMenuImages() {
		if (softKeys.getLeftItem() != null) {
			clearImages(softKeys.getLeftItem());

		}
		if (softKeys.getRightItem() != null) {
			clearImages(softKeys.getRightItem());
		}
		softKeys.setAnimator(null);
	}

	/**
	 * Walks submenus recursively so nested menus lose their images as well.
	 */
	private void clearImages(ScrollableMenu menu) {
		menu.setSelectionImage(null);

		menu.setIcon(null);
		Enumeration e = menu.elements();
		while (e.hasMoreElements()) {
			MenuItem item = (MenuItem) e.nextElement();
			if (item.getSubMenu() != null) {
				clearImages(item.getSubMenu());
			}
		}
	}

	public final void styleSoftKeys() {

		if (menuBarStyle != null) {

			SkinLoader.applyAttributes(menuBarStyle, softKeys);
			// A first section in the menu-bar style marks the bar selected; the bar is then
			// flagged for redraw.
			if (menuBarStyle.sections[0] != null) {

				softKeys.setSelected(true);
			}
			softKeys.markDirty(true);
		}

		if (menuStyle != null) {
			ScrollableMenu[] menus = new ScrollableMenu[] { softKeys.getLeftItem(), softKeys.getRightItem() };
			for (int i = 0; i < menus.length; i++) {
				applyStyleTo(menuStyle, menus[i]);
			}
		}

		if (Settings.animations) {
			softKeys.setAnimator(new SlideTransition());
		}
	}

	private void applyStyleTo(FrameData style1, ScrollableMenu menu) {
		if (menu == null || style1 == null) {
			return;
		}
		int width = menu.getWidth2();

		// The width is set to -1 during applyAttributes and restored after, so styling keeps the
		// menu's current width.
		menu.setWidth(-1);

		{

			// select template
			int type = menuStyle.type;
			// When bits 16 to 19 of the menu font setting equal 1, its low byte stands in as the
			// menu style type until the end of this method.
			int key = (Settings.menuFont >> 16) & 0xf;
			if (key == 1) {
				menuStyle.type = Settings.menuFont & 0xff;
			}

			SkinLoader.applyAttributes(style1, menu);
			// next, apply copy code if available
			menu.setWidth(width);
			ImageLayoutItem scrollBar = new ImageLayoutItem();

			menu.setScrollBar(scrollBar);

			// codesCopy holds text and selection colours at 0 and 1, scroll-bar codes at 2 to 5
			// and scroll-bar copy codes at 6 and 7; groupsCopy and countsCopy split the same way
			// between menu and scroll bar.
			if (style1.codesCopy != null) {
				FrameData style = new FrameData();
				if (style1.codesCopy != null && style1.codesCopy[0] != null) {
					menu.setSelectedTextColor(style1.codesCopy[0][0]);
					if (style1.codesCopy.length > 1 && style1.codesCopy[1] != null) {
						menu.setSelectionColor(style1.codesCopy[1][0]);
						// Two ints pack into one long, the first in the low 32 bits and the second
						// in the high; the 0xFFFFFFFFL mask stops a negative int from spreading
						// sign bits into the high half.
						menu.setSelectionGradient((style1.codesCopy[1][1] & 0xFFFFFFFFL) | (((style1.codesCopy[1][2] & 0xFFFFFFFFL)) << 32));
					}

					if (style1.codesCopy.length > 2) {
						style.codes[0] = style1.codesCopy[2];
					}
					if (style1.codesCopy.length > 3) {
						style.codes[1] = style1.codesCopy[3];
					}
					if (style1.codesCopy.length > 4) {
						style.codes[2] = style1.codesCopy[4];
					}
					if (style1.codesCopy.length > 5) {
						style.codes[3] = style1.codesCopy[5];
					}

					style.codesCopy = new int[2][];
					if (style1.codesCopy.length > 6) {
						style.codesCopy[0] = style1.codesCopy[6];
					}

					if (style1.codesCopy.length > 7) {
						style.codesCopy[1] = style1.codesCopy[7];
					}
				}

				if (style1.codes[1] != null) {
					menu.setBackgroundGradient((style1.codes[1][1] & 0xFFFFFFFFL) | (((style1.codes[1][2] & 0xFFFFFFFFL)) << 32));
				}

				if (style1.groupsCopy != null && style1.groupsCopy[0] != null) {
					menu.setSelectionImage(style1.groupsCopy[0].createImage());

					style.groupsCopy = new ImageProcessor[3];
					if (style1.groupsCopy.length > 1 && style1.groupsCopy[1] != null) {
						style.groupsCopy[0] = style1.groupsCopy[1];
					}
					if (style1.groupsCopy.length > 2 && style1.groupsCopy[2] != null) {
						style.groupsCopy[1] = style1.groupsCopy[2];
					}
					if (style1.groupsCopy.length > 3 && style1.groupsCopy[3] != null) {
						style.groupsCopy[2] = style1.groupsCopy[3];
					}
				}
				if (style1.countsCopy != null) {
					menu.setItemSpacing(style1.countsCopy[0]);
					style.countsCopy = new int[4];
					// countsCopy[0] is the item spacing and entries 1 to 4 go to the scroll bar,
					// so countsCopy needs at least five entries.
					for (int j = 0; j < 4; j++) {
						style.countsCopy[j] = style1.countsCopy[j + 1];
					}
				}

				if (style1.flagsCopy != null) {
					menu.setScrollBarVisible(style1.flagsCopy[0]);
				}

				scrollBar.setSource(style);

				SkinLoader.applyAttributes(style, scrollBar);
				scrollBar.applyConfig();
				menu.setActive(false);

			}

			// Restores the type overridden from the menu font setting above.
			menuStyle.type = type;

		}
	}

	private void setLeftMenu(ScrollableMenu menu) {
		softKeys.setLeftItem(menu);
		applyStyleTo(menuStyle, menu);

	}

	public final void setRightMenu(ScrollableMenu menu) {
		softKeys.setRightItem(menu);
		applyStyleTo(menuStyle, menu);
	}

	public final void showPopup(ListDialog popup, boolean slide) {
		if (popup != getContainer()) {
			ListDialog dialog = popup;
			ViewPanel view = this;
			// The dialog gets four fifths of the width and half the height; a 240 by 320 view
			// gives 192 by 160.
			dialog.setSize((view.getWidth2() / 5) << 2, view.getHeight2() >> 1);

			SkinLoader.applyAttributes(view.dialogStyle, dialog);
			dialog.setTheme(view.dialogStyle);
			dialog.applyConfig();
			int x = dialog.getX();
			int y = dialog.getY();

			// center the dialog when it lies completely off screen
			if (x <= -dialog.getWidth2()) {
				x = getWidth2() - dialog.getWidth2() >> 1;
			}
			if (y <= -dialog.getHeight2()) {
				y = getHeight2() - dialog.getHeight2() >> 1;
			}

			dialog.setPosition(x, y);
			boolean animate = slide;
			ListDialog menu = dialog;
			ViewPanel view2 = this;
			menu.enter(view2);

			if (animate && Navigator.getInstance().getCurrent() == view2) {
				Actor animation = new SlideTransition();

				int x0 = view2.getAbsoluteX(), y0 = view2.getAbsoluteY(), x1 = menu.getAbsoluteX(), y1 = menu.getAbsoluteY();
				int y2;

				// A dialog whose bottom reaches below the view's middle slides in from below the
				// bottom edge, otherwise from above the top, over a quarter of the distance
				// travelled.
				if (y1 + menu.getHeight2() > y0 + (view2.getHeight2() >> 1)) {
					y2 = y0 + view2.getHeight2();
				} else {
					y2 = y0 - menu.getHeight2();
				}

				animation.setFirstItem(view2);
				Actor.attach(animation, view2, y0, x0, y0,
						menu, x1, y2, x1, y1, 0, Math.abs(y1 - y2) >> 2);
			}

			// The dialog becomes the container only after the animation is attached; fireEvent
			// then notifies listeners.
			view2.setContainer(menu);
			menu.setActive(true);
			view2.fireEvent();
		}
	}

	public final void hidePopup(boolean slide) {
		if ((getContainer() instanceof ListDialog)) {
			ListDialog dialog = (ListDialog) getContainer();
			setContainer(null);
			if (slide && Navigator.getInstance().getCurrent() == this) {
				Actor animation = new SlideTransition();

				int x0 = getAbsoluteX(), y0 = getAbsoluteY(), x1 = dialog.getAbsoluteX(), y1 = dialog.getAbsoluteY();
				int y2;

				// The dialog slides out toward the nearer edge, chosen from its top against the
				// view's middle.
				if (y1 > y0 + (getHeight2() >> 1)) {
					y2 = y0 + getHeight2();
				} else {
					y2 = y0 - dialog.getHeight2();
				}
				animation.setSecondItem(dialog);
				dialog.setIcon((Image) null);

				Actor.attach(animation, this, y0, x0, y0,
						dialog, x1, y1, x1, y2, 0, Math.abs(y2 - y1) >> 2);
			}
			dialog.setActive(false);
			dialog.exit();
			fireEvent();
		}
	}

	/**
	 * Unlike hidePopup, this closes the dialog without animation and fires no event.
	 */
	public final void closePopup() {
		if ((getContainer() instanceof ListDialog)) {
			ListDialog dialog = (ListDialog) getContainer();
			setContainer(null);

			dialog.setActive(false);
			dialog.exit();

		}
	}

	public final ListDialog getPopup() {
		return (getContainer() instanceof ListDialog) ? (ListDialog) getContainer() : null;
	}

	public final void buildSoftKeys() {
		Widget oldRightMenu = null;
		if (softKeys != null) {
			oldRightMenu = softKeys.getRightItem();
			// The old bar is discarded; only its right menu's name and listeners carry over to the
			// new one.
			softKeys = null;
		}
		softKeys = new SoftKeyBar();
		// Labels come from entries 2 and 3 of LyricsReader.lines.
		softKeys.setLabels(new String[] { LyricsReader.lines[2], LyricsReader.lines[3] });

		// Full-screen views get the main menu, listened to by Config, on the left; others get the
		// return menu.
		if (fullScreen) {
			ScrollableMenu mainMenu = MenuFactory.getMenu("MAIN");
			mainMenu.addListener(Config.getInstance());
			setLeftMenu(mainMenu);
		} else {
			setLeftMenu(MenuFactory.getMenu("RETN"));
		}
		if (oldRightMenu != null) {
			// rebuild the previous right-hand menu by its name
			ScrollableMenu rightMenu = MenuFactory.getMenu(oldRightMenu.getName());
			rightMenu.setListeners(oldRightMenu.getListeners());
			setRightMenu(rightMenu);
		} else {
			setRightMenu(MenuFactory.getMenu("EXIT"));

		}

		softKeys.addListener(Config.getInstance());
		setScene(softKeys);
	}

	public final void setProperty(String key, Object val) {
		if (val instanceof ContainerWidget) {
			ContainerWidget menu = (ContainerWidget) val;
			// Widget values get this view as a listener, so their messages reach onEvent.
			menu.addListener(this);

		}
		super.setProperty(key, val);
	}

	public final void onEvent(PixelBuffer msg) {
		// Only message types 3, 4 and 5 are forwarded to Config; all others are ignored here.
		if (msg.getType() == 5 || msg.getType() == 3 || msg.getType() == 4) {
			Config.getInstance().handleEvent(msg);
		}
	}

	protected final void onEnter() {
		// Entering the view counts as user activity too.
		TTPod.onUserActivity();
		super.onEnter();
	}

}
