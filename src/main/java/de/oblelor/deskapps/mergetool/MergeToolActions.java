package de.oblelor.deskapps.mergetool;

import java.awt.event.KeyEvent;

/**
 * A {@link MergeToolActions} object contains all actions
 * available in the application.
 * 
 * A set of these actions is used to create menu entries 
 * and tool buttons so they are available from different
 * places in GUI. 
 * 
 */
public class MergeToolActions
{
    public final DelegatingAction exit = new DelegatingAction("Exit", KeyEvent.VK_X);
    public final DelegatingAction loadConfig = new DelegatingAction("Load Configuration...", KeyEvent.VK_L);
    public final DelegatingAction saveConfig = new DelegatingAction("Apply & Save Configuration...", KeyEvent.VK_S);
    public final DelegatingAction about = new DelegatingAction("About...", KeyEvent.VK_A);
    public final DelegatingAction switchFwd = new DelegatingAction(">"); 
    public final DelegatingAction switchRev = new DelegatingAction("<");
    public final DelegatingAction applyConfig = new DelegatingAction("Apply Configuration");
    public final DelegatingAction loadTasks = new DelegatingAction("Load Tasks from Bugtracker");
    public final DelegatingAction updateRevisions = new DelegatingAction("Update Source Revisions");
}
