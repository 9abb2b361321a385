package de.oblelor.deskapps.mergetool;

import java.util.Collection;
import java.util.EventListener;

/** Represents a listener of tasks. */
public interface AvailableTasksListener extends EventListener {
    
    /** Handles a change in the set of available tasks.
     * @param newTaskSet The set of new available tasks.
     */
    public void availableTasksChanged(Collection<Task> newTaskSet);
    
}
