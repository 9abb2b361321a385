/*
 * Holds the selection state for a merge: the list of merge vectors, the current sources of
 * available tasks, revisions and files, and the providers of the user's selection of each, and
 * passes their change events on to its own listener lists. Installing a source or provider
 * detaches the relay listener from the old one, fires the new one's current contents to this
 * object's listeners, then attaches the relay to it. Selection getters delegate to the providers,
 * so the matching setter must have run first. Changes to the merge vector list fire a
 * selected-tasks event with a null collection.
 */
package de.oblelor.deskapps.mergetool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Selection specification. What are tasks, revisions and files to be merged
 * in which mergevectors.
 */
public class SelectionSpec {
	private static Logger log = Logger.getLogger("mergetool");
	
    private TaskSource taskSource;
    private RevisionSource revisionSource;
	private FileSource fileSource;
	
    /**
     * Vector is a synchronized list; getMergeVectors hands out this live list, and changes made
     * through it fire no event.
     */
    private List<MergeVector> mergeVectors = new Vector<MergeVector>(3);
    private TaskSelectionProvider taskSelectionProvider;
    private RevisionSelectionProvider revisionSelectionProvider;
    private FileSelectionProvider fileSelectionProvider;

    /**
     * Selection-change listeners, each list holding only listeners registered under the matching
     * interface class.
     */
    private EventListenerList tasksChangedListeners = new EventListenerList();
    private EventListenerList revisionsChangedListeners = new EventListenerList();
    private EventListenerList filesChangedListeners = new EventListenerList();
    
    /**
     * Availability-change listeners, fed by the relay listeners attached to the current sources.
     */
    private EventListenerList availableTasksChangedListeners = new EventListenerList();
    private EventListenerList availableRevisionsChangedListeners = new EventListenerList();
    private EventListenerList availableFilesChangedListeners = new EventListenerList();
    
    /**
     * Appends every vector from the config without checking for duplicates, then fires one event
     * for the whole batch.
     */
    public void addMergeVectors(MergeToolConfig config){
    	for (MergeVector v : config.getMergeVectors()){
    		mergeVectors.add(v);
    	}
    	// Passes null rather than a task collection, so SelectedTasksListener implementations must
    	// accept null.
    	fireTasksChanged(null);
    }

    public void removeAllMergeVectors(){
        mergeVectors.clear();
        fireTasksChanged(null);
    }
    
    public void addMergeVector(MergeVector v){
    	mergeVectors.add(v);
    	fireTasksChanged(null);
    }
    
    public List<MergeVector> getMergeVectors(){
    	return mergeVectors;
    }
    
    /**
     * Removes the first equal vector; the event fires even when the vector was not in the list.
     */
    public void removeMergeVector(MergeVector v){
        mergeVectors.remove(v);
        fireTasksChanged(null);
    }
    
    /**
     * Throws NullPointerException until setTaskSelectionProvider has been called.
     */
    public synchronized Collection<Task> getSelectedTasks(){
        return taskSelectionProvider.getSelectedTasks();
    }
    
    public synchronized TaskSource getTaskSource(){
   	    return taskSource;
    }
    
    /**
     * The new source must not be null, since getTasks is called on it right after the field is
     * assigned.
     */
    public synchronized void setTaskSource(TaskSource taskSource){
        if (this.taskSource != null) {
        	this.taskSource.removeAvailableTasksListener(availableTasksListener);
        }
        this.taskSource = taskSource;
        // Current contents are fired first, then the relay is attached so later source changes
        // reach this object's listeners.
        fireAvailableTasksChanged(taskSource.getTasks());
        this.taskSource.addAvailableTasksListener(availableTasksListener);
    }
    
    public synchronized RevisionSource getRevisionSource(){
   	    return revisionSource;
    }
    
    /**
     * Same replace, fire and attach sequence as setTaskSource, for revisions.
     */
    public synchronized void setRevisionSource(RevisionSource revisionSource){
        if (this.revisionSource != null) {
        	this.revisionSource.removeAvailableRevisionsListener(availableRevisionsListener);
        }
        this.revisionSource = revisionSource;
        fireAvailableRevisionsChanged(revisionSource.getRevisions());
        this.revisionSource.addAvailableRevisionsListener(availableRevisionsListener);
    }

    public synchronized FileSource getFileSource(){
   	    return fileSource;
    }
    
    /**
     * Same sequence again, for files.
     */
    public synchronized void setFileSource(FileSource fileSource){
        if (this.fileSource != null) {
        	this.fileSource.removeAvailableFilesListener(availableFilesListener);
        }
        this.fileSource = fileSource;
        fireAvailableFilesChanged(fileSource.getFiles());
        this.fileSource.addAvailableFilesListener(availableFilesListener);
    }
    
    /**
     * Same sequence for the selection provider, firing the selected-tasks event with the
     * provider's current selection.
     */
    public synchronized void setTaskSelectionProvider(TaskSelectionProvider provider){
        if (taskSelectionProvider != null) {
        	taskSelectionProvider.removeSelectedTasksListener(taskSelectionListener);
        }
        taskSelectionProvider = provider;
        fireTasksChanged(provider.getSelectedTasks());
        provider.addSelectedTasksListener(taskSelectionListener);
    }

