/*
 * Builds the merge tool's main panel: a row of tabs, from configuration through task, revision and
 * file selection to merging, above a status bar. It routes the shared actions to one handler,
 * actionPerformed, which picks its branch by the event's source. Task download and configuration
 * changes both lead to loadCREntriesInBackground, which loads the entries on their own thread
 * while the load action and status bar track the work. The selector and merge controllers share
 * one SelectionSpec.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main controller, handling most commands and their interactions.
 */
public class MergeCtl implements ActionListener, ChangeListener {
	private static final Logger log = Logger.getLogger("mergetool");
	private JPanel panel;
	private JTabbedPane tabbedPane;
	private TaskSelectorPanelCtl taskSelector;
	private RevisionSelectorPanelCtl revisionSelector;
	private FileSelectorPanelCtl fileSelector;
	private MergePanelCtl mergePanelCtl;
	private ConfigPanelCtl configCtl;

	private SelectionSpec selectionSpec;
	private MergeToolActions actionSet;
	private Window parentWindow;
	private StatusBarCtl statusBarCtl;

	public MergeCtl(Window parentWindow, MergeToolActions actionSet, SelectionSpec selectionSpec, MergeToolConfig config)
	{
		this.selectionSpec = selectionSpec;
		this.parentWindow = parentWindow;
		this.actionSet = actionSet;

		panel = new JPanel();
		panel.setLayout(new BorderLayout());

		statusBarCtl = new StatusBarCtl();
		configCtl = new ConfigPanelCtl(config, actionSet);
		taskSelector = new TaskSelectorPanelCtl(actionSet, this.selectionSpec);
		revisionSelector = new RevisionSelectorPanelCtl(configCtl, actionSet, this.selectionSpec, statusBarCtl);
		fileSelector = new FileSelectorPanelCtl(configCtl, actionSet, this.selectionSpec, statusBarCtl);
		mergePanelCtl = new MergePanelCtl(parentWindow, configCtl, actionSet, this.selectionSpec);

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);

		// Tab order matters because switchFwd and switchRev move by index. The first tab added,
		// configuration, stays selected unless the config already holds merge vectors.
		tabbedPane.add(configCtl.getPanel());
		tabbedPane.add(taskSelector.getPanel());
		tabbedPane.add(revisionSelector.getPanel());
		tabbedPane.add(fileSelector.getPanel());
		tabbedPane.add(mergePanelCtl.getPanel());
		if (config.hasMergeVectors())
			tabbedPane.setSelectedComponent(taskSelector.getPanel());

		panel.add(tabbedPane, BorderLayout.CENTER);

		panel.add(statusBarCtl.getPanel(), BorderLayout.SOUTH);

		// Sets the save action's state once here, before the change listener exists. After that,
		// stateChanged keeps it enabled only while the configuration tab is shown.
		updateSaveConfigAction();

		tabbedPane.addChangeListener(this);

		// command interaction
		registerActionSetListeners();
	}

	public JPanel getPanel() {
		return panel;
	}

	private void registerActionSetListeners() {
		// Each action forwards to this controller through its actionListener field, so
		// actionPerformed must handle every action listed here.
		actionSet.loadConfig.actionListener = this;
		actionSet.saveConfig.actionListener = this;
		actionSet.loadTasks.actionListener = this;
		actionSet.switchFwd.actionListener = this;
		actionSet.switchRev.actionListener = this;
		actionSet.applyConfig.actionListener = this;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == actionSet.loadConfig) {
			log.fine("loadConfig");
			MergeConfigFileChooser mc = new MergeConfigFileChooser(parentWindow);
			MergeToolConfig c = mc.loadConfigFromFile();
			if (c != null) {
				// Once a file is loaded, the applyConfig action runs with the same event, so the
				// new configuration is acted on without a separate apply step.
				configCtl.setNewConfig(c);
				// directly set (and load) configuration
				actionSet.applyConfig.actionPerformed(e);
			}
		}
		else if (e.getSource() == actionSet.saveConfig) {
			log.fine("saveConfig");
			MergeConfigFileChooser mc = new MergeConfigFileChooser(parentWindow);
			// The panel's configuration is applied first, and then getConfig supplies it for
			// saving.
			configCtl.applyConfig(e);
			mc.saveConfigToFile(configCtl.getConfig());
		}
		else if (e.getSource() == actionSet.loadTasks) {
			log.fine("loadTasks");
			BugtrackerTaskDownloadHandler th = new BugtrackerTaskDownloadHandler(parentWindow, configCtl.getConfig(),
						statusBarCtl, new Runnable() {
							public void run() {
								loadCREntriesInBackground();
							}
						});
			// initiate may return null, in which case nothing is awaited. The Runnable passed
			// above runs loadCREntriesInBackground.
			Activity a = th.initiate();
			if (a != null) {
				actionSet.loadTasks.awaitActivity(a);
			}
		}
		else if (e.getSource() == actionSet.applyConfig) {
			// apply config button selected
			log.fine("applyConfig");
			MergeToolConfig c = configCtl.getConfig();
			MergeToolConfig prev = configCtl.getPreviousConfig();

			// A null previous configuration means nothing has been applied yet, so the first apply
			// always rebuilds the merge vectors and reloads the entries.
			if (prev == null || prev.diffChangesSelection(c)) {
				log.fine("Configuration change affects selection, reloading");
				selectionSpec.removeAllMergeVectors();
				selectionSpec.addMergeVectors(c);
				loadCREntriesInBackground();
			}

			if (prev != null && prev.lafChanged(c)) {
				MergeTool.setSystemLookAndFeel(Boolean.TRUE.equals(c.getGuiPlatformLafUsed()));
			}
		}
		else if (e.getSource() == actionSet.switchFwd) {
			log.fine("switchFwd");
			tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() + 1);
		}
		else if (e.getSource() == actionSet.switchRev) {
			log.fine("switchRev");
			tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() - 1);
		}
	}

	void loadCREntriesInBackground() {
		RunnableActivity loadCrEntriesActivity = new RunnableActivity(new LoadCREntriesRunnable(parentWindow,
					selectionSpec, configCtl.getConfig()), "Loading CR Entries from cache...");
		// The activity is registered with the load action and the status bar before its thread
		// starts, so both see it even if it finishes at once. Each call starts a new thread.
		actionSet.loadTasks.awaitActivity(loadCrEntriesActivity);
		statusBarCtl.backgroundActivityStarted(loadCrEntriesActivity);
		new Thread(loadCrEntriesActivity).start();
	}

	private void updateSaveConfigAction() {
		actionSet.saveConfig.setEnabled(tabbedPane.getSelectedComponent() == configCtl.getPanel());
	}

	public void stateChanged(ChangeEvent e) {
		log.entering(getClass().getName(), "stateChanged");
		if (e.getSource() == tabbedPane) {
			updateSaveConfigAction();
		}
	}

}
