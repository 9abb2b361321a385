/*
 * Keeps a JTable's column widths steady when its enclosing container changes size. It records the
 * preferred widths of every column except the last after each table model change, once the table
 * has been autofitted. It also records them after the user finishes dragging a column border,
 * which shows up as margin changes followed by a mouse release on the header. On a container
 * resize the recorded widths are put back, and the last column gets whatever width is left. attach
 * registers all four listeners and unattach removes them.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

public class JTableSizeManager implements ComponentListener, TableModelListener, TableColumnModelListener, MouseListener {

    private static final Logger log = Logger.getLogger("mergetool");

    private JTable table;
    private Container container;
    /**
     * Set by each margin change during a drag and cleared on mouse release, so widths are recorded
     * once per drag rather than at every intermediate step.
     */
    private boolean columnWidthChanged;
    private List<Integer> savedColumnWidths = new ArrayList<Integer>();
    
    public JTableSizeManager(JTable table, Container container) {
        this.table = table;
        this.container = container;
    }
    
    public void attach() {
        container.addComponentListener(this);
        table.getModel().addTableModelListener(this);
        table.getColumnModel().addColumnModelListener(this);
        table.getTableHeader().addMouseListener(this);
    }
    
    public void unattach() {
        table.getTableHeader().removeMouseListener(this);
        table.getColumnModel().removeColumnModelListener(this);
        table.getModel().removeTableModelListener(this);
        container.removeComponentListener(this);
    }
    
    @Override
    public void componentResized(ComponentEvent e) {

        log.entering(getClass().getName(), "componentResized");

        // Only resizes of the watched container restore the widths.
        if (e.getSource() == container) {
            restoreColumnWidths();
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    // TableModelListener.tableChanged
    @Override
    public void tableChanged(TableModelEvent e) {
        log.entering(getClass().getName(), "tableChanged");
        // Autofits the columns to the new contents first, then records the fitted widths as the
        // new baseline.
        new JTableAutosizer(JTableAutosizer.ResizeType.AUTO_FIT, table).run();
        saveColumnWidths();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        
        if (columnWidthChanged) {
            // Saving after the drag ends makes the user's widths the ones restored on later
            // resizes.
            saveColumnWidths();
            columnWidthChanged = false;
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
        columnWidthChanged = true;
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
    }
    
    private void saveColumnWidths() {
        
        log.entering(getClass().getName(), "saveColumnsWidths");
        // The list is rebuilt from scratch and never holds the last column, because restore
        // computes that one; widths 100, 150, 200 are saved as [100, 150].
        savedColumnWidths.clear();
        
        TableColumn col = null;

        int c = 0;
        Enumeration<TableColumn> e = table.getColumnModel().getColumns();
        while (e.hasMoreElements()) {
            col = e.nextElement();

            // Skip the last column
            if (e.hasMoreElements()) {
                savedColumnWidths.add(col.getPreferredWidth());

                log.log(Level.FINEST, "Saving width of column {0} as {1}", 
                        new Object[] {c, savedColumnWidths.get(c)});
            }
            c++;
        }
    }

    private void restoreColumnWidths() {

        log.entering(getClass().getName(), "restoreColumnsWidths");

        // Don't attempt to restore the widths when they're not set yet
        if (table.getColumnModel().getColumnCount() != savedColumnWidths.size() + 1) {
            return;
        }

        TableColumn col = null;
        // The table's current width is the budget: a width of 600 with saved [100, 150] gives the
        // last column 600 - 250 = 350.
        int tableWidth = table.getWidth();
        int totalWidth = 0;

        int c = 0;
        Enumeration<TableColumn> e = table.getColumnModel().getColumns();
        while (e.hasMoreElements()) {
            col = e.nextElement();
            // hasMoreElements is false only at the last column, so the same test used when saving
            // skips it here and keeps c aligned with the saved list.
            if (e.hasMoreElements()) {
                int w = savedColumnWidths.get(c);

                log.log(Level.FINEST, "Setting preferred width of column {0} to {1}", 
                            new Object[] {c, w});
                col.setPreferredWidth(w);

                totalWidth += w;
            }
            c++;
        }
        // The last column takes the remaining width
        if (col != null) {
            col.setPreferredWidth(tableWidth - totalWidth);
        }
    }
}
