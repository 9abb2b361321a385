/*
 * Builds a real Subversion repository and a branch working copy in a temp directory with svnadmin
 * and svn. It wires the Tasks, Revisions, Files and Merge panel controllers to one SelectionSpec
 * and drives them by selecting table rows. Each step waits on activities.awaitIdle, so background
 * loads finish before tables or text areas are read. The tests check revision loading with its log
 * cache, file lists and diff previews, and the generated merge script, which is also executed.
 * svn, svnadmin and svnmucc must be on the PATH.
 */
package de.oblelor.deskapps.mergetool;

import static de.oblelor.deskapps.mergetool.TestSupport.edt;
import static de.oblelor.deskapps.mergetool.TestSupport.find;
import static de.oblelor.deskapps.mergetool.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Revisions, Files and Merge tabs on a real Subversion repository: trunk has r1 "layout", r2
 * "initial files", r4 "fix bug 12 in a" and r5 "bug 13: change b"; wc is a working copy of a branch
 * made in r3.
 */
class SubversionTabsTest {

    @TempDir
    Path dir;

    private String root;
    private String trunk;
    /**
     * Shared with the controllers; tests change it mid-run, as with the VCS executable, to see the
     * tabs follow.
     */
    private MergeToolConfig config = new MergeToolConfig();
    private Path wc;
    private MergeToolActions actions = new MergeToolActions();
    private TestSupport.Activities activities = new TestSupport.Activities();
    private JPanel tasksTab;
    private JPanel revisionsTab;
    private JPanel filesTab;
    private JPanel mergeTab;

