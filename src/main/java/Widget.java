/*
 * Holds the state of a screen element: bounds relative to its parent, colours, border shape, an
 * optional icon, free-form properties and listeners. paintComponent draws, in order, the
 * background or icon, the border and a drop shadow, each skipped when its colour's top byte is
 * 255; paint and render are overridable layers over it. Key and pointer notifications are wrapped
 * in PixelBuffer objects and handed to a ListenerDispatcher, which is created only when the first
 * listener is added. The dirty flag is raised by changes to text, font and size and cleared only
 * through clearDirty, and bubbleEvent walks up the parent chain.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class Widget
{
  private boolean visible = true;
  private boolean enabled = true;
  private boolean selected;
  private boolean focused;
  private boolean hidden;
  /**
   * Starts true; setText, setFont, copyBounds, setWidth, setHeight, setSize, setBounds and
   * markDirty raise it, while moves by setX, setY or setPosition do not.
   */
  private boolean dirty = true;
  private boolean active;
  private String text;
  private String name;
  /**
   * The x and y in bounds are offsets from this parent; getAbsoluteX and getAbsoluteY add them up
   * along the chain, and bubbleEvent follows it.
   */
  private Widget parent;
  private Widget container;
  private Rect bounds = new Rect();
  private Rect clipBounds;
  private Image icon;
  private Rect iconRegion;
  private int drawMode;
  private Rect margin;
  /**
   * Created on the first non-null setProperty and dropped again when its last key is removed.
   */
  private Hashtable properties;
  private ListenerDispatcher listeners;
  private int textColor;
  private int backgroundColor = 16777215;
  private int borderColor = -16777216;
  private int shadowColor = -16777216;
  private int disabledColor = 13947080;
  private TextFont font;
  private int borderStyle;
  private int arcWidth;
  private int arcHeight;
  private Actor animator;
  /**
   * Point of the last press, sent by postRelease as the start of the gesture and then replaced by
   * the release point.
   */
  private int[] position = new int[2];

  public final Actor getAnimator()
  {
    return this.animator;
  }

  /**
   * Only 0 and Painter.ANCHOR_HCENTER are kept; any other style is stored as 0. The value goes to
   * setStrokeStyle when the border is drawn.
   */
  public final void setBorderStyle(int style)
  {
    this.borderStyle = style;
    if ((style == 0) || (style == Painter.ANCHOR_HCENTER)) {
      return;
    }
    this.borderStyle = 0;
  }

  public final int getArcWidth()
  {
    return this.arcWidth;
  }

  public final void setArcWidth(int arcWidth)
  {
    this.arcWidth = arcWidth;
  }

  public final int getArcHeight() {
    return this.arcHeight;
  }

  public final void setArcHeight(int arcHeight) {
    this.arcHeight = arcHeight;
  }

  public final int getDrawMode() {
    return this.drawMode;
  }

  public final void setDrawMode(int drawMode) {
    this.drawMode = drawMode;
  }

  public final int getShadowColor() {
    return this.shadowColor;
  }

  public final void setShadowColor(int color) {
    this.shadowColor = color;
  }

  public final Rect getIconRegion() {
    return this.iconRegion;
  }

  public final void setIconRegion(Rect iconRegion) {
    this.iconRegion = iconRegion;
  }

  public final void setAnimator(Actor animator) {
    this.animator = animator;
  }

  public final int getDisabledColor() {
    return this.disabledColor;
  }

  public final void setMargin(Rect margin) {
    this.margin = margin;
  }

  public final Rect getMargin() {
    return this.margin;
  }

  public boolean advanceFrame() {
    return true;
  }

  public final String getText() {
    return this.text;
  }

  public void setText(String text) {
    this.text = text;
    this.dirty = true;
  }

  public final String getName() {
    return this.name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final int getBorderColor() {
    return this.borderColor;
  }

  public final void setBorderColor(int borderColor) {
    this.borderColor = borderColor;
  }

  public final int getTextColor() {
    return this.textColor;
  }

  public final void setTextColor(int textColor) {
    this.textColor = textColor;
  }

  public final int getBackgroundColor() {
    return this.backgroundColor;
  }

  public final void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public final Image getIcon() {
    return this.icon;
  }

  public void setIcon(Image icon) {
    this.icon = icon;
  }

  public final TextFont getFont() {
    return this.font;
  }

  public void setFont(TextFont font) {
    this.font = font;
    this.dirty = true;
  }

  public final Rect getClipBounds() {
    return this.clipBounds;
  }

  public final void clearClipBounds(Rect clipBounds) {
    this.clipBounds = null;
  }

  public final boolean isVisible() {
    return this.visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final void setEnabled2(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isSelected() {
    return this.selected;
  }

  public final void setSelected(boolean selected) {
    this.selected = selected;
  }

  public final boolean isFocused() {
    return this.focused;
  }

  public void setFocused(boolean focused) {
    this.focused = focused;
  }

  public final boolean isHidden() {
    return this.hidden;
  }

  public final void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  protected Widget getParent() {
    return this.parent;
  }

  protected void setParent(Widget parent) {
    this.parent = parent;
  }

  protected Widget getContainer() {
    return this.container;
  }

  protected final void setContainer(Widget container) {
    this.container = container;
  }

  public final boolean isDirty() {
    return this.dirty;
  }

  public final Rect getBounds() {
    return this.bounds;
  }

  public final void copyBounds(Rect rect) {
    if (rect != null) {
      this.bounds.setX(rect.getX());
      this.bounds.setY(rect.getY());
      this.bounds.setWidth(rect.getWidth());
      this.bounds.setHeight(rect.getHeight());
      this.dirty = true;
    }
  }

  public final void clearProperties(Hashtable properties) {
    this.properties = null;
  }

  public final boolean isActive()
  {
    return this.active;
  }

  public final void setActive(boolean active) {
    this.active = active;
  }

  public final int getX() {
    return this.bounds.getX();
  }

  public final int getY() {
    return this.bounds.getY();
  }

  public final int getWidth2() {
    return this.bounds.getWidth();
  }

  public final int getHeight2() {
    return this.bounds.getHeight();
  }

  public final void setX(int x) {
    this.bounds.setX(x);
  }

  public final void setY(int y) {
    this.bounds.setY(y);
  }

  /**
   * Adds each ancestor's x to this one: a widget at x 5 inside a parent at 10 inside a root at 3
   * returns 18.
   */
  public int getAbsoluteX() {
    if (this.parent == null) {
      return this.bounds.getX();
    }
    return this.parent.getAbsoluteX() + this.bounds.getX();
  }

  public int getAbsoluteY() {
    if (this.parent == null) {
      return this.bounds.getY();
    }
    return this.parent.getAbsoluteY() + this.bounds.getY();
  }

  public final void setWidth(int width) {
    this.bounds.setWidth(width);
    this.dirty = true;
  }

  public final void setHeight(int height) {
    this.bounds.setHeight(height);
    this.dirty = true;
  }

  public final void setSize(int width, int height) {
    this.bounds.setWidth(width);
    this.bounds.setHeight(height);
    this.dirty = true;
  }

  /**
   * Unlike the size setters, moving does not mark the widget dirty.
   */
  public final void setPosition(int x, int y) {
    this.bounds.setX(x);
    this.bounds.setY(y);
  }

  public final void setBounds(int x, int y, int width, int height) {
    this.bounds.setX(x);
    this.bounds.setY(y);
    this.bounds.setWidth(width);
    this.bounds.setHeight(height);
    this.dirty = true;
  }

  protected void clearDirty() {
    this.dirty = false;
  }

  public final void markDirty(boolean dirty) {
    this.dirty = true;
  }

  public final Object getProperty(String key) {
    if (this.properties == null) {
      return null;
    }
    return this.properties.get(key);
  }

  /**
   * A null value removes the key; with no table yet it does nothing, so getProperty keeps
   * returning null without allocating.
   */
  public void setProperty(String key, Object value)
  {
    if (this.properties == null) {
      if (value == null) {
        return;
      }
      this.properties = new Hashtable();
    }
    if (value == null) {
      this.properties.remove(key);
      // Dropping the empty table returns the widget to its state before any property was set.
      if (this.properties.size() == 0) {
        this.properties = null;
      }
    }
    else {
      this.properties.put(key, value);
    }
  }

  /**
   * Draws at 0,0 with the widget's width and height, that is in the widget's own coordinates
   * rather than its absolute position.
   */
  protected void paintComponent(Painter g)
  {
    // a colour whose top byte is 0xFF is not drawn
    if (this.backgroundColor >>> 24 != 255)
    {
      if (this.icon == null) {
        g.setColor(this.backgroundColor);
        g.fillRoundRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight(), this.arcWidth, this.arcHeight);
      }
      else
      {
        // With an icon the fill happens only when the top byte is 0, so other top-byte values
        // below 255 draw the icon without the fill.
        if (this.backgroundColor >>> 24 == 0) {
          g.setColor(this.backgroundColor);
          g.fillRoundRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight(), this.arcWidth, this.arcHeight);
        }
        int w;
        int h;
        // 1 centres the icon, 2 tiles it, anything else draws it at the origin
        switch (this.drawMode)
        {
        case 1:
        {
          // Halves with a shift: a width of 101 gives 50, and the icon is anchored there with the
          // centre and vertical-centre anchors.
          int x = this.bounds.getWidth() >> 1;
          int y = this.bounds.getHeight() >> 1;
          int flags = Painter.ANCHOR_CENTER | Painter.ANCHOR_VCENTER;
          if (this.iconRegion == null) {
            g.drawImage(this.icon, x, y, flags);
          }
          else {
            g.drawImageRegion(this.icon, this.iconRegion.getX(), this.iconRegion.getY(), this.iconRegion.getWidth(), this.iconRegion.getHeight(), 0, x, y, flags);
          }
          break;
        }
        // Tiles from the top-left in steps of the image size, or of the region size when a region
        // is set; the last row and column may reach past the bounds.
        case 2:
          if (this.iconRegion == null) {
            w = this.icon.getWidth();
            h = this.icon.getHeight();
            for (int x = 0; x < this.bounds.getWidth(); x += w) {
              for (int y = 0; y < this.bounds.getHeight(); y += h)
                g.drawImage(this.icon, x, y, 0);
            }
          }
          else {
            w = this.iconRegion.getWidth();
            h = this.iconRegion.getHeight();
            for (int x = 0; x < this.bounds.getWidth(); x += w) {
              for (int y = 0; y < this.bounds.getHeight(); y += h)
                g.drawImageRegion(this.icon, this.iconRegion.getX(), this.iconRegion.getY(), this.iconRegion.getWidth(), this.iconRegion.getHeight(), 0, x, y, 0);
            }
          }
          break;
        default:
          if (this.iconRegion == null)
            g.drawImage(this.icon, 0, 0, 0);
          else
            g.drawImageRegion(this.icon, this.iconRegion.getX(), this.iconRegion.getY(), this.iconRegion.getWidth(), this.iconRegion.getHeight(), 0, 0, 0, 0);
        }
      }
    }
    if (this.borderColor >>> 24 != 255) {
      g.setColor(this.borderColor);
      g.setStrokeStyle(this.borderStyle);
      // Width and height are reduced by one so the outline stays inside the bounds, and positive
      // arcs by one to match; the stroke style is reset to 0 afterwards for later drawing.
      g.drawRoundRect(0, 0, this.bounds.getWidth() - 1, this.bounds.getHeight() - 1, this.arcWidth > 0 ? this.arcWidth - 1 : 0, this.arcHeight > 0 ? this.arcHeight - 1 : 0);

      g.setStrokeStyle(0);
    }
    // The shadow is two strips two pixels thick, right of and below the bounds, starting four
    // pixels in: for a 40 by 20 widget they cover x 40..41, y 4..21 and x 4..41, y 20..21.
    if (this.shadowColor >>> 24 != 255) {
      int x = g.getClipX();
      int y = g.getClipY();
      int w = g.getClipWidth();
      int h = g.getClipHeight();
      // widen the clip so the shadow outside the bounds is visible
      g.setClip(x, y, w + 3, h + 3);

      g.setColor(this.shadowColor);
      g.fillRect(this.bounds.getWidth(), 4, 2, this.bounds.getHeight() - 2);
      g.fillRect(4, this.bounds.getHeight(), this.bounds.getWidth() - 2, 2);

      // The saved clip is restored so the widening does not reach later drawing.
      g.setClip(x, y, w, h);
    }
  }

  protected void paint(Painter g) {
    paintComponent(g);
  }

  public void render(Painter g) {
    paint(g);
  }

  /**
   * Key events carry type 0 for press, 1 for release and 2 for repeat; pointer events use 3 to 5.
   */
  public void notifyPressed(int keyCode) {
    postKeyEvent(keyCode, 0);
  }

  public void notifyReleased(int keyCode) {
    postKeyEvent(keyCode, 1);
  }

  public void notifyRepeated(int keyCode) {
    postKeyEvent(keyCode, 2);
  }

  /**
   * The press point is stored so postRelease can report where the gesture began.
   */
  public void postPress(int x, int y) {
    this.position = new int[] { x, y };
    postPointEvent(this.position, 3);
  }

  public void postDrag(int x, int y) {
    postPointEvent(new int[] { x, y }, 4);
  }

  public void postRelease(int x, int y) {
    // Release events carry four numbers, end point then start point: a press at 10,20 and a
    // release at 30,25 send {30, 25, 10, 20}.
    postPointEvent(new int[] { x, y, this.position[0], this.position[1] }, 5);

    this.position = new int[] { x, y };
  }

  protected void activate()
  {
    this.active = true;
    onActivate();
  }

  /**
   * Dropping the parent cuts the widget from its chain, so afterwards getAbsoluteX returns the
   * local x and bubbleEvent stops here; onDeactivate runs after the state is reset.
   */
  protected void deactivate()
  {
    this.parent = null;
    this.icon = null;
    this.active = false;
    onDeactivate();
  }

  public void fireEvent()
  {
    bubbleEvent(this);
  }

  /**
   * The base version only forwards up the chain with the original source kept, so the event
   * reaches the topmost ancestor; subclasses can override this to act on the event on its way up.
   */
  protected void bubbleEvent(Widget sourceWidget) {
    Widget parentWidget = getParent();
    if (parentWidget != null)
      parentWidget.bubbleEvent(sourceWidget);
  }

  protected void onEnter()
  {
  }

  protected void onExit() {
  }

  protected void onActivate() {
  }

  protected void onDeactivate() {
  }

  /**
   * Nothing is built or sent when no listener was ever added; the key and pointer helpers below
   * follow the same rule.
   */
  protected final void postEvent(Widget sourceWidget)
  {
    if (this.listeners != null)
      this.listeners.dispatchEvent(new PixelBuffer(sourceWidget));
  }

  private void postKeyEvent(int keyCode, int eventType)
  {
    if (this.listeners != null)
      this.listeners.dispatchEvent(new PixelBuffer(this, keyCode, eventType));
  }

  private void postPointEvent(int[] coords, int eventType)
  {
    if (this.listeners != null)
      this.listeners.dispatchEvent(new PixelBuffer(this, coords, eventType));
  }

  /**
   * The dispatcher is created on the first listener and then reused for later ones.
   */
  public void addListener(Callback2 listener)
  {
    if (this.listeners == null) {
      this.listeners = new ListenerDispatcher();
    }
    this.listeners.addListener(listener);
  }

  public void removeListener(Callback2 listener) {
    if (this.listeners != null)
      this.listeners.removeListener(listener);
  }

  public final ListenerDispatcher getListeners()
  {
    return this.listeners;
  }

  /**
   * Replaces the whole dispatcher; passing null makes every event post below a no-op.
   */
  public final void setListeners(ListenerDispatcher listeners) {
    this.listeners = listeners;
  }
}
