/*
 * Checks that loading tasks fills the task selector's table from a CSV task file plus the numbers
 * typed into the configuration, and that the selection joins the chosen rows with numbers typed
 * into the selector's editable field. The loader runs directly on the test thread, while every
 * Swing access goes through the event thread.
 */
package de.oblelor.deskapps.mergetool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskSelectorTest {

    @TempDir
    Path dir;

    @Test
    void tasksTabShowsTaskFileAndTypedTasksAndReturnsTheSelection() throws Exception {
        Path taskFile = dir.resolve("tasks.csv");
        // The file holds a quoted summary with doubled quotes and a comma, an empty line, and a
        // status padded with spaces, so the table shows whether reading unquotes, trims and skips
        // empty lines.
        Files.writeString(taskFile, "Id,Status,Summary\n12,\"open\",\"Fix \"\"a\"\", then b\"\n\n13, new ,Plain\n");
        MergeToolConfig config = new MergeToolConfig();
        config.setTaskFilePath(taskFile.toString());
        config.setTasksCommaSep("7");
        SelectionSpec selection = new SelectionSpec();
        TaskSelector selector = TestSupport.edt(() -> new TaskSelector(new MergeToolActions(), selection));

        new LoadCREntriesRunnable(null, selection, config).run();

        List<Object> numbers = TestSupport.edt(() -> {
            JTable table = TestSupport.find(selector.getPanel(), JTable.class);
            // Expected rows: the (no task) entry first, then the file's two tasks, then task 7
            // from the typed list, which has neither summary nor status.
            assertEquals(Arrays.asList("(no task)", "Fix \"a\", then b", "Plain", null), TestSupport.column(table, 2));
            assertEquals(Arrays.asList(null, "open", "new", null), TestSupport.column(table, 1));
            TestSupport.selectRows(table, 2, "(no task)", "Plain");
            // Empty, non-numeric and repeated entries are skipped, as is one already selected in the table.
            TestSupport.find(selector.getPanel(), JTextField.class, JTextField::isEditable).setText("9, 13,,x,9");
            List<Object> l = new ArrayList<Object>();
            for (Task t : selector.getSelectedTasks()) {
                l.add(t == null ? null : t.getTaskNo());
            }
            return l;
        });
        // 13 comes from the selected Plain row, 9 is the only typed number kept, and null stands
        // for the selected (no task) row.
        assertEquals(Arrays.asList(13, 9, null), numbers);
        // The numbers of -tasks follow the task file's rows.
        assertEquals(7, selection.getTaskSource().getTasks().get(2).getTaskNo());
    }
}
