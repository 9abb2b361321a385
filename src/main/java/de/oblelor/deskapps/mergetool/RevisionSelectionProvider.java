/*
 * Exposes the current revision selection and lets listeners register for changes to it.
 */
package de.oblelor.deskapps.mergetool;

import java.util.List;

public interface RevisionSelectionProvider {
	public List<Revision> getSelectedRevisions();
	public void addSelectedRevisionsListener(SelectedRevisionsListener l);
	public void removeSelectedRevisionsListener(SelectedRevisionsListener l);
}
