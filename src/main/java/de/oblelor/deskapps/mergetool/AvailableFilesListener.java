package de.oblelor.deskapps.mergetool;

import java.util.Collection;
import java.util.EventListener;

/** Represents a listener of available files in one or 
 *  more source control repositories.
 */
public interface AvailableFilesListener extends EventListener {
    
    /** Handles a change in the available files.
     * @param newFileSet The files which are in the repository.
     */
    public void availableFilesChanged(Collection<FileChangeDesc> newFileSet);
    
}
