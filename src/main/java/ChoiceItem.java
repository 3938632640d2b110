/*
 * Shows one choice out of count: either one frame of an image strip, or one label cut from the
 * widget's comma-separated text. applyConfig must run before paint, because it loads the image or
 * splits the labels and sets the frame size. setIndex selects which entry paint draws.
 */
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends ContainerWidget implements ConfigurableAnimation {
    private int width = 0;
    private int height = 0;
    private int index = 0;
    private int count = 1;
    private FrameData config;
    private Image image = null;
    private Rect sheet = null;
    private String[] labels = null;

    public ChoiceItem(String message) {
        setName(message);
    }

    public ChoiceItem() {
        super();
    }

    public FrameData getConfig()
    {
        return config;
    }


    public void setStyle(FrameData data)
    {
        config = data;
    }

    protected void paint(Painter painter) {
        super.paint(painter);
        if(image != null)
        {
            int imgX;
            int imgY;
            if(sheet != null)
            {
                imgX = sheet.getX();
                imgY = sheet.getY();
            } else
            {
                imgX = imgY = 0;
            }

            // Only the image branch limits index to 0..count-1 before picking the frame.
            if(index > count -1)
            {
                index = count -1;
            }
            if(index < 0)
            {
                index = 0;
            }
            painter.drawImageRegion(image, imgX + index * width, imgY, width, height, 0, 0, 0, 0);
        } else
        {
            String text;
            
            painter.setFont(getFont());

            if(labels == null)
            {
                text = getText();
            } else {
                // A label that was never filled is null and is drawn as an empty string.
                text = labels[index];
            }

            if(text == null)
            {
                text = "";
            }
            if(isEnabled())
            {
            		painter.setColor(getTextColor());
            		painter.drawString(text, 0, 0, 0);
            } else {
                painter.setColor(getDisabledColor());
                painter.drawString(text, 0, 0, 0);
            }
        }
    }

    public void applyConfig()
    {
        if(config != null)
        {
            if(config.countsCopy != null)
            {
                index = config.countsCopy[0];
                count = config.countsCopy[1];
            }
            if(config.groupsCopy != null && config.groupsCopy[0] != null)
            {
                image = config.groupsCopy[0].createImage();
                sheet = config.groupsCopy[0].getMask();
            }

            if(image != null)
            {
                if(sheet != null)
                {
                    width = sheet.getWidth();
                    height = sheet.getHeight();
                } else
                {
                    width = image.getWidth();
                    height = image.getHeight();
                }
                // Frames lie side by side; for example, a 90-pixel strip with count 3 gives frames
                // 30 pixels wide.
                width /= count;
            } else
            {
                // the text holds the comma-separated labels
                labels = new String[count];
                String str1;
                if((str1 = getText()) != null)
                {
                    int commaPos = str1.indexOf(',');
                    // With no comma the whole text becomes labels[0], untrimmed.
                    if(commaPos < 0) {
                        labels[0] = str1;
                    } else
                    {
                        int l = 0;
                        // Splits at each comma and trims each piece, stopping at count entries.
                        // For example, "A, B ,C" with count 3 gives A, B and C, but "A,B,C" with
                        // count 2 drops C.
                        do
                        {
                            labels[l++] = str1.substring(0, commaPos).trim();
                            if(commaPos >= str1.length()) {
                                break;
                            }
                            str1 = str1.substring(commaPos + 1);
                        } while((commaPos = str1.indexOf(',')) >= 0 && l < count);
                        if (l < count) {
                            labels[l] = str1.trim();
                        }
                    }
                }
            }
        }
    }

	public void release() {
        setIcon((Image) null);
        image = null;
	}
	
	public void setIndex(int value) {
		this.index = value;
	}

	public int getCount() {
		return count;
	}
}
