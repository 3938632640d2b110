import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's one full-screen canvas and its UI thread: it shows a layer
 * group, translates keys and pointer events for it, paints it through a kept
 * back buffer, ticks its animations and plays the slide transitions. LCDUI
 * screens are shown and left through it as well.
 */
public final class Navigator extends Canvas implements Runnable {

	/**
	 * Frame tick in milliseconds
	 */
	private static final int TICK = 40;

	/**
	 * Notified after a synchronised task ran (see SyncTask)
	 */
	static final Object lock = new Object();

	private static Navigator instance;

	/**
	 * The layer group on screen
	 */
	private LayerGroup current;
	/**
	 * Kept back buffer holding the last painted frame of the group
	 */
	private Image buffer;
	/**
	 * Frame composed while an actor plays
	 */
	private Image frame;
	/**
	 * Image shown by paint(Graphics)
	 */
	private Image shown;
	/**
	 * Jobs for the UI thread
	 */
	private final Vector queue = new Vector();
	/**
	 * Actors waiting to play; the first one plays
	 */
	private final Vector actors = new Vector();
	/**
	 * Widgets to repaint on their own (opaque menus and popups)
	 */
	private final Vector widgets = new Vector();
	private boolean groupDirty;
	private boolean fullRepaint;
	private boolean keysFresh; // shown again: no key pressed on the canvas yet
	private boolean actorDirty;
	private Thread thread;
	private long nextTick;

	private Navigator() {
		setFullScreenMode(true);
		thread = new Thread(this, "Navigator");
		thread.start();
	}

	public static Navigator getInstance() {
		synchronized (Navigator.class) {
			if (instance == null) {
				instance = new Navigator();
			}
		}
		return instance;
	}

	/**
	 * @return the MIDlet's display
	 */
	public static Display getDisplay() {
		return Display.getDisplay(TTPod.getInstance());
	}

	// ------------------------------------------------------------ screens

	/**
	 * @return the layer group on screen
	 */
	public final LayerGroup getCurrent() {
		return current;
	}

	public final LayerGroup getCurrentPanel() {
		return current;
	}

	public final LayerGroup getFocusedWidget() {
		return current;
	}

	/**
	 * Makes the group the one on screen and shows the canvas. Runs on the UI
	 * thread.
	 * 
	 * @param group the group to show
	 */
	final void updateLayer(LayerGroup group) {
		LayerGroup old = current;
		if (old != group) {
			if (old != null) {
				old.setFocused(false);
			}
			current = group;
		}
		if (group != null) {
			if (!group.isActive()) {
				group.setActive(true);
			}
			group.setFocused(true);
		}
		widgets.removeAllElements();
		fullRepaint = true;
		back();
	}

	/**
	 * Shows an LCDUI screen (form, list, text box or alert); an alert goes
	 * back to the screen under it when it is dismissed
	 */
	public final void show(Displayable d) {
		getDisplay().setCurrent(d);
	}

	/**
	 * Shows an alert that stays until its owner takes it down (progress
	 * alerts)
	 */
	public final void showAlert(Alert alert) {
		getDisplay().setCurrent(alert);
	}

	/**
	 * Returns to the canvas showing the current layer group
	 */
	public final void back() {
		Display display = getDisplay();
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		fullRepaint = true;
		wake();
	}

	public final void goBack() {
		back();
	}

	/**
	 * Returns to a given screen
	 */
	public final void navigateTo(Displayable d) {
		if (d == null || d == this) {
			back();
		} else {
			getDisplay().setCurrent(d);
		}
	}

	// ------------------------------------------------------------ the UI thread

	/**
	 * @return true on the thread that runs the UI jobs
	 */
	public final boolean isEventThread() {
		return Thread.currentThread() == thread;
	}

	/**
	 * Queues a job for the UI thread
	 */
	public final void invokeLater(Runnable job) {
		synchronized (queue) {
			queue.addElement(job);
			queue.notify();
		}
	}

