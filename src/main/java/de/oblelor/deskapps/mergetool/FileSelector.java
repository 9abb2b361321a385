/*
 * Lets the user narrow the merge to chosen files and previews the matching patch. A checkbox
 * enables a sortable file table; while it is off, getSelectedFiles returns null and the preview
 * falls back to the revisions selected in SelectionSpec. Row selection and checkbox changes redraw
 * the preview through FileDetailCtl at once. SelectedFilesListeners, however, are notified only
 * when the table model changes, or when the checkbox or table loses focus after a user change. The
 * constructor registers this object with SelectionSpec as its file selection provider.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class FileSelector implements FileSelectionProvider, ItemListener, TableModelListener, ListSelectionListener, FocusListener {
    
    private static final Logger log = Logger.getLogger("mergetool");

    private JPanel panel;
    private JTable fileTable;

    private FileSelectorTableModel tableModel;
    private JScrollPane fileTableScrollPane;
    private JCheckBox enableFileFilterCb;

    private SelectionSpec selection;
    /**
     * Set by checkbox and row-selection changes and cleared in focusLost, so a burst of user edits
     * yields one listener notification.
     */
    private boolean userChangedSelection;

    private JSplitPane splitPane;
    private FileDetailCtl detailCtl;
    
    public FileSelector(MergeToolConfigProvider config, SelectionSpec selection, BusyStateIndicator busyStateListener) {
        
        this.selection = selection;

        panel = new JPanel(new GridLayout(1, 1));
        JPanel selectorPanel = new JPanel(new GridBagLayout());
        
        int y = 0;
        Insets insets = new Insets(1, 1, 1, 1);
        
        enableFileFilterCb = new JCheckBox("Enable File Filtering");
        selectorPanel.add(enableFileFilterCb, new GridBagConstraints(0, y++, 1, 1, 0, 0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

        tableModel = new FileSelectorTableModel(this.selection);
        this.tableModel.addTableModelListener(this);
        fileTable = new JTable(this.tableModel);
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(this.tableModel);
        fileTable.setRowSorter(sorter);
        fileTable.getSelectionModel().addListSelectionListener(this);
        fileTableScrollPane = new JScrollPane(fileTable);
        selectorPanel.add(fileTableScrollPane, new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, 
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0));

        // The preview's patch streams come from an SVNPatchBuilder built from the same
        // configuration.
        detailCtl = new FileDetailCtl(new SVNPatchBuilder(config), busyStateListener);

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, selectorPanel, detailCtl.getPanel());
        panel.add(splitPane);

        enableFileFilterCb.addFocusListener(this);
        enableFileFilterCb.addItemListener(this);

        // Filtering starts off with the table disabled to match, so getSelectedFiles initially
        // returns null.
        enableFileFilterCb.setSelected(false);
        fileTable.setEnabled(false);

        fileTable.addFocusListener(this);
        
        // Restores the table's column widths whenever this panel is resized.
        new JTableSizeManager(fileTable, panel).attach();
        
        this.selection.setFileSelectionProvider(this);
    }

    public JPanel getPanel() {
        return panel;
    }

    public Collection<FileChangeDesc> getSelectedFiles() {
        if (enableFileFilterCb.isSelected()) {
            // Indices are in view order; convertRowIndexToModel maps them through the row sorter,
            // so after a sort, view row 0 may be model row 5. The TreeSet sorts and drops
            // duplicates by FileChangeDesc's natural ordering.
            int[] selection = fileTable.getSelectedRows();
            Set <FileChangeDesc> l = new TreeSet<FileChangeDesc>();
            for (int i : selection) {
                if (i < tableModel.getRowCount()) {
                    l.add(tableModel.getFiles().get(fileTable.convertRowIndexToModel(i)));
                }
            }
            return l;
        }
        return null;
    }
    
    private void fireSelectionChanged() {
        Object[] listeners = fileSelectionListeners.getListenerList();
        // EventListenerList keeps class/listener pairs in one flat array, so the loop steps by two
        // from the end, notifying the last-added listener first; each listener gets a freshly
        // computed selection.
        for (int i = listeners.length - 2; i>=0 ; i-=2) {
            if (listeners[i] == SelectedFilesListener.class) {
                ((SelectedFilesListener)listeners[i + 1]).selectedFilesChanged(getSelectedFiles());
            }
        }
    }
    
    private EventListenerList fileSelectionListeners = new EventListenerList();
    
    public void addSelectedFilesListener(SelectedFilesListener l) {
        fileSelectionListeners.add(SelectedFilesListener.class, l);
    }
    
    public void removeSelectedFilesListener(SelectedFilesListener l) {
        fileSelectionListeners.remove(SelectedFilesListener.class, l);
    }
    
    // ItemListener.itemStateChanged
    @Override
    public void itemStateChanged(ItemEvent e) {

        if (e.getSource() == enableFileFilterCb) {
            if (enableFileFilterCb.isSelected()) {
                fileTable.setEnabled(true);
            } else {
                fileTable.setEnabled(false);
            }
            
            // Marks the change so the next focus loss notifies listeners.
            userChangedSelection = true;
        }
        
        showFilesPreview();
    }

    // TableModelListener.tableChanged
    @Override
    public void tableChanged(TableModelEvent e) {
        log.entering(getClass().getName(), "tableChanged");

        // Model changes are announced at once, without waiting for focus loss.
        fireSelectionChanged();
    }

    void showFilesPreview() {
        Collection<FileChangeDesc> files = getSelectedFiles();

        // null means filtering is off, so the preview covers all selected revisions, or an empty
        // revision array when SelectionSpec has none.
        if (files == null) {
            Collection<Revision> revs = selection.getSelectedRevisions();
            if (revs != null) {
                Revision[] r = revs.toArray(new Revision[revs.size()]);
                detailCtl.setRevisions(r);
            } else {
                detailCtl.setRevisions(new Revision[0]);
            }
        } else {
            FileChangeDesc[] fd = files.toArray(new FileChangeDesc[files.size()]);
            // With filtering on but no rows selected, an empty array is passed, which
            // FileDetailCtl clears instead of diffing.
            detailCtl.setFiles(fd);
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        userChangedSelection = true;
        showFilesPreview();
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        log.entering(getClass().getName(), "focusLost");

        if (userChangedSelection) {
            // Cleared before firing, so a listener that moves focus cannot cause a second
            // notification.
            userChangedSelection = false;
            fireSelectionChanged();
        }
    }
}
