package de.oblelor.deskapps.mergetool;

import java.util.Collection;

/** Interface for classes that communicate a set of selected tasks. */
public interface TaskSelectionProvider
{
  /**
   * May return null to mean task numbers are not used for selection, as TaskSelector does.
   */
  Collection<Task> getSelectedTasks();

  void addSelectedTasksListener(SelectedTasksListener l);

  void removeSelectedTasksListener(SelectedTasksListener l);
}