	/**
	 * Runs a job on the UI thread and waits until it ran
	 */
	public final void invokeAndWait(final Runnable job) {
		if (isEventThread()) {
			job.run();
			return;
		}
		SyncTask task = new SyncTask(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, 0);
		invokeLater(task);
		synchronized (lock) {
			while (!task.isDone()) {
				try {
					lock.wait(TICK);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void wake() {
		synchronized (queue) {
			queue.notify();
		}
	}

	public final void run() {
		nextTick = System.currentTimeMillis() + TICK;
		while (true) {
			Runnable job = null;
			synchronized (queue) {
				long delay = nextTick - System.currentTimeMillis();
				if (queue.size() == 0 && delay > 0 && !fullRepaint) {
					try {
						queue.wait(delay);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (queue.size() > 0) {
					job = (Runnable) queue.elementAt(0);
					queue.removeElementAt(0);
				}
			}
			try {
				if (job != null) {
					job.run();
				}
				long now = System.currentTimeMillis();
				if (now >= nextTick) {
					nextTick = now + TICK;
					tick();
				}
				flush();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * One frame: advance the playing actor, or tick the group's animated
	 * widgets
	 */
	private void tick() {
		Actor actor = null;
		synchronized (actors) {
			if (actors.size() > 0) {
				actor = (Actor) actors.elementAt(0);
			}
		}
		if (actor != null) {
			if (actor.isReady()) {
				actorDirty = true;
			} else {
				actor.reset();
				synchronized (actors) {
					actors.removeElement(actor);
				}
				fullRepaint = true;
			}
		} else if (current != null) {
			current.updateListeners();
		}
	}

	// ------------------------------------------------------------ animations

	/**
	 * Starts an animation: it is snapshot now and played frame by frame
	 */
	public final void addActor(Actor actor) {
		actor.activate();
		synchronized (actors) {
			actors.addElement(actor);
		}
		wake();
	}

	public final void playTransition(SlideTransition transition) {
		addActor(transition);
	}

	/**
	 * @return the last painted frame
	 */
	public final Image getPlaceholderImage() {
		Image img = buffer;
		if (img == null) {
			img = Image.createImage(Math.max(1, getWidth()), Math.max(1, getHeight()));
		}
		return img;
	}

	// ------------------------------------------------------------ painting

	/**
	 * Asks for a widget to be repainted: the group on screen (its dirty rects)
	 * or an opaque widget on it
	 */
	public final void requestRepaint(Widget wd) {
		if (wd == null) {
			return;
		}
		if (wd == current) {
			groupDirty = true;
		} else {
			synchronized (widgets) {
				if (!widgets.contains(wd)) {
					widgets.addElement(wd);
				}
			}
		}
		wake();
	}

	private Image ensureBuffer() {
		int w = Math.max(1, getWidth());
		int h = Math.max(1, getHeight());
		if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
			buffer = Image.createImage(w, h);
			frame = null;
			fullRepaint = true;
		}
		return buffer;
	}

	/**
	 * Paints what is pending into the back buffer and shows it. Runs on the UI
	 * thread.
	 */
	private void flush() {
		Actor actor = null;
		synchronized (actors) {
			if (actors.size() > 0) {
				actor = (Actor) actors.elementAt(0);
			}
		}
		Image img = ensureBuffer();
		if (actor != null) {
			if (actorDirty) {
				actorDirty = false;
				if (frame == null) {
					frame = Image.createImage(img.getWidth(), img.getHeight());
				}
				Graphics g = frame.getGraphics();
				g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
				actor.paint(new Painter(g));
				shown = frame;
				repaint();
			}
			return;
		}
		LayerGroup group = current;
		if (group == null) {
			return;
		}
		boolean painted = false;
		int w = img.getWidth();
		int h = img.getHeight();
		Painter p = new Painter(img.getGraphics());
		p.setClip(0, 0, w, h);
		if (fullRepaint) {
			fullRepaint = false;
			groupDirty = false;
			synchronized (widgets) {
				widgets.removeAllElements();
			}
			group.fireEvent();
			groupDirty = false;
			group.paint(p);
			painted = true;
		} else if (groupDirty) {
			groupDirty = false;
			group.paint(p);
			painted = true;
		}
		while (true) {
			Widget wd;
			synchronized (widgets) {
				if (widgets.size() == 0) {
					break;
				}
				wd = (Widget) widgets.elementAt(0);
				widgets.removeElementAt(0);
			}
			if (isOn(wd, group)) {
				int x = wd.getAbsoluteX();
				int y = wd.getAbsoluteY();
				p.translate(x, y);
				p.setClip(0, 0, wd.getWidth2(), wd.getHeight2());
				wd.paint(p);
				p.translate(-x, -y);
				p.setClip(0, 0, w, h);
				painted = true;
			}
		}
		if (painted || shown != img) {
			shown = img;
			repaint();
		}
	}

	/**
	 * @return true if the widget is the group or lies on it
	 */
	private static boolean isOn(Widget wd, LayerGroup group) {
		while (wd != null) {
			if (wd == group) {
				return true;
			}
			wd = wd.getParent();
		}
		return false;
	}

	protected final void paint(Graphics g) {
		Image img = shown;
		if (img != null) {
			g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	protected final void sizeChanged(int w, int h) {
		fullRepaint = true;
		wake();
	}

	protected final void showNotify() {
		Config.getInstance().setSuspended(false);
		keysFresh = true;
		fullRepaint = true;
		wake();
	}

	/**
	 * Another screen covers the canvas: the panels need not animate
	 */
	protected final void hideNotify() {
		if (getDisplay().getCurrent() != this) { // MicroEmulator tells it late, also after this canvas is shown again
			Config.getInstance().setSuspended(true);
		}
	}

	// ------------------------------------------------------------ input

	/**
	 * Turns a key code into the code the widgets expect: digits as chars, -6/-7
	 * soft keys, -8 clear, -201..-205 for up, down, left, right and fire.
	 */
	final int translateKey(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
			return keyCode;
		}
		switch (keyCode) {
		case -6:
		case -21:
			return -6;
		case -7:
		case -22:
			return -7;
		case -8:
			return -8;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return -201;
		case DOWN:
			return -202;
		case LEFT:
			return -203;
		case RIGHT:
			return -204;
		case FIRE:
			return -205;
		}
		return keyCode;
	}

	/**
	 * Queues an input event for the group on screen
	 */
	private void post(final int type, final int a, final int b) {
		invokeLater(new Runnable() {
			public void run() {
				LayerGroup group = current;
				if (group == null) {
					return;
				}
				TTPod.onUserActivity();
				switch (type) {
				case 0:
					group.notifyPressed(a);
					break;
				case 1:
					group.notifyReleased(a);
					break;
				case 2:
					group.notifyRepeated(a);
					break;
				case 3:
					group.postPress(a - group.getX(), b - group.getY());
					break;
				case 4:
					group.postRelease(a - group.getX(), b - group.getY());
					break;
				case 5:
					group.postDrag(a - group.getX(), b - group.getY());
					break;
				}
			}
		});
	}

	protected final void keyPressed(int keyCode) {
		keysFresh = false;
		post(0, translateKey(keyCode), 0);
	}

	protected final void keyReleased(int keyCode) {
		if (!keysFresh) { // not the end of a press made on another screen
			post(1, translateKey(keyCode), 0);
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (!keysFresh) {
			post(2, translateKey(keyCode), 0);
		}
	}

	protected final void pointerPressed(int x, int y) {
		post(3, x, y);
	}

	/**
	 * The widgets take postRelease as the pointer move
	 */
	protected final void pointerDragged(int x, int y) {
		post(4, x, y);
	}

	/**
	 * The widgets take postDrag as the pointer lift (the tap)
	 */
	protected final void pointerReleased(int x, int y) {
		post(5, x, y);
	}
}
