/**
 * Draws a bar with two end caps and a thumb whose position follows value/maxValue along the height
 * (orientation 0) or the width (orientation 1); any other orientation draws only the component.
 * The caps use fillColor and the margins as their sizes, and the thumb is thickness long in the
 * text color. clearDirty sets both margins to the width (orientation 0) or height (orientation 1)
 * and thickness to twice that. For example a vertical slider 5 wide and 100 high gets margins 5
 * and thickness 10, so a value of 50 out of 100 puts the thumb at y 45 to 55. maxValue must be
 * nonzero before painting.
 */
public class Slider extends ContainerWidget {

	private int[] margins = new int[] { 5, 5 };
	
	private int orientation;
	
	private int trackColor;
	
	private int fillColor;
	
	private int thickness;
	
	private int maxValue;
	
	private int value;
	
	public Slider() {
		this.trackColor = 0xffffff;
		this.fillColor = 0x00ff00;
		this.thickness = 5;
		this.setWidth(5);
	}
	
	public final int getOrientation() {
		return orientation;
	}
	
	public final void setOrientation(final int aOrientation) {
		this.orientation = aOrientation;
	}
	
	protected void paint(final Painter graphics) {
		int offset;
		int activeHeight;
		int activeWidth;
		
		this.paintComponent(graphics);
		
		if (orientation == 0) {
			graphics.setColor(fillColor);
			graphics.fillRect(0, 0, getWidth2(), margins[0]);
			graphics.fillRect( 0, getHeight2() - 1 - margins[1], getWidth2(), margins[1]);
			graphics.setColor(trackColor);
			graphics.setColor(getTextColor());
			activeHeight = getHeight2() - margins[0] - margins[1] - thickness;
			offset = activeHeight * value / maxValue;
			graphics.fillRect(0, margins[0] + offset, getWidth2(), thickness);
		} else if (orientation == 1) {
			graphics.setColor(fillColor);
			graphics.fillRect( 0, 0, margins[0], getHeight2());
			graphics.fillRect(getWidth2() - margins[1] - 1, 0, margins[1], getHeight2());
			graphics.setColor(trackColor);
			graphics.setColor(getTextColor());
			activeWidth = getWidth2() - margins[0] - margins[1] - thickness;
			offset = activeWidth * value / maxValue;
			graphics.fillRect(margins[0] + offset, 0, thickness, getHeight2());
		}
	}
	
	public final int getValue() {
		return value;
	}
	
	public void setValue(final int aValue) {
		this.value = aValue;
	}
	
	public final int getMaxValue() {
		return maxValue;
	}
	
	public final void setMaxValue(final int aMaxValue) {
		this.maxValue = aMaxValue;
	}
	
	public final int[] getMargins() {
		return margins;
	}
	
	public final void setMargins(final int left, final int right) {
		this.margins = new int[] {left, right};
	}
	
	public final void setFillColor(final int aColor) {
		this.fillColor = aColor;
	}
	
	public final int getThickness() {
		return thickness;
	}
	
	public final void setThickness(final int aThickness) {
		this.thickness = aThickness;
	}
	
	protected final void clearDirty() {
    	if (orientation == 0) {
    		margins[0] = margins[1] = getWidth2();
    	} else if (orientation == 1) {
    		margins[0] = margins[1] = getHeight2();
    	}
    	
    	thickness = margins[0] << 1;
    	super.clearDirty();
    }
	
	public final void setTrackColor(final int aTrackColor) {
		this.trackColor = aTrackColor;
	}
	
}
