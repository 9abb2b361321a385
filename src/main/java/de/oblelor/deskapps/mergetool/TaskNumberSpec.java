/*
 * Stands for a task known only by its number: status and text are null, and equality and ordering
 * go through Task.Util, so it equals any Task with the same number.
 */
package de.oblelor.deskapps.mergetool;

/**
 * Task selection by its number. see {@link Task}.
 */
public class TaskNumberSpec implements Task
{
  private int taskNo;

  public TaskNumberSpec(int no)
  {
    this.taskNo = no;
  }

  public void setTaskNo(int taskNo)
  {
    this.taskNo = taskNo;
  }

  @Override
  public int getTaskNo()
  {
    return taskNo;
  }

  @Override
  public String getStatus()
  {
    return null;
  }

  @Override
  public String getText()
  {
    return null;
  }

  @Override
  public boolean equals(Object o)
  {
    return Task.Util.equals(o, this);
  }

  @Override
  public int compareTo(Task t)
  {
    return Task.Util.compare(this, t);
  }

  @Override
  public String toString()
  {
    return "TaskNumberSpec{" + taskNo + "}";
  }
}