    private void commit(String file, String line, String message) throws Exception {
        Path f = dir.resolve("trunkwc").resolve(file);
        // Appends a line, creating the file if missing, then commits trunkwc. Each call makes one
        // new trunk revision.
        Files.writeString(f, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        run(dir.toFile(), "svn", "commit", "-m", message, "trunkwc");
    }

    @BeforeEach
    void setUp() throws Exception {
        File d = dir.toFile();
        run(d, "svnadmin", "create", "repo");
        root = "file://" + dir.resolve("repo");
        trunk = root + "/trunk";
        // This makes r1, which creates trunk and branches.
        run(d, "svn", "mkdir", "-m", "layout", trunk, root + "/branches");
        run(d, "svn", "checkout", trunk, "trunkwc");
        Files.writeString(dir.resolve("trunkwc/a.txt"), "a1\n");
        Files.writeString(dir.resolve("trunkwc/b.txt"), "b1\n");
        run(d, "svn", "add", "trunkwc/a.txt", "trunkwc/b.txt");
        // This makes r2, which adds a1 and b1.
        run(d, "svn", "commit", "-m", "initial files", "trunkwc");
        // r3 copies trunk into the branch, so the branch has a1 and b1 only.
        run(d, "svn", "copy", "-m", "branch", trunk, root + "/branches/b1");
        // r4 and r5 exist only on trunk, waiting to be merged.
        commit("a.txt", "a2", "fix bug 12 in a");
        commit("b.txt", "b2", "bug 13: change b");
        run(d, "svn", "checkout", root + "/branches/b1", "wc");
        wc = dir.resolve("wc");

        // Configured and joined as MergeTool.run and MergeCtl do it.
        config.setVcsExecutable("svn");
        config.setTaskNumberRegex("bug\\s+([0-9]+)");
        config.setTaskNumberRegexNonWordDelimited(Boolean.TRUE);
        // Tasks 12 and 13 are the ones the Tasks tab later offers for selection.
        config.setTasksCommaSep("12,13");
        // Vector 0 merges from trunk into the branch working copy.
        config.getMergeVectors().add(new MergeVector(0, trunk, wc.toString()));
        SelectionSpec selection = new SelectionSpec();
        selection.addMergeVectors(config);
        edt(() -> {
            ConfigPanelCtl configCtl = new ConfigPanelCtl(config, actions);
            tasksTab = new TaskSelectorPanelCtl(actions, selection).getPanel();
            revisionsTab = new RevisionSelectorPanelCtl(configCtl, actions, selection, activities).getPanel();
            filesTab = new FileSelectorPanelCtl(configCtl, actions, selection, activities).getPanel();
            mergeTab = new MergePanelCtl(null, configCtl, actions, selection).getPanel();
            return null;
        });
        // Loading runs on the test thread; awaiting idle lets the listeners' work finish.
        new LoadCREntriesRunnable(null, selection, config).run();
        activities.awaitIdle();
    }

    /** Selects table rows by the column's values and moves the focus away, as a user does. */
    private void select(JPanel tab, int column, Object... values) throws Exception {
        edt(() -> {
            JTable table = find(tab, JTable.class);
            TestSupport.selectRows(table, column, values);
            TestSupport.loseFocus(table);
            return null;
        });
        activities.awaitIdle();
    }

    private List<Object> column(JPanel tab, int column) throws Exception {
        return edt(() -> TestSupport.column(find(tab, JTable.class), column));
    }

    private String text(JPanel tab) throws Exception {
        return edt(() -> find(tab, JTextArea.class, a -> "Monospaced".equals(a.getFont().getName())).getText());
    }

    private void showTab(JPanel tab) throws Exception {
        edt(() -> {
            TestSupport.show(tab);
            return null;
        });
        activities.awaitIdle();
    }

    private void enableFileFiltering() throws Exception {
        edt(() -> {
            find(filesTab, JCheckBox.class).setSelected(true);
            return null;
        });
    }

    @Test
    void revisionsOfTheSelectedTasksAreLoadedAndUpdated() throws Exception {
        select(tasksTab, 0, 12);
        // Only r4 names bug 12.
        assertEquals(Arrays.asList("4"), column(revisionsTab, 1));
        // Loading leaves a log cache file in the working copy.
        assertTrue(Files.exists(wc.resolve("mergetool-logcache")));

        select(tasksTab, 0, (Object) null);
        // r1 and r2 name no bug, and r5 names 13, so revisions 1 and 2 remain.
        assertEquals(Arrays.asList("1", "2"), column(revisionsTab, 1), "the no-task row picks revisions naming no task");

        // r6 names bug 12, but the cache does not know it yet.
        commit("a.txt", "a3", "more for bug 12");
        select(tasksTab, 0, 12);
        assertEquals(Arrays.asList("4"), column(revisionsTab, 1), "without update the log cache is used");
        edt(() -> {
            actions.updateRevisions.getAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
        activities.awaitIdle();
        // After the update, r6 shows up.
        assertEquals(Arrays.asList("4", "6"), column(revisionsTab, 1));
        List<String> cache = Files.readAllLines(wc.resolve("mergetool-logcache"));
        // The update adds r6 without writing r4 into the cache a second time.
        assertEquals(1, cache.stream().filter(l -> l.startsWith("r4 ")).count());
        assertEquals(1, cache.stream().filter(l -> l.startsWith("r6 ")).count());

        // A second selection while the first one's load still runs replaces its revisions.
        edt(() -> {
            JTable table = find(tasksTab, JTable.class);
            // Both selections happen in one task without waiting, so the load for 12 may still run
            // when 13 is chosen.
            for (int task : new int[] { 12, 13 }) {
                TestSupport.selectRows(table, 0, task);
                TestSupport.loseFocus(table);
            }
            return null;
        });
        activities.awaitIdle();
        // Only r5, for task 13, remains; nothing from the task-12 load survives.
        assertEquals(Arrays.asList("5"), column(revisionsTab, 1));
    }

    @Test
    void filesOfTheSelectedRevisionsAreListedAndPreviewed() throws Exception {
        select(tasksTab, 0, 12, 13);
        select(revisionsTab, 1, 4, 5);
        // r4 changed a.txt and r5 changed b.txt; both are listed by repository path.
        assertEquals(Arrays.asList("/trunk/a.txt", "/trunk/b.txt"), column(filesTab, 2));

        showTab(filesTab);
        String preview = text(filesTab);
        // The patch is svn diff output, starting with a.txt's Index header.
        assertTrue(preview.startsWith("Index: a.txt\n"), preview);
        assertTrue(preview.contains("\n+a2\n") && preview.contains("\n+b2\n"), preview);

        enableFileFiltering();
        // With filtering on, only b.txt's changes are previewed.
        select(filesTab, 2, "/trunk/b.txt");
        preview = text(filesTab);
        assertTrue(preview.contains("\n+b2\n") && !preview.contains("a.txt"), preview);
    }

    @Test
    void mergeScriptRunsAndRunsAgain() throws Exception {
        select(tasksTab, 0, 12, 13);
        select(revisionsTab, 1, 4, 5);
        showTab(mergeTab);
        // One svn merge with a -c per revision, the trunk URL as source and wc as target.
        assertEquals("svn merge -c 4 -c 5 " + trunk + " " + wc, text(mergeTab));

        enableFileFiltering();
        select(filesTab, 2, "/trunk/a.txt");
        showTab(mergeTab);
        String script = text(mergeTab);
        // Only r4 touches a.txt, so the file path is appended to both the URL and the working
        // copy.
        assertEquals("svn merge -c 4 " + trunk + "/a.txt " + wc + "/a.txt", script);

        config.setVcsExecutable("");
        showTab(mergeTab);
        // An empty executable produces an empty script.
        assertEquals("", text(mergeTab), "without an executable there is no script to run");
        config.setVcsExecutable("svn");

        ProcessExecutionCtl ctl = new ProcessExecutionCtl();
        List<List<String>> cmd = new ArrayList<List<String>>();
        // The script is split on single spaces into arguments, which relies on the paths
        // containing none.
        cmd.add(Arrays.asList(script.split(" ")));
        ctl.setCmd(cmd);
        BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
        ctl.addProcessExitedListener(exits::add);
        ctl.execute();
        assertEquals(0, exits.poll(60, TimeUnit.SECONDS));
        // Only r4's change to a.txt was merged; b.txt is untouched.
        assertEquals("a1\na2\n", Files.readString(wc.resolve("a.txt")));
        assertEquals("b1\n", Files.readString(wc.resolve("b.txt")));

        run(dir.toFile(), "svn", "revert", "-R", "wc");
        ctl.execute();
        assertEquals(0, exits.poll(60, TimeUnit.SECONDS), "Run Again runs the script again");
        assertEquals("a1\na2\n", Files.readString(wc.resolve("a.txt")));
        // The second run again merged a.txt only; b.txt still lacks b2.
        assertFalse(Files.readString(wc.resolve("b.txt")).contains("b2"));

        // r6 changes a.txt and z.txt outside trunk, which has no working copy path.
        Path z = Files.writeString(dir.resolve("z.txt"), "z\n");
        // svnmucc commits r6 in one step, writing z's content into trunk/a.txt and into a new
        // /z.txt at the root.
        run(dir.toFile(), "svnmucc", "-m", "bug 12: a and z", "put", z.toString(), trunk + "/a.txt", "put",
                z.toString(), root + "/z.txt");
        edt(() -> {
            actions.updateRevisions.getAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
        activities.awaitIdle();
        select(revisionsTab, 1, 6);
        // /z.txt is outside trunk, so it has no working copy path.
        select(filesTab, 2, "/trunk/a.txt", "/z.txt");
        showTab(mergeTab);
        assertEquals("", text(mergeTab), "a merge that cannot be built whole runs no part of it");
    }
}
