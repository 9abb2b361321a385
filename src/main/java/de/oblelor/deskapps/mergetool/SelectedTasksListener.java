/*
 * Listener callback for the selected tasks; SelectionSpec may pass null here.
 */
package de.oblelor.deskapps.mergetool;

import java.util.Collection;
import java.util.EventListener;

public interface SelectedTasksListener extends EventListener {
    void selectedTasksChanged(Collection<Task> tasks);
}
