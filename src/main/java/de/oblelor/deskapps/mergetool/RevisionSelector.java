/*
 * Shows the loaded revisions in a sortable table above a detail panel, and reports which of them
 * the user has selected. The table model is built from the shared SelectionSpec, and the selector
 * then registers itself on that spec as its selection provider. A row selection updates the detail
 * panel at once. SelectedRevisionsListeners are notified when the table data changes, or when the
 * checkbox or table loses focus after a selection or checkbox change. Unchecking the filter
 * checkbox disables the table and makes every revision count as selected.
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
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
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

public class RevisionSelector implements RevisionSelectionProvider, ItemListener, TableModelListener, ListSelectionListener, FocusListener {
	private final static Logger log = Logger.getLogger("mergetool");
	
	private JPanel panel;
	private JTable revisionTable;
	private RevisionSetTableModel revisionTableModel;
	private JScrollPane revisionTableScrollPane;
	private JCheckBox enableRevisionFilterCb;
	private JButton loadRevisionsButton;
	private SelectionSpec selection;
	/**
	 * Set by selection and checkbox changes and cleared in focusLost, so a run of clicks leads to
	 * one listener notification rather than one per click.
	 */
	private boolean userChangedSelection;
	private JSplitPane splitPane;
	private RevisionDetailCtl detailCtl;
	private EventListenerList revisionSelectionListeners = new EventListenerList();
	
	public RevisionSelector(MergeToolActions actionSet, SelectionSpec selection) {
		this.selection = selection;
		this.panel = new JPanel(new GridLayout(1, 1));
		
		JPanel tablePanel = new JPanel(new GridBagLayout());
		int y = 0;
		Insets ins = new Insets(1, 1, 1, 1);

		enableRevisionFilterCb = new JCheckBox("Enable Revision Filtering");
		enableRevisionFilterCb.setSelected(true);
		enableRevisionFilterCb.addItemListener(this);
		tablePanel.add(enableRevisionFilterCb, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, ins, 0, 0));
		loadRevisionsButton = new JButton(actionSet.updateRevisions.getAction());
		tablePanel.add(loadRevisionsButton, new GridBagConstraints(1, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, ins, 0, 0));

		revisionTableModel = new RevisionSetTableModel(selection);
		revisionTableModel.addTableModelListener(this);
		revisionTable = new JTable(revisionTableModel);
		// With a row sorter installed, view row indices differ from model indices and must be
		// converted before indexing the model's revision list.
		TableRowSorter<TableModel> sorter = new TableRowSorter<>(revisionTableModel);
		revisionTable.setRowSorter(sorter);
		revisionTable.getSelectionModel().addListSelectionListener(this);
		revisionTableScrollPane = new JScrollPane(revisionTable);
		
		tablePanel.add(revisionTableScrollPane, new GridBagConstraints(0, y++, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, ins, 0, 0));
		
		detailCtl = new RevisionDetailCtl();
		
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePanel, detailCtl.getPanel());
		
		panel.add(splitPane);
		
		enableRevisionFilterCb.addFocusListener(this);
		revisionTable.addFocusListener(this);
		
		new JTableSizeManager(revisionTable, tablePanel).attach();
		
		this.selection.setRevisionSelectionProvider(this);
	}
	
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public List<Revision> getSelectedRevisions() {
		List<Revision> l = new ArrayList<>();
		
		// With filtering on, only highlighted rows count; with it off, every revision in the model
		// is returned whatever the table selection is.
		if(enableRevisionFilterCb.isSelected()) {
			int[] selection = revisionTable.getSelectedRows();
			for(int i: selection) {
				// Skips selected view indices that are not below the model's current row count.
				if(i < revisionTableModel.getRowCount()) {
					l.add(revisionTableModel.getRevisions().get(revisionTable.convertRowIndexToModel(i)));
				}
			}
		} else {
			l.addAll(revisionTableModel.getRevisions());
		}
				
		return l;
	}
	
	private void fireSelectionChanged() {
		Object[] listeners = revisionSelectionListeners.getListenerList();
		// EventListenerList stores alternating class and listener entries, so the loop steps by
		// two from the last pair and calls listeners in reverse order of registration, each with a
		// freshly built selection list.
		for(int i = listeners.length-2; i >= 0; i-=2) {
			if(listeners[i] == SelectedRevisionsListener.class) {
				((SelectedRevisionsListener)listeners[i+1]).selectedRevisionsChanged(getSelectedRevisions());
			}
		}
	}

	@Override
	public void addSelectedRevisionsListener(SelectedRevisionsListener l) {
		revisionSelectionListeners.add(SelectedRevisionsListener.class, l);
	}

	@Override
	public void removeSelectedRevisionsListener(SelectedRevisionsListener l) {
		revisionSelectionListeners.remove(SelectedRevisionsListener.class, l);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if(e.getSource() == enableRevisionFilterCb) {
			if(enableRevisionFilterCb.isSelected()) {
				revisionTable.setEnabled(true);
			} else {
				revisionTable.setEnabled(false);
			}
			// Toggling the checkbox changes what getSelectedRevisions returns, so it is flagged
			// like a selection change and reported when focus is lost.
			userChangedSelection = true;
		}
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		log.entering(getClass().getName(), "tableChanged");
		// A model change notifies listeners at once, whatever the state of userChangedSelection.
		fireSelectionChanged();
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		userChangedSelection = true;
		List<Revision> revs = getSelectedRevisions();
		// The detail panel shows a revision only when exactly one is selected; zero or several
		// selected revisions clear it.
		if(revs.size() == 1) {
			detailCtl.setRevision(revs.get(0));
		} else {
			detailCtl.setRevision(null);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		log.entering(getClass().getName(), "focusLost");
		// Fires only if something changed since the last notification, and resets the flag first
		// so the same change is not reported again when focus moves between the checkbox and the
		// table.
		if(userChangedSelection) {
			userChangedSelection = false;
			fireSelectionChanged();
		}
	}
}
