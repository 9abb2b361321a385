/*
 * Loads the task entries and hands them to SelectionSpec on the Swing event thread. If the
 * configured task file path is set and the file exists, it is read as CSV with comma separators
 * and double-quote quoting, and empty lines are ignored. Otherwise CREntrySet is built without a
 * reader. An IOException is shown in a dialog over the parent window, and no task source is
 * installed.
 */
package de.oblelor.deskapps.mergetool;

import de.oblelor.jdbutils.CsvReader;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LoadCREntriesRunnable implements Runnable {

    private static final Logger log = Logger.getLogger("mergetool");

    private SelectionSpec selection;
    private MergeToolConfig config;
    private Window parentWindow;
    private Exception exception;
    private TaskSource tasksource;
    
    LoadCREntriesRunnable(Window parentWindow, SelectionSpec selection, MergeToolConfig config) {
        this.parentWindow = parentWindow;
        this.config = config;
        this.selection = selection;
    }
    
    public void run() {
        
        log.entering(getClass().getName(), "run");

        CsvReader csvReader = null;
        Reader r = null;
        try {

            if (config.getTaskFilePath() != null && !config.getTaskFilePath().isEmpty() && new File(config.getTaskFilePath()).exists()) {
                r = new FileReader(config.getTaskFilePath());
                csvReader = new CsvReader(r, ',', '"', true);
                csvReader.setIgnoreEmptyLines(true);
            } else {
                log.log(Level.INFO, "Task file not set or not found");
            }

            // The reader is closed in the finally block right after this, so CREntrySet must read
            // all the CSV rows it needs during construction.
            tasksource = new CREntrySet(csvReader, config.getTasksCommaSep());

        } catch (IOException e) {
            
            exception = e;
        
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }
               
        // The dialog or the SelectionSpec update runs through invokeLater on the event thread,
        // after the file has already been closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (exception != null) {
                    JOptionPane.showMessageDialog(parentWindow, "Error reading file " + config.getTaskFilePath() + ": " + exception.getMessage());
                } else {
                    selection.setTaskSource(tasksource);
                }
            }
        });
    }
}
