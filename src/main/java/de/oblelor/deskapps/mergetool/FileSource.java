/*
 * Interface for an object that holds the available changed files and announces changes to
 * AvailableFilesListeners.
 */
package de.oblelor.deskapps.mergetool;

import java.util.Collection;

public interface FileSource {
    
    public Collection<FileChangeDesc> getFiles();

    public void addAvailableFilesListener(AvailableFilesListener l);
    
    public void removeAvailableFilesListener(AvailableFilesListener l);
}
