/*
 * Adapts a Runnable to the Activity interface: run() marks it started, runs the target, then marks
 * it done and notifies every registered ActivityListener, also when the target throws.
 * Registration is synchronized on this object and swaps in a modified copy of the list.
 */
package de.oblelor.deskapps.mergetool;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs a {@link Runnable}.
 */
public class RunnableActivity implements Activity, Runnable {
    /**
     * Volatile so that started() and done(), polled from other threads, see the flags written by
     * the thread that runs run().
     */
    private volatile boolean started = false;
    private volatile boolean done = false;
    private Runnable runnable;
    private String message;
    private List<ActivityListener> listeners = new LinkedList<ActivityListener>();

    public RunnableActivity(Runnable target, String message) {
        runnable = target;
        this.message = message;
    }

    @Override
    public void run() {
        started = true;
        try {
            runnable.run();
        }
        finally {
            // Set in the finally block before notifying, so a listener that checks done() sees
            // true; an exception from the target still propagates once the listeners have run.
            done = true;
            fireActivityDone();
        }
    }

    @Override
    public String getMessage() {
        return message;
    }

    public boolean started() {
        return started;
    }

    @Override
    public boolean done() {
        return done;
    }

    private void fireActivityDone() {
        List<ActivityListener> listeners = null;
        // Listeners are called outside the lock. Adding and removal swap in a copy, so a listener
        // may be added or removed while others are being notified.
        synchronized (this) {
            listeners = this.listeners;
        }
        for (ActivityListener l : listeners) {
            l.activityDone(this);
        }
    }

    @Override
    public synchronized void addActivityListener(ActivityListener l) {
        listeners = new LinkedList<ActivityListener>(listeners);
        listeners.add(l);
    }

    @Override
    public synchronized void removeActivityListener(ActivityListener l) {
        listeners = new LinkedList<ActivityListener>(listeners);
        listeners.remove(l);
    }
}
