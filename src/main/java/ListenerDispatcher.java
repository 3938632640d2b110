/*
 * Delivers PixelBuffer events to registered Callback2 listeners on the Navigator event thread.
 * dispatchEvent copies the listener list into an array under the object lock. On the event thread
 * it calls each listener at once. From any other thread it queues the array and the event in two
 * parallel vectors and schedules itself with invokeLater, so each run call takes one pair off the
 * front. The two pending vectors must stay index-aligned, which is why every add and remove on
 * them happens in pairs inside a single synchronized block.
 */
import java.util.Vector;

final class ListenerDispatcher implements Runnable {

	private Vector pendingEvents = new Vector();
	private Vector pendingSnapshots = new Vector();
	private Vector listeners;


	/**
	 * The list is created on first use, and a listener already present is ignored, so registering
	 * twice still gives one notification per event.
	 */
	public final synchronized void addListener(Object l) {
		if (listeners == null) {
			listeners = new Vector();
		}
		if (listeners.contains(l) == false) {
			listeners.addElement(l);
		}
	}


	public final synchronized void removeListener(Object l) {
		listeners.removeElement(l);
	}


	public final void dispatchEvent(PixelBuffer event) {
		if (listeners == null || listeners.size() == 0) {
			return;
		}
		Callback2[] snapshot;
		synchronized (this) {
			// The copy is taken under the lock so listeners added or removed during delivery don't
			// change this round; the cast assumes every registered listener is a Callback2.
			snapshot = new Callback2[listeners.size()];
			for (int i = 0; i < snapshot.length; ++i) {
				snapshot[i] = (Callback2) listeners.elementAt(i);
			}
		}
		if (Navigator.getInstance().isEventThread()) {
			notifyAll(snapshot, event);
		} else {
			synchronized (this) {
				pendingSnapshots.addElement(snapshot);
				pendingEvents.addElement(event);
			}
			// Each queued pair schedules its own invokeLater, so the number of run calls matches
			// the number of queued entries and none is left behind.
			Navigator.getInstance().invokeLater(this);
		}
	}


	private static void notifyAll(Callback2[] listenerItems, PixelBuffer pixelBuffer) {
		for (int i = 0; i < listenerItems.length; ++i) {
			listenerItems[i].onEvent(pixelBuffer);
		}
	}


	public final void dispatchItem(Widget item) {
		if (listeners == null || listeners.size() == 0) {
			return;
		}
		ItemListener[] snapshot;
		synchronized (this) {
			snapshot = new ItemListener[listeners.size()];
			for (int i = 0; i < snapshot.length; ++i) {
				snapshot[i] = (ItemListener) listeners.elementAt(i);
			}
		}
		if (Navigator.getInstance().isEventThread()) {
			return;
		}
		synchronized (this) {
			pendingSnapshots.addElement(snapshot);
			pendingEvents.addElement(item);
		}
		Navigator.getInstance().invokeLater(this);
	}


	public final void run() {
		// Only the event thread may drain the queue, which keeps listener calls on one thread.
		if (Navigator.getInstance().isEventThread() == false) {
			throw new IllegalStateException("This method should not be invoked by external code!");
		}
		// one queued event per call, in the order they were dispatched
		Object pendingSnapshot, pendingEvent;
		synchronized (this) {
			pendingSnapshot = pendingSnapshots.elementAt(0);
			pendingEvent = pendingEvents.elementAt(0);
			pendingSnapshots.removeElementAt(0);
			pendingEvents.removeElementAt(0);
		}
		if (pendingSnapshot instanceof Callback2[]) {
			notifyAll((Callback2[]) pendingSnapshot, (PixelBuffer) pendingEvent);
		} else if (pendingSnapshot instanceof ItemListener[]) {
			// item listeners get no delivery
		} else if (pendingSnapshot instanceof Callback[]) {
			// callbacks get no delivery
		}
	}
}
