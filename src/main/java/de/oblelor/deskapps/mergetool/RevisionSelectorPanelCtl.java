/*
 * Controls the revisions page: a RevisionSelector, buttons for the neighbouring pages, and the
 * background loading that fills the list of available revisions. Loading starts when the selected
 * tasks change or when the update-revisions action fires. Each run replaces allRevisions with a
 * fresh list and loads every merge vector's revisions into it on a worker thread. It then notifies
 * AvailableRevisionsListeners on the event dispatch thread. A newer run swaps in its own list, and
 * an older run's additions and notification are dropped by comparing list identity with
 * allRevisions.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class RevisionSelectorPanelCtl implements SelectedTasksListener,
		ActionListener, RevisionSource {
	private Logger log = Logger.getLogger("mergetool");

	private JPanel panel;
	private SelectionSpec selection;
	private RevisionSelector revisionSelector;
	private JButton fwdButton;
	private JButton revButton;
	private BusyStateIndicator busyStateListener;
	private MergeToolConfigProvider config;
	private MergeToolActions actionSet;
	/**
	 * Serialises the per-vector loads, so two runs never build revision sets at the same time.
	 */
	private Object revisionLoaderLock = new Object();
	/**
	 * Replaced, not cleared, at the start of every run; the identity of the list marks which run
	 * is current. Reads and swaps happen under this object's monitor.
	 */
	private List<Revision> allRevisions = new ArrayList<Revision>();

	public RevisionSelectorPanelCtl(MergeToolConfigProvider config,
			MergeToolActions actionSet, SelectionSpec selection,
			BusyStateIndicator busyStateListener) {
		this.selection = selection;
		this.actionSet = actionSet;
		this.config = config;
		this.busyStateListener = busyStateListener;
		panel = new JPanel(new BorderLayout());
		panel.setName("Revisions");

		revisionSelector = new RevisionSelector(actionSet, this.selection);
		panel.add(revisionSelector.getPanel(), BorderLayout.CENTER);

		fwdButton = new JButton(actionSet.switchFwd.getAction());
		fwdButton.setText("Show Files >");
		revButton = new JButton(actionSet.switchRev.getAction());
		revButton.setText("< Show Tasks");

		JPanel buttonPanel = new JPanel(new GridLayout());
		buttonPanel.add(revButton);
		buttonPanel.add(fwdButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);

		// Assigns this controller as the action's listener, so the update button is handled by
		// actionPerformed below.
		actionSet.updateRevisions.actionListener = this;
		selection.addTasksChangedListener(this);

		selection.setRevisionSource(this);
	}

	/**
	 * Adds revisions to the internal list, unless a newer load run has replaced the run's list.
	 */
	private synchronized void addRevisions(List<Revision> runRevisions, List<Revision> revisions) {
		// Null or empty lists, and those of a superseded run, are ignored.
		if (revisions == null || revisions.size() == 0 || runRevisions != this.allRevisions)
			return;

		this.allRevisions.addAll(revisions);

		log.fine("Added " + revisions.size() + " revision(s)");
	}

	@Override
	public synchronized List<Revision> getRevisions() {
		return allRevisions;
	}

	private void loadDefaultRevisions(boolean update) {
		log.entering(getClass().getName(), "loadDefaultRevisions");

		// With no merge vectors, nothing is loaded, and both the current list and the listeners
		// are left as they were.
		if (selection.getMergeVectors().size() == 0) {
			log.info("Not loading revisions (nothing to merge)");
			return;
		}

		// Swapping in a new list under the lock turns the additions and the final notification of
		// any older run still in progress into no-ops.
		final List<Revision> runRevisions = new ArrayList<Revision>();
		synchronized (this) {
			this.allRevisions = runRevisions;
		}

		log.info("Loading revisions for all merge vectors...");
		
		RunnableActivity activity = new RunnableActivity(new Runnable() {
			@Override
			public void run() {
				try {
					for (MergeVector v : selection.getMergeVectors()) {
						// The update flag is passed through: false only filters the stored log
						// cache when one exists, true also asks svn for newer entries.
						loadDefaultRevisions(v, update, runRevisions);
					}
					// Listeners are notified once, on the event dispatch thread, after every
					// vector has loaded, unless a newer run has started since.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (getRevisions() == runRevisions)
								fireAvailableRevisionsChanged();
						}
					});
				} catch (final Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(panel, "Error loading revisions: " + e.getMessage());
						}
					});
				}
			}
		}, "Loading Revisions...");
		
		// The activity is reported to the busy indicator before its thread starts.
		busyStateListener.backgroundActivityStarted(activity);
		new Thread(activity).start();
	}

	private void loadDefaultRevisions(MergeVector mergeVector, boolean update, List<Revision> runRevisions)
			throws IOException, InterruptedException {
		synchronized (revisionLoaderLock) {
			log.info("Loading revisions for " + mergeVector);

			// Tasks are read again for each vector, so a task change during a run affects that
			// run's later vectors as well as starting a new run.
			Collection<Task> selectedTasks = selection.getSelectedTasks();
			log.fine("Selected tasks: " + selectedTasks);
			RevisionSetBuilder revisionSet = new RevisionSetBuilder(
					config.getConfig(), mergeVector);
			PatternTaskFilter taskFilter = new PatternTaskFilter(selectedTasks);
			// The filter combines the selected tasks with the configured task number pattern.
			config.getConfig().addTaskNumberPatternTo(taskFilter);
			log.fine("Using task filter " + taskFilter);
			revisionSet.loadFromSVNByTask(taskFilter, update);

			// Any text svn wrote to standard error counts as failure, even if revisions were read.
			if (revisionSet.getErrorMessages().length() > 0) {
				throw new IOException(revisionSet.getErrorMessages());
			}

			List<Revision> revs = revisionSet.getRevisions();
			addRevisions(runRevisions, revs);
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == actionSet.updateRevisions) {
			// A manual update queries svn for entries newer than the cache, as well as reusing the
			// cache.
			loadDefaultRevisions(true);
		}
	}

	@Override
	public void selectedTasksChanged(Collection<Task> tasks) {
		// A task change only re-filters the cached log, unless no cache exists yet, in which case
		// svn is queried in full.
		loadDefaultRevisions(false);
	}

	private EventListenerList availableRevisionsChangedListeners = new EventListenerList();

	private void fireAvailableRevisionsChanged() {
		log.entering(getClass().getName(), "fireAvailableRevisionsChanged");
		Object[] listeners = availableRevisionsChangedListeners
				.getListenerList();
		// Walks the class and listener pairs backwards; every listener receives the same live list
		// object returned by getRevisions.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == AvailableRevisionsListener.class) {
				((AvailableRevisionsListener) listeners[i + 1])
						.availableRevisionsChanged(getRevisions());
			}
		}
	}

	@Override
	public void addAvailableRevisionsListener(AvailableRevisionsListener l) {
		availableRevisionsChangedListeners.add(
				AvailableRevisionsListener.class, l);
	}

	@Override
	public void removeAvailableRevisionsListener(AvailableRevisionsListener l) {
		availableRevisionsChangedListeners.remove(
				AvailableRevisionsListener.class, l);
	}
}
