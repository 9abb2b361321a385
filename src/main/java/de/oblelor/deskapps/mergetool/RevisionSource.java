/*
 * Supplies the loaded revisions and notifies registered listeners when a load completes.
 */
package de.oblelor.deskapps.mergetool;

import java.util.List;

public interface RevisionSource {
	public List<Revision> getRevisions();
	public void addAvailableRevisionsListener(AvailableRevisionsListener l);
	public void removeAvailableRevisionsListener(AvailableRevisionsListener l);
}
