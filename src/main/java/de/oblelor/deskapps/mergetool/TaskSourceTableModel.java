/*
 * Builds its rows from the selection's current task source each time a view asks, with no copy of
 * its own. An availableTasksChanged call therefore only fires a refresh, and views then read the
 * source again. A fixed first row for the null task sits ahead of the source's tasks, so the row
 * count is the task count plus one.
 */
package de.oblelor.deskapps.mergetool;

import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the selection's task source. Row 0 stands for the null task ("no task"); row i > 0
 * shows task i - 1 of the source.
 */
public class TaskSourceTableModel extends AbstractTableModel implements AvailableTasksListener {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = { "Task", "Status", "Summary" };

    /**
     * Kept so that every row query can read the task source as it is at that moment.
     */
    private SelectionSpec selection;

    public TaskSourceTableModel(SelectionSpec selection) {
        this.selection = selection;
        selection.addAvailableTasksChangedListener(this);
    }

    private List<Task> getTasks() {
        TaskSource source = selection.getTaskSource();
        // Gives null when no task source is set yet. getRowCount treats that case as zero tasks.
        return source == null ? null : source.getTasks();
    }

    @Override
    public int getRowCount() {
        List<Task> tasks = getTasks();
        // For example, a source with 3 tasks gives 4 rows. No source gives just the single "(no
        // task)" row.
        return tasks == null ? 1 : tasks.size() + 1;
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Task numbers go in column 0. The null-task row gives null there.
        return column == 0 ? Integer.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row == 0) {
            // The null-task row has text only in the summary column; its task and status cells are
            // empty.
            return column == 2 ? "(no task)" : null;
        }
        // Subtracting one skips the null-task row, so row 1 shows the source's first task.
        Task t = getTasks().get(row - 1);
        switch (column) {
        case 0:
            return t.getTaskNo();
        case 1:
            return t.getStatus();
        default:
            return t.getText();
        }
    }

    @Override
    public void availableTasksChanged(Collection<Task> newTaskSet) {
        // The new set is not stored; the rows are read from the task source again.
        fireTableDataChanged();
    }
}
