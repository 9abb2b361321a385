package de.oblelor.deskapps.mergetool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Wrapper object for a texted action that passes action events on to a
 * listener, and that stays disabled while an awaited activity is running.
 */
public class DelegatingAction
  implements ActivityListener
{

   private Action action;

   /**
    * The action listener that will receive action events.
    */
   public ActionListener actionListener;

   /**
    * The activity we shall wait for. While non-null, the action stays
    * disabled.
    */
   public Activity awaitActivity;

   /**
    * Whether or not affected GUI elements shall be marked as enabled.
    * Set by setEnabled(), and regarded when the awaited activity is done.
    */
   public boolean wasEnabled = true;

   /**
    * Creates an instance of this class.
    * @param text the action text
    */
   public DelegatingAction(String text)
   {
      this.action = new WrappedAction(this, text);
   }

   public DelegatingAction(String text, int mnemonic)
   {
      this.action = new WrappedAction(this, text, mnemonic);
   }


   void actionPerformed(ActionEvent e)
   {
      if (actionListener != null)
      {
         // The source is replaced with this object so the listener can tell which delegating
         // action fired.
         e.setSource(this);
         actionListener.actionPerformed(e);
      }
   }



   /**
    * Tells this object to await the given activity, disabling the action
    * until the activity is done.
    * @param activity the activity to wait for
    */
   synchronized
   public void awaitActivity(Activity activity)
   {
      if (activity == null)
         throw new NullPointerException("Activity argument is required");

      // When a second activity replaces the first, only the old listener is detached. The action
      // is already disabled, so it is disabled only on the first await.
      if (this.awaitActivity != null)
      {
         this.awaitActivity.removeActivityListener(this);
      }
      else
         this.action.setEnabled(false);

      this.awaitActivity = activity;
      activity.addActivityListener(this);
   }



   /**
    * Enables (or disables) this action, unless an activity is being
    * awaited; in that case the state is applied once it is done.
    */
   synchronized
   public void setEnabled(final boolean b)
   {
      // Recorded even while waiting, so activityDone restores the latest requested state.
      wasEnabled = b;
      if (awaitActivity == null)
         this.action.setEnabled(b);
   }


   public Action getAction()
   {
      return action;
   }



   @Override
   synchronized
   public void activityDone(Activity activity)
   {
      this.awaitActivity.removeActivityListener(this);
      this.awaitActivity = null;
      // activityDone may be called from a worker thread. The Swing state change is deferred to the
      // event dispatch thread, where setEnabled runs after awaitActivity has been cleared.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            setEnabled(wasEnabled);
         }
      });
   }

}
