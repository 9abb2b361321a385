/*
 * Builds the Files panel, with the FileSelector in the centre and buttons bound to the backward
 * and forward switch actions below it. As a SelectedRevisionsListener on SelectionSpec, it
 * collects the files changed by the chosen revisions into a sorted set. It serves that set as
 * SelectionSpec's FileSource and announces it to AvailableFilesListeners. A revision change does
 * not rebuild the file preview right away; it only sets a flag, and the preview runs the next time
 * the panel is shown.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

public class FileSelectorPanelCtl implements 
    SelectedRevisionsListener, 
    FileSource, 
    ComponentListener {
    
    private final Logger log = Logger.getLogger("mergetool");

    private JPanel panel;
    private FileSelector fileSelector;
    private JButton fwdButton;
    private JButton revButton;
    /**
     * Set on each revision change and consumed in componentShown, so the preview diff runs at most
     * once per change and only when the panel becomes visible.
     */
    private boolean updatePreviewOnShow;
    /**
     * Starts as an empty set, so getFiles returns no files rather than null before the first
     * revision change.
     */
    private Collection<FileChangeDesc> allFiles = new TreeSet<FileChangeDesc>();
    
    public FileSelectorPanelCtl(MergeToolConfigProvider config, MergeToolActions actionSet, SelectionSpec selection, BusyStateIndicator busyStateListener) {
        
        panel = new JPanel(new BorderLayout());
        panel.setName("Files");

        fileSelector = new FileSelector(config, selection, busyStateListener); 
        panel.add(fileSelector.getPanel(), BorderLayout.CENTER);

        // setText replaces the label taken from the action.
        fwdButton = new JButton(actionSet.switchFwd.getAction());
        fwdButton.setText("Start Merge >");
        
        revButton = new JButton(actionSet.switchRev.getAction());
        revButton.setText("< Show Revisions");
        
        JPanel buttonPanel = new JPanel(new GridLayout());
        buttonPanel.add(revButton);
        buttonPanel.add(fwdButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        
        panel.addComponentListener(this);
                
        selection.addRevisionsChangedListener(this);
        selection.setFileSource(this);
    }
    
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Both accessors lock this object, so a reader sees either the old collection or the complete
     * new one.
     */
    private synchronized void setAllFiles(Collection<FileChangeDesc> allFiles) {
        this.allFiles = allFiles;
        log.fine("Set " + (this.allFiles == null ? "no" : this.allFiles.size()) + " file(s)");
    }
    
    public synchronized Collection<FileChangeDesc> getFiles() {
        // Returns the stored collection itself, not a copy.
        return allFiles;
    }
    
    private void loadDefaultFiles(List <Revision> selectedRevisions) {

        log.entering(getClass().getName(), "loadDefaultFiles");
        
        Set<FileChangeDesc> changedFiles = new TreeSet<FileChangeDesc>();

        // Forms the union of every revision's files: revisions touching {a, b} and {b, c} give {a,
        // b, c}, with duplicates removed by FileChangeDesc's ordering. An empty list gives an
        // empty set.
        for (Revision r : selectedRevisions) {
            changedFiles.addAll(r.getFiles());
        }
        setAllFiles(changedFiles);
        fireAvailableFilesChanged();
    }
    
    public void selectedRevisionsChanged(List<Revision> revisions) {
        // TODO Guard against multiple loads
        loadDefaultFiles(revisions);
        updatePreviewOnShow = true;
        // Listeners are notified here a second time, after loadDefaultFiles has already notified
        // them.
        fireAvailableFilesChanged();
    }
    
    private EventListenerList availableFilesChangedListeners = new EventListenerList();
    
    private void fireAvailableFilesChanged() {
        log.entering(getClass().getName(), "fireAvailableFilesChanged");
        Object[] listeners = availableFilesChangedListeners.getListenerList();
        // Walks the class/listener pairs from the end, so the last-added listener hears first.
        for (int i = listeners.length - 2; i>=0 ; i-=2) {
            if (listeners[i] == AvailableFilesListener.class) {
                ((AvailableFilesListener)listeners[i + 1]).availableFilesChanged(getFiles());
            }
        }
    }
    
    public void addAvailableFilesListener(AvailableFilesListener l) {
        availableFilesChangedListeners.add(AvailableFilesListener.class, l);
    }
    
    public void removeAvailableFilesListener(AvailableFilesListener l) {
        availableFilesChangedListeners.remove(AvailableFilesListener.class, l);
    }

    // ComponentListener methods
    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
        log.entering(getClass().getName(), "componentShown");
        // The flag is consumed before previewing, so showing the panel again does not rerun the
        // diff.
        if (updatePreviewOnShow) {
            updatePreviewOnShow = false;
            fileSelector.showFilesPreview();
        }
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
}