    public synchronized void setRevisionSelectionProvider(RevisionSelectionProvider provider){
        if (revisionSelectionProvider != null) {
            revisionSelectionProvider.removeSelectedRevisionsListener(revisionSelectionListener);
        }
        revisionSelectionProvider = provider;
        fireRevisionsChanged(provider.getSelectedRevisions());
        provider.addSelectedRevisionsListener(revisionSelectionListener);
    }

    public synchronized void setFileSelectionProvider(FileSelectionProvider provider){
        if (fileSelectionProvider != null) {
            fileSelectionProvider.removeSelectedFilesListener(fileSelectionListener);
        }
        fileSelectionProvider = provider;
        fireFilesChanged(provider.getSelectedFiles());
        provider.addSelectedFilesListener(fileSelectionListener);
    }

    public synchronized List<Revision> getSelectedRevisions(){
        return revisionSelectionProvider.getSelectedRevisions();
    }

    /**
     * Keeps provider order; e.g. selected revisions r1 of vector A, r2 of B and r3 of A give [r1,
     * r3] for A.
     */
    public synchronized List<Revision> getSelectedRevisionsFor(MergeVector mergeVector){
    	List<Revision> allRevisions = getSelectedRevisions();
    	List<Revision> revisions = new ArrayList<Revision>(allRevisions.size());
    	for (Revision r : allRevisions) {
    		if (r.getMergeVector().equals(mergeVector)) {
    			revisions.add(r);
    		}
    	}
    	return revisions;
    }
    
    /**
     * Selected revisions of one vector that also have a selected file change at exactly this path.
     * E.g. selected files (A.java, 10), (B.java, 11), (A.java, 12) and selected revisions 10, 11,
     * 12 of the vector give 10 and 12 for A.java. The file changes' own merge vector is not
     * compared, and both selection providers must be set.
     */
    public synchronized List<Revision> getSelectedRevisionsFor(MergeVector mergeVector, String path){
    	List<Revision> allRevisions = getSelectedRevisions();
    	List<String> revIdsForPath = new ArrayList<String>();
    	for (FileChangeDesc d : getSelectedFiles()) {
    		if (d.getPath().equals(path)) {
    			revIdsForPath.add(d.getRevId());
    		}
    	}
    	List<Revision> revisions = new ArrayList<Revision>();
    	for (Revision r : allRevisions) {
    		if (r.getMergeVector().equals(mergeVector) && 
    			revIdsForPath.contains(r.getId())) {
    			revisions.add(r);
    		}
    	}
    	return revisions;
    }

    /**
     * When called from a synchronized setter, the listeners run while this object's lock is held;
     * relayed events call it without the lock.
     */
    private void fireRevisionsChanged(List<Revision> revisions){
    	log.entering(this.getClass().getName(), "fireRevisionsChanged");
    	// getListenerList returns alternating class and listener entries; the loop walks the pairs
    	// from the end, so the most recently added listener is called first.
    	Object[] listeners = revisionsChangedListeners.getListenerList();
    	for (int i=listeners.length-2; i>=0; i-=2){
    		if (listeners[i] == SelectedRevisionsListener.class){
    			((SelectedRevisionsListener)listeners[i+1]).selectedRevisionsChanged(revisions);
    		}
    	}
    }

    private void fireAvailableRevisionsChanged(List<Revision> revisions){
    	log.entering(this.getClass().getName(), "fireAvailableRevisionsChanged");
    	Object[] listeners = availableRevisionsChangedListeners.getListenerList();
    	for (int i=listeners.length-2; i>=0; i-=2){
    		if (listeners[i] == AvailableRevisionsListener.class){
    			((AvailableRevisionsListener)listeners[i+1]).availableRevisionsChanged(revisions);
    		}
    	}
    }

    /**
     * Registration does not take this object's lock; EventListenerList synchronizes its own add
     * and remove and replaces its array on change, so a fire loop already running keeps the old
     * array.
     */
    public void addRevisionsChangedListener(SelectedRevisionsListener l){
    	revisionsChangedListeners.add(SelectedRevisionsListener.class, l);
    }
    
    public void removeRevisionsChangedListener(SelectedRevisionsListener l){
    	revisionsChangedListeners.remove(SelectedRevisionsListener.class, l);
    }
    
    public void addAvailableRevisionsChangedListener(AvailableRevisionsListener l){
    	availableRevisionsChangedListeners.add(AvailableRevisionsListener.class, l);
    }
    
    public void removeAvailableRevisionsChangedListener(AvailableRevisionsListener l){
    	availableRevisionsChangedListeners.remove(AvailableRevisionsListener.class, l);
    }
  
    /**
     * Needs setFileSelectionProvider to have run first, like the other selection getters.
     */
    public synchronized Collection<FileChangeDesc> getSelectedFiles(){
        return fileSelectionProvider.getSelectedFiles();
    }

