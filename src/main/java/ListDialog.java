/**
 * Shows a popup panel with an optional title line and a scrollable list of text lines, with up to
 * two soft-key buttons on a SoftKeyBar scene beneath. setButtons decides which of three menu items
 * fill the left and right slots, and onEvent turns a pressed item into result 1, 2 or 3, hides the
 * popup through a ViewPanel parent and posts the dialog as an event. render wraps any message from
 * setMessage into lines at the current width, then lays out the title, the lines and the scroll
 * bar. applyConfig rebuilds the buttons and, when setTheme supplied a theme, takes colors, fonts,
 * bounds and scroll bar settings from it. UP and DOWN keys move scrollOffset within limits that
 * use the visibleCount from the last render.
 */
public final class ListDialog extends LayerGroup implements ConfigurableAnimation, Callback2 {

	private int color = 0xFF;
	private TextFont font;

	private String rawText = null;

	private String[] items;
	private int padding = 2;			// 行间距
	private int alignment = Painter.ANCHOR_CENTER;
	/**
	 * Index of the first drawn line; setItems and setMessage reset it to 0, and notifyPressed
	 * keeps it between 0 and items.length - visibleCount.
	 */
	private int scrollOffset;		// 滚动偏移
	/**
	 * Number of lines that fit, recomputed on each render; scrolling limits use the value from the
	 * last render.
	 */
	private int visibleCount;		// 当前显示的文本行

	private ScrollableMenu[] buttons = new ScrollableMenu[] {new ScrollableMenu("Ok"), new ScrollableMenu("Отмена")};
	/**
	 * Raw mode passed to setButtons, kept so applyConfig can rebuild the same layout; forced to 0
	 * for any value outside 1..5.
	 */
	private int buttonMode = 0;		// 按钮模式
	/**
	 * Set to 0 by setButtons and postPress, and to 1, 2 or 3 by onEvent.
	 */
	private int result = -1;		// 点哪个按钮
	private boolean autoClose = true;
	private FrameData theme;

	private ImageLayoutItem lScrollBar = new ImageLayoutItem();
	/**
	 * The scene must be set before setButtons, because setButtons casts getScene() to SoftKeyBar.
	 */
	public ListDialog(String title, String text, String[] items, int buttons) {
		setName(title);
		setText(text);
		this.items = items;

		SoftKeyBar scene = new SoftKeyBar();
		setScene(scene);

		setButtons(buttons);

		setFont(SkinLoader.decodeFont(16));
	}

	public final void setButtons(int buttons) {
		// Fresh items on every call; onEvent matches pressed items by identity against this array,
		// so the scene must hold these same objects.
		this.buttons = new ScrollableMenu[] {
				new ScrollableMenu(LyricsReader.lines[1]),
				new ScrollableMenu(LyricsReader.lines[3]),
				new ScrollableMenu("Еще...")
		};
		SoftKeyBar scene = (SoftKeyBar) getScene();

		// 未占用的按钮重置为null
		scene.setLeftItem(null);
		scene.setRightItem(null);

		// Dropped first so that only modes that place a button register again below; mode 0 leaves
		// the dialog unregistered.
		scene.removeListener(this);

		scene.setVisible(true);

		buttonMode = buttons;
		// Modes: 1 left=[0]; 2 right=[1]; 3 left=[0], right=[1]; 4 left=[0], right=[2]; 5
		// left=[2], right=[1]; anything else hides the bar.
		if (buttons == 1) { 			// 单个按钮
			scene.setLeftItem(this.buttons[0]);
			scene.addListener(this);
		} else if (buttons == 2) {		// 单个按钮
			scene.setRightItem(this.buttons[1]);
			scene.addListener(this);
		} else if (buttons == 3) {		// 两个按钮
			scene.setLeftItem(this.buttons[0]);
			scene.setRightItem(this.buttons[1]);
			scene.addListener(this);
		} else if (buttons == 4) {		// 两个按钮
			scene.setLeftItem(this.buttons[0]);
			scene.setRightItem(this.buttons[2]);
			scene.addListener(this);
		} else if (buttons == 5) {		// 两个按钮
			scene.setLeftItem(this.buttons[2]);
			scene.setRightItem(this.buttons[1]);
			scene.addListener(this);
		} else {						// 默认为没有按钮
			scene.setVisible(false);
			buttonMode = 0;
		}

		result = 0;
	}

