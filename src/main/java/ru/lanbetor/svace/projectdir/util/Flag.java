package ru.lanbetor.svace.projectdir.util;

/**
 * A synchronization helper class that can have only 2 states:
 * un-triggered (non-set) or triggered (set). Waiting for the Flag blocks until it is triggered
 * and then resets it to un-triggered.
 */
public final class Flag {

    private final Object lock = new Object();
    private volatile boolean state;

    /**
     * Create a Flag instance and set its state to the specified value.
     *
     * @param initialState state to set the new Flag instance to
     */
    public Flag(boolean initialState) {
        synchronized (lock) {
            this.state = initialState;
        }
    }

    /**
     * Set the Flag state to triggered and wake up all threads that are blocked while waiting for Flag.
     */
    public void trigger() {
        synchronized (lock) {
            // Triggering an already set flag does nothing, so triggers do not accumulate.
            if (state) {
                return;
            }
            state = true;
            lock.notifyAll();
        }
    }

    /**
     * Wait until this Flag gets triggered.
     */
    public void waitForTrigger() throws InterruptedException {
        synchronized (lock) {
            while (!state) {
                lock.wait();
            }
            // reset flag state
            state = false;
        }
    }
}
