/*
 * Listener callback receiving the selected FileChangeDesc collection after it changes.
 */
package de.oblelor.deskapps.mergetool;

import java.util.Collection;
import java.util.EventListener;

public interface SelectedFilesListener extends EventListener {
    public void selectedFilesChanged(Collection<FileChangeDesc> files);
}
