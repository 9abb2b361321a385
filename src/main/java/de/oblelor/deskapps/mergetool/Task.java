/*
 * Defines a task identified by its number, with a status and a text, plus static helpers so that
 * equality and ordering depend only on the task number.
 */
package de.oblelor.deskapps.mergetool;

/**
 * Object specifying a task.
 */
public interface Task extends Comparable<Task>
{
  int getTaskNo();

  String getStatus();

  String getText();

  class Util
  {
    public static boolean equals(Object o1, Object o2)
    {
      if (!(o1 instanceof Task))
        return false;
      if (!(o2 instanceof Task))
        return false;
      return ((Task) o1).getTaskNo() == ((Task) o2).getTaskNo();
    }

    public static int compare(Task t1, Task t2)
    {
      return t1.getTaskNo() - t2.getTaskNo();
    }
  }
}