	public final void render(Painter g) {

		// Wrapping waits until render because the width is known here; 4 pixels leave a 2-pixel
		// margin on each side.
		if (items == null && rawText != null) {
			items = StringUtil.wrapText(rawText, getFont(), getWidth2() - 4);
			rawText = null;
		}

		super.render(g);

		int y = 2;
		String text = getText();
		if (text != null) {
			TextFont layout = font;
			if (layout == null)
				layout = TextFont.defaultFont();
			g.setColor(color);
			int x = getWidth2() >> 1;
			g.setFont(layout);
			g.drawString(text, x, 2, Painter.ANCHOR_TOP | Painter.ANCHOR_CENTER);
			y += layout.getHeight() + padding;
		}

		Widget scene = getScene();
		int sceneHeight = 0;
		if (scene != null) {
			TextFont layout = scene.getFont();
			if (layout == null)
				layout = TextFont.defaultFont();

			// Space kept free at the bottom for the soft-key bar, its font height plus 2.
			sceneHeight = layout.getHeight() + 2;
		}

		if (items != null) {
			TextFont layout = getFont();
			if (layout == null)
				layout = TextFont.defaultFont();
			int lineHeight = layout.getHeight() + padding;
			// Example: height 100, y 20 after a 16-pixel title, sceneHeight 18, lineHeight 18
			// gives (100 - 20 - 18) / 18 = 3 lines.
			visibleCount = (getHeight2() - y - sceneHeight) / lineHeight;

			// The bar appears only when lines overflow, and its maximum equals the number of
			// hidden lines.
			if (items.length - visibleCount > 0) {
				lScrollBar.setVisible(true);
				lScrollBar.setBounds(
						getWidth2() - lScrollBar.getWidth2() - 2,
						y,
						5,
						getHeight2() - sceneHeight - y);
				lScrollBar.setMaxValue(items.length - visibleCount);
				lScrollBar.setValue(scrollOffset);
			} else {
				lScrollBar.setVisible(false);
			}

			// Lines left after the offset, capped at what fits.
			int len = items.length - scrollOffset;
			if (len > visibleCount)
				len = visibleCount;

			// Centers the block vertically; example: 62 free pixels and 2 lines of 18 add (62 -
			// 36) >> 1 = 13, and the result is never negative.
			y += Math.max((getHeight2() - y - sceneHeight - lineHeight * len) >> 1, 0);

			g.setFont(layout);
			g.setColor(getTextColor());
			int x = 2;
			if (alignment == Painter.ANCHOR_CENTER) {
				x = getWidth2() >> 1;
			} else if (alignment == Painter.ANCHOR_RIGHT) {
				x = getWidth2() - 2;
			} else {
				// Any alignment other than center or right is stored back as left, drawn from x =
				// 2.
				alignment = Painter.ANCHOR_LEFT;
			}
			for (int i = scrollOffset; i < scrollOffset + len; i++) {
				// A null entry ends drawing early.
				if (items[i] == null)
					break;
				g.drawString(items[i], x, y, Painter.ANCHOR_TOP | alignment);
				y += lineHeight;
			}
		}

		if (lScrollBar.isVisible()) {
			// Saves the clip, draws the bar in its own coordinates at its origin, then undoes the
			// translation and restores the clip.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			g.translate(lScrollBar.getX(), lScrollBar.getY());
			g.clipRect(0, 0, lScrollBar.getWidth2(), lScrollBar.getHeight2());
			lScrollBar.paint(g);
			g.translate(-lScrollBar.getX(), -lScrollBar.getY());
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	public final boolean isAutoClose() {
		return autoClose;
	}

	public final void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public final void setAutoClose(boolean enabled) {
		this.autoClose = enabled;
	}

	// 0:... 1:ok 2:cancel
	public final int getResult() {
		// A result of 3 means the third item was pressed.
		return result;
	}

	/**
	 * A pressed value matching none of the three items leaves result unchanged; the event is
	 * posted only when the parent is a ViewPanel, and result 3 never hides the popup.
	 */
	public final void onEvent(PixelBuffer param) {
		if (param.getValue() == buttons[0]) {
			result = 1;
		} else if (param.getValue() == buttons[1]) {
			result = 2;
		} else if (param.getValue() == buttons[2]) {
			result = 3;
		}

		if (result > 0) {
			Widget parent = getParent();
			if (parent instanceof ViewPanel) {
				if (result != 3 && autoClose) {
					((ViewPanel) parent).hidePopup(Settings.animations);
				}

				postEvent(this);
			}
		}
	}

	protected final void enter(ViewPanel window) {
		// The parent is set before activation; exit clears it, which makes fireEvent do nothing
		// afterwards.
		setParent(window);
		activate();
	}

	protected final void exit() {
		setParent(null);
		deactivate();
	}

	public final FrameData getConfig() {
		return theme;
	}

	public final void applyConfig() {
		// Buttons are rebuilt even when no theme is set.
		setButtons(buttonMode);

		if (theme == null)
			return;

		FrameData params = new FrameData();

		SoftKeyBar scene = (SoftKeyBar) getScene();
		scene.setBackgroundColor(0xFF000000);

		// apply codes and counts and set font
		if (theme.codesCopy != null) {
			// codesCopy[0][0] gives the title color, and codesCopy[1][0] the soft-key text color.
			if (theme.codesCopy[0] != null) {
				color = theme.codesCopy[0][0];
			}
			if (theme.codesCopy.length > 1 && theme.codesCopy[1] != null) {
				int border = theme.codesCopy[1][0];
				scene.setTextColor(border);
			}
		}

		if (theme.countsCopy != null) {
			// countsCopy layout: [0] title font, [1] soft-key font, [2..5] copied into the scroll
			// bar's counts, so at least 6 entries are read.
			font = SkinLoader.decodeFont(theme.countsCopy[0]);
			scene.setFont(SkinLoader.decodeFont(theme.countsCopy[1]));
			params.countsCopy = new int[4];
			for (int i = 0; i < 4; i++) {
				params.countsCopy[i] = theme.countsCopy[i + 2];
			}
		}

		int width = getWidth2();
		int height = getHeight2();

		setPosition(-width, -height);

		// Fallback size comes from the icon region, then the icon, or else the current size.
		if (getIcon() != null) {
			if (getIconRegion() != null) {
				width = getIconRegion().getWidth();
				height = getIconRegion().getHeight();
			} else {
				width = getIcon().getWidth();
				height = getIcon().getHeight();
			}
		}

		// Without theme section 0, the dialog sits at the negative of its own size; any size still
		// not positive takes the fallback.
		if (theme.sections[0] != null) {
			copyBounds(theme.sections[0]);
		} else {
			setBounds(-width, -height, width, height);
		}

		if (getWidth2() <= 0)
			setWidth(width);
		if (getHeight2() <= 0)
			setHeight(height);

		// Entries 2..5 go to the scroll bar's codes and entries 6 and 7 to its codesCopy, each
		// only if present.
		if (theme.codesCopy != null) {
			if (theme.codesCopy.length > 2)
				params.codes[0] = theme.codesCopy[2];
			if (theme.codesCopy.length > 3)
				params.codes[1] = theme.codesCopy[3];
			if (theme.codesCopy.length > 4)
				params.codes[2] = theme.codesCopy[4];
			if (theme.codesCopy.length > 5)
				params.codes[3] = theme.codesCopy[5];
			params.codesCopy = new int[2][];
			if (theme.codesCopy.length > 6)
				params.codesCopy[0] = theme.codesCopy[6];
			if (theme.codesCopy.length > 7)
				params.codesCopy[1] = theme.codesCopy[7];
		}

		if (theme.groupsCopy != null) {
			// [0] is SelectBackground; the scroll bar takes ScrollHandle, ScrollButton1, ScrollButton2
			params.groupsCopy = new ImageProcessor[3];
			// Theme groups 1..3 become scroll bar groups 0..2.
			for (int i = 1; i < theme.groupsCopy.length && i <= 3; i++) {
				params.groupsCopy[i - 1] = theme.groupsCopy[i];
			}
		}

		// The scroll bar is configured only after params is fully built.
		lScrollBar.setSource(params);
		SkinLoader.applyAttributes(params, lScrollBar);
		lScrollBar.applyConfig();
	}

	public final void release() {
		setIcon(null);
	}

	public final void setTheme(FrameData theme) {
		this.theme = theme;
	}

	public final String[] getItems() {
		return items;
	}

	public final void setItems(String[] items) {
		this.items = items;
		scrollOffset = 0;
	}

	public final void setMessage(String text) {
		// A null items list makes the next render wrap this text.
		this.rawText = text;
		items = null;
		scrollOffset = 0;
	}

	public final void notifyReleased(int keyCode) {
		// Key -205 acts as a press on the left item in modes 1, 3, 4 and 5, which have one.
		if (keyCode == -205 & buttonMode != 0 && buttonMode != 2) {
			onEvent(new PixelBuffer(((SoftKeyBar) getScene()).getLeftItem()));
		} else {
			super.notifyReleased(keyCode);
		}
	}

	public final void fireEvent() {
		// Events are suppressed while the dialog has no parent.
		if (getParent() == null) {
			return;
		} else {
			super.fireEvent();
		}
	}

	public final void postPress(int x, int y) {
		result = 0;
		super.postPress(x, y);
	}

	public final void notifyPressed(int keyCode) {
		super.notifyPressed(keyCode);

		if (items != null) {
			// An event fires only when the offset actually changed; example: with 10 items and 3
			// visible, DOWN at 7 clamps back to 7 and fires nothing.
			if (keyCode == -201) {		// UP
				scrollOffset--;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				} else {
					fireEvent();
				}
				return;
			} else if (keyCode == -202) { 	// DOWN
				scrollOffset++;
				if (scrollOffset > items.length - visibleCount) {
					scrollOffset = Math.max(0, items.length - visibleCount);
				} else {
					fireEvent();
				}
				return;
			}
		}
	}

	public final boolean advanceFrame() {
		return super.advanceFrame();
	}
}
