package de.oblelor.deskapps.mergetool;

import java.util.List;

/**
 * Represents a source of tasks. May be re-queried whenever new tasks need to be selected. Can issue
 * notifications about new tasks becoming available through JavaBeans event mechanism.
 */
public interface TaskSource
{
  /**
   * TaskSelector maps table row i to element i - 1 of this list, re-querying it each time.
   */
  List<Task> getTasks();

  void addAvailableTasksListener(AvailableTasksListener listener);

  void removeAvailableTasksListener(AvailableTasksListener listener);
}
