/*
 * Interface for a component that exposes the user's chosen files and notifies
 * SelectedFilesListeners when they change.
 */
package de.oblelor.deskapps.mergetool;

import java.util.Collection;

public interface FileSelectionProvider {
    
    public Collection<FileChangeDesc> getSelectedFiles();

    public void addSelectedFilesListener(SelectedFilesListener l);
    
    public void removeSelectedFilesListener(SelectedFilesListener l);
}
