/**
 * Holds an integer rectangle by origin and size. intersection returns null when either rectangle
 * has zero or negative width or height, or when the two only touch or lie apart; otherwise it
 * returns a new Rect for the overlap. For example (0,0,10,10) and (5,5,10,10) give (5,5,5,5),
 * while (0,0,10,10) and (10,0,5,5) share only an edge and give null. contains treats edges
 * inclusively, so a rectangle contains itself. The copy constructor copies the four int fields, so
 * later changes to either rectangle do not affect the other.
 */
public final class Rect {
	
	private int x;
	
	private int y;
	
	private int width;
	
	private int height;
	
	public Rect(int x, int y, int width, int height) {
		setBounds(x, y,width, height);
	}
	
	private void setBounds(int x, int y, int width, int height){
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public Rect() {
		this.x = this.y = this.width = this.height = 0;
	}
	
	public Rect(Rect rectangle) {
		setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}
	
	public final void setX(int aX) {
		x = aX;
	}
	
	public final void setY(int aY) {
		y = aY;
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final void setWidth(int aWidth){
		width = aWidth;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final void setHeight(int aHeight){
		height = aHeight;
	}
	
	public final int getX(){
		return x;
	}
	
	public final int getY(){
		return y;
	}
	
	public final static Rect intersection(Rect rectangle1, Rect rectangle2) {
		int rectX1 = rectangle1.x;
		int rectX2 = rectangle2.x;
		int rectY1 = rectangle1.y;
		int rectY2 = rectangle2.y;
		int rectWidth1 = rectangle1.width;
		int rectWidth2 = rectangle2.width;
		int rectHeight1 = rectangle1.height;
		int rectHeight2 = rectangle2.height;
		
		Rect result = null;
		boolean intersects = false;
		
		if (rectWidth2 > 0 && rectHeight2 > 0 && rectWidth1 > 0 && rectHeight1 > 0) {
			int right2 = rectWidth2 + rectX2;
			int bottom2 = rectHeight2 + rectY2;
			int right1 = rectWidth1 + rectX1;
			int bottom1 = rectHeight1 + rectY1;
			// rectangles that only touch or lie apart do not intersect
			intersects = !(
					   (right2 >= rectX2 && right2 <= rectX1) || 
					   (bottom2 >= rectY2 && bottom2 <= rectY1) || 
					   (right1 >= rectX1 && right1 <= rectX2) || 
					   (bottom1 >= rectY1 && bottom1 <= rectY2));
		}
		if (intersects) {
			int right1 = rectWidth1 + rectX1;
			int bottom1 = rectHeight1 + rectY1;
			int right2 = rectWidth2 + rectX2;
			int bottom2 = rectHeight2 + rectY2;
			int left = rectX1 < rectX2 ? rectX2 : rectX1;
			int top = rectY1 < rectY2 ? rectY2 : rectY1;
			int resultWidth = (right1 < right2 ? right1 : right2) - left;
			int bottom = bottom1 < bottom2 ? bottom1 : bottom2;
			result = new Rect(left, top, resultWidth, bottom - top);
		}
		return result;
	}
	
	public final boolean contains(Rect rectangle) {
		int rectX1 = rectangle.x;
		int rectY1 = rectangle.y;
		int rectWidth1 = rectangle.width;
		int rectHeight1 = rectangle.height;
		return x <= rectX1 && y <= rectY1 && (x + width) >= (rectX1 += rectWidth1) 
				&& (y + height) >= (rectY1 += rectHeight1);
	}
}