    private void fireFilesChanged(Collection<FileChangeDesc> files){
    	log.entering(this.getClass().getName(), "fireFilesChanged");
    	Object[] listeners = filesChangedListeners.getListenerList();
    	for (int i=listeners.length-2; i>=0; i-=2){
    		if (listeners[i] == SelectedFilesListener.class){
    			((SelectedFilesListener)listeners[i+1]).selectedFilesChanged(files);
    		}
    	}
    }

    private void fireAvailableFilesChanged(Collection<FileChangeDesc> files){
    	log.entering(this.getClass().getName(), "fireAvailableFilesChanged");
    	Object[] listeners = availableFilesChangedListeners.getListenerList();
    	for (int i=listeners.length-2; i>=0; i-=2){
    		if (listeners[i] == AvailableFilesListener.class){
    			((AvailableFilesListener)listeners[i+1]).availableFilesChanged(files);
    		}
    	}
    }

    public void addFilesChangedListener(SelectedFilesListener l){
    	filesChangedListeners.add(SelectedFilesListener.class, l);
    }
    
    public void removeFilesChangedListener(SelectedFilesListener l){
    	filesChangedListeners.remove(SelectedFilesListener.class, l);
    }
    
    public void addAvailableFilesChangedListener(AvailableFilesListener l){
    	availableFilesChangedListeners.add(AvailableFilesListener.class, l);
    }
    
    public void removeAvailableFilesChangedListener(AvailableFilesListener l){
    	availableFilesChangedListeners.remove(AvailableFilesListener.class, l);
    }
    
    private void fireAvailableTasksChanged(Collection<Task> tasks){
    	log.entering(this.getClass().getName(), "fireAvailableTasksChanged");
    	Object[] listeners = availableTasksChangedListeners.getListenerList();
    	for (int i=listeners.length-2; i>=0; i-=2){
    		if (listeners[i] == AvailableTasksListener.class){
    			((AvailableTasksListener)listeners[i+1]).availableTasksChanged(tasks);
    		}
    	}
    }
    
    /**
     * Receives null from the merge vector methods and a real collection from the selection
     * provider.
     */
    private void fireTasksChanged(Collection<Task> tasks){
    	log.entering(this.getClass().getName(), "fireTasksChanged");
    	Object[] listeners = tasksChangedListeners.getListenerList();
    	for (int i=listeners.length-2; i>=0; i-=2){
    		if (listeners[i] == SelectedTasksListener.class){
    			((SelectedTasksListener)listeners[i+1]).selectedTasksChanged(tasks);
    		}
    	}
    }
    
    public void addTasksChangedListener(SelectedTasksListener l){
    	tasksChangedListeners.add(SelectedTasksListener.class, l);
    }
    
    public void removeTasksChangedListener(SelectedTasksListener l){
    	tasksChangedListeners.remove(SelectedTasksListener.class, l);
    }
    
    public void addAvailableTasksChangedListener(AvailableTasksListener l){
    	availableTasksChangedListeners.add(AvailableTasksListener.class, l);
    }
    
    public void removeAvailableTasksChangedListener(AvailableTasksListener l){
    	availableTasksChangedListeners.remove(AvailableTasksListener.class, l);
    }

    /**
     * Relay listeners attached to the current providers and sources; each passes its argument on
     * unchanged to the matching list of this object.
     */
    private SelectedTasksListener taskSelectionListener = new SelectedTasksListener(){
		@Override
		public void selectedTasksChanged(Collection<Task> tasks) {
			log.fine("task selection changed");
			fireTasksChanged(tasks);
		}
    };
    
    private SelectedRevisionsListener revisionSelectionListener = new SelectedRevisionsListener(){
    	@Override
    	public void selectedRevisionsChanged(List<Revision> revisions) {
    		log.fine("revision selection changed");
    		fireRevisionsChanged(revisions);
    	}
    };
    
    private SelectedFilesListener fileSelectionListener = new SelectedFilesListener(){
    	@Override
    	public void selectedFilesChanged(Collection<FileChangeDesc> files) {
    		log.fine("file selection changed");
    		fireFilesChanged(files);
    	}
    };
    
    /**
     * Relays availability changes raised by the current task source after setTaskSource attached
     * it.
     */
    private AvailableTasksListener availableTasksListener = new AvailableTasksListener(){
    	@Override
    	public void availableTasksChanged(Collection<Task> tasks) {
    		log.fine("available tasks changed");
    		fireAvailableTasksChanged(tasks);
    	}
    };
    
    private AvailableRevisionsListener availableRevisionsListener = new AvailableRevisionsListener(){
    	@Override
    	public void availableRevisionsChanged(List<Revision> revisions) {
    		log.fine("available revisions changed");
    		fireAvailableRevisionsChanged(revisions);
    	}
    };
    
    private AvailableFilesListener availableFilesListener = new AvailableFilesListener(){
		@Override
		public void availableFilesChanged(Collection<FileChangeDesc> files) {
    		log.fine("available files changed");
    		fireAvailableFilesChanged(files);
		}
    };
}
