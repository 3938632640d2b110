/**
 * Runnable that runs a task and signals its completion
 */
final class SyncTask implements Runnable {

    /**
     * Task is done
     */
    private boolean done = false;
    /**
     * Task to synchronize
     */
    private Runnable task;
    /**
     * Run mode: 0 runs and notifies, 1 runs ignoring runtime errors, 2 waits until done
     */
    private int mode;

    /**
     * Prepare new synchronized task
     * 
     * @param task - task to run
     * @param mode - requested task mode; the task always starts in mode 0
     */
    public SyncTask(Runnable task, int mode) {
        this.task = task;
        // mode is assigned only here, so run always takes case 0.
        this.mode = 0;
    }

    /**
     * Is task is completed yet?
     * 
     * @return true if previous run was finished; false if it's a new one
     */
    public final boolean isDone() {
        return done;
    }

    /**
     * Run task - one time occurance
     */
    public final void run() {
        switch (mode) {
            case 0: // run

                task.run();
                // done is set before notify, under the lock, so a waiter that wakes sees it.
                done = true;

                synchronized (Navigator.lock) {
                    Navigator.lock.notify();
                }
                break;
            case 1:

                try {
                    // Runtime errors are swallowed and done is not set.
                    task.run();
                } catch (RuntimeException rx) {
                }
                break;
            case 2: // wait

                while (!done) {
                    synchronized (Navigator.lock) {
                        try {
                            // The 40 ms timeout rechecks done, so a missed notify does not leave
                            // the wait hanging.
                            Navigator.lock.wait(40L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
        }
    }
}
