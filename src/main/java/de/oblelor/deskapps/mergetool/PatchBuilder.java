/*
 * Supplies a patch as an input stream, built from revisions or from file changes.
 */
package de.oblelor.deskapps.mergetool;

import java.io.InputStream;

public interface PatchBuilder {

    public InputStream getPatchAsStream(Revision[] revisions);

    public InputStream getPatchAsStream(FileChangeDesc[] filechanges);

}
