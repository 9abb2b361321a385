/*
 * Keeps the file changes that a SelectionSpec announces and shows them as Swing table rows with
 * three columns: revision, change type and path. The model registers itself with the selection
 * when it is built. Each availableFilesChanged call replaces the row list with a copy of the
 * announced collection, in that collection's iteration order, and then tells views to re-read
 * everything. getFiles hands out the same list the rows are drawn from.
 */
package de.oblelor.deskapps.mergetool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the file changes that the selection announces as available, in the order the file
 * source hands them.
 */
public class FileSelectorTableModel extends AbstractTableModel implements AvailableFilesListener {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = { "Revision", "Change", "Path" };

    /**
     * Starts empty, so a table shows no rows before the first announcement. The list is replaced
     * on each announcement, never edited in place.
     */
    private List<FileChangeDesc> files = new ArrayList<FileChangeDesc>();

    public FileSelectorTableModel(SelectionSpec selection) {
        // From here on, every file set the selection announces reaches availableFilesChanged.
        selection.addAvailableFilesChangedListener(this);
    }

    public List<FileChangeDesc> getFiles() {
        // Returns the live row list, not a copy. Because a new list is swapped in on the next
        // announcement, a caller that keeps this reference goes on seeing the old set.
        return files;
    }

    @Override
    public int getRowCount() {
        return files.size();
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
        // Column 0 reports the ChronoRevId class, so a renderer or sorter looked up by class
        // treats it apart from the text columns.
        return column == 0 ? FileChangeDesc.ChronoRevId.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        FileChangeDesc d = files.get(row);
        switch (column) {
        case 0:
            return d.chronoRevId();
        case 1:
            // Converted with String.valueOf so the value matches the String class that
            // getColumnClass reports for column 1.
            return String.valueOf(d.getChangeType());
        default:
            // Column 2 and any higher index land here.
            return d.getPath();
        }
    }

    @Override
    public void availableFilesChanged(Collection<FileChangeDesc> newFileSet) {
        // Copies into a new ArrayList, so later changes to the announced collection do not alter
        // the rows.
        files = new ArrayList<FileChangeDesc>(newFileSet);
        // The row count can change with each set, so a full data-changed event is fired rather
        // than per-row events.
        fireTableDataChanged();
    }
}
