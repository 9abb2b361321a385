/*
 * Runs FileDetailCtl with an SVNPatchBuilder against a repository URL that does not exist. The
 * real svn command therefore fails, and the test checks that its error text, including the exit
 * code, fills the preview instead of a patch. svn must be on the PATH.
 */
package de.oblelor.deskapps.mergetool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class FileDetailCtlTest {

    @Test
    void aFailingDiffShowsItsErrorInThePreview() throws Exception {
        MergeToolConfig config = new MergeToolConfig();
        config.setVcsExecutable("svn");
        TestSupport.Activities activities = new TestSupport.Activities();
        // The builder reads the config through the supplied lambda.
        FileDetailCtl ctl = TestSupport.edt(() -> new FileDetailCtl(new SVNPatchBuilder(() -> config), activities));
        Revision r = new Revision("1", "m", new MergeVector(0, "file:///nonexistent/repo/trunk"));
        TestSupport.edt(() -> {
            ctl.setRevisions(new Revision[] { r });
            return null;
        });
        // setRevisions starts work that the preview waits for, so the test waits for idle before
        // reading the text area.
        activities.awaitIdle();
        String text = TestSupport.edt(() -> TestSupport.find(ctl.getPanel(), JTextArea.class).getText());
        assertTrue(text.startsWith("Error executing command: svn: E") && text.contains("Exit code is 1"), text);
    }
}
