/*
 * A gate that threads wait on until it is opened: set opens it and wakes every waiter, and it
 * stays open until reset closes it again. The flag is read and changed under monitor everywhere
 * except in reset, where volatile makes the change visible.
 */
package com.lanraria.android.siteremote;

public class ManualResetEvent {

    private final Object monitor = new Object();
    private volatile boolean open = false;

    public ManualResetEvent(boolean open) {
        this.open = open;
    }

    public Boolean waitOne() throws InterruptedException {
        synchronized (monitor) {
            while (open == false) {
                monitor.wait();
            }
        }
        return true;
    }

    /**
     * Waits at most once, so a wakeup before the time is up returns the flag as it is then, and 0
     * only polls. InterruptedException escapes unchecked through rethrow.
     */
    public Boolean WaitOne(int millisconds) {
        try {
            synchronized (monitor) {
                if (open == false) {
                    if (millisconds == 0)
                        return false;
                    monitor.wait(millisconds);
                }
                return open;
            }
        } catch (Throwable thrown) {
            throw ManualResetEvent.<RuntimeException>rethrow(thrown);
        }
    }

    public void set() {
        synchronized (monitor) {
            open = true;
            monitor.notifyAll();
        }
    }

    public void reset() {
        open = false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter has no runtime check, so the original throwable
        // propagates although the signature declares nothing.
        throw (T) thrown;
    }
}
