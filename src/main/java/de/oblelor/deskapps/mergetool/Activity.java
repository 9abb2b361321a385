package de.oblelor.deskapps.mergetool;

/** Represents an activity, for example, a background activity. */
public interface Activity {
    
    /** Returns an user-friendly view of the current state.
     * @return A non-null string.
     */
    public String getMessage();
    
    /** Answers if this activity is done or not.
     * @return True if and only if this activity is done.
     */
    public boolean done();
    
    /** Adds a listener to this activity.
     * @param l A listener.
     */
    public void addActivityListener(ActivityListener l);
    
    /** Removes a listener from this activity.
     * @param l A listener, which is currently added.
     */
    public void removeActivityListener(ActivityListener l);
    
}
