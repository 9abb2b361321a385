/*
 * Listener callback receiving the list of selected revisions after a change.
 */
package de.oblelor.deskapps.mergetool;

import java.util.EventListener;
import java.util.List;

public interface SelectedRevisionsListener extends EventListener {
	void selectedRevisionsChanged(List<Revision> revisions);
}
