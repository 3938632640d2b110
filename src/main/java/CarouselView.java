/*
 * Draws a vertical list of LabeledImage items held in a ChildContainer, with a highlighted
 * selected row, an optional scroll bar on the right, optional zero-padded numbers and a marquee
 * for the selected item's text that is too wide. Key codes -201 and -202 move the selection by one
 * item, -203 and -204 move it by a page, and releasing -205 activates the item; a touch drag
 * either pages or picks a row. Each selection change sets up a slide (scrollOffset, pendingIndex,
 * animTarget) that advanceFrame then steps toward zero once per frame; while no slide is running,
 * it steps the text offsets instead. clearDirty recomputes visibleCount and the highlight image,
 * and paint lays out each row's bounds, which postDrag later uses for hit testing. Listeners
 * receive selectionChanged with the old and new indices.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CarouselView extends ContainerWidget {
   private ChildContainer items = new ChildContainer();
   private LabeledImage focusItem;
   // fields
   private int mode;
   private int selectionColor = 0;
   private int selectedTextColor = 0xFFFFFF;
   /**
    * A negative value means no gradient. Otherwise the low 32 bits are the second colour and bits
    * 32 to 39 are the last argument to createGradientImage.
    */
   private long selectionGradient = -1;
   private Image selectionImage = null;
   /**
    * True only while an image given through setSelectionImage is in place; when false, clearDirty
    * regenerates selectionImage on every layout.
    */
   private boolean hasSelectionImage = false;
   // fields for item scrolling
   private int scrollIndex;
   private int visibleCount;
   /**
    * Old first row that painting starts from during a downward slide; -1 when there is none.
    */
   private int pendingIndex = -1;
   /**
    * Number of rows painted during a slide; values of 0 or less mean visibleCount.
    */
   private int animTarget = -1;
   /**
    * Pixel shift added to every row's y; advanceFrame moves it toward 0 by scrollStep each frame.
    */
   private int scrollOffset;
   private int scrollStep = 3;
   private boolean animating = false;
   /**
    * -1 stops the marquee and unregisters the view, 1 scrolls left and wraps, 2 scrolls right and
    * wraps, and any other value bounces back and forth.
    */
   private int scrollDirection = 0;
   /**
    * Pixels by which the selected item's text is wider than its space; textScroll runs between 0
    * and its negative.
    */
   private int maxTextScroll;
   private int textScroll;
   private int scrollSpeed = 1;
   /**
    * Same overflow for the label line of the large layout, which drives textOffset.
    */
   private int textScrollLimit;
   private int textOffset;
   private long lastTextTick;
   private long lastTick;
   /**
    * Milliseconds the marquee pauses at each end, while repeatDelay is the least time between two
    * steps.
    */
   private long holdDelay = 5000;
   private long repeatDelay = 50;
   private boolean textReverse = false;
   private boolean reverse = false;
   private boolean textPaused = false;
   private boolean paused;
   private Slider scrollBar = new Slider();
   private boolean scrollBarVisible = true;
   private Image selectorImage;
   private Image altSelectorImage;
   private Vector pendingEvents = new Vector();
   private Vector listeners2 = new Vector();
   private boolean showIndices = false;
   private int itemGap = 2;
   private boolean largeLayout = true;
   private boolean showExtras = false;
   /**
    * Press point, read and cleared by the first postDrag after a press.
    */
   private int[] dragStart = null;
   private boolean dragging = false;
   
   public final void setItemGap(int i) {
      this.itemGap = i;
   }

   public final void setSelectionGradient(long gradient) {
      this.selectionGradient = gradient;
   }

   public final void setSelectionImage(Image image) {
      if (image != null) hasSelectionImage = true; else hasSelectionImage = false;
      this.selectionImage = image;
   }

   public final void setShowIndices(boolean showIndices) {
      this.showIndices = showIndices;
   }
   /**
    * Takes effect only if the container accepts the child, and then posts a change with the new
    * count.
    */
   public final void addItem(LabeledImage i) {
      if (items.addChild(i)) {
         i.setParent(this);
         postChange(1, items.getChildCount());
      }
   }
   public final void setScrollBarVisible(boolean i) {
      this.scrollBarVisible = i;
   }
   public final void setSelectionColor(int color) {
      this.selectionColor = color;
   }
   public final void setSelectedTextColor(int c) {
      this.selectedTextColor = c;
   }
   /**
    * A removal at or below the end of the visible window moves scrollIndex to that index, and
    * scrollIndex is then clamped to count minus visibleCount, but not below 0. For example, with
    * 10 items left, visibleCount 4 and scrollIndex 8, the limit is 6, so scrollIndex becomes 6.
    */
   public final boolean removeItem(int i) {
      if (items.removeChildAt(i)) {
         if (i >= scrollIndex+visibleCount)
            scrollIndex = i;

         int limit = items.getChildCount()-visibleCount;
         if (scrollIndex > limit) scrollIndex = (limit>0)? limit:0;
         postChange(0,limit);
         return true;
      }
      return false;
   }
   public final boolean removeItem(LabeledImage item) {
      return removeItem(items.indexOfChild(item));
   }
   /**
    * Clears all items, puts the selection back on index 0 and scrolls to the top.
    */
   public final void resetItems() {
      items.clearChildren();
      items.setSelectedIndex(0);
      scrollIndex = 0;
      postChange(0,0);
   }
   public final void setSelectorImage(Image img) {
      this.selectorImage = img;
   }
   public final void setAltSelectorImage(Image img) {
      this.altSelectorImage = img;
   }
   public final LabeledImage getSelectedItem() {
      return (LabeledImage)items.getSelectedChild();
   }
   public final int getSelectedIndex() {
      return items.getSelectedIndex();
   }
   public final LabeledImage getItem(int i) {
      return (LabeledImage)items.childAt(i);
   }
   /**
    * When called off the event thread, it queues a Task carrying both indices through invokeLater.
    */
   private void postChange(int oldIndex, int newIndex) {
      if (Navigator.getInstance().isEventThread() == false) {
         Navigator.getInstance().invokeLater(new Task(this,oldIndex,newIndex));
      } else {
         for (int i=0;i<pendingEvents.size();i++) {
            pendingEvents.elementAt(i);
         }
      }
   }
   /**
    * Calls the listeners in the order they were added. An exception from one of them propagates
    * and skips the ones after it.
    */
   private void notifyListeners(int oldIndex, int newIndex) {
      Enumeration e = listeners2.elements();
      while (e.hasMoreElements()) {
         ChangeListener l = null;
         l = (ChangeListener)e.nextElement();
         l.selectionChanged(oldIndex,newIndex);
      }
   }
   public final void addListener(ChangeListener l) {
      listeners2.addElement(l);
   }
   public final void removeListener(ChangeListener l) {
      listeners2.removeElement(l);
   }

   /**
    * Row height is font height plus itemGap, and visibleCount is how many whole rows fit. The
    * large layout takes one row off because the selected row uses two. For example, a height of
    * 100 with font 14 and gap 2 gives 16-pixel rows, so 6 fit, or 5 in the large layout.
    */
   protected final void clearDirty() {
      TextFont f = getFont();
      if (f == null) f = TextFont.defaultFont();

      int h = f.getHeight()+itemGap;
      visibleCount = getHeight2()/h;
      if (largeLayout == true) visibleCount--;

      resetTextScroll();
      // The scroll bar is 5 pixels wide and 2 pixels shorter than the view, placed against the
      // right edge at y 1.
      scrollBar.setWidth(5);
      scrollBar.setHeight(getHeight2()-2);
      scrollBar.setPosition(getWidth2()-scrollBar.getWidth2(),1);

      // configure element
      int sw = getWidth2()-3;

      int l = f.getHeight()+itemGap;
      // Builds the highlight only when no image was supplied, making it as wide as the text area
      // minus the scroll bar when that bar will show.
      if (selectionImage == null || hasSelectionImage == false) {
         int leftOffset = 1;
         if ((scrollBarVisible && items.getChildCount()-visibleCount > 0)) {
            leftOffset += scrollBar.getWidth2();
         }
         int x = sw-leftOffset;
         // The highlight is twice as tall in the large layout because the selected row spans two
         // rows.
         if (largeLayout == true) l <<= 1;
         if (selectionGradient >=0 && selectionGradient != selectionColor) {
            // Uses a gradient only when one is set and it differs from the solid colour.
            selectionImage = PixelBuffer.createGradientImage(x,l,selectionColor,(int)(selectionGradient),(int)(selectionGradient>>32) & 0xff);
         } else if (selectionColor>>>24 > 0) {
            if (selectionColor>>>24 < 0xff) {
               selectionImage = PixelBuffer.createSolidImage(x,l,selectionColor);
            }
         }
      }
      super.clearDirty();
   }
   protected final void paint(Painter c) {
      paintComponent(c);

      // paint scrollbar potentially
      int leftOffset = 1;
      // The bar is hidden unless more items exist than visibleCount, and when it shows, the text
      // area shrinks by its width.
      scrollBar.setVisible(false);
      if (scrollBarVisible) {
         scrollBar.setValue(scrollIndex); 
         scrollBar.setMaxValue(items.getChildCount()-visibleCount);
         if (scrollBar.getMaxValue() > 0) {
            scrollBar.setVisible(true);
            leftOffset = 1+scrollBar.getWidth2();
         }
      }
      if (scrollBar.isVisible()) {
         // Moves the origin to the bar and back again, so the bar paints in its own coordinates.
         c.translate(scrollBar.getX(),scrollBar.getY());
         scrollBar.paint(c);
         c.translate(-scrollBar.getX(),-scrollBar.getY());
      }

      // adjust overall parameters
      int x = 2;
      // Parsed as (2+itemGap)>>1; with the default gap of 2, the first row starts at y 2.
      int y = 2+itemGap>>1;

      TextFont f = getFont();
      if (f == null) f = TextFont.defaultFont();
      c.setFont(f);

      // configure element
      int sw = getWidth2()-3-leftOffset;

      int l = f.getHeight()+itemGap;
      int tc = getTextColor();

      // power of ten above the item count, used to pad item numbers
      int k = String.valueOf(items.getChildCount()).length();
      {
         // Turns k into 10 to the power of the digit count of the item count. With 12 items, k
         // becomes 100.
         int v = 1;
         for (int j=0;j<k;j++) {
            v *= 10;
         }
         k = v;
      }
      // The loop bound s+vc is inclusive, so one extra row is painted to fill a row that is only
      // partly shown while shifted.
      int vc = animTarget > 0? animTarget:visibleCount;
      int s = pendingIndex>=0? pendingIndex:scrollIndex;
      int i;
      // During a downward slide, painting starts at the old first row and y moves up by the rows
      // between. For example, with scrollIndex 7, pendingIndex 4 and l 16, y drops by 48.
      if (pendingIndex>=0) {
         y -= (scrollIndex-pendingIndex)*l;
         i = pendingIndex;
      } else {
         i = scrollIndex;
      }
      for (;i<=s+vc;i++) {
         boolean inInternalClip = false;

         // Only rows that overlap the view vertically are drawn, but every row still advances y.
         if (y + scrollOffset + l >= 0 && y + scrollOffset < getHeight2()) {
            LabeledImage item = (LabeledImage)items.childAt(i);
            // When there is no item at i, the row stays empty but still takes up its height.
            if (item == null) {
               y += l;
               continue;
            }

            item.setBounds(x,y,sw,l);

            int off = 0;
            // The container's selected child gets the highlight, the selected text colour and the
            // marquee offset.
            if (item == items.getSelectedChild()) {
               // paint highlight information
               if (largeLayout == true) inInternalClip = true;

               // The highlight is painted only when the alpha byte of selectionColor is not 0xff.
               if (selectionColor>>>24 != 0xff) {
                  int dh;
                  if (largeLayout == true) dh = l<<1;
                  else dh = l;

                  // paint highlight
                  if (selectionImage != null) {
                     // Centres the highlight image across the row width and within dh, and lifts
                     // it by half the gap to match the text.
                     int dw = (sw-selectionImage.getWidth())>>1;
                     dh = ((dh-selectionImage.getHeight())>>1);
                     c.drawImage(selectionImage,x+dw,y+dh+scrollOffset-(itemGap>>1),0);
                  } else {
                     c.setColor(selectionColor);
                     c.fillRect(x,y+scrollOffset-(itemGap>>1),sw,dh);
                  }
               }

               // configure text color to highlight
               c.setColor(selectedTextColor);
               // Only the selected row uses textScroll, so the other rows stay still.
               off = textScroll;
            } else {
               c.setColor(tc);
            }

            // paint image
            int off2 = l;
            // Centre of a square image cell l pixels wide at the row's left edge.
            int px = x+(l>>1);
            int py = y+(l>>1)-(itemGap>>1)+scrollOffset;
            // item.isSelected() is the item's own flag, separate from the container's selection;
            // mode 1 and mode 2 use it to choose between the two selector images.
            if (item.isSelected()) {
               if (mode == 1) {
                  if (item == focusItem) {
                     if (selectorImage != null) {
                        c.drawImage(selectorImage,px,py,Painter.ANCHOR_CENTER|Painter.ANCHOR_VCENTER);
                     } else {
                        c.drawChar('F',px,y,Painter.ANCHOR_CENTER|Painter.ANCHOR_TOP);
                     }
                  } else {
                     if (altSelectorImage != null) {
                        c.drawImage(altSelectorImage,px,py,Painter.ANCHOR_CENTER|Painter.ANCHOR_VCENTER);
                     }
                  }
               } else if (mode == 2) {
                  if (item.isHidden()) {
                     if (selectorImage != null) {
                        c.drawImage(selectorImage,px,py,Painter.ANCHOR_CENTER|Painter.ANCHOR_VCENTER);
                     } else {
                        c.drawChar('F',px,y,Painter.ANCHOR_CENTER|Painter.ANCHOR_TOP);
                     }
                  } else {
                     if (altSelectorImage != null) {
                        c.drawImage(altSelectorImage,px,py,Painter.ANCHOR_CENTER|Painter.ANCHOR_VCENTER);
                     }
                  }
               } else if (item.getImage() != null) {
                  c.drawImage(item.getImage(),px,py,Painter.ANCHOR_CENTER|Painter.ANCHOR_VCENTER);
               } else {
                  // Without an image, off2 of 0 lets the text start at the left edge instead of
                  // after the image cell.
                  off2 = 0;
               }
            } else if (item.getImage() != null) {
               c.drawImage(item.getImage(),px,py,Painter.ANCHOR_CENTER|Painter.ANCHOR_VCENTER);
            } else {
               off2 = 0;
            }

            // save the current clip
            int cx = c.getClipX();
            int cy = c.getClipY();
            int cw = c.getClipWidth();
            int ch = c.getClipHeight();

            // numbered item text
            if (showIndices && item.isSelected() && inInternalClip == false) {
               item.setBounds(off2+2,y+scrollOffset,sw-off2-1,l);
               c.clipRect(item.getX(),item.getY(),item.getWidth2(),item.getHeight2());
               if (showExtras && item.getCaption() != null) {
                  // The caption sits at the right, and the clip is then narrowed to keep the text
                  // 10 pixels clear of it.
                  c.drawString(item.getCaption(),sw-1,y+scrollOffset,Painter.ANCHOR_TOP|Painter.ANCHOR_RIGHT);
                  c.clipRect(off2+2,y+scrollOffset,sw-off2-10-f.stringWidth(item.getCaption()),l);
               }
               // Adding i to k and dropping the first character gives a zero-padded number. With k
               // 100 and i 5, "105.Name" becomes "05.Name".
               c.drawString(new StringBuffer(String.valueOf(k+i)).append(".").append(item.getText()).toString().substring(1),off2+2+off,y+scrollOffset,0);
            } else {
               // selected item in large layout spans two rows
               if (inInternalClip == true && largeLayout == true) {
                  // In the large layout, the selected row is two rows tall, with the label and
                  // caption on the second line and the label shifted by textOffset.
                  item.setBounds(off2+2,y+scrollOffset,sw-off2-1,l<<1);
                  c.clipRect(item.getX(),item.getY(),item.getWidth2(),item.getHeight2());
                  if (item.getCaption() != null) {
                     c.drawString(item.getCaption(),sw-1,item.getY()+l,Painter.ANCHOR_TOP|Painter.ANCHOR_RIGHT);
                  }
                  if (item.getLabel() != null) {
                     if (item.getCaption() != null) {
                        c.clipRect(item.getX(),item.getY(),item.getWidth2()-10-f.stringWidth(item.getCaption()),item.getHeight2());
                     }
                     c.drawString(item.getLabel(),item.getX()+textOffset,item.getY()+l,Painter.ANCHOR_TOP|Painter.ANCHOR_LEFT);
                  }
                  // Resets the clip that the caption narrowed, then clips to the full two-row
                  // bounds before the text line is drawn.
                  c.setClip(cx,cy,cw,ch);
                  c.clipRect(item.getX(),item.getY(),item.getWidth2(),item.getHeight2());
               } else {
                  // Ordinary rows are clipped to one row, and narrowed for the caption when
                  // showExtras is on.
                  item.setBounds(off2+2,y+scrollOffset,sw-off2-1,l);
                  c.clipRect(item.getX(),item.getY(),item.getWidth2(),item.getHeight2());
                  if (showExtras == true) {
                     if (item.getCaption() != null) {
                        c.clipRect(item.getX(),item.getY(),item.getWidth2()-10-f.stringWidth(item.getCaption()),item.getHeight2());
                     }
                  }
               }
               // paint item text
               c.drawString(item.getText(),item.getX()+off,item.getY(),0);
            }

            // restore clip
            c.setClip(cx,cy,cw,ch);
         }
         // advance to the next row
         if (inInternalClip == true) {
            // two lines high
            y += l<<1;
         } else {
            // Every row except the two-row selected row advances one row height.
            y += l;
         }
      }
   }
   public final void setHoldDelay(long delay) {
      this.holdDelay = delay;
   }
   public final void setLargeLayout(boolean largeLayout) {
      if (largeLayout != this.largeLayout) {
         this.largeLayout = largeLayout;
         // Marks the view dirty so clearDirty recomputes visibleCount and the highlight image.
         markDirty(true);
      }
   }
   public final void setShowExtras(boolean showExtras) {
      this.showExtras = showExtras;
   }
   /**
    * Returns true when something moved and a repaint is due. While a slide runs, scrollOffset
    * steps toward 0 and is clamped there. The frame that finds it at 0 ends the slide and still
    * returns true. For example, an offset of 48 with a step of 12 goes 36, 24, 12, 0 and finishes
    * on the fifth frame. The marquee only advances when no slide is running.
    */
   public final boolean advanceFrame() {
      boolean r = false;
      if (animating) {
         // update item scroll offset
         if (scrollOffset > 0) {
            scrollOffset -= scrollStep;
            if (scrollOffset < 0) scrollOffset = 0;
         } else {
            if (scrollOffset < 0) {
               scrollOffset += scrollStep;
               if (scrollOffset > 0) scrollOffset = 0;
            } else {
               animating = false;
               animTarget = -1;
               pendingIndex = -1;
            }
         }
         r = true;
      } else {
         // update text offsets
         if (textPaused) {
            long sample = System.currentTimeMillis();
            if (lastTextTick+holdDelay < sample) {
               lastTextTick = sample;
               textPaused = false;
            }
         } else if (maxTextScroll > 0 && lastTextTick+repeatDelay < System.currentTimeMillis()) {
            lastTextTick = System.currentTimeMillis();
            r = true;
            switch (scrollDirection) {
               // Returns false for this step and unregisters the view from its LayerGroup
               // container through removeListener.
               case -1:
                  r = false;

                  LayerGroup c = getContainer2();
                  if (c!=null) {
                     c.removeListener(this);
                  }
                  break;
               // Scrolls left until the text end is reached, then jumps back to 0 and pauses.
               case 1:
                  textScroll -= scrollSpeed;
                  if (textScroll <= - maxTextScroll) {
                     textScroll = 0;
                     textPaused = true;
                  }
                  break;
               // textScroll starts at 0, so the first step goes above 0 and jumps straight to the
               // left end, after which the text scrolls right.
               case 2:
                  textScroll += scrollSpeed;
                  if (textScroll > 0) {
                     textScroll = - maxTextScroll;
                     textPaused = true;
                  }
                  break;
               // Bounces back and forth, pausing at each end.
               default:
                  if (textReverse == false) {
                     textScroll -= scrollSpeed;
                     if (textScroll <= - maxTextScroll) {
                        textReverse = true;
                        textPaused = true;
                     }
                  } else {
                     textScroll += scrollSpeed;
                     if (textScroll > 0) {
                        textReverse = false;
                        textPaused = true;
                     }
                  }
            }
         }

         // The label line repeats the same timing and directions, using its own tick, pause flag,
         // reverse flag and textOffset.
         if (paused) {
            long sample = System.currentTimeMillis();
            if (lastTick+holdDelay < sample) {
               lastTick = sample;
               paused = false;
            }
         } else if (textScrollLimit > 0 && lastTick+repeatDelay < System.currentTimeMillis()) {
            lastTick = System.currentTimeMillis();
            r = true;
            switch (scrollDirection) {
               case -1:
                  r = false;

                  LayerGroup c = getContainer2();
                  if (c!=null) {
                     c.removeListener(this);
                  }
                  break;
               case 1:
                  textOffset -= scrollSpeed;
                  if (textOffset <= - textScrollLimit) {
                     textOffset = 0;
                     paused = true;
                  }
                  break;
               case 2:
                  textOffset += scrollSpeed;
                  if (textOffset > 0) {
                     textOffset = - textScrollLimit;
                     paused = true;
                  }
                  break;
               default:
                  if (reverse == false) {
                     textOffset -= scrollSpeed;
                     if (textOffset <= - textScrollLimit) {
                        reverse = true;
                        paused = true;
                     }
                  } else {
                     textOffset += scrollSpeed;
                     if (textOffset > 0) {
                        reverse = false;
                        paused = true;
                     }
                  }
            }
         }
      }
      return r;
   }
   public void notifyPressed(int keyCode) {
      super.notifyPressed(keyCode);
      // Handles navigation after the superclass has seen the key.
      handleKey(keyCode);
   }
   /**
    * Only a real change of index scrolls, resets the marquee, fires an event and notifies
    * listeners, so pressing at either end of the list does nothing. Key codes other than -201 to
    * -204 are ignored here.
    */
   private void handleKey(int keyCode) {
      if (keyCode == -202) {
         // next item
         int index = items.getSelectedIndex();
         items.selectNext();
         if (index != items.getSelectedIndex()) {
            scrollToSelected();
            resetTextScroll();
            fireEvent();
            notifyListeners(index,items.getSelectedIndex());
         }
         return;
      }
      if (keyCode == -201) {
         int index = items.getSelectedIndex();
         items.selectPrevious();
         if (index != items.getSelectedIndex()) {
            scrollToSelected();
            resetTextScroll();
            fireEvent();
            notifyListeners(index,items.getSelectedIndex());
         }
         return;
      }
      if (keyCode == -203) {
         pageUp();
         return;
      }
      if (keyCode == -204) {
         pageDown();
         return;
      }
   }
   /**
    * On release of -205 with an enabled selected item, mode 2 toggles its hidden flag and the
    * other modes make it focusItem; both happen only if the item is flagged selected. postEvent
    * then runs for any enabled item.
    */
   public final void notifyReleased(int keyCode) {
      if (keyCode == -205) {
         // activate the selected item
         LabeledImage item = getSelectedItem();
         if (item != null && item.isEnabled()) {

            if (item.isSelected()) {
               // update the item's state for the current mode
               switch (mode) {
                  case 2:
                     // toggle mode
                     item.setHidden(item.isHidden() == false);
                     fireEvent();
                     break;
                  default:
                     // radio mode
                     focusItem = item;
                     fireEvent();
                     break;
               }
            }

            // post event following change
            postEvent(item);
         }
      }
      super.notifyReleased(keyCode);
   }
   public final void notifyRepeated(int keyCode) {
      // A held key repeats the same navigation as a press.
      handleKey(keyCode);
      super.notifyRepeated(keyCode);
   }
   /**
    * Keeps the selected row at the same place on screen while moving down one page. For example,
    * with index 3, scrollIndex 1, visibleCount 5, h 16 and 20 items, newIndex is 8, t1 is 2,
    * scrollIndex becomes 6 and scrollOffset becomes 80 with a step of 20. A target past the end
    * selects the last item and jumps there without a slide.
    */
   public final void pageDown() {
      int index = items.getSelectedIndex();
      int newIndex = index+visibleCount;
      if (newIndex != index) {
         if (newIndex > items.getChildCount() -1) {
            newIndex = items.getChildCount() -1;
            items.setSelectedIndex(newIndex);
            // adjust item offset
            scrollIndex = items.getChildCount()-visibleCount;
            if (scrollIndex < 0) scrollIndex = 0;
         } else {
            int t1 = index-scrollIndex;
            // update item offset
            pendingIndex = scrollIndex;
            items.setSelectedIndex(newIndex);

            int t = items.getSelectedIndex()-index;

            TextFont f = getFont();
            if (f == null) f = TextFont.defaultFont();
            int h = f.getHeight()+itemGap;

            // Twice visibleCount rows are painted so the old and new pages both show during the
            // slide.
            animTarget = visibleCount<<1;

            scrollIndex = items.getSelectedIndex()-t1;
            if (scrollIndex > items.getChildCount()-visibleCount)
               scrollIndex = items.getChildCount()-visibleCount;
            if (scrollIndex < 0) scrollIndex = 0;
            scrollOffset = t*h;
            // A step of a quarter of the distance finishes the slide in about four frames.
            scrollStep = Math.abs(scrollOffset)>>2;
            animating = true;
         }
         resetTextScroll();
         fireEvent();
         notifyListeners(index,items.getSelectedIndex());
      }
   }
   /**
    * Moves up one page the same way as pageDown, but with a negative scrollOffset, so the rows
    * slide down into place. A target below 0 selects item 0 and jumps to the top without a slide.
    */
   public final void pageUp() {
      int index = items.getSelectedIndex();
      int newIndex = index-visibleCount;
      if (newIndex != index) {
         if (newIndex < 0) {
            newIndex = 0;
            items.setSelectedIndex(newIndex);
            // adjust item offset
            scrollIndex = 0;
         } else {
            int t1 = index-scrollIndex;
            items.setSelectedIndex(newIndex);
            int t = items.getSelectedIndex()-index;

            TextFont f = getFont();
            if (f == null) f = TextFont.defaultFont();
            int h = f.getHeight()+itemGap;

            // adjust item offset
            scrollIndex = items.getSelectedIndex()-t1;

            animTarget = visibleCount<<1;

            if (scrollIndex < 0) scrollIndex = 0;
            scrollOffset = t*h;
            scrollStep = Math.abs(scrollOffset)>>2;
            animating = true;
         }
         resetTextScroll();
         fireEvent();
         notifyListeners(index,items.getSelectedIndex());
      }
   }
   private void scrollToSelected() {
      // check to see if the new focusing item is offscreen
      int j = items.getSelectedIndex()-scrollIndex;
      TextFont f = getFont();
      if (f == null) f = TextFont.defaultFont();
      int h = f.getHeight()+2;
      // A selection above the window becomes the first row, and the rows slide down from a
      // negative offset.
      if (j < 0) {
         // shift down offset to bottom
         scrollOffset = j*h;
         scrollIndex = items.getSelectedIndex();
         animTarget = Math.max(visibleCount+1,-j);
      } else if (j >= visibleCount -1) {
         // shift up offset to top
         scrollOffset = (j-visibleCount+1)*h;
         pendingIndex = scrollIndex;
         scrollIndex = items.getSelectedIndex()-visibleCount+1;
         animTarget = Math.max(visibleCount+1,j);
      }
      // At least 1, so a slide always finishes; a selection already in view still starts a slide
      // that ends on the next frame.
      scrollStep = Math.max(1,Math.abs(scrollOffset)>>2);
      animating = true;
   }
   public final void selectAndScroll(int index) {
      int preIndex = items.getSelectedIndex();
      // An out-of-range index or the current index does nothing; after a change, fireEvent runs
      // twice.
      if (index < 0 || index >= items.getChildCount() || index == preIndex) return;
      items.setSelectedIndex(index);
      if (preIndex != items.getSelectedIndex()) {
         scrollToSelected();
         resetTextScroll();
         fireEvent();
         notifyListeners(preIndex,items.getSelectedIndex());
      }
      fireEvent();
   }
   public final int getItemCount() {
      return items.getChildCount();
   }
   /**
    * Works out how far the selected text and label overflow their space, then restarts both
    * marquees paused, so the text holds for holdDelay before it moves. For example, a width of 120
    * with a visible scroll bar gives 111, the image cell at font 14 and gap 2 takes 16, and the
    * remaining 1 leaves 94, so a text 150 pixels wide gives maxTextScroll 56.
    */
   public final void resetTextScroll() {
      LabeledImage item = (LabeledImage)items.getSelectedChild();
      if (item != null) {
         TextFont f = getFont();
         if (f == null) f = TextFont.defaultFont();

         int o = 1;
         if (scrollBarVisible) {
            // Depends on the bar's maximum from the last paint.
            if (scrollBar.getMaxValue() > 0) {
               o += scrollBar.getWidth2();
            }
         }
         // adjust textscroll 
         int sw = getWidth2()-3-o;

         // leave room for the item's image
         int iw;
         // Leaves room for an image cell when the item has an image, or when mode 1 or 2 draws a
         // selector for an item flagged selected.
         if ((mode != 1 && mode != 2 || !item.isSelected()) && item.getImage() == null) iw = 0;
         else iw = f.getHeight()+itemGap;

         int k = 0;
         sw -= iw+1;
         // When no width is left, both overflow values keep their earlier values.
         if (sw > 0) {
            if (item.getText() != null)
               k = f.stringWidth(item.getText());
            maxTextScroll = k-sw;
            k = 0;
            // Only the large layout shows the label, and a caption takes its width plus 10 pixels
            // from the label's space.
            if (largeLayout == true && item.getLabel() != null) {
               k = f.stringWidth(item.getLabel());
               if (item.getCaption() != null) {
                  sw -= f.stringWidth(item.getCaption())+10;
               }
            }
            textScrollLimit = k-sw;
         }
      } else {
         // With no selection, -1 turns both marquees off.
         maxTextScroll = -1;
         textScrollLimit = -1;
      }
      textOffset = 0;
      textScroll = 0;
      reverse = false;
      textReverse = false;
      paused = true;
      textPaused = true;
      lastTextTick = lastTick = System.currentTimeMillis();
   }
   public final void setScrollSpeed(int b) {
      this.scrollSpeed = b;
   }
   public final void setRepeatDelay(long d) {
      this.repeatDelay = d;
   }
   public final int getMode() {
      return mode;
   }
   /**
    * Switching to mode 0 clears the hidden flag on every item flagged selected. fireEvent runs
    * even when the mode is unchanged.
    */
   public final void setMode(int mode) {
      if (mode != this.mode) {
         this.mode = mode;
         if (mode == 0) {
            Enumeration e = items.getChildren();
            while (e.hasMoreElements()) {
               Widget w = (LabeledImage)(e.nextElement());
               if (w != null && w.isSelected()) {
                  w.setHidden(false);
               }
            }
         }
      }
      fireEvent();
   }

   public final Enumeration getItems() {
      return items.getChildren();
   }

   public final void setScrollDirection(int direction) {
      this.scrollDirection = direction;
   }

   public final boolean swapChildren(int index1, int index2) {
      return items.swapChildren(index1,index2);
   }
   public final Slider getScrollBar() {
      return scrollBar;
   }
   public final void setScrollBar(Slider bar) {
      // A null bar is ignored, so scrollBar is never null.
      if (bar != null) scrollBar = bar;
   }
   protected final void activate() {
      // Activation always starts with the first item selected.
      items.setSelectedIndex(0);
      super.activate();
   }
   public final int indexOf(LabeledImage o) {
      return items.indexOfChild(o);
   }
   public final void postPress(int x, int y) {
      super.postPress(x,y);
      dragging = false;
      // Records the press point, which the next postDrag reads.
      dragStart = new int[] {x,y};
   }
   public final void postRelease(int x, int y) {
      super.postRelease(x,y);
      // After a release, postDrag no longer activates the selected item.
      dragging = true;
   }
   public final void clearDragStart() {
      this.dragStart = null;
   }
   public final void postDrag(int x, int y) {
      super.postDrag(x,y);
      // Only the first drag after a press acts, since dragStart is cleared at once.
      if (dragStart != null) {
         int[] dragStart = this.dragStart;
         this.dragStart = null;

         int dy = (y-dragStart[1]);
         // Checking dy first keeps the division below from dividing by zero; the integer quotient
         // is 0 only when the horizontal move is smaller than the vertical one.
         if (dy != 0) {
            if (Math.abs((x-dragStart[0])/(y-dragStart[1])) <= 0) {
               // vertical drag
               if (Math.abs(dy) > 40) {
                  if (dy > 0) {
                     pageUp();
                  } else {
                     pageDown();
                  }
                  return;
               }
            }
         }

         // check whether a visible item was clicked, and if so
         // select it
         int c = scrollIndex+visibleCount;
         for (int i=scrollIndex;i<c;i++) {
            Widget w = getItem(i);
            if (w!=null) {
               if (x > w.getX() && x < w.getX()+w.getWidth2() && 
                   y > w.getY() && y < w.getY()+w.getHeight2()) {
                  // within widget's bounds
                  if (i != items.getSelectedIndex()) {
                     selectAndScroll(i);
                     fireEvent();
                     return;
                  }
               }
            }
         }

         // check to see if the selected item was clicked
         Widget w = getSelectedItem();
         // A press on the already selected row activates it, as releasing key -205 would.
         if (dragging==false && w!=null && x > w.getX() && x < w.getX()+w.getWidth2() &&
            y > w.getY() && y < w.getY()+w.getHeight2()) {
            // widget's bounds clicked
            notifyReleased(-205);
         }

      }
   }

   /**
    * Gives code in the same package access to the private postChange.
    */
   static void postChangeOf(CarouselView carouselView, int oldIndex, int newIndex) {
      carouselView.postChange(oldIndex,newIndex);
   }
}
