package de.oblelor.deskapps.mergetool;

/** Represents a listener to an activity. */
public interface ActivityListener {
    
    /** Called if an activity is done.
     * @param activity The activity, which is done.
     */
    public void activityDone(Activity activity);
    
}
