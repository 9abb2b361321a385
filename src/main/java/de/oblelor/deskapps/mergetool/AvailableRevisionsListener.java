package de.oblelor.deskapps.mergetool;

import java.util.EventListener;
import java.util.List;

/** Represents a listener of revisions of files. */
public interface AvailableRevisionsListener extends EventListener {
    
    /**
     * Handles a change in the list of available revisions.
     */
    public void availableRevisionsChanged(List<Revision> revisions);
    
}
