/*
 * Shows the message of the most recently started unfinished background activity in a one-row,
 * read-only text area with an orange background, and clears it 500 ms after the last one finishes.
 * Activity callbacks change the shared activity list under the instance lock and post
 * UpdateRunnable to the Swing event thread, which takes the same lock while reading the list and
 * updating the display.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class StatusBarCtl implements BusyStateIndicator, ActionListener, ActivityListener
{
  private JPanel statusBarPanel;
  private JTextArea statusField;
  private JScrollPane statusFieldPane;
  private Timer labelRemoveTimer;

  private Color statusFieldActivityColor;

  /**
   * Activities still running, in start order; the last element's message is the one displayed.
   * Guarded by this object's lock.
   */
  private List<Activity> activities = new LinkedList<Activity>();

  private static final int MSG_DELAY_MS = 500;

  public StatusBarCtl()
  {
    statusBarPanel = new JPanel(new GridLayout(1, 1));

    statusField = new JTextArea();
    statusField.setRows(1);
    statusField.setEditable(false);
    statusField.setLineWrap(true);
    statusFieldActivityColor = Color.ORANGE;

    statusFieldPane = new JScrollPane(statusField);
    statusBarPanel.add(statusFieldPane);

    // One-shot timer whose actionPerformed clears the label; UpdateRunnable stops it when an
    // activity is present, so a pending clear cannot wipe a newer message.
    labelRemoveTimer = new Timer(MSG_DELAY_MS, this);
    labelRemoveTimer.setRepeats(false);
  }

  private void setLabel(String text)
  {
    statusField.setText(text);
  }

  public JPanel getPanel()
  {
    return statusBarPanel;
  }

  private class UpdateRunnable implements Runnable
  {
    public void run()
    {
      synchronized (StatusBarCtl.this)
      {
        // An empty list schedules the clear 500 ms later rather than at once, so an activity
        // starting within that gap stops the timer and the display stays orange.
        if (activities.isEmpty())
          labelRemoveTimer.start();
        else
        {
          labelRemoveTimer.stop();

          String msg = activities.get(activities.size() - 1).getMessage();
          statusField.setBackground(statusFieldActivityColor);
          setLabel(msg);
        }
      }
    }
  }

  @Override
  public synchronized void backgroundActivityStarted(Activity activity)
  {
    // Registering before checking done() means a completion after the check still reaches
    // activityDone; an activity that is already done is dropped and never shown.
    activity.addActivityListener(this);
    if (activity.done())
      activity.removeActivityListener(this);
    else
    {
      activities.add(activity);
      SwingUtilities.invokeLater(new UpdateRunnable());
    }
  }

  @Override
  public synchronized void activityDone(Activity activity)
  {
    activities.remove(activity);
    SwingUtilities.invokeLater(new UpdateRunnable());
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // A fresh JTextField supplies the look-and-feel's default text background, undoing the
    // activity color.
    statusField.setBackground(new JTextField().getBackground());
    setLabel("");
  }
}
