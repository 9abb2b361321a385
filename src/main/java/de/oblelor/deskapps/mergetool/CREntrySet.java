/*
 * Keeps a list of tasks that can be filled from CSV rows, from a comma-separated string of task
 * numbers, or one entry at a time, and can be written back out as CSV. Each single addition
 * immediately notifies every registered listener with a read-only view of the whole list, so
 * loading n rows fires n notifications.
 */
package de.oblelor.deskapps.mergetool;

import de.oblelor.jdbutils.CsvLine;
import de.oblelor.jdbutils.CsvReader;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Represents a set of current record entries.
 */
public class CREntrySet implements TaskSource {
    
    private static final Logger log = Logger.getLogger("mergetool");
    
    List<Task> entries = new Vector<Task>();
    
    public CREntrySet() {
        /* nop */
    }
    
    public CREntrySet(CsvReader creader) throws IOException {
        this(creader, null);
    }
    
    /**
     * CSV rows are added first, then the numbers; for example "12,15" appends two entries that
     * carry only a task number, with null status and text. A non-numeric item makes
     * Integer.parseInt throw NumberFormatException.
     */
    public CREntrySet(CsvReader creader, String taskNumbersCommaSep) 
    throws IOException {
        if (creader != null) {
            CsvLine l = null;
            while ((l = creader.nextLine()) != null) {
                addEntry(l, creader);
            }
        }
        if (taskNumbersCommaSep != null && taskNumbersCommaSep.length() > 0) {
            log.log(Level.FINE, "Adding task numbers: {0}", taskNumbersCommaSep);
            CsvLine l = new CsvLine(taskNumbersCommaSep,',','\"');
            String taskIdStr = null;
            while ((taskIdStr = l.next()) != null) {
                int taskId = Integer.parseInt(taskIdStr);
                addEntry(taskId);
            }
        }
    }
    
    public void addEntry(int taskNumber) {
        CREntry e = new CREntry(taskNumber);
        entries.add(e);
        fireTasksChanged();
    }
    
    public void addEntry(CsvLine line, CsvReader reader) {
        CREntry e = new CREntry(line, reader);
        entries.add(e);
        fireTasksChanged();
    }
    
    public void addEntry(CREntry entry) {
        entries.add(entry);
        fireTasksChanged();
    }
    
    public void writeAsCsv(Writer w) throws IOException {
        String lineSeparator = System.getProperty("line.separator");
        w.write(CREntry.getCsvHeader());
        w.write(lineSeparator);
        for (Task t : entries) {
            // The cast holds for entries added through addEntry, because every overload stores a
            // CREntry.
            CREntry e = (CREntry)t;
            w.write(e.toCsvString());
            w.write(lineSeparator);
        }
    }
    
    /**
     * The view is backed by the live list, so it also shows entries added later.
     */
    public List<Task> getTasks() {
        return Collections.unmodifiableList(entries);
    }
    
    private List<AvailableTasksListener> tasksChangedListeners = 
            new ArrayList<AvailableTasksListener>();
    
    private void fireTasksChanged() {
        log.entering(getClass().getName(),"fireTasksChanged");
        for (AvailableTasksListener l : tasksChangedListeners) {
            l.availableTasksChanged(getTasks());
        }
    }
    
    public void addAvailableTasksListener(AvailableTasksListener l) {
        tasksChangedListeners.add(l);
    }
    
    public void removeAvailableTasksListener(AvailableTasksListener l) {
        // The list is replaced by a copy before the removal, so a removal during fireTasksChanged
        // leaves the loop's iterator on the old list untouched.
        tasksChangedListeners = new ArrayList<AvailableTasksListener>(
                tasksChangedListeners);
        tasksChangedListeners.remove(l);
    }
}
