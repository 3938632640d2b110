/**
 * Base for an animation that moves two widgets, each with its own start and end coordinates, using
 * horizontal and vertical step sizes and an optional clip rectangle. The static attach method
 * fills every field while synchronized on the actor, giving the first widget one x for both ends
 * so it only moves vertically, and then registers the actor with the Navigator singleton. setStep
 * makes both steps positive and at least 1. The alive flag is set only by activate and cleared by
 * reset, which also drops both widgets and the clip. Subclasses decide through isReady and paint
 * when they are ready and how they draw.
 */
public abstract class Actor {
   protected Widget firstItem, secondItem;
   protected int secondFromX, secondFromY, secondToX, secondToY, firstFromX, firstFromY, firstToX, firstToY;
   protected int stepX=50, stepY=50;
   private boolean alive;
   protected Rect clip = null;
   public final boolean isAlive() { return alive; }
   public static final void attach(Actor actor, Widget firstItem, int firstFromY, int firstX, int firstToY, Widget secondItem, int secondFromX, int secondFromY, int secondToX, int secondToY, int stepX, int stepY) {
      synchronized(actor) {
         actor.firstItem = firstItem;
         actor.secondItem = secondItem;
         actor.setFirstFrom(firstX,firstFromY);
         actor.setFirstTo(firstX,firstToY);
         actor.setSecondFrom(secondFromX,secondFromY);
         actor.setSecondTo(secondToX,secondToY);
         actor.setStep(stepX,stepY);
         Navigator.getInstance().addActor(actor);
      }
   }

	public void reset() {
		secondItem = null;
		firstItem = null;
		clip = null;
		alive = false;
	}

	public void setStep(int x, int y) {
		stepX = Math.max(1,Math.abs(x));
		stepY = Math.max(1,Math.abs(y));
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

	public final void setSecondFrom(int x, int y) {
		this.secondFromX = x;
		this.secondFromY = y;
	}

	public final void setFirstFrom(int x, int y) {
		this.firstFromX = x;
		this.firstFromY = y;
	}

	public final void setFirstTo(int x, int y) {
		this.firstToX = x;
		this.firstToY = y;
	}

	public final void setSecondTo(int x, int y) {
		this.secondToX = x;
		this.secondToY = y;
	}

	public final void setClip(Rect clip) {
		this.clip = clip;
	}
}
