/*
 * Draws a widget either as one cell of a sprite sheet or as a text label picked by the current
 * frame index. applyConfig reads the FrameData to set the frame count, the current frame and the
 * active text color. It then loads either an image with its cell size, or per-frame labels split
 * from the widget text at commas. paint reads that shared state, so applyConfig must run first for
 * the image path to be used. release drops the image, so later paints fall back to text.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedWidget extends ContainerWidget implements ConfigurableAnimation {
   private boolean animated = false;
   private int activeColor = 0;
   private int frameWidth = 0;
   private int frameHeight = 0;
   private int frameIndex = 0;
   /**
    * Starts at 1 and applyConfig keeps it at least 1, so the height division never divides by
    * zero.
    */
   private int frameCount = 1;
   private FrameData config;
   private Image icon = null;
   private Rect spritePortion = null;
   //没有图像时，按帧显示的文字标签
   private String[] labels = null;


   public AnimatedWidget() {
   }

   public final boolean isAnimated() {
      return this.animated;
   }

   public final void setAnimated(boolean animated) {
      this.animated = animated;
   }

   public final FrameData getConfig() {
      return this.config;
   }

   public final void setSource(FrameData config) {
      this.config = config;
   }

   public AnimatedWidget(String name, String unused) {
      super.setName(name);
      super.setText(null);
   }

    /**
     * 重写了父类的 paint 方法，用于绘制该控件
     * @param painter Painter对象 用于在图形上下文中绘制对象
     */
   protected final void paint(Painter painter) {
      super.paint(painter);

     //首先尝试获取当前设置的字体布局，如果没有设置则使用默认字体。然后将该字体应用于 Painter 对象。
      TextFont font;
      if ((font = super.getFont()) == null) {
         font = TextFont.defaultFont();
      }

      painter.setFont(font);

      //如果控件具有图像资源，则根据控件是否为“已启用”或“已禁用”状态以及是否为“动画”模式来决定绘制的图像区域和位置。
      if (icon != null) {
         int x;
         int y;
         if (spritePortion != null) {
            x = spritePortion.getX();
            y = spritePortion.getY();
         } else {
            y = 0;
            x = 0;
         }

         if (super.isEnabled()) {
            if (animated) {
               // The animated state uses the middle column. For example, with frameWidth 20,
               // frameHeight 16 and frameIndex 2, the source cell is at (x+20, y+32).
               painter.drawImageRegion(icon, x + frameWidth, y + frameHeight * frameIndex, frameWidth, frameHeight, 0, 0, 0, 0);
            } else {
               painter.drawImageRegion(icon, x, y + frameHeight * frameIndex, frameWidth, frameHeight, 0, 0, 0, 0);
            }
         } else {
            // The disabled state uses the third column, at twice the cell width.
            painter.drawImageRegion(icon, x + (frameWidth << 1), y + frameHeight * frameIndex, frameWidth, frameHeight, 0, 0, 0, 0);
         }

      } else {
         super.paint(painter);
         painter.setFont(super.getFont());
         String label;
         if (labels == null) {
            label = super.getText();
         } else {
            // Entries can be null when the text had fewer comma parts than frames.
            label = labels[frameIndex];
         }

         // Covers a missing widget text and unfilled per-frame label slots.
         if (label == null) {
            label = "NONE";
         }


         if (super.isEnabled()) {
            if (animated) {

               // activeColor comes from the first code of the first code group in the config.
               painter.setColor(activeColor);
            } else {
               painter.setColor(super.getTextColor());
            }
            painter.drawString(label, 0, 0, 0);
         } else {
            painter.setColor(super.getDisabledColor());
            painter.drawString(label, 0, 0, 0);
         }
      }
   }

   /**
    * 初始化或更新组件的外观和行为，特别是当它作为配置化动画的一部分时
   */
   public final void applyConfig() {
      if (config != null) {
         if (config.countsCopy != null) {
            // 总帧数
            frameCount = Math.max(1, config.countsCopy[0]);
            // 当前帧索引
            frameIndex = config.countsCopy[1];
         }

         // Without codes the previous activeColor is kept.
         if (config.codesCopy != null && config.codesCopy[0] != null) {
            activeColor = config.codesCopy[0][0];
         }

         if (config.groupsCopy != null && config.groupsCopy[0] != null) {
              //获取动画图片
            icon = config.groupsCopy[0].createImage();
            //获取图片中使用的区域
            spritePortion = config.groupsCopy[0].getMask();
            if (icon != null) {
               if (spritePortion != null) {
                  frameWidth = spritePortion.getWidth();
                  frameHeight = spritePortion.getHeight();
               } else {
                  frameWidth = icon.getWidth();
                  frameHeight = icon.getHeight();
               }

               // 图像横向分为三种状态，纵向按帧数切分
               frameWidth /= 3;
               // A sheet of 90x64 with frameCount 4 gives cells of 30x16.
               frameHeight /= frameCount;
            }
         } else {
             // 没有图像时，把文字按帧放到字符串数组里面
            labels = new String[frameCount];
            int commaIndex;
            String text;
            if ((text = super.getText()) != null) {
               // 按逗号拆分文字，依次作为各帧的标签
               if ((commaIndex = text.indexOf(',')) >= 0) {
                  int count = 0;

                  // For "a, b ,c" with three frames, the loop stores "a" and "b", then exits on
                  // "c" with no comma. Extra parts past frameCount are dropped.
                  do {
                     labels[count++] = text.substring(0, commaIndex).trim();
                  } while(commaIndex < text.length() && (commaIndex = (text = text.substring(commaIndex + 1)).indexOf(',')) >= 0 && count < frameCount);

                  // Stores the text after the last comma used as the next frame's label.
                  if (count < frameCount) {
                     labels[count] = text.trim();
                  }
               } else {
                  // Only frame 0 gets a label here, untrimmed, and the other frames paint as
                  // "NONE".
                  labels[0] = text;
               }
            }
         }
      }
   }

   /**
    * Clears both the inherited icon and the local one, so paint takes the text branch until
    * applyConfig loads an image again.
    */
   public final void release() {
      super.setIcon(null);
      this.icon = null;
      spritePortion = null;
   }

   //设置动画组件的当前帧索引
   public final void setFrameIndex(int index) {
      // Out-of-range values are ignored and the current frame is kept.
      if (index >= 0 && index < frameCount) {
         frameIndex = index;
      }

   }
}
