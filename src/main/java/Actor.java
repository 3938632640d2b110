public abstract class Actor {
   protected Widget firstItem, secondItem;
   protected int xOffset, yOffset, width, height, boundsX, boundsY, clipX, clipY;
   protected int maxWidth=50, maxHeight=50;
   private boolean alive;
   protected Rect painter = null;
   public final boolean isAlive() { return alive; }
   public static final void attach(Actor actor, Widget firstItem, int boundsY, int clipX, int clipY, Widget secondItem, int xOffset, int yOffset, int width, int height, int maxWidth, int maxHeight) {
      synchronized(actor) {
         Widget second = secondItem;
         Widget first = firstItem;
         Actor target = actor;
         target.firstItem = first;
         target.secondItem = second;
         target.setBounds(clipX,boundsY);
         target.setClip(clipX,clipY);
         target.setOffset(xOffset,yOffset);
         target.setSpan(width,height);
         target.setMaxSize(maxWidth,maxHeight);
         Navigator.getInstance().addActor(target);
      }
   }

	public void reset() {
		secondItem = null;
		firstItem = null;
		painter = null;
		alive = false;
	}

	public void setMaxSize(int width, int height) {
		maxWidth = Math.max(1,Math.abs(width));
		maxHeight = Math.max(1,Math.abs(height));
	}

	public abstract boolean isReady();

	public abstract void paint(Painter c);

	public void activate() {
		alive = true;
	}

	public void setFirstItem(Widget widget) {
		this.firstItem = widget;
	}

	public void setSecondItem(Widget widget) {
		this.secondItem = widget;
	}

	public final void setOffset(int x, int y) {
		this.xOffset = x;
		this.yOffset = y;
	}

	public final void setBounds(int x, int y) {
		this.boundsX = x;
		this.boundsY = y;
	}

	public final void setClip(int x, int y) {
		this.clipX = x;
		this.clipY = y;
	}

	public final void setSpan(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setPainter(Rect painter) {
		this.painter = painter;
	}
}
