/*
 * Keeps the revisions that a SelectionSpec announces as table rows, one per revision, with three
 * columns: component, revision id and message. The component column is taken from the display name
 * of the revision's merge vector. Each availableRevisionsChanged call swaps in a copy of the
 * announced list and fires a full refresh. getRevisions returns that same list, in row order.
 */
package de.oblelor.deskapps.mergetool;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the revisions that the selection announces as available, one row each.
 */
public class RevisionSetTableModel extends AbstractTableModel implements AvailableRevisionsListener {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = { "Component", "Revision", "Message" };

    /**
     * Starts empty until the selection's first announcement.
     */
    private List<Revision> revisions = new ArrayList<Revision>();

    public RevisionSetTableModel(SelectionSpec selection) {
        selection.addAvailableRevisionsChangedListener(this);
    }

    public List<Revision> getRevisions() {
        // Returns the live list, which the next announcement replaces rather than edits.
        return revisions;
    }

    @Override
    public int getRowCount() {
        return revisions.size();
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
        // Revision ids sort chronologically, not as text.
        return column == 1 ? Revision.ChronoRevId.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Revision r = revisions.get(row);
        switch (column) {
        case 0:
            // The component is named by the revision's merge vector, not by the revision itself.
            return r.getMergeVector().getDisplayName();
        case 1:
            return r.chronoRevId();
        default:
            return r.getMessage();
        }
    }

    @Override
    public void availableRevisionsChanged(List<Revision> revisions) {
        // The parameter shadows the field, hence the this. The copy keeps later changes to the
        // caller's list out of the rows.
        this.revisions = new ArrayList<Revision>(revisions);
        // The number of rows may differ from before, so views are told to reload all of them.
        fireTableDataChanged();
    }
}
