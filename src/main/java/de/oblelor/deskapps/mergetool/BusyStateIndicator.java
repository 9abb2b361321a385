package de.oblelor.deskapps.mergetool;

/** Represents an object, which can indicate
 * that the user interface is in a busy
 * state, for example, by using the global mouse
 * pointer.
 */
public interface BusyStateIndicator {
    
    /** Indicates that an external activity has been started in the background.
     * @param activity An activity, which has been recently started.
     */
    public void backgroundActivityStarted(Activity activity);
    
}
