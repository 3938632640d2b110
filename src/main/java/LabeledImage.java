/*
 * Holds an image plus name, title text, label and caption. Both constructors go through init,
 * which sets name, image and text and marks the widget selected. Label and caption start as null.
 */
import javax.microedition.lcdui.Image;

public final class LabeledImage extends Widget {

	private Image image;

	private String label;

	private String caption;

	public LabeledImage(String title) {
		init(null, null, title);
	}

	public LabeledImage(String name, Image image, String title) {
		init(name, image, title);
	}

	private void init(String name, Image image, String title) {
		setName(name);
		setImage(image);
		setText(title);
		setSelected(true);
	}

	public final Image getImage() {
		return image;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getCaption() {
		return caption;
	}

	public final void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Draws nothing; the stored image and texts are not rendered by this method.
	 */
	protected final void paint(Painter g) {
	}

}
