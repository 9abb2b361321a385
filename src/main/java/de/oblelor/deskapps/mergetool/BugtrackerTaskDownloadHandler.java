package de.oblelor.deskapps.mergetool;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Downloads tasks from the bugtracker and stores them in
 * the task file.
 */
public class BugtrackerTaskDownloadHandler {
    
    private static final Logger log = Logger.getLogger("mergetool");
    
    private Window parentWindow;
    private MergeToolConfig config;
    private Runnable future;
    private BusyStateIndicator busyStateIndicator;
    
    /** Create a new task download handler.
     * @param parentWindow A parent window for dialogs.
     * @param config A configuration with bugtracker connector information.
     * @param busyStateIndicator An indicator which is notified when the
     * download starts.
     * @param future A runnable, which is invoked on success after
     * the external bugtracker activity is done.
     */
    public BugtrackerTaskDownloadHandler(Window parentWindow, MergeToolConfig config, BusyStateIndicator busyStateIndicator, Runnable future) {
        this.parentWindow = parentWindow;
        this.config = config;
        this.busyStateIndicator = busyStateIndicator;
        this.future = future;
    }
    
    /** Initiate the task download.
     * @return An activity which represents the state of the internal 
     * download handler. 
     */
    public Activity initiate() {
        // Returns null when the configuration is invalid or the user cancels a dialog; otherwise
        // the download is already running.
        return loadTasksFromBugtracker();
    }
    
    /** Returns the reason if the bugtracker configuration is wrong.
     * @return Null if and only if the configuration is valid.
     */
    private String bugtrackerConfigErrors() {
        if (config.getBugtrackerUrl() == null ||
                config.getBugtrackerUrl().isEmpty()) {
            return "Bugtracker URL must be set";
        }
        if (config.getTaskFilePath() == null ||
                config.getTaskFilePath().isEmpty()) {
            return "A task file must be set to cache task info locally";
        }
        return null;
    }
    
    /** Loads tasks from a bugtracker. 
     * @return An activity or null if the task could not be started.
     */
    private Activity loadTasksFromBugtracker() {
        // Validation runs before any dialog or thread. On an invalid configuration an error is
        // shown and nothing is started.
        String configErrors = bugtrackerConfigErrors();
        if (configErrors != null) {
            JOptionPane.showMessageDialog(
                    parentWindow, configErrors, "Validation Error",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // Confirmation is asked only if the task file already exists. Any answer but OK, including
        // closing the dialog, cancels.
        if (new File(config.getTaskFilePath()).exists()) {
            int option = JOptionPane.showConfirmDialog(parentWindow, 
                    "This will overwrite the task file, " + config.getTaskFilePath() + ". OK?", 
                    "Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION);
            if (option != JOptionPane.OK_OPTION) {
                log.info("User cancelled operation");
                return null;
            }
        }
        PasswordDialog pwDialog = new PasswordDialog(parentWindow,
                "Please enter bugtracker password",
                "Enter Password");
        // Null means the user cancelled. The value is final so the background runnable can capture
        // it.
        final String pw = pwDialog.getPassword();
        if (pw == null) {
            log.info("User cancelled password entry");
            return null;
        }
        // This runs on a separate thread, so all dialog and callback work is posted to the Swing
        // event thread.
        Runnable downloadRunnable = new Runnable() {
            public void run() {
                MantisConnector conn = new MantisConnector();
                conn.setConfig(config);
                conn.setPassword(pw);
                FileWriter w = null;
                boolean errorState = false;
                try {
                    Collection<Task> tasks = conn.loadTasks();
                    log.log(Level.INFO, "Got {0} task(s) from bugtracker", tasks.size());
                    CREntrySet newTaskSet = new CREntrySet();
                    for (Task t : tasks) {
                        newTaskSet.addEntry(new CREntry(t));
                    }
                    // The file is opened only after loadTasks has returned, so a failing download
                    // never truncates the existing task file.
                    w = new FileWriter(config.getTaskFilePath());
                    newTaskSet.writeAsCsv(w);
                    // Closed here so that a failing final flush is an error like any other.
                    w.close();
                    log.log(Level.INFO, "Wrote {0} task(s) to {1}", new Object[]{
                        newTaskSet.entries.size(),
                        config.getTaskFilePath()});
                } catch (final IOException e) {
                    errorState = true;
                    log.log(Level.SEVERE,"Cannot save tasks to task file",e);
                    // Posted with invokeLater because this code is not on the event dispatch
                    // thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            new ErrorDialog(parentWindow, 
                                    "Error saving tasks to file:", 
                                    "Error saving tasks", 
                                    e).show();
                        }
                    });
                } finally {
                    if (w != null) {
                        try {
                            // Closes the file after an error; a failure here is ignored.
                            w.close();
                        } catch (IOException e) {
                            // swallowed
                        }
                    }
                }
                // Runs future on the event thread only after the tasks were written. A runtime
                // exception escapes run() and skips this step.
                if (!errorState && future != null) {
                    SwingUtilities.invokeLater(future);
                }
            }
        };
        RunnableActivity downloadActivity = new RunnableActivity(
                downloadRunnable, 
                "Downloading tasks from bugtracker...");
        // The indicator gets the activity before the thread starts, so it cannot miss a quick
        // completion.
        busyStateIndicator.backgroundActivityStarted(downloadActivity);
        new Thread(downloadActivity).start();
        return downloadActivity;
    }
    
}
